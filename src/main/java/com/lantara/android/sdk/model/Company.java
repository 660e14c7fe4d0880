/*
 * Gson-mapped company that carries only its id, read from the JSON key "_id".
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Company {

    @Expose
    @SerializedName("_id")
    private String Id;

    public String getId() {
        return Id;
    }
}
