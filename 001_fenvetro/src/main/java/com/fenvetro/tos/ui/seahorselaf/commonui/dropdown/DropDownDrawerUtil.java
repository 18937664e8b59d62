/*
 * Applies a menu-item color scheme to a list: the given background, the scheme's foreground, and
 * the scheme's selected background and foreground for selected rows.
 */
package com.fenvetro.tos.ui.seahorselaf.commonui.dropdown;

import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.MenuItemColorScheme;

import java.awt.Color;

import javax.swing.JList;

/**
 * Colors of drop-down lists.
 */
public class DropDownDrawerUtil {

    private DropDownDrawerUtil() {
    }

    public static void setupListColorScheme(JList<?> list, Color background, MenuItemColorScheme colorScheme) {
        list.setBackground(background);
        list.setForeground(colorScheme.getForegroundColor());
        list.setSelectionBackground(colorScheme.getSelectedBackgroundColor());
        list.setSelectionForeground(colorScheme.getSelectedForegroundColor());
    }
}
