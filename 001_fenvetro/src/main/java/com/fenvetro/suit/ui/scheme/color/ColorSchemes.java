package com.fenvetro.suit.ui.scheme.color;

/**
 * List of widely used {@link ColorScheme} for the application.
 */
public class ColorSchemes {

    /**
     * Color scheme according to  colorful theme.
     */
    public static final ColorScheme BRIGHT = new BrightColorScheme();

    /**
     * Color scheme according to dark theme.
     */
    public static final ColorScheme DARK = new DarkColorScheme();

    private ColorSchemes() {
    }

}
