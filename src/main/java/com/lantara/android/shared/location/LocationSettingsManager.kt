package com.lantara.android.shared.location

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Criteria
import android.location.LocationManager
import android.provider.Settings

/**
 * Checks that the device's location setting allows the given location request.
 */
class LocationSettingsManager(activity: Activity, private val locationRequest: Criteria) {

    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Reports true when a provider for the request is on. Otherwise it opens the system location
     * settings for result [REQUEST_CHECK_SETTINGS] and reports false; the activity checks again
     * from onActivityResult.
     */
    fun checkLocationSettings(activity: Activity, callback: (Boolean) -> Unit) {
        if (locationManager.getBestProvider(locationRequest, true) != null) {
            callback(true)
        } else {
            activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CHECK_SETTINGS)
            callback(false)
        }
    }

    companion object {
        const val REQUEST_CHECK_SETTINGS = 1
    }
}
