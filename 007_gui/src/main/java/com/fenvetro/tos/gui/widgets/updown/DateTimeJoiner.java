package com.fenvetro.tos.gui.widgets.updown;

import java.util.Calendar;
import java.util.Date;

/**
 * The DateTimeJoiner class provides functionality for combining together
 * {@link Date}-typed and {@link DateUpDownControl}-type information.
 *
 * @see DateUpDownControl
 */
public class DateTimeJoiner {
    /**
     * Gets the start of today.
     * @return the start of today.
     */
    public static Date getStartOfToday() {
        Calendar c = getLocalCalendar();
        c.setTime(new Date());
        c.set(Calendar.HOUR_OF_DAY, c.getMinimum(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, c.getMinimum(Calendar.MINUTE));
        c.set(Calendar.SECOND, c.getMinimum(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, c.getMinimum(Calendar.MILLISECOND));
        return c.getTime();
    }

    /**
     * Gets the end of today.
     * @return the end of today.
     */
    public static Date getEndOfToday() {
        Calendar c = getLocalCalendar();
        c.setTime(new Date());
        c.set(Calendar.HOUR_OF_DAY, c.getMaximum(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, c.getMaximum(Calendar.MINUTE));
        c.set(Calendar.SECOND, c.getMaximum(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, c.getMaximum(Calendar.MILLISECOND));
        return c.getTime();
    }

    /**
     * Merges the date and time specified into a single {@link Date}.
     * Date specifies the year and day of year while the time specifies
     * the hour-of-day, minute, seconds and milliseconds.
     * @param date The date to use for year and day-of-year
     * @param time The date to use for hours, minutes, seconds and milliseconds.
     * @return The new Date
     */
    public static Date join(Date date, Date time) {
        Calendar c = getLocalCalendar();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        int day = c.get(Calendar.DAY_OF_YEAR);
        c.setTime(time);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.DAY_OF_YEAR, day);
        return c.getTime();
    }

    /**
     * Merges the date and time specified into a single {@link Date}.
     * See {@link #join(java.util.Date, java.util.Date)} for more info.
     * @param date The date to use for year and day-of-year
     * @param time The date to use for hours, minutes, seconds
     * @return The new Date
     */
    public static Date join(DateUpDownControl date, TimeUpDownControl time) {
        return join(date.getDate(), time.getTime());
    }

    private static
    ThreadLocal<Calendar> local_calendar = new ThreadLocal<Calendar>();
    private static Calendar getLocalCalendar() {
        Calendar c = local_calendar.get();
        if (c == null)
            local_calendar.set(c = Calendar.getInstance());
        return c;
    }

}
