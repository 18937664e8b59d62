/*
 * Keeps a right-aligned text field and a SpinnerNumberModel in step in both directions. Each model
 * change reformats the text through the NumberFormatter. Pressing Enter, losing focus or calling
 * commitEdit parses the text back and stores it in the model only if it lies within the model's
 * bounds. An accepted value fires a model change, which rewrites the text in the formatter's own
 * format; a rejected value restores the previous text, and unparseable text is left as typed.
 */
package com.fenvetro.tos.gui.widgets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.NumberFormatter;

/**
 * Text field editor for a {@link SpinnerNumberModel} that formats values with a {@link DecimalFormat}.
 */
public class DecimalSpinnerEditor extends JTextField {

    private final SpinnerNumberModel model;
    private final NumberFormatter formatter;
    private final DecimalSpinnerEditorController controller = new DecimalSpinnerEditorController();

    public DecimalSpinnerEditor(SpinnerNumberModel model, DecimalFormat formatter) {
        this.model = model;
        this.formatter = new NumberFormatter(formatter);
        // The parsed value class follows the maximum's class, so stringToValue yields the model's
        // own number type and the Comparable checks in updateModel compare like with like; the
        // model must therefore have a non-null maximum.
        this.formatter.setValueClass(model.getMaximum().getClass());
        model.addChangeListener(controller);
        setHorizontalAlignment(JTextField.RIGHT);
        try {
            setText(this.formatter.valueToString(model.getNumber()));
        } catch (ParseException e) { // ignore
        }
        addFocusListener(controller);
        addActionListener(controller);
    }

    public void commitEdit() {
        controller.updateModel();
    }

    private class DecimalSpinnerEditorController extends FocusAdapter implements ChangeListener, ActionListener {

        private void updateTextField() {
            try {
                setText(formatter.valueToString(model.getNumber()));
            } catch (ParseException e) {
                // ignore
            }
            // Resetting the caret after setText keeps the field scrolled to its first character
            // when the text is wider than the field.
            setCaretPosition(0);
        }

        private void updateModel() {
            try {
                final Number newValue = (Number) formatter.stringToValue(getText());
                // Both bounds are inclusive and the minimum must be non-null too: with minimum 0
                // and maximum 10, text "10" is stored, while "12" makes the maximum's compareTo
                // negative, so the field reverts to the current model value.
                if (((Comparable) model.getMaximum()).compareTo(newValue) >= 0 && ((Comparable) model.getMinimum()).compareTo(newValue) <= 0)
                    model.setValue(newValue);
                else
                    updateTextField();
            } catch (ParseException e) {
                // ignore
            }
        }

        public void stateChanged(ChangeEvent e) {
            updateTextField();
        }

        public void commitEdit() {
            updateModel();
        }

        public void focusLost(FocusEvent e) {
            updateModel();
        }

        public void actionPerformed(ActionEvent e) {
            System.out.println(e);
            updateModel();
        }
    }

}
