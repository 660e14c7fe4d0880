package com.lantara.android.template.utils;

import android.content.Context;

import com.lantara.android.template.R;

public class FeatureUtils {

    /**
     * Third-party (Lyft) drivers, ETAs and prices are shown next to the app's own when the build
     * turns them on.
     */
    public static boolean shouldShowThirdPartyDrivers(Context context) {
        // Read from resources, so the value can differ per build variant.
        return context.getResources().getBoolean(R.bool.third_party_drivers_enabled);
    }
}
