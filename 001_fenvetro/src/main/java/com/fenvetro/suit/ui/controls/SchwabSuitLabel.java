/*
 * Label with a fixed style type, an optional size scheme and an error flag. It installs the suit
 * label UI in its constructor. The no-argument and text-only constructors default to PRIMARY, and
 * every constructor funnels into the (type, text) one. Setters fire property change events with
 * old and new values so listeners see changes.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.LabelSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.util.validator.ErrorProne;

import javax.swing.JLabel;

import org.jetbrains.annotations.Nullable;

/**
 * Seahorse {@code Label}.
 */
public class SchwabSuitLabel extends JLabel implements ErrorProne {

    private final Type type;
    private @Nullable LabelSizeScheme sizeScheme;
    private boolean errorState;

    public SchwabSuitLabel() {
        this("");
    }

    public SchwabSuitLabel(Type type) {
        this(type, "");
    }

    public SchwabSuitLabel(String text) {
        this(Type.PRIMARY, text);
    }

    /**
     * super(text) installs the default label UI first; setUI then replaces it once the type has
     * been assigned.
     */
    public SchwabSuitLabel(Type type, String text) {
        super(text);
        this.type = type;
        setUI(new SchwabSuitLabelUI());
    }

    public Type getType() {
        return type;
    }

    @Nullable
    public LabelSizeScheme getSizeScheme() {
        return sizeScheme;
    }

    public void setSizeScheme(@Nullable LabelSizeScheme sizeSchemeGetter) {
        LabelSizeScheme old = this.sizeScheme;
        this.sizeScheme = sizeSchemeGetter;
        firePropertyChange("sizeSchemeGetter", old, sizeSchemeGetter);
    }

    @Override
    public boolean isErrorState() {
        return errorState;
    }

    /**
     * firePropertyChange ignores equal old and new booleans, so listeners hear only actual
     * transitions.
     */
    public void setErrorState(boolean errorOccurred) {
        boolean oldValue = this.errorState;
        this.errorState = errorOccurred;
        firePropertyChange("textFieldTextValid", oldValue, errorState);
    }

    public enum Type {
        PRIMARY,
        SECONDARY
    }
}
