package com.lantara.android.sdk.model.temp;

import com.lantara.android.sdk.model.AcceptedDriver;
import com.lantara.android.sdk.model.Ride;
import com.google.gson.annotations.Expose;

/**
 * A ride as the rider sees it, with the driver who accepted it.
 */
public class RiderRide extends Ride {

    /**
     * Null when the ride JSON carries no acceptedDriver key.
     */
    @Expose
    private AcceptedDriver acceptedDriver;

    public AcceptedDriver getAcceptedDriver() {
        return acceptedDriver;
    }
}
