/*
 * Gson-mapped app configuration: how-it-works text plus a contact email and phone, all strings
 * that stay null when the JSON omits them.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

public class AppConfig {

    @Expose
    private String howItWorks;
    @Expose
    private String email;
    @Expose
    private String phone;

    public String getHowItWorks() {
        return howItWorks;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
