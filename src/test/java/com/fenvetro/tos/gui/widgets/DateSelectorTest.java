/*
 * Tests date pickers that use New York time while the JVM's default zone is set to Tokyo, so any
 * mix-up between the two zones would shift the chosen day. Days are found as JLabels by their text
 * and clicked with a synthetic mouse event. Results are compared with epoch milliseconds computed
 * as New York wall time.
 */
package com.fenvetro.tos.gui.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fenvetro.tos.gui.Swing;

/** Date picking in the exchange's time zone, on a machine in another one. */
class DateSelectorTest {
    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");
    private TimeZone machineZone;

    @BeforeAll
    static void callerDefaults() {
        Swing.init();
    }

    /**
     * TimeZone.setDefault affects the whole JVM, so each test saves the old zone here and the
     * after-each step restores it.
     */
    @BeforeEach
    void machineInTokyo() {
        machineZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @AfterEach
    void restoreZone() {
        TimeZone.setDefault(machineZone);
    }

    /**
     * Reads a local date-time as New York wall time: 2025-04-10T00:00 under daylight time is 04:00
     * UTC, which is already 13:00 in Tokyo.
     */
    private static long newYork(String time) {
        return LocalDateTime.parse(time).atZone(NEW_YORK.toZoneId()).toInstant().toEpochMilli();
    }

    /**
     * Returns the first label in tree order whose text is the day number.
     */
    private static JLabel day(DateSelectorPanel panel, String day) {
        return Swing.find(panel, JLabel.class, label -> day.equals(label.getText()));
    }

    private static void click(JLabel label) throws Exception {
        // A MOUSE_CLICKED at (3, 3) with a click count of 1 and button 1 is dispatched straight to
        // the label on the event thread, so no window has to be shown.
        Swing.edt(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
            3, 3, 1, false, MouseEvent.BUTTON1)));
    }

    @Test
    void clickingADaySelectsItForGetDateAndTheListener() throws Exception {
        // The picker opens on 10 April, so clicking 15 selects 15 April of the same month.
        DateSelectorPanel panel = Swing.call(() -> new DateSelectorPanel(newYork("2025-04-10T00:00"), NEW_YORK, true));
        AtomicReference<Date> heard = new AtomicReference<>();
        panel.setDateSelectionListener(heard::set);

        click(day(panel, "15"));

        assertEquals(new Date(newYork("2025-04-15T00:00")), panel.getDate());
        assertEquals(panel.getDate(), heard.get());
        // The selected calendar keeps New York as its zone, not the Tokyo default.
        assertEquals(NEW_YORK, panel.getSelectedDate().getTimeZone());
    }

    @Test
    void holidaysAreGreyedAndExpiryMovesToThursdayBeforeAGoodFriday() throws Exception {
        DateSelectorPanel panel = Swing.call(() -> new DateSelectorPanel(newYork("2025-04-01T12:00"), NEW_YORK, true));
        Color tradingFg = UIManager.getColor("TradingDays.Foreground");
        Color tradingBg = UIManager.getColor("TradingDays.Background");

        // In April 2025 the 18th is both Good Friday and the third Friday, and the 16th is an
        // ordinary trading day.
        assertEquals(UIManager.getColor("NotTradingDays.Foreground"), day(panel, "18").getForeground()); // Good Friday
        assertEquals(tradingFg, day(panel, "16").getForeground());
        // the third Friday is a holiday: the options expire on the Thursday, shown inverted
        assertEquals(tradingBg, day(panel, "17").getForeground());
        assertEquals(tradingFg, day(panel, "17").getBackground());
        // The 11th, an ordinary Friday, does not get the inverted colours.
        assertNotEquals(tradingFg, day(panel, "11").getBackground());
    }

    @Test
    void dateTimeSelectorKeepsTheSelectedTimeOfDayInItsZone() throws Exception {
        // The 15:30 time of day from the starting date is kept when only the day is clicked.
        DateTimeSelectorPanel panel = Swing.call(() -> new DateTimeSelectorPanel(newYork("2025-04-10T15:30"), NEW_YORK, true));

        click(day(panel, "11"));

        assertEquals(new Date(newYork("2025-04-11T15:30")), panel.getDate());
    }
}
