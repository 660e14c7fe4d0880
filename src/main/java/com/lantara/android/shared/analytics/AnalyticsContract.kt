/*
 * Declares what every analytics backend must accept: setup, identifying a user and a company, and
 * tracking named events with or without properties, each given a Context.
 */
package com.lantara.android.shared.analytics

import android.content.Context
import com.lantara.android.sdk.model.Company
import com.lantara.android.sdk.model.User

interface AnalyticsContract {
    fun initialize(context: Context)
    fun setUser(context: Context, user: User)
    fun setGroup(context: Context, company: Company)
    fun track(context: Context, event: String)
    fun track(context: Context, event: String, eventProperties: Map<String, *>)
}
