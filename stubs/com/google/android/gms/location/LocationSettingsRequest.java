/*
 * Stand-in for com.google.android.gms.location.LocationSettingsRequest (Google Play services
 * location), which no registry serves. The app only declares a field of this type and never sets
 * it; its location settings are checked through Android's LocationManager.
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {
}
