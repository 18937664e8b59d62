/*
 * Checks that a RolloverTable draws the body cell and the header cell under the mouse with the
 * look and feel's focus-cell highlight border, with the mouse moved by synthetic events. It also
 * checks that an AdjustableRolloverTable with auto adjustment on makes its one row as tall as the
 * table.
 */
package com.fenvetro.tos.gui.widgets.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

import com.fenvetro.tos.gui.Swing;

/** The rollover table and its header (headless). */
class RolloverTableTest {

    /**
     * Sends a MOUSE_MOVED event straight to the component, with no modifiers and no clicks, so no
     * real pointer is needed; x and y are in the component's own coordinates.
     */
    private static void move(Component c, int x, int y) throws Exception {
        Swing.edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false)));
    }

    private static Border cellBorder(RolloverTable table, int row, int column) throws Exception {
        // Reads the border in the same call as prepareRenderer, which sets the renderer up for
        // this one cell, because the same component can be handed out again for another cell.
        return Swing.call(() -> ((JComponent) table.prepareRenderer(table.getCellRenderer(row, column), row, column)).getBorder());
    }

    @Test
    void theCellAndTheHeaderCellUnderTheMouseAreDrawnAsRollover() throws Exception {
        RolloverTable table = Swing.call(() -> new RolloverTable(new DefaultTableModel(
            new Object[][]{{"AAPL", 100}, {"MSFT", 50}}, new Object[]{"Symbol", "Qty"})));
        Border rollover = UIManager.getBorder("Table.focusCellHighlightBorder");

        // A new TableColumn is 75 pixels wide, so x 80 falls in column 1 (pixels 75 to 149), and a
        // y just past the first row's height falls in row 1.
        move(table, 80, table.getRowHeight() + 2); // row 1, column 1
        assertTrue(table.isOver(1, 1));
        assertEquals(rollover, cellBorder(table, 1, 1));
        assertNotEquals(rollover, cellBorder(table, 0, 1));

        RolloverTableHeader header = (RolloverTableHeader) table.getTableHeader();
        move(header, 10, 5);
        Component headerCell = Swing.call(() -> header.getDefaultRenderer().getTableCellRendererComponent(table, "Symbol",
            false, false, -1, 0));
        assertEquals(rollover, ((JComponent) headerCell).getBorder());
    }

    @Test
    void adjustableTableFitsItsRowToItsHeight() throws Exception {
        AdjustableRolloverTable table = Swing.call(() -> new AdjustableRolloverTable(new DefaultTableModel(1, 1)));
        Swing.edt(() -> {
            table.setSize(80, 40);
            table.setAutoAdjustRowHeight(true);
        });
        assertEquals(40, table.getRowHeight());
    }
}
