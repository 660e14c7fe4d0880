/*
 * Gson-mapped airline record with an IATA code and a name, exposed through getters only.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

public class Airline {

    @Expose
    private String iata;
    @Expose
    private String name;

    public String getIata() {
        return iata;
    }

    public String getName() {
        return name;
    }
}
