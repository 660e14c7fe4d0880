/*
 * Describes a point by a type string and a nullable list of coordinate numbers.
 */
package com.lantara.android.sdk.model

class WaypointPoint {
    val type: String? = null
    val coordinates: List<Double>? = null
}
