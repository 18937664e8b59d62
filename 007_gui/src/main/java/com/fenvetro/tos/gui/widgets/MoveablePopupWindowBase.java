package com.fenvetro.tos.gui.widgets;

import javax.swing.JWindow;

/**
 * The window a {@link PopupPanel} is shown in.
 */
public class MoveablePopupWindowBase extends JWindow {
}
