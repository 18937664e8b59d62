/*
 * Lets callers ask a split button UI whether its popup is showing.
 */
package com.fenvetro.tos.gui.widgets.ui;

public interface SplitButtonUI {
    boolean isPopupVisible();
}
