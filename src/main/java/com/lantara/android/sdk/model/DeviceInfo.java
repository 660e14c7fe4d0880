/*
 * Immutable description of the device and app, set once through the constructor and read by
 * BodyUtils.createDeviceInfoObject, which turns each getter into one JSON key.
 */
package com.lantara.android.sdk.model;

/**
 * Describes this device and app; built once in RequestHelper.initialize, never parsed from JSON.
 */
public class DeviceInfo {

    /**
     * Fixed for every instance and not a constructor argument, so getType always returns this
     * value.
     */
    private static final String TYPE = "android";

    private final String brand;
    private final String model;
    private final String osVersion;
    private final String appName;
    private final String appVersion;
    private final String apiVersion;

    public DeviceInfo(String brand, String model, String osVersion, String appName, String appVersion, String apiVersion) {
        this.brand = brand;
        this.model = model;
        this.osVersion = osVersion;
        this.appName = appName;
        this.appVersion = appVersion;
        this.apiVersion = apiVersion;
    }

    public String getBrand() {
        return brand;
    }

    public String getHardwareName() {
        return model;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Returns the apiVersion argument, which BodyUtils sends under the key "apiVersion";
     * getHardwareName likewise feeds "model".
     */
    public String getLantaraSDKVersion() {
        return apiVersion;
    }

    public String getType() {
        return TYPE;
    }
}
