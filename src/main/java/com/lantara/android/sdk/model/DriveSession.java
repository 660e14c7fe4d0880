/*
 * Gson-mapped view of a driver's live session: the driver's user id, name, photo and phone, the
 * vehicle, and the current position with its bearing. Every field is read-only after parsing.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class DriveSession {

    @Expose
    private String driver;              //...User id of the driver
    @Expose
    private String firstName;
    @Expose
    private String photo;
    @Expose
    private String label;
    @Expose
    private String phone;
    @Expose
    private String phoneFormatted;
    @Expose
    private Vehicle vehicle;
    /**
     * A list rather than two fields, so its length and order come only from the JSON; it is null
     * when the key is absent.
     */
    @Expose
    private List<Float> currentLoc;
    /**
     * Bearing as a float; an absent key leaves it 0.
     */
    @Expose
    private float currentLocBearing;

    public String getDriver() {
        return driver;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getPhoto() {
        return photo;
    }

    public String getLabel() {
        return label;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoneFormatted() {
        return phoneFormatted;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public List<Float> getCurrentLoc() {
        return currentLoc;
    }

    public float getCurrentLocBearing() {
        return currentLocBearing;
    }
}
