package com.lantara.creditcardinput.util;

import android.content.Context;
import android.os.Vibrator;

/**
 View utilities.
 */
public class ViewUtils {

		private static final long VIBRATE_DURATION_MS = 100;

		/**
		 Short vibration, to go with an error shake. Needs the VIBRATE permission.
		 @param context
		 */
		public static void vibrate(Context context) {
				Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				// The duration is in milliseconds. Without the VIBRATE permission this throws
				// SecurityException.
				vibrator.vibrate(VIBRATE_DURATION_MS);
		}
}
