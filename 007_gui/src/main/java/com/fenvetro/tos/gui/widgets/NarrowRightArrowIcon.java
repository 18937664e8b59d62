/*
 * Supplies two shared, lazily created, buffered right-arrow icons, one normal and one rollover,
 * each with its left half cut off.
 */
package com.fenvetro.tos.gui.widgets;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Draws a "half size" right arrow cutting off half of its box.
 */
public class NarrowRightArrowIcon extends ArrowIcon {
    private static Icon the_icon;
    private static Icon rollover_icon;

    public static Icon getIcon() {
        if (the_icon == null)
            the_icon = new BufferedIcon(new NarrowRightArrowIcon(false));
        return the_icon;
    }

    public static Icon getRolloverIcon() {
        if (rollover_icon == null)
            rollover_icon = new BufferedIcon(new NarrowRightArrowIcon(true));
        return rollover_icon;
    }

    private NarrowRightArrowIcon(boolean over) {
        super(RIGHT, over);
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Drawing starts size/2 to the left and getIconWidth shrinks by the same amount, so the
        // left half falls outside the reported box; with size 8 the shift is 4.
        super.paintIcon(c, g, x - size / 2, y);
    }

    public int getIconWidth() {
        return super.getIconWidth() - size / 2;
    }
}
