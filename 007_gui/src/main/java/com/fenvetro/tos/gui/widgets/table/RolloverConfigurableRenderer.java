package com.fenvetro.tos.gui.widgets.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Cell renderer that knows whether the mouse is over the cell ({@link RolloverTable#isOver(int, int)},
 * in the header (row -1) {@link RolloverTableHeader#isOver(int)}) and highlights it.
 * Subclasses set the look of a cell in {@link #configureCellRenderer} and {@link #setValue(Object, boolean)}.
 */
public class RolloverConfigurableRenderer extends DefaultTableCellRenderer {

    public RolloverConfigurableRenderer() {
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean is_selected, boolean has_focus,
                                                   int row, int column) {
        boolean is_editable = table != null && row >= 0 && table.isCellEditable(row, column);
        configureCellRenderer(table, value, is_selected, has_focus, is_editable, row, column);
        return this;
    }

    protected void configureCellRenderer(JTable table, Object value, boolean is_selected, boolean has_focus,
                                         boolean is_editable, int row, int column) {
        super.getTableCellRendererComponent(table, value, is_selected, has_focus, row, column);
        if (row < 0) { // a header cell
            setForeground(UIManager.getColor("TableHeader.foreground"));
            setBackground(UIManager.getColor("TableHeader.background"));
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        }
        setValue(value, isOver(table, row, column));
    }

    /**
     * Sets the value to show and marks the cell the mouse is over.
     */
    public void setValue(Object value, boolean over) {
        setValue(value);
        if (over)
            setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
    }

    private static boolean isOver(JTable table, int row, int column) {
        if (table == null)
            return false;
        if (row < 0) {
            JTableHeader header = table.getTableHeader();
            return header instanceof RolloverTableHeader && ((RolloverTableHeader) header).isOver(column);
        }
        return table instanceof RolloverTable && ((RolloverTable) table).isOver(row, column);
    }
}
