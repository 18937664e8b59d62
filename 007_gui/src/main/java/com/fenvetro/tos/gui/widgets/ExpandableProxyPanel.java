package com.fenvetro.tos.gui.widgets;

import java.awt.LayoutManager;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Container of the content of an {@link ExpandableProxy}; it stands for that expandable in the component tree.
 */
public class ExpandableProxyPanel extends JPanel implements ExpandableProxy {
    private final ExpandableProxy proxy;

    public ExpandableProxyPanel(LayoutManager layout, ExpandableProxy proxy) {
        super(layout);
        this.proxy = proxy;
    }

    public JComponent getContent() {
        return proxy.getContent();
    }

    public boolean isExpanded() {
        return proxy.isExpanded();
    }

    public void setExpanded(boolean expanded) {
        proxy.setExpanded(expanded);
    }

    public void addActionListener(ActionListener al) {
        proxy.addActionListener(al);
    }
}
