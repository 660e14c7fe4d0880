/*
 * Client-editable extras sent as two lists matched by index; values are Objects, so one list can
 * mix strings, numbers and booleans.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Parallel lists: values.get(i) is the value of names.get(i).
 */
public class RideExtras {

    @Expose
    private List<String> names;
    @Expose
    private List<Object> values;

    public List<String> getNames() {
        return names;
    }
    public void setNames(List<String> names) {
        this.names = names;
    }

    public List<Object> getValues() {
        return values;
    }
    /**
     * Set both lists together and keep their sizes equal, or the pairing by index breaks.
     */
    public void setValues(List<Object> values) {
        this.values = values;
    }
}
