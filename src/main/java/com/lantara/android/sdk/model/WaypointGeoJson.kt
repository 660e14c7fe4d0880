/*
 * Pairs the requested and actual points of a waypoint; either may be null.
 */
package com.lantara.android.sdk.model

class WaypointGeoJson {
    val requested: WaypointPoint? = null
    val actual: WaypointPoint? = null
}
