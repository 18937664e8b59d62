package com.fenvetro.suit.ui.controls.icon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;

/**
 * An implementation of {@link Icon} which draws and fills a polygon.
 */
public class PolygonIcon extends AbstractDrawableIcon {
    protected final Polygon polygon;
    private int lastPaintX, lastPaintY;

    /**
     * Constructor.
     *
     * @param width   width in pixels.
     * @param height  height in pixels.
     * @param polygon polygon to draw and fill for this icon.
     * @param color   color to fill icon and to draw border.
     */
    public PolygonIcon(int width, int height, Polygon polygon, Color color) {
        super(width, height, color);
        this.polygon = new Polygon(polygon.xpoints, polygon.ypoints, polygon.npoints);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        prepareGraphics(g);
        polygon.translate(x - lastPaintX, y - lastPaintY);
        lastPaintX = x;
        lastPaintY = y;
        g.fillPolygon(polygon);
        g.drawPolygon(polygon);
    }
}
