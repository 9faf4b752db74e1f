/*
 * Adds days, hours, minutes or seconds to a Date through a Calendar in the default time zone and
 * locale. Each call returns a new Date, and the argument is left unchanged.
 */
package com.renretra.util;

import java.util.Calendar;
import java.util.Date;

public final class DateUtil {

    public static Date addDays(Date date, int days) {
        // Counts calendar days, so across a daylight-saving change one day can be 23 or 25 hours
        // while the clock time stays the same.
        return add(date, Calendar.DATE, days);
    }

    public static Date addHours(Date date, int hours) {
        // Calendar.HOUR is the 12-hour field, but adding to it still moves the time by whole
        // hours.
        return add(date, Calendar.HOUR, hours);
    }

    public static Date addMinutes(Date date, int minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    public static Date addSeconds(Date date, int seconds) {
        return add(date, Calendar.SECOND, seconds);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Negative amounts move the time back.
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
