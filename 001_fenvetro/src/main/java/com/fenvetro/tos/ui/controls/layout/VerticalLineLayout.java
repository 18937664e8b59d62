/*
 * Stacks the container's visible children from the top inset down, each at its preferred height,
 * with a gap between neighbors. Horizontally, FILL stretches each child to the inner width, and
 * CENTER keeps its preferred width (capped at the inner width) and centers it. The preferred and
 * minimum sizes are the same computed size; hidden children take no room and add no gap.
 */
package com.fenvetro.tos.ui.controls.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the visible components out in a column, top down, at their preferred heights, with a gap between them;
 * horizontally they fill the container or are centered at their preferred widths.
 */
public class VerticalLineLayout implements LayoutManager {

    /**
     * TOP is its only value.
     */
    public enum VAlign {
        TOP
    }

    public enum HAlign {
        FILL,
        CENTER
    }

    private final int gap;
    private final HAlign hAlign;

    public VerticalLineLayout() {
        // No gap, top alignment, and children stretched to the full width.
        this(0);
    }

    public VerticalLineLayout(int gap) {
        this(gap, VAlign.TOP, HAlign.FILL);
    }

    /**
     * @param vAlign where the column stands; {@link VAlign#TOP} is the only one
     */
    public VerticalLineLayout(int gap, VAlign vAlign, HAlign hAlign) {
        this.gap = gap;
        this.hAlign = hAlign;
    }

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
        int width = parent.getWidth() - insets.left - insets.right;
        int y = insets.top;
        for (Component component : parent.getComponents()) {
            if (component.isVisible()) {
                Dimension size = component.getPreferredSize();
                if (hAlign == HAlign.FILL) {
                    // FILL ignores the preferred width and uses the whole inner width.
                    component.setBounds(insets.left, y, width, size.height);
                } else {
                    // A child wider than the inner width is capped to it. With an inner width of
                    // 100 and a preferred width of 60, the child starts 20 pixels right of the
                    // left inset.
                    int componentWidth = Math.min(size.width, width);
                    component.setBounds(insets.left + (width - componentWidth) / 2, y, componentWidth, size.height);
                }
                // Heights are never shrunk, so children that do not fit run past the bottom edge.
                y += size.height + gap;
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
                // The width is the widest visible child and the height is the sum of their
                // heights; gaps are added only between children, so heights 10 and 20 with gap 4
                // give 34, plus the insets.
                width = Math.max(width, size.width);
                height += size.height;
                count++;
            }
        }
        Insets insets = parent.getInsets();
        height += Math.max(0, count - 1) * gap;
        return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
    }
}
