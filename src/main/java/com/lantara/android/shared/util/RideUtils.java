package com.lantara.android.shared.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class RideUtils {

    // Stores the current ride
    private static final String PREF_RIDE = "ride";

    private static RiderRide mInstance;

    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static RiderRide getRide(Context context) {
        // The cache takes priority; until setRide runs in this process, each call parses
        // preferences again.
        if (mInstance != null) {
            return mInstance;
        } else {
            SharedPreferences sp = getSharedPreferences(context);
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
            // With no stored ride the default is an empty string, which Gson turns into null.
            return gson.fromJson(sp.getString(PREF_RIDE, ""), RiderRide.class);
        }
    }

    public static void setRide(Context context, RiderRide ride) {
        mInstance = ride;

        // Dates are written in this pattern, and getRide reads them back with the same one, so the
        // two must agree for date fields to round-trip. The pattern carries the zone offset, so a
        // date stays the same instant when the device's time zone changes in between.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
        getSharedPreferences(context).edit().putString(PREF_RIDE, gson.toJson(ride)).apply();
    }


    public static String serializeRide(Ride ride) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
        return gson.toJson(ride);
    }



}
