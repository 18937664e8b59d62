/*
 * Extends RolloverTable so the row height it reports can be stretched to the table's own height
 * while auto-adjust is on; toggling the flag pushes the stored height back through setRowHeight.
 */
package com.fenvetro.tos.gui.widgets.table;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class AdjustableRolloverTable extends RolloverTable {

    protected boolean autoAdjustRowHeight;

    public AdjustableRolloverTable() {
    }

    public AdjustableRolloverTable(TableModel model) {
        super(model);
    }

    public AdjustableRolloverTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
        super(dm, cm, sm);
    }

    public boolean isAutoAdjustRowHeight() {
        return autoAdjustRowHeight;
    }

    public void setAutoAdjustRowHeight(boolean autoAdjustRowHeight) {
        if (this.autoAdjustRowHeight != autoAdjustRowHeight) {
            this.autoAdjustRowHeight = autoAdjustRowHeight;
            // Reading super.getRowHeight bypasses the override, so the stretched value is never
            // written back as the stored height.
            setRowHeight(super.getRowHeight());
        }
    }

    @Override
    public int getRowHeight() {
        if (autoAdjustRowHeight) {
            // Example: a table 300 pixels high with a stored row height of 16 reports 300; the
            // stored value wins only when it is larger.
            return Math.max(getHeight(), super.getRowHeight());
        }

        return super.getRowHeight();
    }
}
