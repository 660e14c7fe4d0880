/*
 * Stand-in for com.lyft.lyftbutton.RideTypeEnum (Lyft Android SDK, Lyft button), which no registry
 * serves: the ride type a request asks for. toString() gives the API's ride_type value; ALL has
 * none, so the request leaves ride_type out and gets every ride type.
 */
package com.lyft.lyftbutton;

public enum RideTypeEnum {
    ALL(null);

    private final String mRideTypeKey;

    RideTypeEnum(String rideTypeKey) {
        mRideTypeKey = rideTypeKey;
    }

    @Override
    public String toString() {
        return mRideTypeKey;
    }
}
