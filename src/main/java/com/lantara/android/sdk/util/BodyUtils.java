/*
 * Builds org.json values for request bodies: a two-element coordinate array and a device object
 * copied field by field from DeviceInfo.
 */
package com.lantara.android.sdk.util;

import com.lantara.android.sdk.model.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BodyUtils {

    /**
     * Coordinates go to the server as [lat, lng].
     */
    public static JSONArray createLatLngArray(double lat, double lng) throws JSONException {
        JSONArray ret = new JSONArray();
        // Latitude goes in first; swapping these two puts would send [lng, lat].
        ret.put(lat);
        ret.put(lng);
        return ret;
    }

    public static JSONObject createDeviceInfoObject(DeviceInfo deviceInfo) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", deviceInfo.getType());
        object.put("brand", deviceInfo.getBrand());
        // getHardwareName feeds the "model" key, and getLantaraSDKVersion feeds the "apiVersion"
        // key below.
        object.put("model", deviceInfo.getHardwareName());
        object.put("osVersion", deviceInfo.getOsVersion());
        object.put("appName", deviceInfo.getAppName());
        object.put("appVersion", deviceInfo.getAppVersion());
        object.put("apiVersion", deviceInfo.getLantaraSDKVersion());
        return object;
    }
}
