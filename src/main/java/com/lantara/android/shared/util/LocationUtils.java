/*
 * Converts coordinates between the Maps LatLng type, platform Location, two-element float lists,
 * JSON arrays, double arrays and "lat,lng" strings, and measures distances between points. It also
 * keeps the last known LatLng in a static field, mirrored as Gson JSON in the default shared
 * preferences. setLastLatLng fills both copies, and getLastLatLng falls back to preferences when
 * the static field is empty.
 */
package com.lantara.android.shared.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class LocationUtils {

    private static final String PREF_LAST_LATLNG = "last_latLng";

    private static LatLng sLatLng;

    /**
     * Returns null unless the list holds exactly two entries, read as latitude then longitude and
     * widened from float to double.
     */
    public static LatLng getLatLngFromList(List<Float> coordinates) {

        if (isValidLatLng(coordinates)) {
            double lat = coordinates.get(0).floatValue();
            double lng = coordinates.get(1).floatValue();
            return new LatLng(lat, lng);
        }

        return null;
    }

    public static LatLng convertLocationtoLatLang(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A non-null cached value wins. Otherwise the stored JSON is parsed on every call, without
     * filling the cache, and the result is null when nothing has been stored.
     */
    public static LatLng getLastLatLng(Context context) {
        if (sLatLng != null) {
            return sLatLng;
        } else {
            SharedPreferences sp = getSharedPreferences(context);
            Gson gson = new Gson();
            return gson.fromJson(sp.getString(PREF_LAST_LATLNG, null), LatLng.class);
        }
    }

    /**
     * A null argument is ignored, so neither the cached value nor the stored one can be cleared
     * through this method.
     */
    public static void setLastLatLng(Context context, LatLng latLng) {
        if (latLng == null) {
            return;
        }
        sLatLng = latLng;

        SharedPreferences sp = getSharedPreferences(context);
        Gson gson = new Gson();
        String jsonLatLng = gson.toJson(latLng);
        sp.edit().putString(PREF_LAST_LATLNG, jsonLatLng).apply();
    }

    /**
     * The result is in meters, written by Location.distanceBetween into the one-element array as a
     * float and then widened.
     */
    public static double calculateDistance(LatLng start, LatLng stop) {
        float[] distance = new float[1];
        Location.distanceBetween(start.latitude, start.longitude, stop.latitude, stop.longitude, distance);
        return distance[0];
    }

    public static JSONArray createLatLngJSONArray(double lat, double lng) {
        JSONArray ret = new JSONArray();

        try {
            ret.put(lat);
            ret.put(lng);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static double[] createLatLngDoubleArray(double lat, double lng) {
        return new double[]{lat, lng};
    }

    /**
     * Casting to float keeps about seven significant digits, so coordinates can shift slightly on
     * a round trip through getLatLngFromList.
     */
    public static List<Float> convertLatLngToList(LatLng coordinates) {
        List<Float> latLng = new ArrayList<>();
        latLng.add(Float.valueOf((float) coordinates.latitude));
        latLng.add(Float.valueOf((float) coordinates.longitude));

        return latLng;
    }

    /**
     * Locale.US forces a dot as the decimal separator. %f gives six decimals, so 1.5 and 2.25
     * become "1.500000,2.250000".
     */
    public static String createLatLngString(double lat, double lng) {
        return String.format(Locale.US, "%f,%f", lat, lng);
    }

    public static boolean isValidLatLng(List<Float> coordinates) {
        return (coordinates != null && coordinates.size() == 2);
    }
}
