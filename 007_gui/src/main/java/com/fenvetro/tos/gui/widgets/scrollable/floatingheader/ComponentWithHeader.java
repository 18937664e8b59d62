package com.fenvetro.tos.gui.widgets.scrollable.floatingheader;

/**
 * ComponentWithHeader provides a "virtual" header panel for a component.
 * The main feature of such panel its ability to scroll with parent JScrollPane (its viewport) in case if the parent
 * JScrollPane has scrolled content due to mouse scrolling/scroll bars interactions.
 *
 */
public interface ComponentWithHeader {

    /**
     * Returns a ready to use scrollable header panel.
     *
     * @return a scrollable header panel.
     */
    ComponentHeaderPanel getComponentScrollableHeaderPanel();
}
