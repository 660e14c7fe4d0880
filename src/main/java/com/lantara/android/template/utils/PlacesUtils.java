/*
 * Keeps the recent-places list as one Gson JSON string under the "places" key in the default
 * shared preferences. hasRecentPlaces only checks that the key exists, getRecentPlaces parses it
 * back, and setRecentPlaces replaces the whole list.
 */
package com.lantara.android.template.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lantara.android.template.model.RecentPlace;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class PlacesUtils {
	private static final String PREF_PLACES = "places";

	public static boolean hasRecentPlaces(Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.contains(PREF_PLACES);
	}

	public static List<RecentPlace> getRecentPlaces(Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final Gson gson = new Gson();
		// When the key is absent, the default "" makes Gson return null rather than an empty list.
		return gson.fromJson(preferences.getString(PREF_PLACES, ""), new TypeToken<ArrayList<RecentPlace>>() {
		}.getType());
	}

	public static void setRecentPlaces(Context context, List<RecentPlace> places) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final Gson gson = new Gson();
		// apply() commits in the background, and each save overwrites the previous list entirely.
		preferences.edit().putString(PREF_PLACES, gson.toJson(places)).apply();
	}
}
