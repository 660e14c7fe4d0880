/*
 * Stand-in for com.google.android.libraries.places.compat.GeoDataClient (Places SDK compatibility
 * library), which no registry serves and whose Google server can't be had. It answers from the
 * small list of San Francisco Bay Area places below: autocomplete offers the places whose name or
 * address has a word starting with each word typed, nearest to the bounds' centre first (at most
 * five, as Google gives), and getPlaceById gives the places with those ids. Both answer through a
 * Task whose listeners run on the main thread.
 */
package com.google.android.libraries.places.compat;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GeoDataClient {

    private static final int MAX_PREDICTIONS = 5;

    private static final List<Place> PLACES = Arrays.asList(
            place("place-sfo", "San Francisco International Airport", "San Francisco, CA 94128, USA",
                    37.6213, -122.3790, Place.TYPE_AIRPORT),
            place("place-oak", "Oakland International Airport", "1 Airport Dr, Oakland, CA 94621, USA",
                    37.7126, -122.2197, Place.TYPE_AIRPORT),
            place("place-ferry-building", "Ferry Building", "1 Ferry Building, San Francisco, CA 94111, USA",
                    37.7955, -122.3937),
            place("place-union-square", "Union Square", "333 Post St, San Francisco, CA 94108, USA",
                    37.7880, -122.4075),
            place("place-oracle-park", "Oracle Park", "24 Willie Mays Plaza, San Francisco, CA 94107, USA",
                    37.7786, -122.3893),
            place("place-moscone-center", "Moscone Center", "747 Howard St, San Francisco, CA 94103, USA",
                    37.7840, -122.4010),
            place("place-caltrain", "San Francisco Caltrain Station", "700 4th St, San Francisco, CA 94107, USA",
                    37.7766, -122.3947),
            place("place-coit-tower", "Coit Tower", "1 Telegraph Hill Blvd, San Francisco, CA 94133, USA",
                    37.8024, -122.4058),
            place("place-palace-of-fine-arts", "Palace of Fine Arts", "3601 Lyon St, San Francisco, CA 94123, USA",
                    37.8029, -122.4484),
            place("place-golden-gate-park", "Golden Gate Park", "501 Stanyan St, San Francisco, CA 94117, USA",
                    37.7694, -122.4862),
            place("place-pier-39", "Pier 39", "The Embarcadero & Beach St, San Francisco, CA 94133, USA",
                    37.8087, -122.4098));

    GeoDataClient() {
    }

    private static Place place(String id, String name, String address, double lat, double lng, Integer... types) {
        return new Place(id, name, address, new LatLng(lat, lng), Arrays.asList(types));
    }

    /**
     * The filter argument is never read here, whereas the Places library narrows the predictions
     * by it.
     */
    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(String query, LatLngBounds bounds,
                                                                                 AutocompleteFilter filter) {
        List<String> words = words(query == null ? "" : query);
        List<Place> matches = new ArrayList<>();
        if (!words.isEmpty()) {
            for (Place place : PLACES) {
                if (matches(place, words)) {
                    matches.add(place);
                }
            }
        }
        // The Places library uses the bounds only to bias which places it returns; this stub keeps
        // every match and just orders them by distance from the bounds' centre, leaving the order
        // of the list above when bounds is null.
        if (bounds != null) {
            final LatLng center = bounds.getCenter();
            Collections.sort(matches, new Comparator<Place>() {
                @Override
                public int compare(Place a, Place b) {
                    return Float.compare(distance(center, a.getLatLng()), distance(center, b.getLatLng()));
                }
            });
        }

        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Place place : matches.subList(0, Math.min(MAX_PREDICTIONS, matches.size()))) {
            predictions.add(new AutocompletePrediction(place));
        }
        // The task is completed before it is returned, where the Places library completes it after
        // a server round trip; the listeners still run later, posted to the main thread.
        TaskCompletionSource<AutocompletePredictionBufferResponse> source = new TaskCompletionSource<>();
        source.setResult(new AutocompletePredictionBufferResponse(predictions));
        return source.getTask();
    }

    /**
     * The places with the given ids, in that order; unknown ids are left out.
     */
    public Task<PlaceBufferResponse> getPlaceById(String... placeIds) {
        List<Place> found = new ArrayList<>();
        for (String id : placeIds) {
            for (Place place : PLACES) {
                if (place.mId.equals(id)) {
                    found.add(place);
                }
            }
        }
        TaskCompletionSource<PlaceBufferResponse> source = new TaskCompletionSource<>();
        source.setResult(new PlaceBufferResponse(found));
        return source.getTask();
    }

    private static boolean matches(Place place, List<String> queryWords) {
        List<String> placeWords = words(place.getName() + " " + place.getAddress());
        for (String queryWord : queryWords) {
            boolean found = false;
            for (String placeWord : placeWords) {
                if (placeWord.startsWith(queryWord)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static float distance(LatLng from, LatLng to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }
}
