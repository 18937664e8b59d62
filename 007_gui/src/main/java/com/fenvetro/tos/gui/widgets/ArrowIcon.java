/*
 * Paints a triangular arrow as a border-coloured triangle with a smaller interior triangle drawn
 * on top, pointing in one of four directions. Colours come from UIManager keys, with fixed
 * fallbacks when a key is missing. The geometry is computed once per instance from an odd size.
 * Right-pointing default and rollover icons are built lazily, wrapped in BufferedIcon and reused.
 */
package com.fenvetro.tos.gui.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.UIManager;

public class ArrowIcon implements Icon {

    public static enum Direction { RIGHT, LEFT, DOWN, UP }

    @Deprecated
    public static final Direction RIGHT = Direction.RIGHT;
    @Deprecated
    public static final Direction LEFT = Direction.LEFT;
    @Deprecated
    public static final Direction DOWN = Direction.DOWN;
    @Deprecated
    public static final Direction UP = Direction.UP;

    /**
     * Read only when an icon is constructed, so changing it leaves existing instances and the
     * cached icons at their old size.
     */
    private static int default_size = 13;

    private static Icon the_icon;
    private static Icon rollover_icon;

    public static void setDefaultSize(int size) {
        // Forces an odd value and clamps it to 13..21: 16 becomes 17, 30 becomes 31 and then 21,
        // and 2 becomes 3 and then 13.
        default_size = Math.max(13, Math.min(21, size | 1));
    }

    public static Icon getIcon() {
        // Built on first call and reused, so it keeps whatever default_size was in effect at that
        // moment.
        if (the_icon == null)
            the_icon = new BufferedIcon(new ArrowIcon(RIGHT));
        return the_icon;
    }

    public static Icon getRolloverIcon() {
        if (rollover_icon == null)
            rollover_icon = new BufferedIcon(new ArrowIcon(RIGHT, true));
        return rollover_icon;
    }

    public ArrowIcon(boolean over) {
        this(RIGHT, over);
    }

    @Deprecated
    public ArrowIcon(int direction, boolean over) {
        // Indexes by declaration order (0 RIGHT, 1 LEFT, 2 DOWN, 3 UP). Any other int throws
        // ArrayIndexOutOfBoundsException.
        this(Direction.values()[direction], over);
    }

    @Deprecated
    public ArrowIcon(int direction) {
        this(Direction.values()[direction]);
    }

    public ArrowIcon(Direction direction, boolean over) {
        this(over ? getColor("Arrow.color.over", false, true, false) :
                getColor("Arrow.color", false, false, false) ,
            over ? getColor("Arrow.border.over", false, true, true) :
                getColor("Arrow.border", false, false, true),
            direction);
    }

    /**
     * Prefers the look-and-feel colour for key. Otherwise it falls back to yellow for rollover,
     * gray for header and blue for everything else, darkened for borders. over wins over header.
     */
    static Color getColor(String key, boolean header, boolean over, boolean border) {
        Color result = UIManager.getColor(key);
        if (result == null) {
            result = over ? Color.YELLOW : (header ? Color.GRAY : Color.BLUE);
            if (border)
                result = result.darker();
        }
        return result;
    }

    public ArrowIcon(Direction direction) {
        this(direction, false);
    }

    public ArrowIcon(Color color, Color border, Direction direction) {
        this(color, border, direction, default_size);
    }

    public ArrowIcon(Color color, Direction direction) {
        // Derives the border by halving each channel, so (200, 100, 50) gets a (100, 50, 25)
        // outline. The alpha of color is dropped.
        this(color, new Color(color.getRed() >> 1, color.getGreen() >> 1, color.getBlue() >> 1), direction, default_size);
    }

    private ArrowIcon(Color interior_color, Color border_color, Direction direction, int size) {
        this.interior_color = interior_color;
        this.border_color = border_color;
        this.direction = direction;
        // Rounds an even size up to odd so halfsize marks the exact middle pixel row or column.
        this.size = size |= 1;

        // With size 13, halfsize is 6 and RIGHT gives border (6,0),(12,6),(6,12) and interior
        // (7,2),(11,6),(7,10). The interior is inset so about a pixel of border shows around it.
        int halfsize = size/2;
        switch (direction) {
        case RIGHT:
            border_polygon = new Polygon(new int[] {halfsize, halfsize+halfsize, halfsize},
                                         new int[] {      0,        halfsize, size - 1}, 3);
            interior_polygon = new Polygon(new int[] {halfsize+1, halfsize+halfsize-1, halfsize+1},
                                           new int[] {         2,           halfsize, size - 3}, 3);
            break;
        case LEFT:
            border_polygon = new Polygon(new int[] {halfsize,            0, halfsize},
                                         new int[] {       0,    halfsize, size - 1}, 3);
            interior_polygon = new Polygon(new int[] {halfsize-1, 1, halfsize-1},
                                           new int[] {         2,    halfsize, size - 3}, 3);
            break;
        case DOWN:
            border_polygon = new Polygon(new int[] {          0,    halfsize, size - 1},
                                         new int[] {halfsize, halfsize+halfsize, halfsize}, 3);
            interior_polygon = new Polygon(new int[] {           2,    halfsize, size - 3},
                                           new int[] {halfsize+1, halfsize+halfsize-1, halfsize+1}, 3);
            break;
        case UP:
            border_polygon = new Polygon(new int[] {          0,    halfsize, size - 1},
                                         new int[] {halfsize,            0, halfsize}, 3);
            interior_polygon = new Polygon(new int[] {           2,    halfsize, size - 3},
                                           new int[] {halfsize-1, 1, halfsize-1}, 3);
            break;
        default:
            // Reached only if Direction gains a constant that this switch does not handle.
            throw new IllegalArgumentException("unknown direction: " + direction);
        }
    }

    protected final Color interior_color;
    protected final Color border_color;
    protected final Direction direction;
    protected final int size;
    protected final Polygon border_polygon;
    protected final Polygon interior_polygon;

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D)g;
        // Saves the hint and the colour so the caller's Graphics state can be put back after
        // drawing.
        Object old_antialiasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        Color old_color = g.getColor();

        // The polygons are in icon-local coordinates starting at 0,0, so the origin moves to x,y
        // for drawing and back afterwards.
        g.translate(x, y);

        g.setColor(border_color);
        // Border first, then the interior over it; reversing the order would hide the interior.
        g.fillPolygon(border_polygon);

        g.setColor(interior_color);
        g.fillPolygon(interior_polygon);

        g.translate(-x, -y);
        g.setColor(old_color);

        g2.addRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,old_antialiasing));
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }

    @Override
    public String toString() {
        return "*";
    }
}
