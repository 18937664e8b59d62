/*
 * Button carrying a fixed style Type and an optional size scheme, painted by a SchwabSuitButtonUI
 * installed in the constructor.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.ButtonSizeScheme;

import javax.swing.JButton;

import org.jetbrains.annotations.Nullable;

public class SchwabSuitButton extends JButton {

    protected final Type type;
    @Nullable
    private ButtonSizeScheme sizeScheme;

    public SchwabSuitButton(Type type) {
        this(type, null);
    }

    public SchwabSuitButton(Type type, String label) {
        super(label);
        this.type = type;
        // Installed after type is assigned so the delegate can read it.
        setUI(new SchwabSuitButtonUI());
    }

    public Type getType() {
        return type;
    }

    @Nullable
    public ButtonSizeScheme getSizeScheme() {
        return sizeScheme;
    }

    /**
     * The change is announced as "sizeSchemeGetter" with old and new values; Swing skips the event
     * when both are equal and non-null.
     */
    public void setSizeScheme(@Nullable ButtonSizeScheme newSizeScheme) {
        ButtonSizeScheme oldSizeScheme = this.sizeScheme;
        this.sizeScheme = newSizeScheme;
        firePropertyChange("sizeSchemeGetter", oldSizeScheme, newSizeScheme);
    }

    public enum Type {PRIMARY_BLUE, PRIMARY_BROWN, PRIMARY_GREEN, SECONDARY, ICON, COMBOBOX_ARROW_ICON;}
}
