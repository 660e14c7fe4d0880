/*
 * Stand-in for com.lyft.networking.apiObjects.CostEstimateResponse (Lyft Android SDK, networking),
 * which no registry serves: the answer of GET /v1/cost (Gson; only the fields the app reads).
 */
package com.lyft.networking.apiObjects;

import java.util.List;

public class CostEstimateResponse {

    public List<CostEstimate> cost_estimates;
}
