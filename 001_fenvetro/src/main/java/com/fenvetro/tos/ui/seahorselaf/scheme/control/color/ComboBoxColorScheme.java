/*
 * Bundles the colors of a combo box into one immutable object. The body's background and
 * foreground sit in the parent scheme. This class adds a disabled background, a border color, and
 * two nested schemes: one for the arrow button and one for the editor's text input. A combo box
 * can therefore take the colors of all its parts from a single source.
 */
package com.fenvetro.tos.ui.seahorselaf.scheme.control.color;

import java.awt.Color;

/**
 * Colors of a combo box, its arrow button and its editor.
 */
public class ComboBoxColorScheme extends ComponentColorScheme {

    private final Color disabledBackgroundColor;
    private final Color borderColor;
    /**
     * The nested button and text input schemes are stored as passed, not copied, and their getters
     * return those same instances.
     */
    private final ButtonColorScheme arrowButtonColorScheme;
    private final TextInputColorScheme editorTextInputColorScheme;

    public ComboBoxColorScheme(Color backgroundColor, Color disabledBackgroundColor, Color foregroundColor,
                               Color borderColor, ButtonColorScheme arrowButtonColorScheme,
                               TextInputColorScheme editorTextInputColorScheme)
    {
        super(backgroundColor, foregroundColor);
        this.disabledBackgroundColor = disabledBackgroundColor;
        this.borderColor = borderColor;
        this.arrowButtonColorScheme = arrowButtonColorScheme;
        this.editorTextInputColorScheme = editorTextInputColorScheme;
    }

    public Color getDisabledBackgroundColor() {
        return disabledBackgroundColor;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public ButtonColorScheme getArrowButtonColorScheme() {
        return arrowButtonColorScheme;
    }

    public TextInputColorScheme getEditorTextInputColorScheme() {
        return editorTextInputColorScheme;
    }
}
