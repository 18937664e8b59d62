package com.fenvetro.tos.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The shortest date pattern of a locale: its short date pattern without the year ("M/d/yy" gives "M/d").
 */
public class ShortestDateFormat {

    private ShortestDateFormat() {}

    public static String getPattern(Locale locale) throws PatternNotFoundException {
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        if (!(format instanceof SimpleDateFormat))
            throw new PatternNotFoundException("No date pattern for " + locale);
        String pattern = ((SimpleDateFormat) format).toPattern();
        // the year and its separator: "/yy" at the end, else "yy/" before the rest
        String shortest = pattern.replaceFirst("[^A-Za-z']*y+$", "");
        if (shortest.equals(pattern))
            shortest = pattern.replaceFirst("y+[^A-Za-z']*", "");
        if (shortest.equals(pattern) || !shortest.contains("d") || !shortest.contains("M"))
            throw new PatternNotFoundException("No year in the date pattern " + pattern + " of " + locale);
        return shortest;
    }
}
