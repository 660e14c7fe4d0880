/*
 * Stand-in for com.google.android.libraries.places.compat.AutocompletePrediction (Places SDK
 * compatibility library), which no registry serves: one place offered for a typed query.
 */
package com.google.android.libraries.places.compat;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {

    private final Place mPlace;

    AutocompletePrediction(Place place) {
        mPlace = place;
    }

    public String getPlaceId() {
        return mPlace.mId;
    }

    /**
     * The place's name and address, e.g. "Ferry Building, 1 Ferry Building, San Francisco, CA
     * 94111, USA". The app passes no style, and none is applied.
     */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return mPlace.getName() + ", " + mPlace.getAddress();
    }
}
