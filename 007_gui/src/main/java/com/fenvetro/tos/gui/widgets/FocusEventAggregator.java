package com.fenvetro.tos.gui.widgets;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Makes a group of the owner and its child components for focus: the focus listeners of the owner
 * get one "focus gained" when the focus enters the group and one "focus lost" when it leaves it,
 * not the moves between the children.
 */
public class FocusEventAggregator {
    private final Component owner;
    private final List<Component> children = new ArrayList<Component>();
    private boolean focused;

    private final FocusListener child_listener = new FocusListener() {
        public void focusGained(FocusEvent e) {
            if (!focused) {
                focused = true;
                fire(FocusEvent.FOCUS_GAINED, e);
            }
        }

        public void focusLost(FocusEvent e) {
            if (focused && !isInGroup(e.getOppositeComponent())) {
                focused = false;
                fire(FocusEvent.FOCUS_LOST, e);
            }
        }
    };

    public FocusEventAggregator(Component owner) {
        this.owner = owner;
    }

    public void addChildComponent(Component... components) {
        for (Component c : components) {
            children.add(c);
            c.addFocusListener(child_listener);
        }
    }

    private boolean isInGroup(Component c) {
        if (c == null)
            return false;
        if (SwingUtilities.isDescendingFrom(c, owner))
            return true;
        for (Component child : children)
            if (SwingUtilities.isDescendingFrom(c, child))
                return true;
        return false;
    }

    private void fire(int id, FocusEvent e) {
        FocusEvent event = new FocusEvent(owner, id, e.isTemporary(), e.getOppositeComponent());
        for (FocusListener l : owner.getFocusListeners()) {
            if (id == FocusEvent.FOCUS_GAINED)
                l.focusGained(event);
            else
                l.focusLost(event);
        }
    }
}
