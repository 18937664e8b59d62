/*
 * Base of the control color schemes: it stores an optional background and a foreground once, in
 * final fields, and subclasses such as the button and menu item schemes add their own colors.
 */
package com.fenvetro.tos.ui.seahorselaf.scheme.control.color;

import java.awt.Color;

import org.jetbrains.annotations.Nullable;

/**
 * Colors of a control; a {@code null} background leaves the control transparent.
 */
public class ComponentColorScheme {

    @Nullable
    private final Color backgroundColor;
    private final Color foregroundColor;

    public ComponentColorScheme(@Nullable Color backgroundColor, Color foregroundColor) {
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
    }

    @Nullable
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public Color getForegroundColor() {
        return foregroundColor;
    }
}
