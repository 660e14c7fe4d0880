/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps), which no registry
 * serves. It draws nothing: it keeps the camera, the markers, the UI settings, the padding and the
 * listeners, and, as the real map does once a camera move has settled, calls the camera-idle
 * listener back on the main thread after each moveCamera or animateCamera.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final View mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();

    private CameraPosition mCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private int mPaddingLeft;
    private int mPaddingTop;
    private int mPaddingRight;
    private int mPaddingBottom;
    private OnCameraIdleListener mOnCameraIdleListener;

    private final Runnable mCameraIdle = new Runnable() {
        @Override
        public void run() {
            if (mOnCameraIdleListener != null) {
                mOnCameraIdleListener.onCameraIdle();
            }
        }
    };

    /**
     * Made by SupportMapFragment for the view it shows the map in.
     */
    GoogleMap(View view) {
        mView = view;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /**
     * Stored without a permission check, unlike GoogleMap, which throws SecurityException when
     * location permission is missing.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }

    /**
     * Moves the camera at once; the idle listener hears of it once the main thread is free, one
     * call for moves made in a row.
     */
    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.apply(this);
        mHandler.removeCallbacks(mCameraIdle);
        mHandler.post(mCameraIdle);
    }

    /**
     * Nothing is drawn, so the animation ends where it starts: the camera is moved as moveCamera
     * does.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mMarkers, options);
        mMarkers.add(marker);
        return marker;
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /**
     * The map's width in px less its padding; the screen's width while the view is not laid out.
     */
    int getViewportWidth() {
        int width = mView.getWidth() > 0 ? mView.getWidth() : getDisplayMetrics().widthPixels;
        return width - mPaddingLeft - mPaddingRight;
    }

    int getViewportHeight() {
        int height = mView.getHeight() > 0 ? mView.getHeight() : getDisplayMetrics().heightPixels;
        return height - mPaddingTop - mPaddingBottom;
    }

    float getDensity() {
        return getDisplayMetrics().density;
    }

    private DisplayMetrics getDisplayMetrics() {
        return mView.getResources().getDisplayMetrics();
    }
}
