/*
 * Wraps a single flag stating whether multi-transaction billing is enabled.
 */
package com.lantara.android.sdk.model

data class MultiTransaction(val enabled: Boolean)
