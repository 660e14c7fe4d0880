/*
 * Stand-in for com.lyft.networking.apiObjects.LatLng (Lyft Android SDK, networking), which no
 * registry serves: a point in Lyft's API answers (Gson; only the fields the app reads).
 */
package com.lyft.networking.apiObjects;

public class LatLng {

    public Double lat;
    public Double lng;
}
