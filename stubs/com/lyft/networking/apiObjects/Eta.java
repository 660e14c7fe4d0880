/*
 * Stand-in for com.lyft.networking.apiObjects.Eta (Lyft Android SDK, networking), which no registry
 * serves: one ride type's pickup time in /v1/eta; eta_seconds is absent when no car is near (Gson;
 * only the fields the app reads).
 */
package com.lyft.networking.apiObjects;

public class Eta {

    public String ride_type;
    public Integer eta_seconds;
}
