/*
 * Keeps one static flag that every debounced listener shares, plus a single reusable runnable that
 * sets it back to true.
 */
package com.lantara.creditcardinput.util;

/**
 * Utility class for a debounced inputs.
 */
class Debouncers {

        static boolean enabled = true;

		final static Runnable resetRunnable = new DebouncersRunnable();

		final static class DebouncersRunnable implements Runnable {
				private DebouncersRunnable() {}

				@Override public final void run() {
						enabled = true;
				}
		}

}
