/*
 * Sends analytics to Firebase Analytics. initialize stores the SDK instance in a lateinit field,
 * setUser and setGroup write the user ID and user properties, and track logs events. Event names
 * are normalized before logging, and property maps are copied into a Bundle that accepts only a
 * few primitive types. initialize must run before any other method, or reading the lateinit field
 * throws.
 */
package com.lantara.android.shared.analytics

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.lantara.android.sdk.model.Company
import com.lantara.android.sdk.model.User
import com.lantara.android.shared.R
import java.util.Locale

class FirebaseAnalytics : AnalyticsContract {
    private lateinit var firebaseAnalytics: com.google.firebase.analytics.FirebaseAnalytics

    @SuppressLint("MissingPermission")
    override fun initialize(context: Context) {
        firebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(context)
    }

    override fun setUser(context: Context, user: User) {
        firebaseAnalytics.setUserId(user.id)
        firebaseAnalytics.setUserProperty(
            context.getString(R.string.analytics_key_first_name),
            user.firstName
        )
        firebaseAnalytics.setUserProperty(
            context.getString(R.string.analytics_key_last_name),
            user.lastName
        )
        // Each property key is read from a string resource, so the key names are set in resources
        // rather than in this code.
        firebaseAnalytics.setUserProperty(context.getString(R.string.analytics_key_email), user.email)
        firebaseAnalytics.setUserProperty(context.getString(R.string.analytics_key_phone), user.phone)
    }

    override fun setGroup(context: Context, company: Company) {
        firebaseAnalytics.setUserProperty(
            context.getString(R.string.analytics_key_group_id),
            company.id
        )
    }

    override fun track(context: Context, event: String) {
        val newEventName = snakeIfyEventName(event)
        firebaseAnalytics.logEvent(newEventName, null)
    }

    override fun track(context: Context, event: String, eventProperties: Map<String, *>) {
        val newEventName = snakeIfyEventName(event)
        val bundle = toBundle(eventProperties, Bundle())
        firebaseAnalytics.logEvent(newEventName, bundle)
    }

    /**
     * Lowercases with Locale.US so the result does not depend on the device locale, then joins the
     * parts split on single spaces with underscores. For example, "Ride Booked" becomes
     * "ride_booked", and two adjacent spaces produce two underscores.
     */
    private fun snakeIfyEventName(event: String): String {
        return TextUtils.join("_", event.lowercase(Locale.US).split(" "))
    }

    /**
     * Copies entries by their runtime type. Any other value, including null or Long, throws
     * IllegalArgumentException, which leaves the bundle partly filled and the event unlogged. When
     * the call comes through AnalyticsHelper, backends registered after this one then miss the
     * event too.
     */
    private fun <V> toBundle(properties: Map<String, V>, bundle: Bundle): Bundle {
        for ((key, value) in properties) {
            if (value is String) {
                bundle.putString(key, value)
            } else if (value is Int) {
                bundle.putInt(key, value)
            } else if (value is Double) {
                bundle.putDouble(key, value)
            } else if (value is Float) {
                bundle.putFloat(key, value)
            } else if (value is Boolean) {
                bundle.putBoolean(key, value)
            } else {
                throw IllegalArgumentException("$value is of a type that is not currently supported")
            }
        }
        return bundle
    }
}
