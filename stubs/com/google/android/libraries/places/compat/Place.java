/*
 * Stand-in for com.google.android.libraries.places.compat.Place (Places SDK compatibility
 * library), which no registry serves: one place known to the GeoDataClient stand-in.
 */
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public final class Place {

    public static final int TYPE_AIRPORT = 2;

    final String mId;
    private final String mName;
    private final String mAddress;
    private final LatLng mLatLng;
    private final List<Integer> mPlaceTypes;

    Place(String id, String name, String address, LatLng latLng, List<Integer> placeTypes) {
        mId = id;
        mName = name;
        mAddress = address;
        mLatLng = latLng;
        mPlaceTypes = placeTypes;
    }

    public CharSequence getName() {
        return mName;
    }

    public CharSequence getAddress() {
        return mAddress;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public List<Integer> getPlaceTypes() {
        return mPlaceTypes;
    }
}
