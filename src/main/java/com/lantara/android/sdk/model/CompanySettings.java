/*
 * Holds company-wide settings read from JSON: an email banner string plus driver-permission,
 * Zendrive and billing objects. The two object fields with snake_case keys are mapped through
 * @SerializedName. driverPermissions and billingSettings have getters only, so they change solely
 * through deserialization.
 */
package com.lantara.android.sdk.model;

import com.lantara.android.sdk.model.temp.CompanyDriverPermissions;
import com.google.gson.annotations.SerializedName;

public class CompanySettings {

    private String emailBanner;
    @SerializedName("driver_permissions")
    private CompanyDriverPermissions driverPermissions;
    private Zendrive zendrive;
    @SerializedName("billing_settings")
    private BillingSettings billingSettings;

    public String getEmailBanner() {
        return emailBanner;
    }

    public void setEmailBanner(String emailBanner) {
        this.emailBanner = emailBanner;
    }

    public CompanyDriverPermissions getDriverPermissions() {
        return driverPermissions;
    }

    public Zendrive getZendrive() {
        return zendrive;
    }

    public void setZendrive(Zendrive zendrive) {
        this.zendrive = zendrive;
    }

    public BillingSettings getBillingSettings() {
        return billingSettings;
    }
}
