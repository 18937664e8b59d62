package com.fenvetro.util;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Trading days of the US exchanges, seen in a time zone: weekends and the exchange holidays
 * (a holiday on a Saturday is taken on the Friday before, on a Sunday on the Monday after) are not trading days.
 */
public class Timing {

    private final TimeZone timezone;

    public Timing(TimeZone timezone) {
        this.timezone = timezone;
    }

    /**
     * Returns the day that holds the given time in this timing's time zone.
     */
    public Day getByTime(long time) {
        LocalDate date = Instant.ofEpochMilli(time).atZone(timezone.toZoneId()).toLocalDate();
        DayOfWeek day_of_week = date.getDayOfWeek();
        boolean weekend = day_of_week == DayOfWeek.SATURDAY || day_of_week == DayOfWeek.SUNDAY;
        return new Day(!weekend && !getHolidays(date.getYear()).contains(date));
    }

    private static Set<LocalDate> getHolidays(int year) {
        Set<LocalDate> holidays = new HashSet<LocalDate>();
        LocalDate new_year = LocalDate.of(year, 1, 1);
        if (new_year.getDayOfWeek() != DayOfWeek.SATURDAY) // not taken on the last day of the year before
            holidays.add(observed(new_year));
        holidays.add(nthWeekday(year, 1, 3, DayOfWeek.MONDAY)); // Martin Luther King Jr. Day
        holidays.add(nthWeekday(year, 2, 3, DayOfWeek.MONDAY)); // Washington's Birthday
        holidays.add(getEasterSunday(year).minusDays(2)); // Good Friday
        holidays.add(LocalDate.of(year, 5, 31).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))); // Memorial Day
        if (year >= 2022)
            holidays.add(observed(LocalDate.of(year, 6, 19))); // Juneteenth
        holidays.add(observed(LocalDate.of(year, 7, 4))); // Independence Day
        holidays.add(nthWeekday(year, 9, 1, DayOfWeek.MONDAY)); // Labor Day
        holidays.add(nthWeekday(year, 11, 4, DayOfWeek.THURSDAY)); // Thanksgiving Day
        holidays.add(observed(LocalDate.of(year, 12, 25))); // Christmas Day
        return holidays;
    }

    private static LocalDate observed(LocalDate holiday) {
        if (holiday.getDayOfWeek() == DayOfWeek.SATURDAY)
            return holiday.minusDays(1);
        if (holiday.getDayOfWeek() == DayOfWeek.SUNDAY)
            return holiday.plusDays(1);
        return holiday;
    }

    private static LocalDate nthWeekday(int year, int month, int n, DayOfWeek day_of_week) {
        return LocalDate.of(year, month, 1).with(TemporalAdjusters.dayOfWeekInMonth(n, day_of_week));
    }

    // Gregorian Easter (the anonymous algorithm)
    private static LocalDate getEasterSunday(int year) {
        int a = year % 19, b = year / 100, c = year % 100;
        int d = b / 4, e = b % 4, f = (b + 8) / 25, g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4, k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        int month = (h + l - 7 * m + 114) / 31;
        int day = (h + l - 7 * m + 114) % 31 + 1;
        return LocalDate.of(year, month, day);
    }

    public static class Day {
        private final boolean trading;

        private Day(boolean trading) {
            this.trading = trading;
        }

        public boolean isTrading() {
            return trading;
        }
    }
}
