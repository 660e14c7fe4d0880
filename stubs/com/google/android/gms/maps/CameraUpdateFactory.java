/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services maps), which
 * no registry serves. Zoom levels follow Web Mercator: at zoom z the world is 256 * 2^z dp wide.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return CameraPosition.fromLatLngZoom(map.getCameraPosition().target, GoogleMap.clampZoom(zoom));
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return CameraPosition.fromLatLngZoom(latLng, GoogleMap.clampZoom(zoom));
            }
        };
    }

    /**
     * Centres the bounds and zooms in as far as they still fit inside the map, less the map's
     * padding and the given padding (in px) on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        // This works before layout by falling back to the screen size, unlike the Maps SDK, which
        // throws IllegalStateException when the map has no size yet.
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                float density = map.getDensity();
                double widthDp = (map.getViewportWidth() - 2 * padding) / density;
                double heightDp = (map.getViewportHeight() - 2 * padding) / density;

                double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
                if (lngSpan < 0) {
                    lngSpan += 360.0;
                }
                double lngFraction = lngSpan / 360.0;
                double latFraction = Math.abs(mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude));

                double zoom = GoogleMap.MAX_ZOOM;
                if (lngFraction > 0) {
                    zoom = Math.min(zoom, log2(widthDp / (256.0 * lngFraction)));
                }
                if (latFraction > 0) {
                    zoom = Math.min(zoom, log2(heightDp / (256.0 * latFraction)));
                }
                if (widthDp <= 0 || heightDp <= 0) {
                    zoom = GoogleMap.MIN_ZOOM;
                }
                return CameraPosition.fromLatLngZoom(bounds.getCenter(), GoogleMap.clampZoom((float) zoom));
            }
        };
    }

    /**
     * Latitude as a fraction of the Mercator world's height, measured from the equator.
     */
    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude)));
        return Math.log(Math.tan(Math.PI / 4.0 + lat / 2.0)) / (2.0 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
