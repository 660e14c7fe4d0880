/*
 * Gson-mapped payment card whose JSON keys use snake_case for the multi-word fields and "_id" for
 * the id. Only the label and expiry can be changed after parsing; the brand, last four digits and
 * the primary and failed flags are read-only.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Card {

    /**
     * Maps the JSON key "_id"; the field name itself is never used as a JSON key.
     */
    @Expose
    @SerializedName("_id")
    private String Id;
    @Expose
    private String brand;
    @Expose
    @SerializedName("last_four")
    private String lastFour;
    @Expose
    @SerializedName("expiration_month")
    private int expirationMonth;    //...1-12
    /**
     * Year as an int; as with the month, an absent key leaves it 0.
     */
    @Expose
    @SerializedName("expiration_year")
    private int expirationYear;
    @Expose
    private String label;
    @Expose
    private boolean primary;
    @Expose
    private boolean failed;

    public String getId() {
        return Id;
    }

    public String getBrand() {
        return brand;
    }

    public String getLastFour() {
        return lastFour;
    }

    public int getExpirationMonth() {
        return expirationMonth;
    }

    public int getExpirationYear() {
        return expirationYear;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setExpirationMonth(int expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public void setExpirationYear(int expirationYear) {
        this.expirationYear = expirationYear;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isFailed() {
        return failed;
    }
}
