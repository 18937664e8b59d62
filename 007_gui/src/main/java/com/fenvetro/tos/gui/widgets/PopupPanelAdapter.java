/*
 * PopupPanel whose two callbacks are empty, so a subclass can override only the one it needs.
 */
package com.fenvetro.tos.gui.widgets;

public class PopupPanelAdapter extends PopupPanel {
    public PopupPanelAdapter() {
        super();
    }

    public void setPopupWindow(MoveablePopupWindowBase popup) {

    }

    public void popupWindowClosed() {

    }
}
