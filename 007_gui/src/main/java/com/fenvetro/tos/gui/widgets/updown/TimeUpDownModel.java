/*
 * Bounded time-of-day model whose DateFormat renders the value, parses edits, and supplies the
 * time zone for every Calendar computation. Missing bounds default to the first and last
 * millisecond of the initial time's day. Incoming dates keep only their hour, minute and second,
 * placed on the minimum's date and then clamped. Arrow steps add or subtract extent minutes only
 * when the result stays within the bounds, and each accepted change goes through setValue, which
 * fires fireUpDownChanged.
 */
package com.fenvetro.tos.gui.widgets.updown;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/*
 * The extent is given in minutes and is not range-checked.
 */
public class TimeUpDownModel extends AUpDownModel<Date, Date, String, Integer> {

    protected final DateFormat formatter;
    protected int extent;
    protected Date minimum;
    protected Date maximum;
    private Date value;

    public TimeUpDownModel(int extent_mins, Date min, Date max, Date initial) {
        this(extent_mins, min, max, initial, TimeZone.getDefault());
    }

    public TimeUpDownModel(int extent_mins, Date min, Date max, Date initial, TimeZone tz) {
        this(extent_mins, min, max, initial, getFormatter(tz));
    }

    /**
     * Order matters here: the default maximum is computed from minimum, so minimum must be settled
     * first.
     */
    public TimeUpDownModel(int extent_mins, Date min, Date max, Date initial, DateFormat formatter) {
        extent = extent_mins;
        this.formatter = formatter;
        this.minimum = min;
        if (minimum == null) {
            // With no minimum, the initial time's day is truncated to its first millisecond in the
            // formatter's zone, so a null initial together with a null minimum fails at setTime.
            Calendar calendar = Calendar.getInstance(formatter.getTimeZone());
            calendar.setTime(initial);
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
            this.minimum = calendar.getTime();
        }
        this.maximum = max;
        if (maximum == null) {
            // The default maximum is the last millisecond of the minimum's day, that is
            // 23:59:59.999 in the formatter's zone.
            Calendar calendar = Calendar.getInstance(formatter.getTimeZone());
            calendar.setTime(minimum);
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getMaximum(Calendar.MILLISECOND));
            this.maximum = calendar.getTime();
        }
        // A null initial falls back to minimum, which then trivially passes the range check.
        value = initial != null ? initial : minimum;
        if (value.before(minimum) || value.after(maximum)) {
            throw new IllegalArgumentException("Must be minimum <= value <= maximum");
        }
    }

    public Date getInternalValue() {
        return value;
    }

    public String getEditingValue() {
        return formatter.format(value);
    }

    public String getRenderingValue() {
        return formatter.format(value);
    }

    public void setInternalValue(Date obj) {
        Calendar time = Calendar.getInstance(formatter.getTimeZone());
        time.setTime(obj);
        Calendar calendar = Calendar.getInstance(formatter.getTimeZone());
        // The date, and the milliseconds, come from minimum; only hour, minute and second come
        // from the input. With minimum 00:00:00.000 and input 14:30:15, the result is 14:30:15.000
        // on the minimum's day, then clamped.
        calendar.setTime(minimum);
        calendar.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, time.get(Calendar.SECOND));
        Date val = calendar.getTime();
        if (val.before(minimum)) {
            setValue(minimum);
        } else if (val.after(maximum)) {
            setValue(maximum);
        } else {
            setValue(val);
        }
    }

    public void setEditingValue(String obj) {
        String s = obj.trim();
        if (s.length() == 0) {
            setValue(minimum);
        } else {
            try {
                // The parsed date's own day is discarded, since setInternalValue keeps only its
                // time fields.
                setInternalValue(formatter.parse(s));
            } catch (ParseException e) {
                // unparsable input leaves the value unchanged
            }
        }
    }

    public void increaseValue() {
        Calendar calendar = Calendar.getInstance(formatter.getTimeZone());
        calendar.setTime(value);
        // Calendar.add carries across midnight, so 23:55 plus 10 minutes becomes 00:05 of the next
        // day. The maximum check then refuses it when the default end-of-day bound is in use.
        calendar.add(Calendar.MINUTE, extent);
        Date result = calendar.getTime();
        // A non-positive extent makes the result not after value, so nothing changes. A step
        // beyond maximum is refused, not clamped.
        if (result.after(value) && !result.after(maximum)) {
            setValue(result);
        }
    }

    protected void setValue(Date result) {
        value = result;
        fireUpDownChanged();
    }

    public void decreaseValue() {
        Calendar calendar = Calendar.getInstance(formatter.getTimeZone());
        calendar.setTime(value);
        calendar.add(Calendar.MINUTE, -extent);
        Date result = calendar.getTime();
        // The step is taken only if it moves earlier and stays at or after minimum.
        if (result.before(value) && !result.before(minimum)) {
            setValue(result);
        }
    }

    /**
     * New bounds are stored as given, without rechecking the current value or the other bound.
     */
    public void setMinimum(Date min) {
        minimum = min;
    }

    public void setMaximum(Date max) {
        maximum = max;
    }

    public void setExtent(Integer extent_mins) {
        extent = extent_mins;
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

    private static DateFormat getFormatter(TimeZone tz) {
        // The default format shows 24-hour hours, minutes and seconds, both when formatting and
        // when parsing.
        DateFormat format = new SimpleDateFormat("HH:mm:ss");
        format.setTimeZone(tz);
        return format;
    }
}
