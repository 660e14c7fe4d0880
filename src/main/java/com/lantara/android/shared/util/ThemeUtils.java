/*
 * Holds the app's light or dark theme choice as a string in shared preferences and a cached enum.
 * setDefaultTheme separately reads a boolean under a resource-defined key and applies it as the
 * AppCompat night mode.
 */
package com.lantara.android.shared.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.lantara.android.shared.R;

public class ThemeUtils {

    private static final String TAG = LogUtils.makeLogTag(ThemeUtils.class);

    public static final String PREF_THEME = "pref_theme";

    private static Theme sTheme;

    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The cache is filled once. Later changes made only in preferences are not seen, but changes
     * through setTheme are.
     */
    public static Theme getTheme(Context context) {
        if (sTheme == null) {
            sTheme = Theme.fromString(getSharedPreferences(context).getString(PREF_THEME, Theme.PREF_LIGHT));
        }

        return sTheme;
    }

    /**
     * The raw string is stored even if it is not a known value. Such a string maps to LIGHT both
     * now and on later reads.
     */
    public static void setTheme(Context context, String preferenceString) {
        sTheme = Theme.fromString(preferenceString);

        getSharedPreferences(context).edit().putString(PREF_THEME, preferenceString).apply();
    }

    /**
     * This uses a different preference from PREF_THEME, so the two settings are independent.
     */
    public static void setDefaultTheme(Context context) {
        boolean mNightMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.dr_prefs_theme_key), false);
        AppCompatDelegate.setDefaultNightMode(
                mNightMode ? AppCompatDelegate.MODE_NIGHT_YES
                        : AppCompatDelegate.MODE_NIGHT_NO);
    }

    public enum Theme {

        LIGHT, DARK;

        public static final String PREF_LIGHT = "light";
        public static final String PREF_DARK = "dark";

        /**
         * pref must not be null, because a switch on a null String throws NullPointerException.
         */
        public static Theme fromString(String pref) {
            switch (pref) {
                case PREF_LIGHT:
                    return LIGHT;
                case PREF_DARK:
                    return DARK;
                default:
                    Log.w(TAG, "Tried to set theme with invalid string: " + pref);
                    return LIGHT;
            }
        }

    }

}
