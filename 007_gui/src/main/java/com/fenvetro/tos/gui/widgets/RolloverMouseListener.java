package com.fenvetro.tos.gui.widgets;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Tells when the mouse comes over a component and when it leaves it. Moving onto a child
 * of the component (such as a cell editor) is not leaving it.
 */
public abstract class RolloverMouseListener extends MouseAdapter {
    private boolean inside;

    protected abstract void onMouseEnter(MouseEvent e);

    protected abstract void onMouseExit(MouseEvent e);

    @Override
    public void mouseEntered(MouseEvent e) {
        if (!inside) {
            inside = true;
            onMouseEnter(e);
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // still within the bounds: the mouse went onto a child
        if (inside && !e.getComponent().contains(e.getPoint())) {
            inside = false;
            onMouseExit(e);
        }
    }
}
