/*
 * Builds a floating-header wrapper panel from a bare header and body by first joining them into a
 * DefaultComponentWithHeader and handing that to the base class.
 */
package com.fenvetro.tos.gui.widgets.scrollable.floatingheader.impl;

import com.fenvetro.tos.gui.widgets.scrollable.floatingheader.ComponentWithFloatingHeaderWrapperPanel;

import javax.swing.JComponent;

public class DefaultComponentWithFloatingHeaderWrapperPanel extends ComponentWithFloatingHeaderWrapperPanel {

    public DefaultComponentWithFloatingHeaderWrapperPanel(JComponent header, JComponent body) {
        super(new DefaultComponentWithHeader(header, body));
    }
}
