package com.fenvetro.suit.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Drag listener for frame with custom border.
 */
public class DragListener extends MouseAdapter {
    private final Component component;
    private int xCoordinate;
    private int yCoordinate;

    /**
     * Create drag listener for component to move it across the screen.
     *
     * @param component frame or separate component.
     */
    public DragListener(Component component) {
        this.component = component;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        this.xCoordinate = e.getX();
        this.yCoordinate = e.getY();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        component.setLocation(component.getX() + e.getX() - this.xCoordinate,
                              component.getY() + e.getY() - this.yCoordinate);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }
}
