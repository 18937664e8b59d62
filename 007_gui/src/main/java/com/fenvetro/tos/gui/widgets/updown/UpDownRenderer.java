/*
 * Marker type that narrows TableCellRenderer for up/down controls and adds no members.
 */
package com.fenvetro.tos.gui.widgets.updown;

import javax.swing.table.TableCellRenderer;

public interface UpDownRenderer extends TableCellRenderer {}
