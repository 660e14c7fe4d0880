package com.lantara.android.sdk.model.temp;

import com.lantara.android.sdk.model.Ride;

/**
 * A ride as the driver sees it.
 */
public class DriverRide extends Ride {
}
