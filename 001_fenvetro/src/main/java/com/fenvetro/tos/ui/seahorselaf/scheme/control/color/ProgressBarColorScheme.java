package com.fenvetro.tos.ui.seahorselaf.scheme.control.color;

import java.awt.Color;

/**
 * Colors of a progress bar: the track (background), the progress (foreground) and the border.
 */
public class ProgressBarColorScheme extends ComponentColorScheme {

    private final Color borderColor;

    public ProgressBarColorScheme(Color backgroundColor, Color foregroundColor, Color borderColor) {
        super(backgroundColor, foregroundColor);
        this.borderColor = borderColor;
    }

    public Color getBorderColor() {
        return borderColor;
    }
}
