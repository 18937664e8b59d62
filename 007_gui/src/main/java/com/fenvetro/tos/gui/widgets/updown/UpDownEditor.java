/*
 * Table cell editor type that also exposes its editing component directly.
 */
package com.fenvetro.tos.gui.widgets.updown;

import java.awt.Component;

import javax.swing.table.TableCellEditor;

public interface UpDownEditor extends TableCellEditor {
	public Component getComponent();
}
