/*
 * Stand-in for com.lyft.networking.apiObjects.NearbyDriversByRideType (Lyft Android SDK,
 * networking), which no registry serves: the nearby cars of one ride type in /v1/drivers (Gson;
 * only the fields the app reads).
 */
package com.lyft.networking.apiObjects;

import java.util.List;

public class NearbyDriversByRideType {

    public List<NearbyDriver> drivers;
}
