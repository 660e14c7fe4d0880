/*
 * Stand-in for com.lyft.networking.apiObjects.NearbyDriversResponse (Lyft Android SDK, networking),
 * which no registry serves: the answer of GET /v1/drivers (Gson; only the fields the app reads).
 */
package com.lyft.networking.apiObjects;

import java.util.List;

public class NearbyDriversResponse {

    public List<NearbyDriversByRideType> nearby_drivers;
}
