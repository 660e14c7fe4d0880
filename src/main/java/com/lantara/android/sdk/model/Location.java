/*
 * Gson-mapped place with a label, an address and a coordinate list. Unlike most of these models it
 * has setters, so it can be built on the client and placed in UserMetadataUpdateParams.locations.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Location {

    @Expose
    private String label;
    @Expose
    private String address;
    @Expose
    private List<Float> coordinate;

    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }

    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }

    public List<Float> getCoordinate() {
        return coordinate;
    }
    public void setCoordinate(List<Float> coordinate) {
        this.coordinate = coordinate;
    }
}
