package com.lantara.android.shared.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

/**
 * Location fixes for a screen through Android's LocationManager, from the best enabled provider
 * that meets the location request (fine accuracy first, then whatever is on). The caller holds
 * the location permission before asking for a location.
 */
class FusedLocationProvider(activity: Activity) {

    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val locationRequest = Criteria().apply {
        accuracy = Criteria.ACCURACY_FINE
    }

    /**
     * The listener registered for each callback, so cancelUpdates can remove it.
     */
    private val listeners = HashMap<(Double, Double) -> Unit, LocationListener>()

    fun getLocationRequest(): Criteria = locationRequest

    /**
     * Hands back the provider's last known location, null when there is none or no provider is on.
     */
    @SuppressLint("MissingPermission")
    fun getLastLocation(callback: (Location?) -> Unit) {
        val provider = locationManager.getBestProvider(locationRequest, true)
        callback(if (provider == null) null else locationManager.getLastKnownLocation(provider))
    }

    /**
     * Sends every new fix as (latitude, longitude) on the main thread until cancelUpdates is called
     * with the same callback. Nothing is sent while no provider is on.
     */
    @SuppressLint("MissingPermission")
    fun requestUpdates(callback: (Double, Double) -> Unit) {
        cancelUpdates(callback)
        val provider = locationManager.getBestProvider(locationRequest, true) ?: return
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                callback(location.latitude, location.longitude)
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

            override fun onProviderEnabled(provider: String) {}

            override fun onProviderDisabled(provider: String) {}
        }
        listeners[callback] = listener
        locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_IN_MILLISECONDS, 0f, listener)
    }

    fun cancelUpdates(callback: (Double, Double) -> Unit) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }

    companion object {
        const val UPDATE_INTERVAL_IN_MILLISECONDS = 10000L
    }
}
