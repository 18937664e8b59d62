/*
 * Wraps a single popup background color, fixed at construction and returned unchanged by its
 * getter.
 */
package com.fenvetro.tos.ui.seahorselaf.scheme.control.color;

import java.awt.Color;

/**
 * Colors of a popup.
 */
public class PopupColorScheme {

    private final Color popupBackground;

    public PopupColorScheme(Color popupBackground) {
        this.popupBackground = popupBackground;
    }

    public Color getPopupBackground() {
        return popupBackground;
    }
}
