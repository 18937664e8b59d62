package com.fenvetro.jnlp.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utils class for date and time operations like converting dates to strings
 */
@NonNls
public final class DateTimeUtils {

    private static final String US_MEDIUM_DATE_SHORT_TIME_PATTERN =  "MMM d, yyyy h:mm a";
    private static final String US_MEDIUM_DATE_TIME_PATTERN =  "MMM d, yyyy h:mm:ss a";

    private static final Map<Locale, String> MEDIUM_DATE_PATTERNS;
    private static final Map<Locale, String> MEDIUM_DATE_TIME_PATTERNS;

    private static final String SIMPLIFIED_CHINESE_MEDIUM_DATE_PATTERN = "yyyy-M-d";
    private static final String TRADITIONAL_CHINESE_MEDIUM_DATE_PATTERN = "yyyy/M/d";

    private static final String SIMPLIFIED_CHINESE_MEDIUM_DATE_TIME_PATTERN =  "yyyy-M-d H:mm:ss";
    private static final String TRADITIONAL_CHINESE_MEDIUM_DATE_TIME_PATTERN =  "yyyy/M/d a hh:mm:ss";

    static {
        final Map<Locale, String> datePatterns = new HashMap<Locale, String>();
        datePatterns.put(Locale.SIMPLIFIED_CHINESE, SIMPLIFIED_CHINESE_MEDIUM_DATE_PATTERN);
        datePatterns.put(Locale.TRADITIONAL_CHINESE, TRADITIONAL_CHINESE_MEDIUM_DATE_PATTERN);
        MEDIUM_DATE_PATTERNS = Collections.unmodifiableMap(datePatterns);

        final Map<Locale, String> dateTimePatterns = new HashMap<Locale, String>();
        dateTimePatterns.put(Locale.US, US_MEDIUM_DATE_TIME_PATTERN);
        dateTimePatterns.put(Locale.SIMPLIFIED_CHINESE, SIMPLIFIED_CHINESE_MEDIUM_DATE_TIME_PATTERN);
        dateTimePatterns.put(Locale.TRADITIONAL_CHINESE, TRADITIONAL_CHINESE_MEDIUM_DATE_TIME_PATTERN);
        MEDIUM_DATE_TIME_PATTERNS = Collections.unmodifiableMap(dateTimePatterns);
    }

    private DateTimeUtils() {

    }

    /**
     * Creates instance of {@link java.text.DateFormat} for a specified locale with medium style and appropriate format
     *
     * @param locale locale for formatting medium date
     * @return date format instance
     */
    @NotNull
    public static DateFormat createMediumDateFormat(@NotNull Locale locale) {
        final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        final String pattern = MEDIUM_DATE_PATTERNS.get(locale);
        return applyPattern(dateFormat, pattern);
    }

    /**
     * Creates instance of {@link java.text.DateFormat} for a current locale with medium style and appropriate format (both date and time)
     *
     * @return date format instance
     */
    @NotNull
    public static DateFormat createMediumDateTimeFormat() {
        return createMediumDateTimeFormat(Locale.getDefault(Locale.Category.FORMAT));
    }

    /**
     * Creates instance of {@link java.text.DateFormat} for a specified locale with medium style and appropriate format (both date and time)
     *
     * @param locale locale for formatting medium date
     * @return date format instance
     */
    @NotNull
    public static DateFormat createMediumDateTimeFormat(@NotNull Locale locale) {
        final DateFormat dateFormat =
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        final String pattern = MEDIUM_DATE_TIME_PATTERNS.get(locale);
        return applyPattern(dateFormat, pattern);
    }

    /**
     * Creates instance of {@link java.text.DateFormat} with a US-style pattern: date medium format
     * and time short format something like that "Mar 17, 2016 9:09 AM"
     *
     * @return date format instance
     */
    @NotNull
    public static DateFormat createUsMediumDateShortTimeFormat() {
        return new SimpleDateFormat(US_MEDIUM_DATE_SHORT_TIME_PATTERN);
    }

    /**
     * Creates instance of {@link java.text.DateFormat} with a US-style pattern: date and time medium format
     * something like that "Mar 17, 2016 9:09:05 AM"
     *
     * @return date format instance
     */
    @NotNull
    public static DateFormat createUsMediumDateMediumTimeFormat() {
        return new SimpleDateFormat(US_MEDIUM_DATE_TIME_PATTERN);
    }

    @NotNull
    private static DateFormat applyPattern(@NotNull DateFormat dateFormat, @Nullable String pattern) {
        if (pattern != null && dateFormat instanceof SimpleDateFormat) {
            ((SimpleDateFormat) dateFormat).applyPattern(pattern);
        }
        return dateFormat;
    }
}
