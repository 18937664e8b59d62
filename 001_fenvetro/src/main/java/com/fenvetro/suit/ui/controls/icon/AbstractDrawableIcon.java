package com.fenvetro.suit.ui.controls.icon;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Base of the {@link Icon}s that draw themselves in one color.
 */
public abstract class AbstractDrawableIcon implements Icon {
    protected final int width;
    protected final int height;
    protected final Color color;

    /**
     * Constructor.
     *
     * @param width  width in pixels.
     * @param height height in pixels.
     * @param color  color to draw the icon with.
     */
    protected AbstractDrawableIcon(int width, int height, Color color) {
        this.width = width;
        this.height = height;
        this.color = color;
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }

    /**
     * Sets the icon's color on the graphics before drawing.
     */
    protected void prepareGraphics(Graphics g) {
        g.setColor(color);
    }
}
