/*
 * Gson-mapped nearby driver: an id under "_id", a position list, a bearing and the vehicle, which
 * mirrors the location part of DriveSession but is keyed by its own id.
 */
package com.lantara.android.sdk.model.temp;

import com.lantara.android.sdk.model.Vehicle;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A nearby driver's session as shown on the rider's map.
 */
public class DriverLocation {

    @Expose
    @SerializedName("_id")
    private String Id;
    @Expose
    private List<Float> currentLoc;
    /**
     * Float bearing; an absent key leaves it 0.
     */
    @Expose
    private float currentLocBearing;
    @Expose
    private Vehicle vehicle;

    public String getId() {
        return Id;
    }

    public List<Float> getCurrentLoc() {
        return currentLoc;
    }

    public float getCurrentLocBearing() {
        return currentLocBearing;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }
}
