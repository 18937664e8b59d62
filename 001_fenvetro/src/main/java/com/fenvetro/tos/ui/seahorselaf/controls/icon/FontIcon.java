/*
 * Wraps one icon-font glyph as a Swing Icon: its size is measured once at construction, and it is
 * painted in the foreground color of the component it is drawn for.
 */
package com.fenvetro.tos.ui.seahorselaf.controls.icon;

import com.fenvetro.tos.ui.seahorselaf.scheme.font.IconFontCharacter;
import com.fenvetro.tos.ui.seahorselaf.util.SeahorseUIHints;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

import javax.swing.Icon;

/**
 * An icon that draws a glyph of the icon font in the foreground color of its component.
 */
public class FontIcon implements Icon {

    /**
     * Uses an identity transform with antialiasing and fractional metrics, so the measured size
     * does not depend on any screen.
     */
    private static final FontRenderContext RENDER_CONTEXT = new FontRenderContext(null, true, true);

    private final String text;
    private final Font font;
    private final int width;
    private final int height;
    private final float ascent;

    public FontIcon(IconFontCharacter iconFontCharacter, Font font) {
        this.text = iconFontCharacter.getStringValue();
        this.font = font;
        LineMetrics lineMetrics = font.getLineMetrics(text, RENDER_CONTEXT);
        this.width = (int) Math.ceil(font.getStringBounds(text, RENDER_CONTEXT).getWidth());
        // Sizes are rounded up to whole pixels. For example, an ascent of 10.2 and a descent of
        // 2.5 give a height of 13.
        this.height = (int) Math.ceil(lineMetrics.getAscent() + lineMetrics.getDescent());
        this.ascent = lineMetrics.getAscent();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Draws on a copy, so the font, color and hints set here do not leak into the caller's
        // Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            SeahorseUIHints.tuneGraphics(g2);
            g2.setFont(font);
            g2.setColor(c.getForeground());
            // drawString takes the baseline, so adding the ascent puts the glyph's top at y.
            g2.drawString(text, x, y + ascent);
        } finally {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
