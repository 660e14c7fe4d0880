/*
 * Records requested, actual and two estimated dates, all nullable, for an arrival or departure.
 */
package com.lantara.android.sdk.model

import java.util.Date

class WaypointTime {
    val requested: Date? = null
    val actual: Date? = null
    val estimatedOriginal: Date? = null
    val estimatedCurrent: Date? = null
}
