/*
 * Sits around a Google map and sees each touch before the map does. It turns every map gesture
 * off, feeds the event to its own double-tap and pinch detectors, and then turns gestures back on,
 * minus zoom, only for a one-finger pan that began on a down event and has not been cut short by a
 * pinch. The result is that zoom comes only from this class: a double tap animates one level in,
 * and a pinch moves the camera directly. setMap must be called first; until then, and while the
 * view is disabled, touches pass through untouched.
 */
package com.lantara.android.template.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

/**
 * Wraps the map layout to intercept touch events
 */
public class DRMapTouchWrapper extends FrameLayout {
	//***********
	// Variables
	//***********

	private GoogleMap			mMap;
	/**
	 * Recognises double taps; it is fed from onInterceptTouchEvent.
	 */
	private GestureDetector		mGestureDetector;
	/**
	 * Recognises pinches, whose scale factor drives the camera zoom.
	 */
	private ScaleGestureDetector mScaleGestureDetector;

	/**
	 * True from a one-finger down until a pinch begins, and it gates re-enabling of map panning.
	 */
	private boolean				mCanPanBool = false;
	private boolean				mIsMovingBool = false;

	//**************
	// Constructors
	//**************

	public DRMapTouchWrapper(Context context) {
		super(context);
		init();
	}

	public DRMapTouchWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DRMapTouchWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	//***************
	// Inner Classes
	//***************

	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mMap == null) {
				return false;
			}

			float zoom = mMap.getCameraPosition().zoom;
			// Zooms one level in from the current level, for example 14 to 15, with animation.
			updateCameraZoom(zoom + 1, true);
			return true;
		}
	}

	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (mMap == null) {
				return false;
			}

			double zoom = mMap.getCameraPosition().zoom;
			// Adds twice the natural log of the frame's scale factor. At zoom 12, a factor of 1.1
			// adds about 0.19; a factor near 1.65 adds one level; factors below 1 zoom out.
			zoom += 2.0 * Math.log(detector.getScaleFactor());
			updateCameraZoom((float)zoom, false);
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Prevent the touch wrapper panning mode
			mCanPanBool = false;
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);
		}
	}

	//*****************
	// Private Methods
	//*****************

	private void		init() {
		// Every constructor calls this, so both detectors exist before any touch arrives.
		mGestureDetector = new GestureDetector(getContext(), new GestureListener());
		mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
	}

	public void setMap(GoogleMap map) {
		mMap = map;
	}

	private void updateCameraZoom(float zoom, boolean animated) {
		if (mMap == null) {
			return;
		}

		// zoomTo sets an absolute level, so callers pass the current zoom already adjusted.
		CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(zoom);
		if (animated) {
			mMap.animateCamera(cameraUpdate);
		} else {
			mMap.moveCamera(cameraUpdate);
		}
	}

	//***************************************
	// Public Methods (System Event Handlers)
	//***************************************

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With no map or a disabled view, the map's gesture settings are left as they were.
		if (!isEnabled() || mMap == null) {
			return super.onInterceptTouchEvent(ev);
		}

		// Start off by disabling all gestures
		mMap.getUiSettings().setAllGesturesEnabled(false);

		// Forward on to gesture detectors
		mGestureDetector.onTouchEvent(ev);
		// Both detectors see every event, so the double-tap and pinch listeners run inside this
		// call.
		mScaleGestureDetector.onTouchEvent(ev);

		// If we're pinching, then make sure we can not pan
		if (mScaleGestureDetector.isInProgress()) {
			// During a pinch the map's gestures stay off, so it cannot pan while onScale changes
			// the zoom.
			return super.onInterceptTouchEvent(ev);
		}

		// With a single pointer, allow pan
		if (ev.getPointerCount() == 1) {
			// Start new pan, resetting the moving flag
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				// Only a fresh single-finger down re-arms panning after a pinch has cleared
				// mCanPanBool.
				mCanPanBool = true;
				mIsMovingBool = false;
			}
			// If we are currently scrolling, then keep scrolling
			if (mCanPanBool) {
				mMap.getUiSettings().setAllGesturesEnabled(true);
				// Map zoom gestures stay off so zoom comes only from this class's double-tap and
				// pinch handlers.
				mMap.getUiSettings().setZoomGesturesEnabled(false);
			}
		}

		// With two or more pointers and no pinch in progress, all map gestures remain disabled for
		// this event.
		return super.onInterceptTouchEvent(ev);
	}
}
