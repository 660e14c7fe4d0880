/*
 * Stand-in for com.google.android.gms.location.LocationSettingsResult (Google Play services
 * location), which no registry serves. The app only names it as a PendingResult's type argument.
 */
package com.google.android.gms.location;

public final class LocationSettingsResult {
}
