package com.fenvetro.tos.ui.seahorselaf.scheme.control.color;

import java.awt.Color;

import org.jetbrains.annotations.Nullable;

/**
 * Colors of a text input; a {@code null} border color draws no border line.
 */
public class TextInputColorScheme extends ComponentColorScheme {

    @Nullable
    private final Color borderColor;

    public TextInputColorScheme(Color backgroundColor, Color foregroundColor, @Nullable Color borderColor) {
        super(backgroundColor, foregroundColor);
        this.borderColor = borderColor;
    }

    @Nullable
    public Color getBorderColor() {
        return borderColor;
    }
}
