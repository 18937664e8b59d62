package com.fenvetro.tos.gui.widgets;

import java.awt.event.ActionListener;

/**
 * A component that can be expanded and collapsed; its action listeners are told of each change.
 */
public interface Expandable {

    boolean isExpanded();

    void setExpanded(boolean expanded);

    /**
     * There is no remove method, so a listener stays for the component's lifetime.
     */
    void addActionListener(ActionListener al);
}
