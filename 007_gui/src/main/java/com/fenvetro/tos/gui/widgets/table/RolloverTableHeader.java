package com.fenvetro.tos.gui.widgets.table;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class RolloverTableHeader extends JTableHeader {
    public static final int HEADER_HEIGHT_AS_STANDARD = -1;
    public static final int HEADER_HEIGHT_AS_ROW_HEIGHT = -2;

    protected int header_height = HEADER_HEIGHT_AS_ROW_HEIGHT;
    private int over_column = -1;

    public RolloverTableHeader() {
        this(null);
    }

    public RolloverTableHeader(TableColumnModel cm) {
        super(cm);
        setHeaderHeight(HEADER_HEIGHT_AS_ROW_HEIGHT);
        addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent e) {
                over_column = -1;
                repaint();
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                over_column = columnAtPoint(e.getPoint());
                repaint();
            }
        });
    }

    // Default header renderer is a centered RolloverConfigurableRenderer.

    @Override
    protected TableCellRenderer createDefaultRenderer() {
        RolloverConfigurableRenderer renderer = new RolloverConfigurableRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        return renderer;
    }

    protected Component prepareHeaderRenderer(int column) {
        TableColumn tc = getColumnModel().getColumn(column);
        TableCellRenderer renderer = tc.getHeaderRenderer();
        if (renderer == null)
            renderer = getDefaultRenderer();
        return renderer.getTableCellRendererComponent(getTable(), tc.getHeaderValue(), false, false, -1, column);
    }

    // Header height is either standard, equal to the table row height, or an explicit value.

    public int getHeaderHeight() {
        return header_height;
    }

    public void setHeaderHeight(int header_height) {
        this.header_height = header_height;
    }

    @Override
    public Dimension getPreferredSize() {
        int height = getHeaderHeight();
        if (height == HEADER_HEIGHT_AS_STANDARD)
            return super.getPreferredSize();
        if (height == HEADER_HEIGHT_AS_ROW_HEIGHT)
            height = getTable() != null ? getTable().getRowHeight() : 16;
        TableColumnModel model = getColumnModel();
        long width = 0;
        for (int i = model.getColumnCount(); --i >= 0;)
            width += model.getColumn(i).getPreferredWidth();
        if (width > Integer.MAX_VALUE)
            width = Integer.MAX_VALUE;
        return new Dimension((int)width, height);
    }

    @Override
    public Dimension getMinimumSize() {
        int height = getHeaderHeight();
        if (height == HEADER_HEIGHT_AS_STANDARD)
            return super.getMinimumSize();
        if (height == HEADER_HEIGHT_AS_ROW_HEIGHT)
            height = getTable() != null ? getTable().getRowHeight() : 16;
        TableColumnModel model = getColumnModel();
        long width = 0;
        for (int i = model.getColumnCount(); --i >= 0;)
            width += model.getColumn(i).getMinWidth();
        if (width > Integer.MAX_VALUE)
            width = Integer.MAX_VALUE;
        return new Dimension((int)width, height);
    }

    @Override
    public Dimension getMaximumSize() {
        int height = getHeaderHeight();
        if (height == HEADER_HEIGHT_AS_STANDARD)
            return super.getMaximumSize();
        if (height == HEADER_HEIGHT_AS_ROW_HEIGHT)
            height = getTable() != null ? getTable().getRowHeight() : 16;
        TableColumnModel model = getColumnModel();
        long width = 0;
        for (int i = model.getColumnCount(); --i >= 0;)
            width += model.getColumn(i).getMaxWidth();
        if (width > Integer.MAX_VALUE)
            width = Integer.MAX_VALUE;
        return new Dimension((int)width, height);
    }

    /**
     * Provides access to processMouseEvent method.
     */

    protected void doProcessMouseEvent(MouseEvent e) {
        processMouseEvent(e);
    }

    // ------------------------ tooltip support ------------------------

    protected int rollover_column = -1; // column that is showing rollover tooltip (or -1 if undefined).
    protected RolloverToolTip rollover_tooltip; // is assigned when rollover tooltip is shown for header.
    protected RolloverTable.ToolTipManagerProxy tool_tip_manager_proxy;
    protected boolean show_tooltip; // whether last traditional or rollover tooltip is shown

    protected void setToolTipModeNone() {
        show_tooltip = false;
        rollover_column = -1;
    }

    protected void setToolTipModeRollover(int column) {
        show_tooltip = true;
        rollover_column = column;
    }

    protected void setToolTipModeTraditional() {
        show_tooltip = true;
        rollover_column = -1;
    }

    @Override
    public String getToolTipText(MouseEvent me) {
        // Always resets tool tip mode to none to ensure correct suppression of obsolete tool tips by ToolTipManager.
        setToolTipModeNone();
        Point point = me.getPoint();
        int column = columnAtPoint(point);
        if (column >= 0) {
            // Prepare rollover column header renderer and try to extract tool tip located in this cell.
            Component component = prepareHeaderRenderer(column);
            if (component instanceof JComponent) {
                JComponent comp = (JComponent)component;
                // Ask cell renderer for tool tip text at appropriate location in the cell.
                Rectangle rect = getHeaderRect(column);
                comp.setBounds(rect);
                MouseEvent cell_event = new MouseEvent(component, me.getID(), me.getWhen(), me.getModifiers(),
                    point.x - rect.x, point.y - rect.y, me.getClickCount(), me.isPopupTrigger());
                String tip = comp.getToolTipText(cell_event);
                comp.setBounds(-rect.width, -rect.height, 0, 0);
                if (tip != null && tip.length() != 0) {
                    // Found some tip text in rollover cell renderer.
                    setToolTipModeRollover(column);
                    return tip;
                }
            }
        }
        // Didn't find any suitable tip -- attempts to use traditional tip text.
        String tip = getToolTipText();
        if (tip != null && tip.length() != 0) {
            setToolTipModeTraditional(); // return traditional tip
            return tip;
        }
        return ""; // no tool tips
    }

    @Override
    public Point getToolTipLocation(MouseEvent me) {
        if (rollover_column >= 0) {
            // Compute location for the rollover tool tip that shows the cell contents.
            Rectangle rect = getHeaderRect(rollover_column);
            Point point = rect.getLocation();
            // Shift the tool tip window by the tool tip border insets.
            Border border = UIManager.getBorder("ToolTip.border");
            if (border != null) {
                Insets insets = border.getBorderInsets(null);
                point.translate(-insets.left, -insets.top);
            }
            return point;
        } else
            // Traditional tips use the default location; a hidden tip is placed 20 pixels below the cursor
            return show_tooltip ? null : new Point(me.getX(), me.getY() + 20);
    }

    public JToolTip createToolTip() {
        // provide custom rollover tool tip for column rollover
        if (rollover_column >= 0)
            return rollover_tooltip = new RolloverToolTip(this, rollover_column, getTable().getClientProperty("isTosTable") != null);
        // provide traditional tool tip if needed for tool tip text (with proper default visibility)
        JToolTip tooltip = super.createToolTip();
        tooltip.setVisible(show_tooltip);
        return tooltip;
    }

    // Rollover tool tip depends on the header layout, so it is refreshed on repaint and revalidate.

    public void repaint(long tm, int x, int y, int width, int height) {
        super.repaint(tm, x, y, width, height);
        if (rollover_tooltip != null)
            rollover_tooltip.refreshToolTip();
    }

    public void revalidate() {
        super.revalidate();
        if (rollover_tooltip != null)
            rollover_tooltip.refreshToolTip();
    }

    public boolean isOver(int column) {
        return over_column == column;
    }

    public static class RolloverToolTip extends RolloverTable.RolloverToolTip {
        public RolloverToolTip(JComponent owner, int rollover_column, boolean isTosTable) {
            super(owner, -1, rollover_column, isTosTable);
        }

        protected void removeToolTip() {
            RolloverTableHeader header = (RolloverTableHeader) owner;
            // check that another tooltip was not created in the meantime
            if (header.rollover_tooltip == this)
                header.rollover_tooltip = null;
        }

        protected boolean isRolloverValid() {
            RolloverTableHeader header = (RolloverTableHeader) owner;
            return rollover_column == header.rollover_column && rollover_column < header.getColumnModel().getColumnCount();
        }

        protected Component prepareRenderer() {
            RolloverTableHeader header = (RolloverTableHeader) owner;
            return header.prepareHeaderRenderer(rollover_column);
        }

        protected Rectangle getCellRect() {
            RolloverTableHeader header = (RolloverTableHeader) owner;
            return header.getHeaderRect(rollover_column);
        }
    }

    // CAREFUL: this method invoked from superconstructor and is called before initialization of "tool_tip_manager_proxy" variable
    protected void initializeLocalVars() {
        super.initializeLocalVars();
        if (tool_tip_manager_proxy == null)
            tool_tip_manager_proxy = new RolloverTable.ToolTipManagerProxy(this);
        tool_tip_manager_proxy.restart();
    }

}
