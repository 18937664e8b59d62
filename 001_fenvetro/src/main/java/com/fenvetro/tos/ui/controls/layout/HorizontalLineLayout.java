/*
 * Places the container's visible children side by side, starting at the left inset, each at its
 * preferred width, with its height limited to the space inside the insets and centered in it. The
 * preferred and minimum sizes are the same computed size. Hidden children take no room and add no
 * gap.
 */
package com.fenvetro.tos.ui.controls.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the visible components out in a row, left to right, at their preferred sizes, centered vertically,
 * with a gap between them.
 */
public class HorizontalLineLayout implements LayoutManager {

    private final int gap;

    public HorizontalLineLayout(int gap) {
        this.gap = gap;
    }

    /**
     * Constraints are not used, so nothing is recorded; the children are read from the container
     * at layout time.
     */
    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent);
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        int height = parent.getHeight() - insets.top - insets.bottom;
        int x = insets.left;
        for (Component component : parent.getComponents()) {
            if (component.isVisible()) {
                Dimension size = component.getPreferredSize();
                // A child taller than the inner height is cut to it: preferred 30 in 20 pixels
                // gets height 20.
                int componentHeight = Math.min(size.height, height);
                // Centering: a 20-pixel child in 30 pixels of inner height starts 5 pixels below
                // the top inset.
                component.setBounds(x, insets.top + (height - componentHeight) / 2, size.width, componentHeight);
                // Widths are never shrunk, so children that do not fit run past the right edge.
                x += size.width + gap;
            }
        }
    }

    private Dimension layoutSize(Container parent) {
        int width = 0;
        int height = 0;
        int count = 0;
        for (Component component : parent.getComponents()) {
            if (component.isVisible()) {
                Dimension size = component.getPreferredSize();
                width += size.width;
                height = Math.max(height, size.height);
                count++;
            }
        }
        Insets insets = parent.getInsets();
        // Gaps go only between children: widths 10, 20 and 30 with gap 5 give 60 + 2 * 5 = 70,
        // plus the left and right insets.
        width += Math.max(0, count - 1) * gap;
        return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
    }
}
