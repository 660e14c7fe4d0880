/*
 * Gson-mapped lists of a user's saved locations and of preferred and rejected drivers, plus a
 * separate params class used to update them.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class UserMetadata {

    /**
     * Update payload, serialised by Gson; lists left null are not sent.
     */
    public static class UserMetadataUpdateParams {

        public List<Location> locations;
        public List<User> preferredDrivers;
        public List<User> rejectedDrivers;
    }

    /**
     * Starts as an empty list, so the getter returns non-null unless the JSON explicitly sets this
     * key to null.
     */
    @Expose
    private List<Location> locations = new ArrayList<>();
    @Expose
    private List<User> preferredDrivers = new ArrayList<>();
    @Expose
    private List<User> rejectedDrivers = new ArrayList<>();

    public List<Location> getLocations() {
        return locations;
    }

    public List<User> getPreferredDrivers() {
        return preferredDrivers;
    }

    public List<User> getRejectedDrivers() {
        return rejectedDrivers;
    }
}
