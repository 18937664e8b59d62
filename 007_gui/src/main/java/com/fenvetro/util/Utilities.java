package com.fenvetro.util;

import com.fenvetro.jnlp.utils.IOUtils;

import java.io.Closeable;
import java.util.Calendar;

public class Utilities {

    private Utilities() {}

    /**
     * Silently closes specified {@link Closeable} object (null is allowed).
     */
    public static void close(Closeable c) {
        IOUtils.close(c);
    }

    /**
     * Moves the calendar to the start of its day (00:00:00.000) in the calendar's time zone.
     */
    public static void roundToPreviousMidnight(Calendar calendar) {
        // HOUR_OF_DAY rather than HOUR, so a PM time does not end at 12:00. The date stays:
        // 15:42:10.500 becomes 00:00:00.000 of the same day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
