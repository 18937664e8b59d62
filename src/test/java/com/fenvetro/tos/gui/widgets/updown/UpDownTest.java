/*
 * Exercises the up/down controls: arrow clicks and typed text on an integer control, date models
 * that take the day and year from their own time zone rather than the machine's, and a decimal
 * spinner editor that refuses values outside its model's range. The date test changes the JVM-wide
 * default zone and locale, so each test ends by restoring the ones captured when its instance was
 * made.
 */
package com.fenvetro.tos.gui.widgets.updown;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenvetro.tos.gui.Swing;
import com.fenvetro.tos.gui.widgets.DecimalSpinnerEditor;
import com.fenvetro.tos.gui.widgets.SpinnerDateModelWithTimeZone;

/** The up/down controls and their models. */
class UpDownTest {
    /**
     * JUnit makes a new instance for each test by default, so these fields hold the defaults from
     * before that test changed them.
     */
    private final TimeZone machineZone = TimeZone.getDefault();
    private final Locale machineLocale = Locale.getDefault();

    @BeforeAll
    static void callerDefaults() {
        Swing.init();
    }

    @AfterEach
    void restoreMachine() {
        TimeZone.setDefault(machineZone);
        Locale.setDefault(machineLocale);
    }

    private static BasicArrowButton arrow(UpDownControl<?> control, int direction) {
        return Swing.find(control, BasicArrowButton.class, b -> b.getDirection() == direction);
    }

    @Test
    void arrowButtonsStepTheValueWithinItsRangeAndTypedTextSetsIt() throws Exception {
        // The assertions below fit value 5, range 0 to 12 and step 5: up gives 10, a second up
        // would give 15 and is dropped, and down gives 5.
        UpDownControl<IntegerUpDownModel> control = Swing.call(() -> new UpDownControl<>(new IntegerUpDownModel(5, 0, 12, 5)));
        BasicArrowButton up = arrow(control, SwingConstants.NORTH);
        BasicArrowButton down = arrow(control, SwingConstants.SOUTH);

        Swing.edt(up::doClick);
        assertEquals(10, control.getValue());
        Swing.edt(up::doClick); // 15 is over the maximum
        assertEquals(10, control.getValue());
        Swing.edt(down::doClick);
        assertEquals(5, control.getValue());

        control.getModel().setEditingValue(" 7 ");
        assertEquals(7, control.getValue());
        // An arrow step past the maximum is ignored, but typed text over the maximum is clamped:
        // 40 becomes 12.
        control.getModel().setEditingValue("40");
        assertEquals(12, control.getValue());
    }

    @Test
    void dateModelsCountDaysInTheirOwnZone() {
        // a machine 25 hours ahead of the model's zone
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        // Locale.US makes the SHORT format month/day/year, and that format is built below, after
        // this change. It also carries the machine zone, Kiritimati at UTC+14, while Pago Pago is
        // at UTC-11, so the two zones can be on different dates, and around New Year in different
        // years.
        Locale.setDefault(Locale.US);
        TimeZone pagoPago = TimeZone.getTimeZone("Pacific/Pago_Pago");

        DateUpDownModel model = new DateUpDownModel(1, null, null, new Date(), DateFormat.getDateInstance(DateFormat.SHORT), pagoPago);
        model.setEditingValue("3/15"); // no year: the current one
        Calendar typed = Calendar.getInstance(pagoPago);
        typed.setTime(model.getInternalValue());
        assertEquals(LocalDate.now(pagoPago.toZoneId()).withMonth(3).withDayOfMonth(15),
            LocalDate.of(typed.get(Calendar.YEAR), typed.get(Calendar.MONTH) + 1, typed.get(Calendar.DAY_OF_MONTH)));

        ZoneId newYork = ZoneId.of("America/New_York");
        // Noon EST on 8 March is 17:00 UTC and noon EDT on 9 March is 16:00 UTC, so a fixed
        // 24-hour step would land on 13:00.
        Date saturdayNoon = Date.from(LocalDateTime.parse("2025-03-08T12:00").atZone(newYork).toInstant());
        SpinnerDateModelWithTimeZone spinner = new SpinnerDateModelWithTimeZone(saturdayNoon, null, null, Calendar.DAY_OF_MONTH,
            TimeZone.getTimeZone(newYork));
        // the clocks go forward in the night: the next day at noon is 23 hours later
        assertEquals(Date.from(LocalDateTime.parse("2025-03-09T12:00").atZone(newYork).toInstant()), spinner.getNextValue());
        assertEquals(Date.from(LocalDateTime.parse("2025-03-07T12:00").atZone(newYork).toInstant()), spinner.getPreviousValue());
    }

    @Test
    void decimalEditorTakesOnlyValuesInTheModelsRange() throws Exception {
        SpinnerNumberModel model = new SpinnerNumberModel(1.5, 0.0, 10.0, 0.5);
        DecimalSpinnerEditor editor = Swing.call(() -> new DecimalSpinnerEditor(model, new DecimalFormat("0.00")));

        Swing.edt(() -> {
            // 12.00 is above the maximum of 10, so the commit leaves the model at 1.5 and the text
            // is put back to that value in the 0.00 format.
            editor.setText("12.00");
            editor.commitEdit();
        });
        assertEquals(1.5, model.getValue());
        assertEquals("1.50", editor.getText());
        Swing.edt(() -> {
            // 2.25 is not 1.5 plus a whole number of 0.5 steps, yet it is accepted, because only
            // the range is checked.
            editor.setText("2.25");
            editor.commitEdit();
        });
        assertEquals(2.25, model.getValue());
    }
}
