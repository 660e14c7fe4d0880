package com.lantara.android.sdk.model.temp;

import com.lantara.android.sdk.model.Ride;

/**
 * The ride returned when a driver ends it.
 */
public class DriverEndedRide extends Ride {
}
