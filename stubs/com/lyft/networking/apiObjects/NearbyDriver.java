/*
 * Stand-in for com.lyft.networking.apiObjects.NearbyDriver (Lyft Android SDK, networking), which no
 * registry serves: one nearby car in /v1/drivers, its latest location first (Gson; only the fields
 * the app reads).
 */
package com.lyft.networking.apiObjects;

import java.util.List;

public class NearbyDriver {

    public List<LatLng> locations;
}
