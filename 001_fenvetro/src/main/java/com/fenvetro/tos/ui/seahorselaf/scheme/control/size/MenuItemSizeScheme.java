package com.fenvetro.tos.ui.seahorselaf.scheme.control.size;

/**
 * Sizes of a menu item in font-size units.
 */
public class MenuItemSizeScheme {

    private final float menuItemHeight;

    public MenuItemSizeScheme(float menuItemHeight) {
        this.menuItemHeight = menuItemHeight;
    }

    public float getMenuItemHeight() {
        return menuItemHeight;
    }
}
