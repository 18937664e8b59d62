/*
 * Draws a slider whose value-to-pixel mapping, tick and label positions, thumb placement, dragging
 * and unit scrolling all come from a LogarithmicSliderUiLogic built around the same slider. The
 * layout overrides chain together: the track is the content area inset by trackBuffer, ticks are
 * centred on the track's bottom line, and labels sit just below the ticks. The track is painted as
 * one line, and when the value falls outside the range the thumb is hidden and a red triangle is
 * drawn past the matching end.
 */
package com.fenvetro.tos.gui.widgets.ui;

import com.fenvetro.tos.gui.widgets.PseudoLogarithmicSlider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * UI for slider that has pseudo-logarithmic scale.
 *
 * @param <T> value type
 * @see PseudoLogarithmicSlider
 */
public class LogarithmicSliderUI<T> extends TosSliderUI {
    private static final Color TRACK_COLOR = UIManager.getColor("Label.foreground");

    private final PseudoLogarithmicSlider<T> logSlider;
    private final LogarithmicSliderUiLogic<T> logic;

    public LogarithmicSliderUI(PseudoLogarithmicSlider<T> logSlider) {
        this.logSlider = logSlider;
        this.logic = new LogarithmicSliderUiLogic<>(logSlider);
    }

    /**
     * Returning a custom listener routes mouse drags through the logic object instead of the
     * linear base math.
     */
    protected BasicSliderUI.TrackListener createTrackListener(JSlider slider) {
        return new LogTrackSliderListener();
    }

    public static ComponentUI createUI(JComponent c) {
        // The raw cast means that any component other than a PseudoLogarithmicSlider fails here.
        return new LogarithmicSliderUI<>((PseudoLogarithmicSlider) c);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        super.paint(g, c);

        // The triangle is as tall as the thumb and half as wide; for an 11x20 thumb it is 5 wide
        // and 20 tall, with its tip at y 10.
        int triangleHeight = thumbRect.height;
        int triangleWidth = thumbRect.width / 2;

        if (logSlider.isValueGreaterMax() && logSlider.drawRectangle()) {
            g.setColor(Color.RED);
            // tickRect.x equals trackRect.x, so this places a right-pointing triangle 2 px past
            // the track's right end, starting at the component's top edge.
            int triangleX = tickRect.x + trackRect.width + 2;
            int triangleY = 0;
            g.fillPolygon(
                    new int[] {triangleX, triangleX + triangleWidth, triangleX},
                    new int[] {triangleY, triangleY + (triangleHeight / 2), triangleY + triangleHeight},
                    3);
        }
        if (logSlider.isValueLessMin() && logSlider.drawRectangle()) {
            g.setColor(Color.RED);
            // This mirrors the high-side marker, drawing a left-pointing triangle 2 px before the
            // track's left end.
            int triangleX = tickRect.x - 2;
            int triangleY = 0;
            g.fillPolygon(
                    new int[] {triangleX, triangleX - triangleWidth, triangleX},
                    new int[] {triangleY, triangleY + (triangleHeight / 2), triangleY + triangleHeight},
                    3);
        }
    }

    @Override
    public void paintThumb(Graphics g) {
        // For an out-of-range value the thumb is skipped, so only the triangle marks the value.
        if (logSlider.isValueGreaterMax() || logSlider.isValueLessMin()) return;
        super.paintThumb(g);
    }

    /**
     * Both directions of the mapping go through the logic object, measured against the current
     * trackRect.
     */
    public int xPositionForValue(int value) {
        return logic.xPositionForValue(value, trackRect);
    }

    public int valueForXPosition(int xPos) {
        return logic.valueForXPosition(xPos, trackRect);
    }

    @Override
    public void paintTicks(Graphics g) {
        if (!logSlider.getPaintTicks())
            return;

        Rectangle tickBounds = tickRect;
        // Drawing on a copy keeps the colour change and translation from leaking to later
        // painting; the copy is disposed at the end.
        g = g.create();

        g.setColor(TRACK_COLOR);
        g.translate(0, tickBounds.y);
        for (int xPos: logic.getTickPositions(trackRect)) {
            // Minor ticks are half of tickLength long, which makes them shorter than the labelled
            // ticks that paintLabels draws.
            g.drawLine(xPos, 4, xPos, 4 + tickLength / 2);
        }
        g.dispose();
    }

    @Override
    public void paintLabels(Graphics g) {
        Map<Component, LogarithmicSliderUiLogic.LabelPosition> paintableLabels = logic.getPaintableLabels(trackRect);
        for (Map.Entry<Component, LogarithmicSliderUiLogic.LabelPosition> label: paintableLabels.entrySet()) {
            // paint labels
            g.translate(label.getValue().getLeft(), labelRect.y);
            label.getKey().paint(g);
            g.translate(-label.getValue().getLeft(), -labelRect.y);

            // paint label ticks
            g.translate(0, tickRect.y);
            // A labelled tick spans the full tick length less one pixel.
            g.drawLine(label.getValue().getCenter(), 4, label.getValue().getCenter(), 4 + tickLength - 1);
            g.translate(0, -tickRect.y);
        }
    }

    @Override
    protected void calculateThumbLocation() {
        // horizontal position follows the value, vertical is aligned with the track
        thumbRect.x = logic.getValuePosition(trackRect) - thumbRect.width / 2;
        thumbRect.y = trackRect.y;
    }

    @Override
    public void scrollByUnit(int direction) {
        // Unit scrolling steps through the logic object rather than the base class's linear value
        // step.
        logic.scrollByUnit(direction);
    }

    public void paintTrack(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        g2.setColor(TRACK_COLOR);

        // The track is a single line along the bottom edge of trackRect, which is the same line
        // the ticks are centred on.
        int y = trackRect.y + trackRect.height;

        g2.drawLine(trackRect.x, y, trackRect.x + trackRect.width - 1, y);
    }

    protected void calculateTickRect() {
        tickRect.x = trackRect.x;
        // Centres the tick band on the track's bottom line; with a track at y 10 and height 20 and
        // a tick length of 8, the band covers y 26 to 34 around the line at 30.
        tickRect.y = trackRect.y + trackRect.height - getTickLength() / 2;
        tickRect.width = trackRect.width;
        tickRect.height = getTickLength();
    }

    protected void calculateLabelRect() {
        // The label band is widened by trackBuffer on each side so labels at the track ends can
        // overhang it, and it starts 1 px below the ticks.
        labelRect.x = tickRect.x - trackBuffer;
        labelRect.y = tickRect.y + tickRect.height + 1;
        labelRect.width = tickRect.width + trackBuffer * 2;
        labelRect.height = getHeightOfTallestLabel();
    }

    protected void calculateTrackRect() {
        trackRect.x = contentRect.x + trackBuffer;
        trackRect.y = contentRect.y;
        trackRect.width = contentRect.width - trackBuffer * 2;
        // The track is exactly as tall as the thumb, so the thumb placed at trackRect.y fills it
        // vertically.
        trackRect.height = getThumbSize().height;
    }


    protected class LogTrackSliderListener extends BasicSliderUI.TrackListener {
        @Override
        public void mouseDragged(MouseEvent e) {
            // The logic object computes the new thumb point from the event, the thumb and track
            // bounds and the grab offset; the mouse fields are then updated for the base listener.
            Point point = logic.mouseDragLogic(e, thumbRect, trackRect, offset);
            setThumbLocation(point.x, point.y);

            currentMouseX = e.getX();
            currentMouseY = e.getY();
        }
    }
}
