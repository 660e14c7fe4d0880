/*
 * Gson-mapped corporate account with a business name and an image string, both read-only after
 * parsing.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

public class CorporateAccount {

    @Expose
    private String businessName;
    @Expose
    private String image;

    public String getBusinessName() {
        return businessName;
    }

    public String getImage() {
        return image;
    }
}
