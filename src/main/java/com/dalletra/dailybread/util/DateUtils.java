/*
 * Moves dates to day boundaries in the default time zone: the last millisecond of a given day, or
 * midnight of a given year, month and day.
 */
package com.dalletra.dailybread.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /**
     * The same local day at 23:59:59.999.
     */
    public static Date toEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * Local midnight of the day; month runs 1 to 12.
     */
    public static Date getDay(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear drops the current time of day, leaving only the given date. A lenient Calendar
        // rolls an out-of-range day forward, for example month 2 with day 30 lands in March.
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }
}
