/*
 * Stand-in for com.lyft.deeplink.DeepLinkParams (Lyft Android SDK, deep link), which no registry
 * serves: what DeepLink puts into the lyft:// link. Unset locations stay null.
 */
package com.lyft.deeplink;

public class DeepLinkParams {

    final String mClientId;
    final String mRideType;
    final Double mPickupLat;
    final Double mPickupLng;
    final Double mDropoffLat;
    final Double mDropoffLng;

    private DeepLinkParams(Builder builder) {
        mClientId = builder.mClientId;
        mRideType = builder.mRideType;
        mPickupLat = builder.mPickupLat;
        mPickupLng = builder.mPickupLng;
        mDropoffLat = builder.mDropoffLat;
        mDropoffLng = builder.mDropoffLng;
    }

    public static class Builder {
        private String mClientId;
        private String mRideType;
        private Double mPickupLat;
        private Double mPickupLng;
        private Double mDropoffLat;
        private Double mDropoffLng;

        public Builder setClientId(String clientId) {
            mClientId = clientId;
            return this;
        }

        public Builder setRideType(String rideType) {
            mRideType = rideType;
            return this;
        }

        public Builder setPickupLocation(double latitude, double longitude) {
            mPickupLat = latitude;
            mPickupLng = longitude;
            return this;
        }

        public Builder setDropoffLocation(double latitude, double longitude) {
            mDropoffLat = latitude;
            mDropoffLng = longitude;
            return this;
        }

        public DeepLinkParams build() {
            return new DeepLinkParams(this);
        }
    }
}
