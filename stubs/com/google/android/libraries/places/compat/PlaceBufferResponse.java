/*
 * Stand-in for com.google.android.libraries.places.compat.PlaceBufferResponse (Places SDK
 * compatibility library), which no registry serves: the places found by id.
 */
package com.google.android.libraries.places.compat;

import java.util.ArrayList;
import java.util.List;

public class PlaceBufferResponse {

    private final List<Place> mPlaces;

    PlaceBufferResponse(List<Place> places) {
        mPlaces = new ArrayList<>(places);
    }

    public int getCount() {
        return mPlaces.size();
    }

    public Place get(int position) {
        return mPlaces.get(position);
    }

    /**
     * Empties the buffer once the caller has copied what it needs.
     */
    public void release() {
        mPlaces.clear();
    }
}
