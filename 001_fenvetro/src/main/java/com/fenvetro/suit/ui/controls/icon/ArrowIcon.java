package com.fenvetro.suit.ui.controls.icon;

import java.awt.Color;
import java.awt.Polygon;

/**
 * An implementation of {@link Icon} which displays as an arrow.
 */
public class ArrowIcon extends PolygonIcon {
    /**
     * Orientation of arrow.
     */
    public enum Orientation {
        /**
         * An upside arrow.
         */
        UP,

        /**
         * A downside arrow.
         */
        DOWN,

        /**
         * A left-pointed arrow.
         */
        LEFT,

        /**
         * A right-pointed arrow.
         */
        RIGHT
    }

    protected static final int POINT_COUNT = 3;

    /**
     * Constructor.
     *
     * @param orientation orientation of arrow.
     * @param width       width in pixels of the arrow.
     * @param height      height in pixels of the arrow.
     * @param color       color of the arrow.
     */
    public ArrowIcon(Orientation orientation, int width, int height, Color color) {
        super(width, height, createPolygon(orientation, width, height), color);
    }

    protected static Polygon createPolygon(Orientation orientation, int width, int height) {
        return new Polygon(createXPoints(orientation, width), createYPoints(orientation, height), POINT_COUNT);
    }

    protected static int[] createXPoints(Orientation orientation, int width) {
        switch (orientation) {
        case UP:
        case DOWN:
            return new int[] { 0, width / 2, width - 1 };
        case LEFT:
            return new int[] { width - 1, 0, width - 1 };
        case RIGHT:
            return new int[] { 0, width - 1, 0 };
        default:
            throw new IllegalArgumentException("Unknown orientation");
        }
    }

    protected static int[] createYPoints(Orientation orientation, int height) {
        switch (orientation) {
        case UP:
            return new int[] { height - 1, 0, height - 1 };
        case DOWN:
            return new int[] { 0, height - 1, 0 };
        case LEFT:
        case RIGHT:
            return new int[] { 0, height / 2, height - 1 };
        default:
            throw new IllegalArgumentException("Unknown orientation");
        }
    }
}
