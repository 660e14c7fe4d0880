/*
 * Stand-in for com.google.android.gms.maps.UiSettings (Google Play services maps), which no
 * registry serves: which gestures and buttons a GoogleMap allows. The stand-in map draws nothing,
 * so these are only kept.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mScrollGesturesEnabled = true;
    private boolean mZoomGesturesEnabled = true;
    private boolean mMyLocationButtonEnabled = true;

    UiSettings() {
    }

    /**
     * UiSettings also sets rotate and tilt gestures here.
     */
    public void setAllGesturesEnabled(boolean enabled) {
        mScrollGesturesEnabled = enabled;
        mZoomGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        mZoomGesturesEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        mScrollGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
