/*
 * Combo box that carries a fixed style type, an optional size scheme override and an error flag,
 * and installs the suit combo box UI when it is constructed. Both setters fire property change
 * events with the old and new values, so registered listeners see each change.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.ComboBoxSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.util.validator.ErrorProne;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

import org.jetbrains.annotations.Nullable;

/**
 * Seahorse {@code Combo Box}.
 */
public class SchwabSuitComboBox<E> extends JComboBox<E> implements ErrorProne {

    /**
     * Fixed for the combo's lifetime; the UI reads it to choose the renderer's selected-cell
     * colors.
     */
    private final Type type;
    private @Nullable ComboBoxSizeScheme sizeScheme;
    private boolean errorState;

    public SchwabSuitComboBox(Type type, ComboBoxModel<E> model) {
        super(model);
        this.type = type;
        // Installed after the type is assigned, because the UI calls getType when it creates the
        // renderer.
        setUI(new SchwabSuitComboBoxUI());
    }

    public Type getType() {
        return type;
    }

    @Nullable
    public ComboBoxSizeScheme getSizeScheme() {
        return sizeScheme;
    }

    /**
     * Passing null clears the override, and the UI then falls back to the default combo size
     * scheme.
     */
    public void setSizeScheme(@Nullable ComboBoxSizeScheme sizeSchemeGetter) {
        ComboBoxSizeScheme old = this.sizeScheme;
        this.sizeScheme = sizeSchemeGetter;
        firePropertyChange("sizeSchemeGetter", old, sizeSchemeGetter);
    }

    @Override
    public boolean isErrorState() {
        return errorState;
    }

    /**
     * firePropertyChange drops events whose old and new booleans are equal, so listeners are
     * notified only on a real change.
     */
    public void setErrorState(boolean errorOccurred) {
        boolean oldValue = this.errorState;
        this.errorState = errorOccurred;
        firePropertyChange("textFieldTextValid", oldValue, errorState);
    }

    public enum Type {
        PRIMARY_BLUE,
        PRIMARY_GREEN
    }
}
