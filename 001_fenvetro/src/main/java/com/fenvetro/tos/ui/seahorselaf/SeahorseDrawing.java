/*
 * Paints a component's background as a rounded rectangle in a given color, with the corner arc
 * converted from font-size units to pixels by the FontSizeConverter. A null color paints nothing.
 */
package com.fenvetro.tos.ui.seahorselaf;

import com.fenvetro.tos.ui.seahorselaf.scheme.scale.FontSizeConverter;
import com.fenvetro.tos.ui.seahorselaf.util.SeahorseUIHints;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Drawing of control backgrounds.
 */
public class SeahorseDrawing {

    private SeahorseDrawing() {
    }

    /**
     * Fills the component's bounds with the color; the corners' arc is {@code arcMultiplier} font-size units.
     */
    public static void drawBackground(Graphics g, JComponent c, @Nullable Color color,
                                      FontSizeConverter fontSizeConverter, Rounding rounding, float arcMultiplier)
    {
        // A null color means the control has no background to paint.
        if (color == null) {
            return;
        }
        // Rounding.STANDARD: all the corners are rounded
        float arc = fontSizeConverter.convertFontSizeToPixels(arcMultiplier);
        // Drawing on a copy means the hints and color set here never reach the caller's Graphics;
        // the copy is disposed in finally even if drawing fails.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            SeahorseUIHints.tuneGraphics(g2);
            g2.setColor(color);
            // The shape covers the component's whole bounds starting at 0,0, and the same pixel
            // arc is used for width and height.
            g2.fill(new RoundRectangle2D.Float(0, 0, c.getWidth(), c.getHeight(), arc, arc));
        } finally {
            g2.dispose();
        }
    }

    public static void drawRoundedBackground(Graphics g, JComponent c, @Nullable Color color,
                                             FontSizeConverter fontSizeConverter, float arcMultiplier)
    {
        // Delegates with Rounding.STANDARD.
        drawBackground(g, c, color, fontSizeConverter, Rounding.STANDARD, arcMultiplier);
    }
}
