/*
 * Carries a single flag stating whether prepayment is required.
 */
package com.lantara.android.sdk.model

data class PrePaySettings(val required: Boolean)
