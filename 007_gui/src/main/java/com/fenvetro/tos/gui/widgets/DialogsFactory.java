/*
 * Declares the dialog operations the code calls: input that returns the entered or selected
 * Object, option and confirm dialogs that return an int choice, error, warning and info messages,
 * the first two also with an overridden icon, and placing a window relative to a component.
 */
package com.fenvetro.tos.gui.widgets;

import java.awt.Component;
import java.awt.Window;

import javax.swing.Icon;

/**
 * Creates and shows the dialogs used by {@link Dialogs}.
 */
public interface DialogsFactory {

    Object showInput(Component component, Object message, String title, int message_type, Icon icon,
                     Object[] selection_values, Object initial_selection_value, boolean not_animated);

    /**
     * In DefaultDialogsFactory the result is the chosen option's index, or the standard button
     * value when options is null, with Dialogs.CLOSED_OPTION when nothing is matched.
     */
    int showOption(Component component, Object message, String title, int option_type, int message_type, Icon icon, Object[] options, Object initial_value, boolean not_animated);

    int showConfirm(Component component, Object message, String title, int option_type, boolean not_animated);

    int showError(Component component, Object message, String title, boolean not_animated);

    int showErrorWithOverriddenIcon(Component component, Object message, String title, Icon icon, boolean not_animated);

    int showWarning(Component component, Object message, String title, boolean not_animated);

    int showWarningWithOverriddenIcon(Component component, Object message, String title, Icon icon, boolean not_animated);

    int showInfo(Component component, Object message, String title, boolean not_animated);

    void setLocationRelativeTo(Window window, Component component);
}
