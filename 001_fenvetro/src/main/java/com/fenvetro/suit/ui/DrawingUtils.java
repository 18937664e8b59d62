package com.fenvetro.suit.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingConstants;

/**
 * Utilities to draw controls and panels.
 */
public class DrawingUtils {
    private DrawingUtils() {
        // utility class
    }

    /**
     * Leaves font and color set on g. Returns the text width for the caller's layout.
     */
    public static int drawString(Graphics g, String string, Font font, Color color, boolean underline, int x, int y) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(string, x, y);
        FontMetrics fm = g.getFontMetrics(font);
        int width = fm.stringWidth(string);
        if (underline) {
            // The underline sits a quarter of the font size below the baseline, using integer
            // division. Size 12 puts it 3 px down.
            g.drawLine(x, y + font.getSize() / 4, x + width, y + font.getSize() / 4);
        }
        return width;
    }

    public static int drawString(Graphics g, String string, Font font, Color color, boolean underline, Dimension d) {
        int x = (d.width - g.getFontMetrics(font).stringWidth(string)) / 2;
        // The baseline sits about mid-height, 2 px higher. For example, height 20 and ascent 12
        // give (20 + 12) / 2 - 2 = 14.
        int y = (d.height + g.getFontMetrics(font).getAscent()) / 2 - 2;
        return drawString(g, string, font, color, underline, x, y);
    }

    @SuppressWarnings("SameParameterValue")
    public static int drawString(Graphics g, String string, Font font, Color color, boolean underline, Dimension d,
        int hAlignment, int vAlignment)
    {
        // Any hAlignment other than CENTER or RIGHT leaves x at 0, the same as LEFT.
        int x = 0;
        switch (hAlignment) {
        case SwingConstants.LEFT:
            break;
        case SwingConstants.CENTER:
            x = (d.width - g.getFontMetrics(font).stringWidth(string)) / 2;
            break;
        case SwingConstants.RIGHT:
            x = d.width - g.getFontMetrics(font).stringWidth(string);
            break;
        }
        int y;
        switch (vAlignment) {
        case SwingConstants.TOP:
            y = g.getFontMetrics(font).getAscent();
            break;
        case SwingConstants.CENTER:
            y = (d.height + g.getFontMetrics(font).getAscent()) / 2 - 2;
            break;
        case SwingConstants.BOTTOM:
            // Raises the baseline by the descent so descenders stay inside the height.
            y = d.height - g.getFontMetrics(font).getDescent();
            break;
        default: // top, by default
            y = g.getFontMetrics(font).getAscent();
        }
        return drawString(g, string, font, color, underline, x, y);
    }

    public static int getY(Graphics2D g, Font font, int height) {
        FontMetrics fm = g.getFontMetrics(font);
        // Centers the whole line box, not just the ascent. For example, height 20, line height 16
        // and ascent 12 give a baseline of 2 + 12 = 14.
        return (height - fm.getHeight()) / 2 + fm.getAscent();
    }

    /**
     * Paint text with shadow.
     *
     * @param g Graphics to paint.
     * @param text String to paint.
     * @param font Font for the text.
     * @param mainColor Color of the text.
     * @param shadowColor Color of the shadow.
     * @param shadowBelowText If true - shadow will paint below the text.<br>
     * If false - shadow will paint above the text.
     */
    public static void drawTextWithShadow(
        Graphics g, String text, Font font, Point center, Color mainColor, Color shadowColor, boolean shadowBelowText)
    {
        // Turn antialiasing on
        Graphics2D g2d = (Graphics2D)g;
        // Saved so the caller's antialiasing hint is restored after drawing.
        Object oldValue = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        g2d.setRenderingHint(
            RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        g.setFont(font);
        FontMetrics fontMetrics = g.getFontMetrics(font);
        Rectangle2D stringBounds = fontMetrics.getStringBounds(text, g);
        LineMetrics lineMetrics = g.getFontMetrics().getLineMetrics(text, g);
        float ascent = lineMetrics.getAscent(); //высота заглавных букв

        // Draw shadow
        g.setColor(shadowColor);
        // The shadow is the same text offset by 1 px down or up, drawn first so the main text
        // covers it.
        g2d.drawString(text, (float)(center.x - stringBounds.getWidth() / 2),
                       (float)(center.y - stringBounds.getHeight() / 2 + ascent) + (shadowBelowText ? 1 : -1));


        // Draw text
        g.setColor(mainColor);
        g2d.drawString(text, (float)(center.x - stringBounds.getWidth() / 2),
                       (float)(center.y - stringBounds.getHeight() / 2 + ascent));

        // Restore old value of KEY_TEXT_ANTIALIASING
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldValue);
    }

    /**
     * Draws the internal shadow for rectangle border
     *
     * @param g Graphics
     * @param shadowColor Color of shadow
     * @param r rectangle
     * @param thickness thickness of shadow
     */
    public static void drawInternalShadow(Graphics g, Color shadowColor, Rectangle r, int thickness) {
        // Clamps the shadow to half the smaller side so opposite bands do not cross. For example,
        // a 10x6 rectangle with thickness 5 gets 3.
        thickness = Math.min(thickness, Math.min(r.width / 2, r.height / 2));
        // Each band is drawn (thickness - i)² times, so a translucent color builds up darkest at
        // the edge. With thickness 3, the outer band is drawn 9 times, then 4, then 1.
        g.setColor(shadowColor);
        //from outside to inside
        for (int i = 0; i < thickness; i++)
            for (int j = 0; j < (thickness - i) * (thickness - i); j++) {
                //horizontal up
                g.drawLine(r.x, r.y + i, r.x + r.width, r.y + i);
                //horizontal down
                g.drawLine(r.x, r.y + r.height - i, r.x + r.width, r.y + r.height - i);
                //vertical left
                g.drawLine(r.x + i, r.y, r.x + i, r.y + r.height);
                //vertical right
                g.drawLine(r.x + r.width - i, r.y, r.x + r.width - i, r.y + r.height);
            }
    }

}
