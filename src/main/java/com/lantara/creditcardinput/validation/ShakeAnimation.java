/*
 * Moves a view sideways and back several times within 400 ms.
 */
package com.lantara.creditcardinput.validation;

import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/**
 Short sideways shake, played on a field holding invalid input.
 */
public class ShakeAnimation extends TranslateAnimation {

		private static final float SHAKE_DISTANCE_PX = 10f;
		private static final long SHAKE_DURATION_MS = 400;
		private static final float SHAKE_CYCLES = 3f;

		public ShakeAnimation() {
				// CycleInterpolator turns the 0 to 10 px translation into a sine wave, so the view
				// swings between -10 and +10 px three times.
				super(0, SHAKE_DISTANCE_PX, 0, 0);
				setDuration(SHAKE_DURATION_MS);
				setInterpolator(new CycleInterpolator(SHAKE_CYCLES));
		}
}
