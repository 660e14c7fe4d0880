/*
 * Holds billing options; the multi-transaction setting may be null.
 */
package com.lantara.android.sdk.model

data class BillingSettings(val multiTransaction: MultiTransaction?)
