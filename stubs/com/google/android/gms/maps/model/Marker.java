/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps), which no
 * registry serves: a marker on a GoogleMap, made by GoogleMap.addMarker. Its position and rotation
 * are also reached by name through android.util.Property (the app's AnimationUtils).
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mMapMarkers;
    private LatLng mPosition;
    private float mRotation;

    /**
     * Made by the map, which passes the list of markers it shows; remove() takes this one out.
     */
    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        if (options.mPosition == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mMapMarkers = mapMarkers;
        mPosition = options.mPosition;
        mRotation = options.mRotation;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng latLng) {
        mPosition = latLng;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
