/*
 * Shows dialogs by building a JOptionPane, wrapping it in a dialog, registering that dialog with
 * Dialogs.addTopmostWindow, centring it on the given component and selecting the pane's initial
 * value before display. Input dialogs are shown with setVisible and always disposed afterwards;
 * option dialogs go through Dialogs.showDialog and are disposed only when modal. The message
 * shortcuts delegate to showOption or to static helpers in Dialogs. createOptionPane and
 * createDialog are protected, so subclasses can change how panes and dialogs are built.
 */
package com.fenvetro.tos.gui.widgets;

import java.awt.Component;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Default {@link DialogsFactory} based on {@link JOptionPane}.
 */
public class DefaultDialogsFactory implements DialogsFactory {
    public Object showInput(Component component, Object message, String title, int message_type, Icon icon,
                            Object[] selection_values, Object initial_selection_value, boolean not_animated)
    {
        JOptionPane pane = createOptionPane(message, JOptionPane.OK_CANCEL_OPTION,
                message_type, icon, null, null);
        pane.setWantsInput(true);
        pane.setSelectionValues(selection_values);
        pane.setInitialSelectionValue(initial_selection_value);

        JDialog d = createDialog(pane, component, title, not_animated);
        Dialogs.addTopmostWindow(d);
        setLocationRelativeTo(d, component);
        pane.selectInitialValue();
        d.setVisible(true);
        d.dispose(); // always dispose input dialogs
        // Read after the dialog has closed; a value identical by reference to
        // Dialogs.UNINITIALIZED_VALUE is reported as null, so callers see no input.
        Object value = pane.getInputValue();
        if (value == Dialogs.UNINITIALIZED_VALUE)
            return null;
        return value;
    }

    public int showOption(Component component, Object message, String title, int option_type, int message_type,
                          Icon icon, Object[] options, Object initial_value, boolean not_animated)
    {
        JOptionPane pane = createOptionPane(message, option_type, message_type, icon, options, initial_value);
        pane.setInitialValue(initial_value);
        JDialog d = createDialog(pane, component, title, not_animated);
        Dialogs.addTopmostWindow(d);
        setLocationRelativeTo(d, component);
        pane.selectInitialValue();
        Dialogs.showDialog(d);
        if (d.isModal())
            d.dispose(); // only dispose modal dialogs
        Object selected_value = pane.getValue();
        if (selected_value == null)
            return Dialogs.CLOSED_OPTION;
        // Without a custom options array the pane's value is expected to be the Integer of the
        // pressed standard button, returned as is; any other value counts as closed.
        if (options == null) {
            if (selected_value instanceof Integer)
                return ((Integer) selected_value).intValue();
            return Dialogs.CLOSED_OPTION;
        }
        // With custom options the result is the index of the first equal option, e.g. options
        // {"Save", "Discard"} and a chosen "Discard" give 1; a value matching no option gives
        // CLOSED_OPTION.
        for (int i = 0; i < options.length; i++)
            if (options[i].equals(selected_value))
                return i;
        return Dialogs.CLOSED_OPTION;
    }

    protected JOptionPane createOptionPane(Object message, int option_type, int message_type, Icon icon,
                                           Object[] options, Object initial_value)
    {
        // JOptionPane's constructor takes the message type before the option type, the reverse of
        // this method's parameter order.
        return new JOptionPane(message, message_type, option_type, icon, options, initial_value);
    }

    protected JDialog createDialog(JOptionPane pane, Component parentComponent, String title, boolean not_animated) {
        // A null parent is replaced by whatever Dialogs.frameForComponent returns for null.
        return pane.createDialog(parentComponent != null ? parentComponent : Dialogs.frameForComponent(parentComponent), title);
    }

    public int showConfirm(Component component, Object message, String title, int option_type, boolean not_animated) {
        // Passes no icon, options or initial value, so the result is the standard button's Integer
        // from showOption or CLOSED_OPTION.
        return showOption(component, message, title, option_type, Dialogs.QUESTION_MESSAGE, null, null, null, not_animated);
    }

    public int showError(Component component, Object message, String title, boolean not_animated) {
        return Dialogs.showDefaultOption(component, message, title, Dialogs.ERROR_MESSAGE, not_animated);
    }

    public int showErrorWithOverriddenIcon(Component component, Object message, String title, Icon icon, boolean not_animated) {
        return Dialogs.showDefaultOptionWithOverriddenIcon(component, message, title, Dialogs.ERROR_MESSAGE, icon, not_animated);
    }

    public int showWarning(Component component, Object message, String title, boolean not_animated) {
        return Dialogs.showDefaultOption(component, message, title, Dialogs.WARNING_MESSAGE, not_animated);
    }

    public int showWarningWithOverriddenIcon(Component component, Object message, String title, Icon icon, boolean not_animated) {
        return Dialogs.showDefaultOptionWithOverriddenIcon(component, message, title, Dialogs.WARNING_MESSAGE, icon, not_animated);
    }

    public int showInfo(Component component, Object message, String title, boolean not_animated) {
        return Dialogs.showDefaultOption(component, message, title, Dialogs.INFO_MESSAGE, not_animated);
    }

    /**
     * Both showInput and showOption position their dialog through this method, so overriding it
     * changes placement for input and option dialogs alike.
     */
    public void setLocationRelativeTo(Window window, Component c) {
        Dialogs.centerRelativeTo(window, c);
    }

}
