/*
 * Splits a waypoint's timing into separate arrival and departure WaypointTime entries.
 */
package com.lantara.android.sdk.model

class WaypointTimes {
    val arrival: WaypointTime? = null
    val departure: WaypointTime? = null
}
