/*
 * Stacks a header above a body in one BorderLayout panel, wrapping the header in a
 * ComponentHeaderPanel that floating-header code can retrieve through the getter.
 */
package com.fenvetro.tos.gui.widgets.scrollable.floatingheader.impl;

import com.fenvetro.tos.gui.widgets.scrollable.floatingheader.ComponentHeaderPanel;
import com.fenvetro.tos.gui.widgets.scrollable.floatingheader.ComponentWithHeader;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class DefaultComponentWithHeader extends JPanel implements ComponentWithHeader {

    private final ComponentHeaderPanel header;

    public DefaultComponentWithHeader(JComponent header, JComponent body) {
        super(new BorderLayout());
        // The wrapper, not the raw header, is both placed in the layout and returned by the
        // getter, so callers get the same instance shown on screen.
        this.header = new ComponentHeaderPanel(header);
        add(this.header, BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);
    }

    @Override
    public ComponentHeaderPanel getComponentScrollableHeaderPanel() {
        return header;
    }

}
