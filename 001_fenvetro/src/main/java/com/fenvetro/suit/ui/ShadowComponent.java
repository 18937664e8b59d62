/*
 * Paints a shadow strip whose gradient fades from the given color to transparent across its
 * thickness. The gradient is rendered into a cached ARGB image whenever setBounds sees a new size.
 * paintComponent draws that image, mirrored for TOP and LEFT, so the colored side faces the other
 * edge. Hit tests always return false, so the strip never takes mouse input.
 */
package com.fenvetro.suit.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class ShadowComponent extends JComponent {

    public static enum Orientation {
        TOP, BOTTOM, LEFT, RIGHT
    };

    private final Orientation orientation;
    private final int thickness;
    private final Color color;
    private float opacity;
    private final boolean vertical;

    private int width;
    private int height;
    private BufferedImage image;

    public ShadowComponent(Orientation orientation, int thickness, Color color) {
        this(orientation, thickness, color, 1.0f);
    }

    public ShadowComponent(Orientation orientation, int thickness, Color color, float opacity) {
        this.orientation = orientation;
        this.thickness = thickness;
        this.color = color;
        this.opacity = opacity;
        // LEFT and RIGHT strips are vertical, so thickness runs along x; TOP and BOTTOM put
        // thickness along y.
        this.vertical = orientation == Orientation.LEFT || orientation == Orientation.RIGHT;
        setOpaque(false);
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // Rebuilds only on the first layout or when the size changes, so repeated layouts with
        // equal bounds reuse the image.
        if (image == null || this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            rebuildImage();
        }
    }

    @Override
    public boolean contains(int x, int y) {
        // Returning false lets mouse events reach the components under the shadow.
        return false;
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (image != null) {
            Graphics2D g2d = (Graphics2D)g.create();
            int x = 0;
            int y = 0;
            // Flipping y and drawing at -thickness keeps the image inside the band from 0 to
            // thickness. With thickness 6, image row 0, which holds the full color, lands at the
            // bottom edge, so the fade runs upward. LEFT does the same along x.
            if (orientation == Orientation.TOP) {
                g2d.scale(1, -1);
                y -= thickness;
            } else if (orientation == Orientation.LEFT) {
                g2d.scale(-1, 1);
                x -= thickness;
            }
            g2d.drawImage(image, x, y, null);
            g2d.dispose();
        }
    }

    @Override
    public Dimension getPreferredSize() {
        if (vertical) {
            // Only the thickness axis has a preferred size; the length is 0 so the layout can
            // stretch the strip.
            return new Dimension(thickness, 0);
        }
        return new Dimension(0, thickness);
    }

    private void rebuildImage() {
        int w = vertical ? thickness : width;
        int h = vertical ? height : thickness;
        // A zero width or height, for example before the first layout, clears the image so
        // paintComponent draws nothing.
        if (w != 0 && h != 0) {
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2D = (Graphics2D)image.getGraphics();
            // The gradient ends on the last pixel across the thickness and runs from the color to
            // fully transparent black.
            int x2 = vertical ? thickness - 1 : 0;
            int y2 = vertical ? 0 : thickness - 1;
            GradientPaint paint = new GradientPaint(0, 0, color, x2, y2, new Color(0, 0, 0, 0));
            g2D.setPaint(paint);
            // The opacity scales the whole fill, since it is drawn over a fresh, fully transparent
            // image.
            g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
            g2D.fillRect(0, 0, w, h);
        } else {
            image = null;
        }

    }
}
