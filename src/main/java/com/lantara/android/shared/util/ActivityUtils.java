/*
 * Holds process-wide static state: a count of open activities that callers raise and lower, and a
 * flag for whether chat is showing. They start at zero and false and change only through these
 * methods.
 */
package com.lantara.android.shared.util;

public class ActivityUtils {
	private static int OPEN_ACTIVITIES;
	private static boolean IS_IN_CHAT;

	public static void incrementOpenActivities() {
		OPEN_ACTIVITIES++;
	}

	public static void decrementOpenActivities() {
		OPEN_ACTIVITIES--;
	}

	public static int getOpenActivities() {
		return OPEN_ACTIVITIES;
	}

	public static void setInChat(boolean b) {
		IS_IN_CHAT = b;
	}

	public static boolean isInChat() {
		return IS_IN_CHAT;
	}
}
