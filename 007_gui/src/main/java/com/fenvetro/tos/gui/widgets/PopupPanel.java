/*
 * Abstract JPanel for content hosted in a MoveablePopupWindowBase. Subclasses receive the hosting
 * window through setPopupWindow and are told through popupWindowClosed when it closes.
 */
package com.fenvetro.tos.gui.widgets;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public abstract class PopupPanel extends JPanel {
    protected PopupPanel(LayoutManager layout) {
        super(layout);
    }

    protected PopupPanel() {
    }

    public abstract void setPopupWindow(MoveablePopupWindowBase popup);

    public abstract void popupWindowClosed();
}
