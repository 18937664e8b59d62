/*
 * Keeps two color pairs for a menu item. The plain background and foreground are held by the
 * parent scheme, and a selected background and foreground are stored here. All four are fixed at
 * construction. Only the plain background is marked nullable.
 */
package com.fenvetro.tos.ui.seahorselaf.scheme.control.color;

import java.awt.Color;

import org.jetbrains.annotations.Nullable;

/**
 * Colors of a menu item, plain and selected.
 */
public class MenuItemColorScheme extends ComponentColorScheme {

    private final Color selectedBackgroundColor;
    private final Color selectedForegroundColor;

    public MenuItemColorScheme(@Nullable Color backgroundColor, Color foregroundColor,
                               Color selectedBackgroundColor, Color selectedForegroundColor)
    {
        super(backgroundColor, foregroundColor);
        this.selectedBackgroundColor = selectedBackgroundColor;
        this.selectedForegroundColor = selectedForegroundColor;
    }

    public Color getSelectedBackgroundColor() {
        return selectedBackgroundColor;
    }

    public Color getSelectedForegroundColor() {
        return selectedForegroundColor;
    }
}
