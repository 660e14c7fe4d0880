package com.lantara.android.template.listeners;

/**
 * Receives the result of a MapsDownloadTask on the main thread.
 */
public interface IGetRideDirectionsListener {

    /**
     * @param duration the route's travel time in seconds, as a string
     */
    void GetRideDirectionsComplete(String duration);
}
