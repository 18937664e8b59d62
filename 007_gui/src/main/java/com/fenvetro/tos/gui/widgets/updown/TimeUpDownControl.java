/*
 * Up/down control for a time of day. It wires a TimeUpDownModel with a ten-minute step to an
 * eight-column text field editor. The constructors differ only in bounds and starting time, and
 * getTime casts the base value back to Date.
 */
package com.fenvetro.tos.gui.widgets.updown;

import java.util.Date;

import javax.swing.JTextField;

public class TimeUpDownControl extends UpDownControl {

    public TimeUpDownControl(TimeUpDownModel udm) {
        super(udm, new DefaultUpDownEditor(new JTextField(8)), new DefaultUpDownRenderer(true));
    }

    public TimeUpDownControl() {
        this(new TimeUpDownModel(10, null, null, new Date()));
    }

    public TimeUpDownControl(Date initial) {
        this(new TimeUpDownModel(10, null, null, initial));
    }

    public TimeUpDownControl(Date min, Date max, Date initial) {
        this(new TimeUpDownModel(10, min, max, initial));
    }

    public Date getTime() {
        return (Date)getValue();
    }

    public void setTime(Date d) {
        setValue(d);
    }
}
