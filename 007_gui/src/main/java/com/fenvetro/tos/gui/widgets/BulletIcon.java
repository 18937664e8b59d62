/*
 * Paints a round bullet as a filled border-coloured circle with a one-pixel-smaller interior
 * circle on top. Colours are chosen at construction from UIManager keys through
 * ArrowIcon.getColor, with separate key sets for header and non-header use and for rollover. The
 * diameter is fixed at construction from a static default.
 */
package com.fenvetro.tos.gui.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

public class BulletIcon implements Icon {

    private static int default_size = 6;

    public static void setDefaultSize(int size) {
        // Clamps to 6..12. Unlike ArrowIcon, even sizes are kept.
        default_size = Math.max(6, Math.min(12, size));
    }

    public BulletIcon(boolean used_in_header) {
        this(used_in_header, false);
    }

    public BulletIcon(boolean used_in_header, boolean over) {
        // Header keys fall back to gray and others to blue when the key is missing; rollover falls
        // back to yellow in both cases.
        if (used_in_header)
            if (over) {
                interior_color = ArrowIcon.getColor("headerIcon.interiorColor.over", true, true, false);
                border_color = ArrowIcon.getColor("headerIcon.borderColor.over", true, true, true);
            } else {
                interior_color = ArrowIcon.getColor("headerIcon.interiorColor", true, false, false);
                border_color = ArrowIcon.getColor("headerIcon.borderColor", true, false, true);
            }
        else
            if (over) {
                interior_color = ArrowIcon.getColor("Arrow.color.over", false, true, false);
                border_color = ArrowIcon.getColor("Arrow.border.over", false, true, true);
            } else {
                interior_color = ArrowIcon.getColor("Arrow.color", false, false, false);
                border_color = ArrowIcon.getColor("Arrow.border", false, false, true);
            }
        // Captured now, so a later setDefaultSize leaves this instance unchanged.
        size = default_size;
    }

    private final Color interior_color;
    private final Color border_color;
    private final int size;

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D)g;
        Object old_antialiasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        Color old_color = g.getColor();

        g.setColor(border_color);
        // Draws at x,y directly rather than translating the Graphics.
        g.fillOval(x, y, size, size);

        g.setColor(interior_color);
        // Insetting by one pixel on every side leaves a one-pixel ring: at size 6 the interior
        // circle is 4 pixels across, starting at x+1,y+1.
        g.fillOval(x+1, y+1, size-2, size-2);

        g.setColor(old_color);

        g2.addRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,old_antialiasing));
    }

    public int getIconWidth() {
        return size;
    }

    public int getIconHeight() {
        return size;
    }

    @Override
    public String toString() {
        return "*";
    }
}
