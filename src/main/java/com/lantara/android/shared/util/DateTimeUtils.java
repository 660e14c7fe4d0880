/*
 * Converts and formats times for display. It turns seconds and minutes into milliseconds, shifts a
 * Date by the local zone offset, and expands two-digit years. It also renders a ride duration as
 * localized hours and minutes, and formats dates and times with the platform's locale-aware
 * formatters. The methods are static and keep no state.
 */
package com.lantara.android.shared.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.lantara.android.shared.R;
import com.stripe.android.time.Clock;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateTimeUtils {

    /**
     * The long result is cast to int, so it holds at most Integer.MAX_VALUE ms, which is about
     * 2,147,483 seconds or 24.8 days.
     */
    public static int secondsToMilliseconds(int seconds) {
        return (int) TimeUnit.MILLISECONDS.convert(seconds, TimeUnit.SECONDS);
    }

    /**
     * Same int limit, reached at about 35,791 minutes.
     */
    public static int minutesToMilliseconds(int minutes) {
        return (int) TimeUnit.MILLISECONDS.convert(minutes, TimeUnit.MINUTES);
    }

    /**
     * Adds the default zone's offset at that instant, daylight saving included; at UTC+2, for
     * example, 7,200,000 ms are added.
     */
    public static Date convertDate(Date date) {
        int offset = TimeZone.getDefault().getOffset(date.getTime());
        return convertDate(date, offset);
    }

    /**
     * Offset is in milliseconds and may be negative.
     */
    public static Date convertDate(Date date, int offset) {
        return new Date(date.getTime() + offset);
    }

    /**
     * Only values from 0 to 99 are expanded, by putting the current year's leading digits from
     * Stripe's Clock in front. When the current year starts with 20, 7 becomes 2007 through %02d
     * padding, and 31 becomes 2031. Other values pass through unchanged.
     */
    public static Integer normalizeYear(int year) {
        if (year < 100 && year >= 0) {
            Calendar calendar = Clock.getCalendarInstance();
            String currYear = String.valueOf(calendar.get(Calendar.YEAR));
            year = Integer.parseInt(String.format(Locale.US, "%s%02d", currYear.substring(0, currYear.length() - 2), year));
        }
        return year;
    }

    public static String calculateTime(Context context, long pickupDate, long dropoffDate) {
        return calculateTime(context, pickupDate, dropoffDate, false);
    }

    /**
     * Cuts the gap down to whole minutes, then splits it into hours and the minutes left over. For
     * example, 95 minutes gives 1 hour and 35 minutes, shown as both plural strings joined by a
     * space, or as the hours string alone when forceHoursOnly is set. A gap under one hour,
     * including zero or a negative gap, shows only minutes.
     */
    public static String calculateTime(Context context, long pickupDate, long dropoffDate, boolean forceHoursOnly) {
        long diff = dropoffDate - pickupDate;
        diff = TimeUnit.MILLISECONDS.toMinutes(diff);
        long hours = TimeUnit.MINUTES.toHours(diff);
        long minutes = diff - TimeUnit.HOURS.toMinutes(hours);

        String minutesString = context.getResources().getQuantityString(R.plurals.minutes_abbrv, (int) minutes, (int) minutes);

        if (hours > 0) {
            String hoursString = context.getResources().getQuantityString(R.plurals.hours_abbrv, (int) hours, (int) hours);

            if (forceHoursOnly) {
                return hoursString;
            } else {
                return hoursString + " " + minutesString;
            }
        } else {
            return minutesString;
        }
    }

    /**
     * Shows an abbreviated weekday and a numeric date without the year, in the device locale.
     */
    public static String formatDate(Context context, Date date) {
        return android.text.format.DateUtils.formatDateTime(context, date.getTime(),
                android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY |
                        android.text.format.DateUtils.FORMAT_NO_YEAR |
                        android.text.format.DateUtils.FORMAT_SHOW_DATE |
                        android.text.format.DateUtils.FORMAT_ABBREV_WEEKDAY |
                        android.text.format.DateUtils.FORMAT_NUMERIC_DATE);
    }

    public static String formatShortDate(Context context, Date date) {
        return android.text.format.DateUtils.formatDateTime(context, date.getTime(),
                android.text.format.DateUtils.FORMAT_NO_YEAR |
                        android.text.format.DateUtils.FORMAT_SHOW_DATE |
                        android.text.format.DateUtils.FORMAT_ABBREV_MONTH);
    }

    /**
     * Follows the device's 12- or 24-hour setting through DateFormat.getTimeFormat.
     */
    public static String formatTime(Context context, Date date) {
        java.text.DateFormat df = DateFormat.getTimeFormat(context);
        return df.format(date);
    }

    /**
     * Picks the daylight or standard short name of the default zone, depending on whether the
     * given date falls in daylight time.
     */
    public static String getTimeZone(Date date) {
        TimeZone tz = TimeZone.getDefault();

        return tz.getDisplayName(tz.inDaylightTime(date), TimeZone.SHORT);
    }
}
