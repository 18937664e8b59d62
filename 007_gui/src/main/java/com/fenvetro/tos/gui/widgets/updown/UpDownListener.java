/*
 * Single-method callback that is handed an UpDownModel on an update.
 */
package com.fenvetro.tos.gui.widgets.updown;

public interface UpDownListener {
	public void onUpDownUpdate(UpDownModel model);
}
