/*
 * Callback run when the OK or Apply button is pressed.
 */
package com.fenvetro.tos.gui.widgets;

public interface OkButtonHandler {
	void handleOkButton();
}
