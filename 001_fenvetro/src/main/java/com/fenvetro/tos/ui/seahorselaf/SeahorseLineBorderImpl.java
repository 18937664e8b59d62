/*
 * A Swing border that draws a rounded line in one color, with thickness and arc given in font-size
 * units. Both are converted to pixels once, in the constructor. The insets equal the thickness on
 * every side.
 */
package com.fenvetro.tos.ui.seahorselaf;

import com.fenvetro.tos.ui.seahorselaf.scheme.scale.FontSizeConverter;
import com.fenvetro.tos.ui.seahorselaf.util.SeahorseUIHints;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.Border;

/**
 * A line border; its thickness and the arc of its corners are in font-size units (at least one pixel thick).
 */
public class SeahorseLineBorderImpl implements Border {

    private final Color color;
    private final int thickness;
    private final int arc;

    public SeahorseLineBorderImpl(FontSizeConverter fontSizeConverter, Color color, float thickness, float arcMultiplier) {
        this.color = color;
        // If conversion gives zero or less, 1 is used, so the line never disappears.
        this.thickness = Math.max(1, fontSizeConverter.convertFontSizeToPixels(thickness));
        // An arc of 0 draws square corners.
        this.arc = fontSizeConverter.convertFontSizeToPixels(arcMultiplier);
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // The stroke and hints are set on a copy, so the caller's Graphics is left unchanged.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            SeahorseUIHints.tuneGraphics(g2);
            g2.setColor(color);
            g2.setStroke(new BasicStroke(thickness));
            float half = thickness / 2f;
            // The stroke is centered on the path, so shifting by half the thickness and shrinking
            // by the whole thickness keeps the line inside the given bounds. With thickness 2, the
            // path starts at x + 1 and is width - 2 wide.
            g2.draw(new RoundRectangle2D.Float(x + half, y + half, width - thickness, height - thickness, arc, arc));
        } finally {
            g2.dispose();
        }
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(thickness, thickness, thickness, thickness);
    }

    @Override
    public boolean isBorderOpaque() {
        // Not opaque, because the area outside the rounded corners is left unpainted.
        return false;
    }
}
