/*
 * Groups a waypoint's timing, location and extra data, each part nullable.
 */
package com.lantara.android.sdk.model

class Waypoint {
    val time: WaypointTimes? = null
    val location: WaypointLocation? = null
    val extra: WaypointExtra? = null
}
