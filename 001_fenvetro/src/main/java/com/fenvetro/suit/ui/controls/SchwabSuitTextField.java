/*
 * A JTextField that installs SchwabSuitTextFieldUI and carries the three inputs the delegate
 * reads: a fixed Type, an optional size scheme and an error flag. Changing the size scheme or the
 * error flag fires a property change so listeners can react.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.TextInputSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.util.validator.ErrorProne;

import javax.swing.JTextField;

import org.jetbrains.annotations.Nullable;

public class SchwabSuitTextField extends JTextField implements ErrorProne {
    private final Type type;
    @Nullable private TextInputSizeScheme sizeScheme;
    private boolean errorState;

    public SchwabSuitTextField() {
        // The no-argument form produces a PRIMARY field.
        this(Type.PRIMARY);
    }

    public SchwabSuitTextField(Type type) {
        // The final type is assigned before setUI, so it is already set while the delegate is
        // installed.
        this.type = type;
        setUI(new SchwabSuitTextFieldUI());
    }

    public Type getType() {
        return type;
    }

    @Nullable
    public TextInputSizeScheme getSizeScheme() {
        return sizeScheme;
    }

    public void setSizeScheme(@Nullable TextInputSizeScheme newSizeScheme) {
        TextInputSizeScheme oldSizeScheme = sizeScheme;
        sizeScheme = newSizeScheme;
        // Fired under "sizeSchemeGetter", the same name the progress bar uses.
        firePropertyChange("sizeSchemeGetter", oldSizeScheme, newSizeScheme);
    }

    @Override
    public boolean isErrorState() {
        return errorState;
    }

    public void setErrorState(boolean errorOccurred) {
        boolean oldState = errorState;
        errorState = errorOccurred;
        // The event name is "textFieldTextValid" even though the value is the error flag, where
        // true means an error. SchwabSuitLabelUI also watches this name. No event fires when the
        // flag does not change.
        firePropertyChange("textFieldTextValid", oldState, errorState);
    }

    public enum Type {
        PRIMARY,
        COMBOBOX_EDITOR
    }
}
