package com.fenvetro.tos.gui.widgets.updown;

import com.fenvetro.tos.util.PatternNotFoundException;
import com.fenvetro.tos.util.ShortestDateFormat;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUpDownModel
extends AUpDownModel<Date, Date, String, Integer> {
    protected final DateFormat formatter;
    protected final DateFormat shortestFormatter;
    private TimeZone tz;
    protected int extent;
    protected Date minimum;
    protected Date maximum;

    // invariant: minimum <= value <= maximum
    private Date value;

    public DateUpDownModel(Date initial) {
        this(1, null, null, initial);
    }

    /**
     * Instantiates a new DateUpDownModel.
     * @param extent_days the number of days to go by with each up/down value change
     * @param min the minimum date we can accept
     * @param max the maximum date we can accept
     * @param initial the initial date
     */
    public DateUpDownModel(int extent_days, Date min, Date max, Date initial) {
        this(extent_days, min, max, initial,
             DateFormat.getDateInstance(DateFormat.SHORT));
    }

    /**
     * Instantiates a new DateUpDownModel.
     * @param extent_days the number of days to go by with each up/down value change
     * @param min the minimum date we can accept
     * @param max the maximum date we can accept
     * @param initial the initial date
     * @param formatter the used date formatter instance
     */
    public DateUpDownModel(int extent_days, Date min, Date max, Date initial,
                           DateFormat formatter) {
        this(extent_days, min, max, initial, formatter, formatter.getTimeZone());
    }

    /**
     * Instantiates a new DateUpDownModel.
     * @param extent_days the number of days to go by with each up/down value change
     * @param min the minimum date we can accept
     * @param max the maximum date we can accept
     * @param initial the initial date
     * @param formatter the used date formatter instance
     * @param tz the time zone of date value
     */
    public DateUpDownModel(int extent_days, Date min, Date max, Date initial,
                           DateFormat formatter, TimeZone tz) {
        this.extent = extent_days;
        this.minimum = min;

        if (minimum == null)
            minimum = new Date(0);

        this.maximum = max;
        if (null == maximum) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MONTH, Calendar.DECEMBER);
            calendar.set(Calendar.DATE, 31);
            calendar.set(Calendar.YEAR, calendar.getMaximum(Calendar.YEAR)
                         - 1);
            maximum = calendar.getTime();
        }
        this.value = initial;
        if (value == null)
            value = minimum;

        if (value.before(minimum) || value.after(maximum))
            throw new IllegalArgumentException("Must be minimum <= value <= maximum");

        this.formatter = formatter;
        this.shortestFormatter = createShortestDateFormat();
        setTimeZone(tz);
    }

    public void setTimeZone(TimeZone tz) {
        this.tz = tz;
        formatter.setTimeZone(tz);
        if (shortestFormatter != null)
            shortestFormatter.setTimeZone(tz);
    }

    public TimeZone getTimeZone() {
        return tz;
    }

    public Date getInternalValue() {
        return value;
    }

    public String getEditingValue() {
        return formatter.format(value);
    }

    public Object getRenderingValue() {
        return formatter.format(value);
    }

    public void setInternalValue(Date obj) {
        if (obj.before(minimum))
            setValue(minimum);
        else if (obj.after(maximum))
            setValue(maximum);
        else
            setValue(obj);
    }

    public void setEditingValue(String obj) {
        String s = obj.trim();
        if (s.length() == 0)
            setValue(minimum);
        else {
            Date date = null;
            try {
                date = formatter.parse(s);
            } catch (ParseException pe) {
                try {
                    if (shortestFormatter != null) {
                        date = shortestFormatter.parse(s);
                        date = setCurrentYear(date);
                    }
                } catch (ParseException e) {
                }
            }
            if (date != null)
                setInternalValue(date);
        }
    }

    public void increaseValue() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(tz);
        calendar.setTime(value);
        calendar.add(Calendar.DATE, extent);
        Date result = calendar.getTime();
        if (result.after(value) && !result.after(maximum))
            setValue(result);
    }

    public void decreaseValue() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(tz);
        calendar.setTime(value);
        calendar.add(Calendar.DATE, -extent);
        Date result = calendar.getTime();
        if (result.before(value) && !result.before(minimum))
            setValue(result);
    }

    protected void setValue(Date result) {
        this.value = result;
        fireUpDownChanged();
    }

    public void setMinimum(Date min) {
        this.minimum = min;
    }

    public void setMaximum(Date max) {
        this.maximum = max;
    }

    public void setExtent(Integer extent_days) {
        this.extent = extent_days;
    }

    public Date getMinimum() {
        return minimum;
    }

    public Date getMaximum() {
        return maximum;
    }

    public Integer getExtent() {
        return extent;
    }

    private static DateFormat createShortestDateFormat() {
        try {
            return new SimpleDateFormat(ShortestDateFormat.getPattern(Locale.getDefault()));
        } catch (PatternNotFoundException e) {}
        return null;
    }

    private Date setCurrentYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(tz);
        c.setTime(date);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        c = Calendar.getInstance(tz);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.MONTH, month);
        return c.getTime();
    }
}
