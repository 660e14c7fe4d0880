/*
 * Holds a waypoint's wait duration, which stays zero when no value is set.
 */
package com.lantara.android.sdk.model

class WaypointExtra {
    val waitDuration: Long = 0
}
