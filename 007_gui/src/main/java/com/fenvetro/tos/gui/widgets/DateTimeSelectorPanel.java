/*
 * Adds a time-of-day field next to the today link. The chosen date then combines the clicked day
 * with the hour, minute and second from that field. Finishing an edit in the field applies the
 * combined date and reports it.
 */
package com.fenvetro.tos.gui.widgets;

import com.fenvetro.tos.gui.widgets.updown.TimeUpDownControl;
import com.fenvetro.tos.gui.widgets.updown.TimeUpDownModel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

public class DateTimeSelectorPanel extends DateSelectorPanel implements CellEditorListener {
    /**
     * Assigned inside the superclass constructor through initBottomControls. It must keep no
     * initializer, because a field initializer would run afterwards and overwrite the control.
     */
    private TimeUpDownControl tudc;

    public DateTimeSelectorPanel(long selected_time, TimeZone timezone, boolean allow_future) {
        super(selected_time, timezone, allow_future);
    }

    /**
     * Puts the link at the left, stretching, and a fixed-size "Time:" label plus the time control
     * at the right. This runs inside the superclass constructor after selected_date and calendar
     * are set, so the control starts at the initial selection in the panel's time zone.
     */
    protected Component initBottomControls() {
        Component c = super.initBottomControls();
        if (c instanceof JLabel) {
            JLabel reset_link = (JLabel) c;
            reset_link.setHorizontalAlignment(SwingConstants.LEADING);
        }

        JPanel bottom_controls = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets.set(0, 5, 0, 0);
        bottom_controls.add(c, gbc);

        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.LINE_END;
        gbc.insets.set(0, 0, 0, 5);
        bottom_controls.add(new JLabel("Time:"), gbc);

        tudc = new TimeUpDownControl(new TimeUpDownModel(10, null, null, selected_date, calendar.getTimeZone()));
        tudc.addCellEditorListener(this);
        bottom_controls.add(tudc, gbc);

        return bottom_controls;
    }

    /**
     * Copies hour, minute and second from the time control onto the day chosen in the grid,
     * reading both in the panel's time zone; milliseconds stay those of the day value. Example: 5
     * March with a control time of 14:30:00 yields 5 March 14:30:00.
     */
    public Date getMonthPanelSelectedDate() {
        TimeZone time_zone = calendar.getTimeZone();
        Calendar date = Calendar.getInstance(time_zone);
        date.setTime(super.getMonthPanelSelectedDate());

        Calendar time = Calendar.getInstance(time_zone);
        time.setTime(tudc.getTime());

        int[] fields = new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
        for (int field : fields) {
            date.set(field, time.get(field));
        }
        return date.getTime();
    }

    /**
     * Runs when editing in the time control finishes. It applies the merged date and notifies the
     * listener even if the day is unchanged; cancelled edits are ignored.
     */
    public void editingStopped(ChangeEvent e) {
        setDate(getMonthPanelSelectedDate());
        notifyListener(getDate());
    }

    public void editingCanceled(ChangeEvent e) {}
}
