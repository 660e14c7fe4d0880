/*
 * Gson-mapped fare rates: a base fare, a distance rate with its unit, a duration rate with its
 * precision and a per-passenger rate, all ints in the given currency.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

/**
 * Amounts are in minor currency units (cents).
 */
public class Pricing {

    @Expose
    private String currency;
    @Expose
    private int baseFare;
    @Expose
    private int rateDistance;
    @Expose
    private int rateDistanceUnit;           //...1-km, otherwise miles
    @Expose
    private int rateDuration;
    /**
     * Example: rateDuration 1200 with precision 3600 means 1200 cents, that is 12.00, per hour.
     */
    @Expose
    private int rateDurationPrecision;      //...Seconds, 3600 is per hour
    @Expose
    private int ratePerPassenger;

    public String getCurrency() {
        return currency;
    }

    public int getBaseFare() {
        return baseFare;
    }

    public int getRateDistance() {
        return rateDistance;
    }

    public int getRateDistanceUnit() {
        return rateDistanceUnit;
    }

    public int getRateDuration() {
        return rateDuration;
    }

    public int getRateDurationPrecision() {
        return rateDurationPrecision;
    }

    public int getRatePerPassenger() {
        return ratePerPassenger;
    }
}
