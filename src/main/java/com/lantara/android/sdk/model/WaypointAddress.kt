/*
 * Pairs a requested address string with the actual one; both are nullable.
 */
package com.lantara.android.sdk.model

class WaypointAddress {
    val requested: String? = null
    val actual: String? = null
}
