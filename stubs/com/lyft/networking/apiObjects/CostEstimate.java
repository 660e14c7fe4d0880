/*
 * Stand-in for com.lyft.networking.apiObjects.CostEstimate (Lyft Android SDK, networking), which no
 * registry serves: one ride type's price range in /v1/cost (Gson; only the fields the app reads).
 */
package com.lyft.networking.apiObjects;

public class CostEstimate {

    public String ride_type;
    public String display_name;
    public String currency;
    public Integer estimated_cost_cents_min;
    public Integer estimated_cost_cents_max;
}
