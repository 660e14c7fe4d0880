/*
 * Converts meters to kilometers or miles, and picks the matching unit abbreviation from string
 * resources.
 */
package com.lantara.android.shared.util;

import android.content.Context;

import com.lantara.android.shared.R;

public class UnitUtils {

    private static final double METERS_PER_MILE = 1609.34;
    private static final double METERS_PER_KILOMETER = 1000;

    /**
     * Unit 1 means kilometers, and any other value means miles. For example, 5000 m gives 5.0 km,
     * or about 3.107 mi.
     */
    public static double MetersToLocaleDistance(double meters, int unit) {
        if (unit == 1)
            return convertMeters(meters, METERS_PER_KILOMETER);
        return convertMeters(meters, METERS_PER_MILE);
    }

    /**
     * This applies the same unit rule as MetersToLocaleDistance, so the number and its label
     * agree.
     */
    public static String DistanceUnitAbbreviation(Context context, int unit) {
        if (unit == 1)
            return context.getString(R.string.abbr_kilometer);
        return context.getString(R.string.abbr_mile);
    }

    private static double convertMeters(double meters, double to) {
        return meters / to;
    }

}
