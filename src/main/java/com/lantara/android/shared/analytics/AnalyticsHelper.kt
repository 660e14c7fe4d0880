/*
 * Forwards each analytics call to a list of registered backends, so callers use one shared
 * instance instead of each service. Backends are added with addAnalyticsService and then receive
 * initialize, setUser, setGroup and track in the order they were added. A backend added after
 * initialize has run never gets an initialize call from here. The helper also builds the default
 * property map that callers can pass to track.
 */
package com.lantara.android.shared.analytics

import android.content.Context
import android.util.Log
import com.lantara.android.sdk.model.Company
import com.lantara.android.sdk.model.Ride
import com.lantara.android.sdk.model.User
import com.lantara.android.shared.R

class AnalyticsHelper private constructor() : AnalyticsContract {
    /**
     * Call order follows registration order, and nothing removes a service. Adding the same
     * service twice makes it receive every call twice.
     */
    private val analyticsServices: MutableList<AnalyticsContract> = ArrayList()
    fun addAnalyticsService(analyticsService: AnalyticsContract) {
        analyticsServices.add(analyticsService)
    }

    override fun initialize(context: Context) {
        for (analyticsContract in analyticsServices) {
            analyticsContract.initialize(context)
        }
    }

    override fun setUser(context: Context, user: User) {
        for (analyticsContract in analyticsServices) {
            analyticsContract.setUser(context, user)
        }
    }

    override fun setGroup(context: Context, company: Company) {
        for (analyticsContract in analyticsServices) {
            analyticsContract.setGroup(context, company)
        }
    }

    override fun track(context: Context, event: String) {
        for (analyticsContract in analyticsServices) {
            analyticsContract.track(context, event)
        }
    }

    override fun track(context: Context, event: String, eventProperties: Map<String, *>) {
        for (analyticsContract in analyticsServices) {
            analyticsContract.track(context, event, eventProperties)
        }
    }

    /**
     * A null ride gives an empty ride ID rather than a missing key, so the map always holds
     * exactly one entry.
     */
    fun getDefaultProperties(context: Context, ride: Ride?): Map<String, Any?> {
        return getDefaultProperties(context, if (ride == null) "" else ride.id)
    }

    /**
     * Builds a fresh map on each call, keyed by the analytics_key_rideID resource. For example,
     * rideID "r1" gives one entry mapping that key to "r1".
     */
    fun getDefaultProperties(context: Context, rideID: String): Map<String, Any?> {
        val defaultProperties: MutableMap<String, Any?> = HashMap()
        defaultProperties[context.getString(R.string.analytics_key_rideID)] = rideID
        return defaultProperties
    }

    companion object {
        /**
         * This is the sole instance, since the constructor is private.
         */
        val instance = AnalyticsHelper()
    }

    init {
        Log.d("sup", "init")
    }
}
