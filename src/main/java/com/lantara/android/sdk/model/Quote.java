/*
 * Gson-mapped price quote for a trip: its id under "_id", the Pricing rates used, a validity flag,
 * the estimated duration and distance, and the total with its parts as int amounts.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Amounts are in minor currency units (cents).
 */
public class Quote {

    @Expose
    @SerializedName("_id")
    private String Id;
    @Expose
    private Pricing pricing;
    /**
     * Read through isValidEstimate; it is also false when the key is absent.
     */
    @Expose
    private boolean validEstimate;
    @Expose
    private double duration;    //...Seconds
    /**
     * A double in meters, so 1609.34 is one mile; it is kept apart from the cent amounts below.
     */
    @Expose
    private double distance;    //...Meters
    @Expose
    private int total;
    @Expose
    private int surcharge;
    @Expose
    private int tax;
    @Expose
    private int tip;
    @Expose
    private int fee;
    @Expose
    private int discount;

    public String getId() {
        return Id;
    }

    public Pricing getPricing() {
        return pricing;
    }

    public boolean isValidEstimate() {
        return validEstimate;
    }

    public double getDuration() {
        return duration;
    }

    public double getDistance() {
        return distance;
    }

    public int getTotal() {
        return total;
    }

    public int getSurcharge() {
        return surcharge;
    }

    public int getTax() {
        return tax;
    }

    public int getTip() {
        return tip;
    }

    public int getFee() {
        return fee;
    }

    public int getDiscount() {
        return discount;
    }
}
