/*
 * Keeps a wrapped component's header at the top of the visible part of the nearest JScrollPane
 * while the component scrolls past, clamped inside the panel's bounds. With no layout manager, the
 * component fills the panel's inner area and the header overlaps its top at a y computed by
 * adjustHeaderY. adjustHeaderY reruns on every layout and on every change of that scroll pane's
 * vertical scroll bar. A hierarchy listener moves the scroll-bar subscription whenever the panel
 * gets a different scroll pane ancestor. Offsets from enclosing wrapper panels are included, so
 * nested headers stack.
 */
package com.fenvetro.tos.gui.widgets.scrollable.floatingheader;

import com.fenvetro.tos.gui.widgets.Expandable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * A wrapper panel for a {@link ComponentWithHeader} instance.
 */
public class ComponentWithFloatingHeaderWrapperPanel extends JPanel {
    protected final JComponent component;
    protected final ComponentHeaderPanel headerPanel;
    protected final JComponent header;
    /**
     * Scroll pane whose vertical scroll bar currently carries the adjustment listener. It is null
     * when the panel has no scroll pane ancestor.
     */
    protected JScrollPane scrollPane;

    // Last known header y position
    private int headerY;

    // Header visible
    private boolean headerVisible;

    /**
     * Reused inset buffers, refreshed in doLayout. adjustHeaderY reads them, including those of
     * enclosing wrapper panels.
     */
    private Insets insets = new Insets(0, 0, 0, 0);
    private Insets componentInsets = new Insets(0, 0, 0, 0);

    /**
     * @param component a component that will have scrollable header. The value cannot be null.
     */
    public ComponentWithFloatingHeaderWrapperPanel(ComponentWithHeader component) {
        // A null layout, because doLayout and adjustHeaderY place both children by hand.
        super(null);
        if (!(component instanceof JComponent))
            throw new IllegalArgumentException("component must be subclass of JComponent");
        this.component = (JComponent) component;
        this.headerPanel = component.getComponentScrollableHeaderPanel();
        if (headerPanel == null)
            throw new IllegalArgumentException("getScrollableHeaderPanel of component cannot be null");
        this.header = headerPanel.getHeaderComponent();

        AdjustmentListener adjustmentListener = new AdjustmentListener() {
            @Override public void adjustmentValueChanged(AdjustmentEvent e) {
                adjustHeaderY();
            }
        };
        // The header is added first, so it gets the lower index and Swing paints it over the
        // component.
        add(header);
        add(this.component);

        addHierarchyListener(new HierarchyListener() {
            @Override public void hierarchyChanged(HierarchyEvent e) {
                JScrollPane newScrollPane = (JScrollPane)SwingUtilities.getAncestorOfClass(JScrollPane.class,
                    ComponentWithFloatingHeaderWrapperPanel.this);
                // If the ancestor scroll pane is the same, nothing needs re-subscribing, so this
                // drops events that leave it unchanged.
                if (newScrollPane == scrollPane)
                    return;
                if (scrollPane != null)
                    scrollPane.getVerticalScrollBar().removeAdjustmentListener(adjustmentListener);
                if (newScrollPane != null)
                    newScrollPane.getVerticalScrollBar().addAdjustmentListener(adjustmentListener);
                scrollPane = newScrollPane;
            }
        });
        if (component instanceof Expandable) {
            final Expandable dropDown = (Expandable) component;
            dropDown.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // When collapsed while the header is scrolled above the visible section of the scroll pane,
                    // scroll back to the header.
                    if (!dropDown.isExpanded() &&
                        scrollPane != null &&
                        headerVisible && headerY - scrollPane.getVerticalScrollBar().getValue() < 0)
                    {
                        // On collapse, scrolls back so the panel's recorded header position is at
                        // the top of the view.
                        scrollPane.getVerticalScrollBar().setValue(headerY);
                    }
                }
            });
        }
    }

    /** Returns wrapped component.
     * @return wrapped component.
     */
    public Component getComponent() {
        return component;
    }

    @Override
    public Dimension getPreferredSize() {
        return ensureSize(component.getPreferredSize());
    }

    @Override
    public Dimension getMinimumSize() {
        return ensureSize(component.getMinimumSize());
    }

    @Override
    public Dimension getMaximumSize() {
        return ensureSize(component.getMaximumSize());
    }

    private Dimension ensureSize(Dimension dim) {
        // A hidden component makes the panel report zero for its preferred, minimum and maximum
        // sizes alike.
        if (component.isVisible()) {
            dim = new Dimension(dim);
            Insets insets = getInsets(this.insets);
            dim.width += insets.left + insets.right;
            dim.height += insets.top + insets.bottom;
        } else
            dim = new Dimension();
        return dim;
    }

    protected void adjustHeaderY() {
        // Baseline header y, below both this panel's top inset and the component's top inset.
        int defaultTop = componentInsets.top + insets.top;
        int top = defaultTop;
        Component component = this;
        Container parent;
        for (parent = component.getParent(); parent != null && !(parent instanceof JViewport);
             parent = parent.getParent())
        {
            // Adds each component's y within its parent, summing this panel's offset inside the
            // viewport's view.
            top += component.getY();
            component = parent;
            if (component instanceof ComponentWithFloatingHeaderWrapperPanel) {
                ComponentWithFloatingHeaderWrapperPanel wp = (ComponentWithFloatingHeaderWrapperPanel) component;
                // An enclosing wrapper's header height is subtracted, which pushes this header
                // lower by that amount. The outer wrapper's default insets are added back when its
                // header has moved off its default spot.
                top -= wp.header.getPreferredSize().height;
                int wpDefaultTopInsets = wp.componentInsets.top + wp.insets.top;
                if (wp.header.getY() > wpDefaultTopInsets)
                    top += wpDefaultTopInsets;
            }
        }
        if (parent != null) {
            headerVisible = true;
            headerY = top;
            JViewport viewPort = (JViewport) parent;
            // Converts to a y inside this panel. For example, with zero insets, the panel at 300
            // in the view and a scroll value of 350, top becomes 50, so the header sits at the
            // visible top. A scroll value of 200 gives -100, which clamps to 0.
            top = scrollPane.getVerticalScrollBar().getValue() - top;
            if (top < defaultTop) {
                headerVisible = top < viewPort.getHeight();
                top = defaultTop;
            } else {
                // Lowest allowed y, keeping the header above the bottom insets. For example, a
                // height of 500 with a 30-pixel header and no insets gives 470.
                int high = getHeight() - header.getPreferredSize().height -
                    componentInsets.bottom - insets.bottom;
                if (top > high) {
                    headerVisible = top < getHeight();
                    top = high;
                }
            }
        } else
            headerVisible = false;

        header.setLocation(componentInsets.left + insets.left, top);
    }

    @Override
    public void doLayout() {
        if (component.isVisible()) {
            insets = getInsets(insets);
            componentInsets = component.getInsets(componentInsets);
            int width = getWidth() - insets.left - insets.right;
            int height = getHeight() - insets.top - insets.bottom;
            component.setBounds(insets.left, insets.top, width, height);
            // The header spans the component's inner width at its own preferred height.
            header.setSize(width - componentInsets.left - componentInsets.right,
                header.getPreferredSize().height);

            adjustHeaderY();
        } else
            header.setBounds(0, 0, 0, 0);
    }

    /**
     * Returns false because the header overlaps the component, so Swing must not assume its
     * children never overlap when painting.
     */
    @Override
    public boolean isOptimizedDrawingEnabled() {
        return false;
    }
}
