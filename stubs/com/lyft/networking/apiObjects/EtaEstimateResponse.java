/*
 * Stand-in for com.lyft.networking.apiObjects.EtaEstimateResponse (Lyft Android SDK, networking),
 * which no registry serves: the answer of GET /v1/eta (Gson; only the fields the app reads).
 */
package com.lyft.networking.apiObjects;

import java.util.List;

public class EtaEstimateResponse {

    public List<Eta> eta_estimates;
}
