/*
 * Keeps ride ratings by ride id in a static in-memory map, so they last only as long as the
 * process. Unknown ids read as 0.
 */
package com.lantara.android.shared.util;

import java.util.HashMap;

public class RatingUtils {
    private static HashMap<String, Integer> sRatings;

    static {
        sRatings = new HashMap<>();
    }

    public static int getRating(String rideId) {
        if (sRatings.containsKey(rideId)) {
            return sRatings.get(rideId);
        } else {
            return 0;
        }
    }

    public static void setRating(String rideId, int rating) {
        sRatings.put(rideId, rating);
    }

}
