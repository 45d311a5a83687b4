/*
 * Converts between epoch milliseconds and calendar days in the device's default time zone.
 * startOfDay cuts a time down to local midnight, and diffDays, getCalculateTimeInMillis and
 * getAssignTime build on it to count days or to find the next monthly renewal midnight. formatDate
 * turns any of these times into text; getCalculateTime and getTimeBucket both go through it. No
 * state is kept: every call reads the clock and the zone afresh, so results change across midnight
 * and after a time zone change.
 */
package com.sybelia.network.utils;

import com.sybelia.network.manager.ScreenLockManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Calendar-day arithmetic in the device's time zone. A "day offset" counts back from today:
 * 0 is today, 1 yesterday.
 */
public final class DateUtils {

    /**
     * 86,400,000 ms, a nominal day. It is used only to divide midnight-to-midnight spans, and
     * those spans last 23 or 25 hours across a daylight-saving change.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static String formatDate(long time, String pattern, Locale locale) {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads. A null locale falls back to the default locale, which
        // LocaleUtils.refreshLanguage may have set.
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale);
        return format.format(new Date(time));
    }

    /**
     * Midnight at the start of the time's day.
     */
    private static Calendar startOfDay(long time) {
        // Calendar.getInstance uses the default time zone, so the truncation gives local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Number of calendar days between the two times, whichever comes first; 0 for the same day.
     * Rounded so that a daylight-saving change does not shift the result.
     */
    public static int diffDays(long time1, long time2) {
        long start1 = startOfDay(time1).getTimeInMillis();
        long start2 = startOfDay(time2).getTimeInMillis();
        // Example: across a spring-forward change the two midnights lie 23 hours apart, and 23 /
        // 24 = 0.958 rounds to 1, where truncation would give 0.
        return (int) Math.round(Math.abs(start1 - start2) / (double) DAY_MILLIS);
    }

    /**
     * Days from the install day to today (0 on the install day).
     */
    public static int getDistanceInstallTime(long installTime) {
        // The order of the arguments does not matter because diffDays takes the absolute
        // difference, so an install time in the future also gives a positive count.
        return diffDays(System.currentTimeMillis(), installTime);
    }

    public static boolean isSameToady(long time) {
        return ScreenLockManager.isToday(time);
    }

    public static boolean isSaturday() {
        return isSaturday(System.currentTimeMillis());
    }

    public static boolean isSaturday(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // The weekday is read in the default time zone, so it is the local weekday.
        return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
    }

    public static boolean isSunday(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    /**
     * Today's day of the month (1 to 31).
     */
    public static int getCurrentDayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Number of days in the current month (28 to 31).
     */
    public static int getDayOfMonth() {
        return Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Midnight at the start of the day that lies dayOffset days before today.
     */
    public static long getCalculateTimeInMillis(int dayOffset) {
        Calendar calendar = startOfDay(System.currentTimeMillis());
        // Adding to DAY_OF_YEAR crosses year ends. For example, offset 1 on 1 January gives 31
        // December of the year before, and a negative offset gives a day after today.
        calendar.add(Calendar.DAY_OF_YEAR, -dayOffset);
        return calendar.getTimeInMillis();
    }

    /**
     * The day dayOffset days before today, formatted, e.g. "2024/02/14 Wed".
     */
    public static String getCalculateTime(int dayOffset, String pattern, Locale locale) {
        return formatDate(getCalculateTimeInMillis(dayOffset), pattern, locale);
    }

    /**
     * A span of days as text, e.g. "02/10 - 02/16"; the start is the earlier day.
     */
    public static String getTimeBucket(long startTime, long endTime, Locale locale) {
        return formatDate(startTime, "MM/dd", locale) + " - " + formatDate(endTime, "MM/dd", locale);
    }

    /**
     * Midnight of the next renewal day of a monthly plan: the renewal day of this month if it is
     * still ahead, else that of next month. A day beyond the month's end stands for its last day.
     * The result is always at least one day ahead.
     */
    public static long getAssignTime(int renewDay) {
        // Days below 1 count as day 1. Values above the month's length are clamped further down.
        if (renewDay < 1) {
            renewDay = 1;
        }
        Calendar calendar = startOfDay(System.currentTimeMillis());
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        int dayThisMonth = Math.min(renewDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        // The test is strictly greater, so on the renewal day itself the result falls in next
        // month. For example, today the 15th with renewDay 15 gives the 15th of next month.
        if (dayThisMonth > today) {
            calendar.set(Calendar.DAY_OF_MONTH, dayThisMonth);
        } else {
            // Moving to day 1 before adding a month keeps the month step independent of today's
            // day, and the clamp then uses the new month's length. Example: on 31 January with
            // renewDay 31, dayThisMonth is 31 and not ahead, so the result is 28 or 29 February.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(renewDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        return calendar.getTimeInMillis();
    }
}
