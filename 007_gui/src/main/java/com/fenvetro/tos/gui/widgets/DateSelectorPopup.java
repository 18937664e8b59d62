/*
 * Wraps a DateSelectorPanel in a popup bordered in the combo-box popup border color. It forwards
 * listener and DateChecker registration to that panel, which does all the date handling.
 */
package com.fenvetro.tos.gui.widgets;

import com.fenvetro.tos.gui.widgets.updown.DateUpDownModel;

import java.awt.BorderLayout;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.UIManager;

public class DateSelectorPopup extends PopupPanelAdapter {

    private final DateSelectorPanel panel;

    /**
     * Uses the caller's model as given, so its minimum and maximum apply to the grid.
     */
    public DateSelectorPopup(long time, TimeZone time_zone, DateUpDownModel dateSelectorModel) {
        panel = new DateSelectorPanel(time, time_zone, dateSelectorModel);
        init();
    }

    /**
     * Leaves the no-future rule to the panel's constructor.
     */
    public DateSelectorPopup(long time, TimeZone time_zone, boolean allow_future) {
        panel = new DateSelectorPanel(time, time_zone, allow_future);
        init();
    }

    private void init() {
        setBorder(BorderFactory.createLineBorder(UIManager.getColor("ComboBox.popupBorderColor")));
        setLayout(new BorderLayout());
        add(panel, BorderLayout.CENTER);
    }

    public void setDateSelectionListener(DateSelectorPanel.DateSelectionListener listener) {
        panel.setDateSelectionListener(listener);
    }

    public void addDateChecker(DateSelectorPanel.DateChecker checker) {
        panel.addDateChecker(checker);
    }

    public void removeDateChecker(DateSelectorPanel.DateChecker checker) {
        panel.removeDateChecker(checker);
    }
}
