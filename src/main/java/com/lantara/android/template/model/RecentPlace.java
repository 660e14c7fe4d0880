package com.lantara.android.template.model;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place picked in the places screen. Kept in the recents list and passed back to the ride
 * screens as Gson JSON. A typed address has no name and no LatLng.
 */
public class RecentPlace {

    private String name;
    private String address;
    /**
     * Null for a typed address.
     */
    private LatLng latLng;
    /**
     * Not part of equals, so marking a place as an airport does not make it a different recent
     * place.
     */
    private boolean airport;

    public RecentPlace(String name, String address, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public boolean isAirport() {
        return airport;
    }

    public void setAirport(boolean airport) {
        this.airport = airport;
    }

    /**
     * Two places are the same recent place when name and address match.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null.
        if (!(o instanceof RecentPlace)) {
            return false;
        }
        RecentPlace other = (RecentPlace) o;
        // TextUtils.equals treats two nulls as equal, so two typed addresses match on address
        // alone.
        return TextUtils.equals(name, other.name) && TextUtils.equals(address, other.address);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with null as 0, so equal places hash alike.
        return (name == null ? 0 : name.hashCode()) * 31 + (address == null ? 0 : address.hashCode());
    }
}
