/*
 * Moves a map marker in two stages. First it turns the marker over 1.5 s to face the bearing
 * toward the target. Then, from the rotation animator's update listener, it starts a 3 s
 * straight-line slide to the target. Both stages use ObjectAnimator on the marker's "rotation" and
 * "position" properties with their own evaluators.
 */
package com.lantara.android.template.utils;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.location.Location;
import android.util.Property;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class AnimationUtils {
	interface Callback {
		void onMarkerRotated();
	}

	public static void rotateAndTranslateMarker(final Marker marker, final LatLng position, float rotation) {
		Location start = createLocationFromLatLng(marker.getPosition(), marker.getRotation());
		Location end = createLocationFromLatLng(position, rotation);

		// bearingTo uses only the two positions, so the bearings set on the Locations do not
		// change newRotation.
		final float newRotation = start.bearingTo(end);

		AnimationUtils.rotateMarker(marker, newRotation, new Callback() {
			@Override
			public void onMarkerRotated() {
				AnimationUtils.animateMarker(marker, position);
			}
		});
	}

	private static Location createLocationFromLatLng(LatLng latLng, float rotation) {
		Location temp = new Location("");
		temp.setLatitude(latLng.latitude);
		temp.setLongitude(latLng.longitude);
		temp.setBearing(rotation);
		return temp;
	}

	private static void rotateMarker(final Marker marker, float new_rotation, final Callback callback) {
		TypeEvaluator<Float> typeEvaluator = new TypeEvaluator<Float>() {
			@Override
			public Float evaluate(float fraction, Float startValue, Float endValue) {
				return computeRotation(fraction, startValue, endValue);
			}
		};

		ObjectAnimator animator = ObjectAnimator.ofObject(marker, Property.of(Marker.class, Float.class, "rotation"), typeEvaluator, new_rotation);
		animator.setDuration(1500);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The slide starts only once the rotation has reached its final frame.
				if (animation.getAnimatedFraction() >= 1) {
					callback.onMarkerRotated();
				}
			}
		});
		animator.start();
	}

	private static void animateMarker(final Marker marker, final LatLng position) {
		TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
			@Override
			public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
				// Latitude and longitude are interpolated linearly. For example, from (10, 20) to
				// (12, 24) at fraction 0.5 the result is (11, 22).
				double lat = (endValue.latitude - startValue.latitude) * fraction + startValue.latitude;
				double lng = (endValue.longitude - startValue.longitude) * fraction + startValue.longitude;
				return new LatLng(lat, lng);
			}
		};

		ObjectAnimator animator = ObjectAnimator.ofObject(marker, Property.of(Marker.class, LatLng.class, "position"), typeEvaluator, position);
		animator.setDuration(3000);
		animator.start();
	}

	private static float computeRotation(final float fraction, final float start, final float end) {
		// Turns the shorter way round the circle. From 350 to 10, the difference is 20, so the
		// marker turns +20 and shows 0 at fraction 0.5. From 10 to 350, the difference is 340, so
		// the distance is -20 and the marker turns backwards.
		final float difference = (end - start + 360.0f) % 360.0f;
		final float distance = difference > 180.0f ? -(360.0f - difference) : difference;

		final float rotation = start + distance * fraction;
		// Wraps back into 0–360, so 10 + (-20 × 0.5) = 0 and 10 + (-20 × 0.75) = -5 becomes 355.
		return (rotation + 360.0f) % 360.0f;
	}
}
