/*
 * Sends analytics through the Segment library with the Branch integration attached. initialize
 * installs a global Segment singleton built from apiKey with application lifecycle tracking, and
 * later calls reach it through Analytics.with(context). Every method except initialize first
 * checks isAnalyticsEnabled and does nothing when it returns false.
 */
package com.lantara.android.shared.analytics

import android.content.Context
import android.text.TextUtils
import com.lantara.android.sdk.model.Company
import com.lantara.android.sdk.model.User
import com.lantara.android.shared.R
import com.lantara.android.shared.util.PackageUtils
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import com.segment.analytics.android.integrations.branch.BranchIntegration

class SegmentAnalytics(val apiKey: String) : AnalyticsContract {
    override fun initialize(context: Context) {
        Analytics.setSingletonInstance(
            Analytics.Builder(context, apiKey)
                .use(BranchIntegration.FACTORY)
                .trackApplicationLifecycleEvents()
                .build()
        )
    }

    /**
     * Returns true only when PackageUtils.isDev reports false for this app's package and the
     * segment_apikey string resource is non-empty. It checks that resource, not the apiKey passed
     * to the constructor.
     */
    private fun isAnalyticsEnabled(context: Context): Boolean {
        return !PackageUtils.isDev(context.packageName) && !TextUtils.isEmpty(
            context.getString(
                R.string.segment_apikey
            )
        )
    }

    override fun setUser(context: Context, user: User) {
        if (!isAnalyticsEnabled(context)) {
            return
        }
        // Identifies the user by ID with name, email and phone traits, passing no extra options.
        Analytics.with(context).identify(
            user.id,
            Traits().putFirstName(user.firstName).putLastName(user.lastName)
                .putEmail(user.email).putPhone(user.phone),
            null
        )
    }

    override fun setGroup(context: Context, company: Company) {
        if (!isAnalyticsEnabled(context)) {
            return
        }
        Analytics.with(context).group(company.id)
    }

    override fun track(context: Context, event: String) {
        if (!isAnalyticsEnabled(context)) {
            return
        }
        Analytics.with(context).track(event)
    }

    override fun track(context: Context, event: String, eventProperties: Map<String, *>) {
        if (!isAnalyticsEnabled(context)) {
            return
        }
        val properties = Properties()
        // Copies each entry into Segment's Properties with its value kept as given, so no type
        // check applies here.
        for ((key, value) in eventProperties) {
            properties.put(key, value)
        }
        Analytics.with(context).track(event, properties)
    }
}
