/*
 * Spinner date model that holds its current value in a Calendar set to a given time zone and does
 * all stepping in that zone. Each step copies that calendar and adds either a fixed amount of a
 * preset field or one unit of the superclass's calendar field. The result is null once it passes
 * the start or end bound. getValue and setValue read and write that calendar, so the calendar, not
 * the superclass's own date, is the value a spinner sees.
 */
package com.fenvetro.tos.gui.widgets;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.SpinnerDateModel;

public class SpinnerDateModelWithTimeZone extends SpinnerDateModel {

    private final Calendar value;
    /**
     * -1 means no preset, and steps then use one unit of the superclass's field. Example:
     * Calendar.MINUTE with extent 15 moves the value 15 minutes per step.
     */
    private int predefinedCalendarField = -1;
    private int extent;

    /**
     * Constructs a <code>SpinnerDateModel</code> for the specified range and calendar field in the given time zone.
     */
    public SpinnerDateModelWithTimeZone(Date value, Comparable<Date> start, Comparable<Date> end, int calendarField, TimeZone timeZone) {
        super(value, start, end, calendarField);
        this.value = Calendar.getInstance(timeZone);
        this.value.setTime(value);
    }

    /**
     * Constructs an unbounded <code>SpinnerDateModel</code> for the current date with <code>Calendar Field</code> Calendar.DAY_OF_MONTH
     */
    public SpinnerDateModelWithTimeZone(TimeZone timeZone) {
        this(new Date(), null, null, Calendar.DAY_OF_MONTH, timeZone);
    }

    /**
     * The superclass keeps DAY_OF_MONTH, but getCalendarField reports the preset field once it is
     * set.
     */
    public SpinnerDateModelWithTimeZone(TimeZone timeZone, int calendarField, int extent) {
        this(new Date(), null, null, Calendar.DAY_OF_MONTH, timeZone);
        this.predefinedCalendarField = calendarField;
        this.extent = extent;
    }

    public SpinnerDateModelWithTimeZone(int calendarField, int extent) {
        this(new Date(), null, null, Calendar.DAY_OF_MONTH, TimeZone.getDefault());
        this.predefinedCalendarField = calendarField;
        this.extent = extent;
    }

    @Override
    public Object getNextValue() {
        // A fresh calendar in the same zone is stepped, so the stored value stays unchanged until
        // the spinner passes the result to setValue.
        Calendar cal = Calendar.getInstance(value.getTimeZone());
        cal.setTime(value.getTime());
        if (predefinedCalendarField != -1) {
            cal.add(predefinedCalendarField, extent);
        } else {
            cal.add(getCalendarField(), 1);
        }
        Date next = cal.getTime();
        return ((getEnd() != null && getEnd().compareTo(next) < 0)) ? null : next;
    }

    public int getCalendarField() {
        return predefinedCalendarField != -1 ? predefinedCalendarField : super.getCalendarField();
    }

    @Override
    public Object getPreviousValue() {
        Calendar cal = Calendar.getInstance(value.getTimeZone());
        cal.setTime(value.getTime());
        if (predefinedCalendarField != -1) {
            cal.add(predefinedCalendarField, -extent);
        } else {
            cal.add(getCalendarField(), -1);
        }
        Date prev = cal.getTime();
        return ((getStart() != null && getStart().compareTo(prev) > 0)) ? null : prev;
    }

    public Date getDate() {
        return value.getTime();
    }

    public Object getValue() {
        return value.getTime();
    }

    /**
     * Anything other than a Date, including null, throws; a date equal to the current one fires no
     * change event.
     */
    public void setValue(Object value) {
        if ((value == null) || !(value instanceof Date))
            throw new IllegalArgumentException("null value");
        if (!value.equals(this.value.getTime())) {
            this.value.setTime((Date) value);
            fireStateChanged();
        }
    }
}
