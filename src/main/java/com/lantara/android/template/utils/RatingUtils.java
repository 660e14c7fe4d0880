/*
 * Holds ratings per key in a static in-memory map that lasts only as long as the process.
 * getRating returns -1 for unknown keys.
 */
package com.lantara.android.template.utils;

import java.util.HashMap;

public class RatingUtils {
	private static HashMap<String, Integer> sRatings = new HashMap<>();

	public static int getRating(String key) {
        return sRatings.containsKey(key) ? sRatings.get(key) : -1;
    }

    public static void setRating(String key, int rating) {
        sRatings.put(key, rating);
    }
}
