/*
 * Stand-in for com.google.android.libraries.places.compat.AutocompleteFilter (Places SDK
 * compatibility library), which no registry serves. The app only passes null for it.
 */
package com.google.android.libraries.places.compat;

public final class AutocompleteFilter {

    private AutocompleteFilter() {
    }
}
