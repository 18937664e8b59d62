/*
 * Maps between pixel positions and values for a slider whose labels split the track into equally
 * wide intervals, with linear interpolation inside each interval, so labels such as 1, 10, 100
 * each get the same track width. xPositionForValue and valueForXPosition are the two directions of
 * this mapping. Dragging, unit stepping, tick positions and label layout all build on them. Every
 * method reads the owner's labels, bounds and value when it is called, so nothing is cached here.
 */
package com.fenvetro.tos.gui.widgets.ui;

import com.fenvetro.tos.gui.widgets.PseudoLogarithmicSlider;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogarithmicSliderUiLogic<T> {
    private final PseudoLogarithmicSlider<T> owner;

    /**
     * Snap distance in pixels: with snap-to-ticks, a label captures the dragged value only when
     * the thumb center is closer than this to the label's pixel.
     */
    private static final int PIXELS_DELTA = 3;

    public LogarithmicSliderUiLogic(PseudoLogarithmicSlider<T> owner) {
        this.owner = owner;
    }

    /**
     * Turns a drag into a new value and returns where the thumb's left edge goes; offset is the
     * distance from the thumb's left edge to the grab point. When the slider is disabled it
     * returns the raw mouse point and leaves the value as it is.
     */
    public Point mouseDragLogic(MouseEvent e, Rectangle thumbRect, Rectangle trackRect, int offset) {
        if (!owner.isEnabled()) {
            return e.getPoint();
        }
        // The adjusting flag is set here but not cleared, so it stays set after the drag unless
        // cleared elsewhere.
        owner.setValueIsAdjusting(true);
        int halfThumbWidth = thumbRect.width / 2;
        int thumbLeft = e.getX() - offset;
        int trackLeft = trackRect.x;
        int trackRight = xPositionForValue(owner.getMaximum() - owner.getExtent(), trackRect);

        // Apply bounds to thumb position.
        thumbLeft = Math.max(thumbLeft, trackLeft - halfThumbWidth);
        thumbLeft = Math.min(thumbLeft, trackRight - halfThumbWidth);
        int thumbMiddle = thumbLeft + halfThumbWidth;

        // First update the slider value
        int newSliderValue = valueForXPosition(thumbMiddle, trackRect);
        if (owner.getSnapToTicks()) {
            int snappedValue = newSliderValue;
            List<Integer> labels = owner.getLabels();

            // Find the label interval containing the new value
            int i = 0;
            // Stops at the first label at or above the value, but never past the second-to-last
            // index, so i and i + 1 always name a real interval; this needs at least two labels.
            for ( ; i < labels.size() - 2; i++) {
                if (labels.get(i + 1) >= newSliderValue) {
                    break;
                }
            }
            int leftlabel = labels.get(i);
            int rightLabel = labels.get(i + 1);
            double intervalRange = rightLabel - leftlabel;
            // Rounds the position inside the interval to 0 (left label) or 1 (right label); labels
            // 10 and 100 with value 80 give 70/90 ≈ 0.78, so 100 is the candidate, kept only if it
            // lies within PIXELS_DELTA pixels.
            long round = Math.round((newSliderValue - leftlabel) / intervalRange);
            if (round == 1 && xPositionForValue(rightLabel, trackRect) - thumbMiddle  < PIXELS_DELTA) {
                snappedValue = rightLabel;
            } else if (round == 0 && thumbMiddle - xPositionForValue(leftlabel, trackRect) < PIXELS_DELTA) {
                    snappedValue = leftlabel;
            }
            newSliderValue = snappedValue;

        }
        owner.setValue(newSliderValue);
        // The point is recomputed from the stored value rather than the mouse, so a snapped thumb
        // lands exactly on its tick.
        return new Point(xPositionForValue(newSliderValue, trackRect) - halfThumbWidth, thumbRect.y);
    }

    /**
     * Splits the track into labels.size() - 1 equal pixel intervals and interpolates inside one;
     * for example, width 300 with labels 1, 10, 100, 1000 gives 100 pixels per interval. Positions
     * at or past either edge give minimum or maximum.
     */
    public int valueForXPosition(int xPos, Rectangle trackRect) {
      int min = owner.getMinimum();
      int max = owner.getMaximum();
      int sliderWidth = trackRect.width;
      int sliderLeftX = trackRect.x;
      int sliderRightX = trackRect.x + (trackRect.width - 1);
      int value;
      if (xPos <= sliderLeftX) {
        value = min;
      } else if (xPos >= sliderRightX) {
        value = max;
      } else {
        int posX = xPos - sliderLeftX;
        List<Integer> labels = owner.getLabels();
        double pixelsPerValue = (double) sliderWidth / (double) (labels.size() - 1);
        int i = (int)Math.floor(posX / pixelsPerValue);
        double intervalRange = labels.get(i + 1) - labels.get(i);
        // Continuing the example, posX 150 gives i = 1, fraction 0.5 and range 90, so value = 45 +
        // 10 = 55; the cast truncates.
        value = (int) (((((double)posX / pixelsPerValue) - i) * intervalRange) + labels.get(i));
      }
      return value;
    }

    /**
     * Maps a value to its interval and interpolates. Value 55 with the labels above gives 100 * (1
     * + 45/90) = 150 pixels past trackRect.x. Values outside the labels extrapolate within the
     * first or last interval.
     */
    public int xPositionForValue(int value, Rectangle trackRect) {
      int xPosition = 0;
      if (owner.getLabels() != null) {
        List<Integer> labels = owner.getLabels();
        int i = 0;
        for ( ; i < labels.size() - 2; i++) {
            if (labels.get(i + 1) >= value) {
                break;
            }
        }
        int sliderWidth = trackRect.width;
        int leftlabel = labels.get(i);
        double intervalRange = labels.get(i + 1) - leftlabel;
        double pixelsPerValue = (double) sliderWidth / (double) (labels.size() - 1);
        xPosition = (int) Math.round(pixelsPerValue * (i + (value - leftlabel)/intervalRange));
        // Clamping to [0, width - 1] keeps out-of-range values on the track. With no labels, the
        // method returns 0, not trackRect.x.
        return trackRect.x + Math.min(sliderWidth - 1, Math.max(0, xPosition));
      }
      return xPosition;
    }

    /**
     * An out-of-range value is pulled back to the nearest bound. A range under 10 (blockIncrement
     * 0) steps by 1. Otherwise the value jumps to the neighboring label.
     */
    public void scrollByUnit(int direction) {
        int newValue = owner.getValue();
        if (owner.isValueLessMin()) {
            newValue = owner.getMinimum();
        } else if (owner.isValueGreaterMax()) {
            newValue = owner.getMaximum();
        } else {
            int blockIncrement = (owner.getMaximum() - owner.getMinimum()) / 10;
            boolean positiveDirection = direction > 0;
            if (blockIncrement <= 0 && owner.getMaximum() > owner.getMinimum()) {
                newValue = newValue + (positiveDirection ? 1 : -1);
            } else {
                List<Integer> labels = owner.getLabels();
                int i = 0;
                // Going forward, the loop stops at the first label above the value; going back, it
                // stops at the first label at or above it, so i - 1 is the label below. With
                // labels 1, 10, 100 and value 10, forward gives 100 and back gives 1.
                for ( ; i < labels.size() - 1; i++) {
                  if (labels.get(i) > (positiveDirection ? newValue : newValue - 1)) {
                      break;
                  }
                }
                newValue = positiveDirection ? labels.get(Math.min(i, labels.size() - 1)) :labels.get(Math.max(i - 1, 0));
            }
        }

        owner.setValue(newValue);
    }

    public final int[] getTickPositions(Rectangle trackRect) {
        List<Integer> labels = owner.getLabels();
        int[] tickPositions = new int[labels.size()];
        for (int i = 0; i < labels.size(); i++) {
            tickPositions[i] = xPositionForValue(labels.get(i), trackRect);
        }
        return tickPositions;
    }

    public int getValuePosition(Rectangle trackRect) {
        return xPositionForValue(owner.getValue(), trackRect);
    }

    /**
     * Returns the value, not the index, of the first later label with strictly higher priority, or
     * -1 for the first or last label or when there is none.
     */
    public int rightLabelWithHigherPriority(int i, List<Integer> labels) {
        if (i == 0 || i == labels.size() - 1) {
            return -1;
        } else {
            int priority = owner.getPriority(labels.get(i));
            for (int j = i; j < labels.size(); j++) {
                if (owner.getPriority(labels.get(j)) > priority) {
                    return labels.get(j);
                }
            }
            return -1;
        }
    }

    /**
     * Walks labels left to right and keeps each one that neither overlaps the last kept label nor
     * the next higher-priority label to its right. There is no label table, so the map comes back
     * empty.
     */
    public final Map<Component, LabelPosition> getPaintableLabels(Rectangle trackRect) {
        Map<Component, LabelPosition> paintableLabels = new HashMap<>();
        Dictionary dictionary = owner.getLabelTable();

        if (dictionary == null) {
            return paintableLabels;
        }

        List<Integer> labels = owner.getLabels();
        int offset = 0;
        for (int i = 0; i < labels.size(); i++) {
            int value = labels.get(i);
            Component label = (Component) dictionary.get(value);
            int labelWidth = label.getPreferredSize().width;
            int labelCenter1 = xPositionForValue(value, trackRect);
            int labelLeft = labelCenter1 - labelWidth / 2;

            // offset is the right edge of the last kept label; only kept labels move it.
            if (labelLeft < offset) {
                continue;
            }
            int rightLabelMark;
            if ((rightLabelMark = rightLabelWithHigherPriority(i, labels)) >= 0) {
                Component rightLabel = (Component) dictionary.get(rightLabelMark);
                int rightLabelWidth = rightLabel.getPreferredSize().width;
                int labelCenter = xPositionForValue(rightLabelMark, trackRect);
                if (labelCenter - rightLabelWidth / 2  < labelLeft + labelWidth) {
                    continue;
                }
            }
            offset = labelLeft + labelWidth;
            paintableLabels.put(label, new LabelPosition(labelLeft, labelCenter1));
        }
        return paintableLabels;
    }

    /**
     * The absolute left edge of a label and the pixel x of its tick.
     */
    public static class LabelPosition {
        int left;
        int center;

        public LabelPosition(int left, int center) {
            this.left = left;
            this.center = center;
        }

        public int getLeft() {
            return left;
        }

        public int getCenter() {
            return center;
        }
    }
}
