/*
 * Gson-mapped surcharge line with an id under "_id", a description and an int amount, as listed by
 * Transaction.getSurcharges.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Surcharge {

    @Expose
    @SerializedName("_id")
    private String Id;
    @Expose
    private String description;
    @Expose
    private int amount;

    public String getId() {
        return Id;
    }

    public String getDescription() {
        return description;
    }

    public int getAmount() {
        return amount;
    }
}
