package com.fenvetro.tos.gui.widgets.updown;

import java.util.Date;
import java.util.TimeZone;

import javax.swing.JTextField;

/**
 * A UpDownControl used for accepting {@link java.util.Date}-type data.
 * This control uses a {@link DateUpDownModel} for data and
 * it's value retention.
 *
 * @see UpDownControl
 * @see DateUpDownModel
 */
public class DateUpDownControl extends UpDownControl {

    /**
     * Instantiates a new DateUpDownControl.
     * @param udm the model to use
     */
    public DateUpDownControl(DateUpDownModel udm) {
        super(udm,
            new DefaultUpDownEditor(new JTextField(8)),
            new DefaultUpDownRenderer(true)
            );
    }

    public DateUpDownControl() {
        this(new DateUpDownModel(new Date()));
    }

    /**
     * Instantiates a new DateUpDownControl.
     * @param initial the initial value to start with
     */
    public DateUpDownControl(Date initial) {
        this(new DateUpDownModel(initial));
    }

    /**
     * Instantiates a new DateUpDownControl.
     * @param min the minimum value
     * @param max the maximum value
     * @param initial the initial value to start with
     */
    public DateUpDownControl(Date min, Date max, Date initial) {
        this(new DateUpDownModel(1, min, max, initial));
    }

    /**
     * Gets the value of the internal model.
     * @return the underlying Date
     */
    public Date getDate() {
        return (Date)getValue();
    }

    /**
     * Sets the value of the internal model.
     * @param d The new Date to set the value to.
     */
    public void setDate(Date d) {
        setValue(d);
    }

    public void setTimeZone(TimeZone tz) {
        ((DateUpDownModel)getModel()).setTimeZone(tz);
    }
}
