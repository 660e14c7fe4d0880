/*
 * Stand-in for com.stripe.android.time.Clock (Stripe Android SDK), which no registry serves: the
 * calendar that card expiry is checked against.
 */
package com.stripe.android.time;

import java.util.Calendar;

public class Clock {

    private Clock() {
    }

    public static Calendar getCalendarInstance() {
        return Calendar.getInstance();
    }
}
