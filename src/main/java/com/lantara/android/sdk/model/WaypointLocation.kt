/*
 * Links a waypoint's address strings with its point data; both fields are mutable.
 */
package com.lantara.android.sdk.model

class WaypointLocation {
    var address: WaypointAddress? = null
    var geoJson: WaypointGeoJson? = null
}
