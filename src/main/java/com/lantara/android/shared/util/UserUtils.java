/*
 * Keeps the signed-in user in a static field, mirrored as Gson JSON under PREF_USER in the default
 * shared preferences. getUser prefers the cached object. Otherwise it parses the stored JSON,
 * giving null when nothing or "null" is stored.
 */
package com.lantara.android.shared.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lantara.android.sdk.model.User;
import com.google.gson.Gson;

public class UserUtils {

    // Stores the user
    private static final String PREF_USER = "user";

    private static User sUser;

    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isCurrentUser(Context context, String userId) {
        User current = getUser(context);

        // With no user stored, getUser returns null and nobody is the current user.
        return current != null && current.getId().contentEquals(userId);
    }

    /**
     * A value read from preferences is not cached, so it is parsed again on every call until
     * setUser runs.
     */
    public static User getUser(Context context) {
        if (sUser != null) {
            return sUser;
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            Gson gson = new Gson();
            return gson.fromJson(sp.getString(PREF_USER, ""), User.class);
        }
    }

    /**
     * A null user is written as the JSON text "null", which getUser later parses back to null.
     */
    public static void setUser(Context context, User user) {
        sUser = user;

        Gson gson = new Gson();
        getSharedPreferences(context).edit().putString(PREF_USER, gson.toJson(user)).apply();
    }

    /**
     * Clears the cache and stores "null", so getUser returns null afterwards.
     */
    public static void invalidateUser(Context context) {
        setUser(context, null);
    }

}
