package com.fenvetro.tos.gui.widgets.table;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.CellRendererPane;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * <p>
 * The <b>RolloverTable</b> component is a customized {@link JTable} implementation &mdash;
 * its superclass &mdash; that supports cell <i>rollover</i>.
 * The <i>rollover</i> here means that any cell understands when a mouse cursor
 * is over it and highlights its appearance specially. If this cell is an instance
 * of {@link JComponent} then its tooltip can be specially shown.
 * </p><p>
 * This component tries to follow the same {@link TableUI UI} styling practice
 * as the other {@link JTable JTable} standard components. One of key UI decisions,
 * for example, is reusing the standard <code>Table.rowHeight</code> {@link UIManager}
 * property for tuning the <b>RolloverTable</b>:
 * </p>
 * <pre><code>int row_height = UIManager.getInt("Table.rowHeight");</code></pre>
 * <p>
 * (If the row height <code>is UIManager</code>-defined, it is applied automatically
 * in the <b>RolloverTable</b> constructor.)
 * </p>
 */

public class RolloverTable extends JTable {

	private int over_row = -1; 
	private int over_column;
	private final FocusAdapter lostFocusEditingStopper = new FocusAdapter() {
		@Override
		public void focusLost(FocusEvent e) {
			TableCellEditor tce = getCellEditor();
			if (tce != null && e.getOppositeComponent() != RolloverTable.this) {
				tce.stopCellEditing();
			}
		}
	};
	
	/**
	 * Constructs a default <b>RolloverTable</b> that is initialized with
	 * default data model, column model, and selection model.
	 */
	public RolloverTable () {
		this(null);
	}

	/**
	 * Constructs a <b>RolloverTable</b> that is initialized with
	 * <code>model</code> as the data model, a default column model,
	 * and a default selection model.
	 * 
	 * @param model the data model for the table
	 */
	public RolloverTable (final TableModel model) {
		this (model, null, null);
	}

	/**
	 * Constructs a <b>RolloverTable</b> that is initialized with
	 * <code>dm</code> as the data model, <code>cm</code>
	 * as the column model, and <code>sm</code> as the selection model.
	 * If any of the parameters are <code>null</code> this method
	 * will initialize the table with the corresponding default model.
	 * The <code>autoCreateColumnsFromModel</code> flag is set to false
	 * if <code>cm</code> is non-<code>null</code>, otherwise it is set
	 * to true and the column model is populated with suitable
	 * {@link TableColumn TableColumns} for the columns in <code>dm</code>.
	 * <p>
	 * The <b>RolloverTable</b> is constructed with a default height
	 * <code>UIManager.getInt("Table.rowHeight")</code> of every row.
	 *
	 * @param   dm      the data model for the table
	 * @param   cm      the column model for the table
	 * @param   sm      the row selection model for the table
	 */
	public RolloverTable (final TableModel dm, final TableColumnModel cm, final ListSelectionModel sm) {
		super (dm, cm, sm);

		int row_height = UIManager.getInt("Table.rowHeight");
		if (row_height > 0) {
			setRowHeight(row_height);
		}

		addMouseListener(new MouseAdapter() {
				public void mouseExited (final MouseEvent e) {
					over_row = -1; 
					over_column = -1;
					repaint();
				}
			});

		addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseMoved (final MouseEvent e) {
					over_row = rowAtPoint(e.getPoint());
					over_column = columnAtPoint(e.getPoint());
					repaint();
				}
			});
	}
	
	public void stopEditing() {
		TableCellEditor tce = getCellEditor();
		if (tce != null) {
			tce.stopCellEditing();
		}
	}

	@Override
	public TableCellEditor getDefaultEditor(Class<?> columnClass) {
		TableCellEditor editor = super.getDefaultEditor(columnClass);
		if (editor instanceof DefaultCellEditor) {
			((DefaultCellEditor)editor).setClickCountToStart(1);
		}
		return editor;
	}

	@Override
	public Component prepareEditor(TableCellEditor editor, int row, int column) {
		Component component = super.prepareEditor(editor, row, column);
		component.removeFocusListener(lostFocusEditingStopper);
		component.addFocusListener(lostFocusEditingStopper);
		return component;
	}

	/**
	 * Checks if the specified cell is currently <i>rollovered</i> over
	 * the mouse cursor and is subject to being highlighted accordingly.
	 * 
	 * @param row    the row index
	 * @param column the collumn index
	 * @return <code>true</code> if the specified cell is currently <i>rollovered</i>
	 *         over the mouse cursor
	 */
	public boolean isOver (final int row, final int column) {
		return over_row == row && over_column == column;
	}

	@Override
	protected void createDefaultRenderers() {
		super.createDefaultRenderers();
		setDefaultRenderer(Object.class, new RolloverConfigurableRenderer());
	}

	@Override
	protected JTableHeader createDefaultTableHeader() {
		return new RolloverTableHeader(getColumnModel());
	}

	protected int rollover_row = -1;
	protected int rollover_column = -1;
	protected RolloverToolTip rollover_tooltip;
	protected boolean show_tooltip;
	protected ToolTipManagerProxy tool_tip_manager_proxy;

	protected void setToolTipModeNone () {
		show_tooltip = false;
		rollover_row = -1;
		rollover_column = -1;
	}

	protected void setToolTipModeRollover (final int row, final int column) {
		show_tooltip = true;
		rollover_row = row;
		rollover_column = column;
	}

	protected void setToolTipModeTraditional () {
		show_tooltip = true;
		rollover_row = -1;
		rollover_column = -1;
	}

	/**
	 * This method is overriden to handle cellular tooltips and handle
	 * simple situations, when cellular tooltips are unavailable for the given mouse event.
	 */

	public String getToolTipText (final MouseEvent me) {
		setToolTipModeNone();

		Point point = me.getPoint();

		int row = rowAtPoint(point);
		int column = columnAtPoint(point);

		if (row >= 0 && column >= 0 && isOver(row, column)) { // check for rollover information
			TableCellRenderer renderer = getCellRenderer (row, column);
			Component component = prepareRenderer (renderer, row, column);
			if (component instanceof JComponent) {
				// check for cellular tooltip support
				Rectangle rect = getCellRect(row, column, false);

				component.setBounds(rect); // temporarily adjust bounds
				MouseEvent cell_event = convertMouseEvent (component, me, rect);
				String tip = ((JComponent) component).getToolTipText(cell_event);
				component.setBounds (-rect.width, -rect.height, 0, 0); // null bounds

				if (tip != null && tip.length() != 0) { // cellular tooltip support
					setToolTipModeRollover (row, column);
					return tip;
				}
			}
		}

		String tip = getToolTipText(); // simple table tooltip
		if (tip != null && tip.length() != 0) {
			setToolTipModeTraditional();
			return tip;
		}

		return ""; // ensure that table.createToolTip() is called
	}

	/**
	 * This method is used by the renderer-specific tooltips.
	 * @param source a source component with the given renderer
	 * @param me a original mouse event, passed into {@link #getToolTipText(java.awt.event.MouseEvent)}
	 * @param rect the renderer bounds
	 * @return a mouse event with converted mouse point coordinates, zero coordinates corresponding to the given rect location instead of table origin
	 */
	public static MouseEvent convertMouseEvent (final Component source, final MouseEvent me, final Rectangle rect) {
		Point point = me.getPoint();

		return new MouseEvent (source, me.getID(), me.getWhen(), me.getModifiers(),
			me.getPoint().x - rect.x, point.y - rect.y, me.getClickCount(), me.isPopupTrigger());
	}

	public Point getToolTipLocation (final MouseEvent me) {
		if (rollover_row >= 0 && rollover_column >= 0) {
			Rectangle rect = getCellRect (rollover_row, rollover_column, false);
			Point point = rect.getLocation();

			Border border = UIManager.getBorder("ToolTip.border");
			if (border != null) {
				Insets insets = border.getBorderInsets (null);
				point.translate (-insets.left, -insets.top);
			}

			return point;
		} else {
			return show_tooltip ? null : new Point(me.getX(), me.getY()+20);
		}
	}

	public JToolTip createToolTip () {
		if (rollover_row >= 0 && rollover_column >= 0) {
			return rollover_tooltip = new RolloverToolTip(this, rollover_row, rollover_column, // rollover tooltips
				getClientProperty("isTosTable") != null);
		} else { // simple table tooltips
			JToolTip tooltip = super.createToolTip();
			tooltip.setVisible (show_tooltip);
			return tooltip;
		}
	}

	public void repaint (final long tm, final int x, final int y, final int width, final int height) {
		super.repaint (tm, x, y, width, height);
		if (rollover_tooltip != null) {
			rollover_tooltip.refreshToolTip();
		}
	}

	public void revalidate () {
		super.revalidate();
		if (rollover_tooltip != null) {
			rollover_tooltip.refreshToolTip();
		}
	}

	protected void doProcessMouseEvent (final MouseEvent e) {
		processMouseEvent(e);
	}

	/**
	 * The <b>RolloverToolTip</b> component is a special {@link JToolTip}
	 * implementation that covers the corresponding rollover component and paints it.
	 */

	public static class RolloverToolTip extends JToolTip {

		protected final JComponent owner;
		protected final int rollover_row;
		protected final int rollover_column;
		protected final CellRendererPane renderer_pane;
		protected final boolean isTosTableTooltip;

		public RolloverToolTip (final JComponent owner, final int rollover_row, final int rollover_column, final boolean isTosTableTooltip) {
			this.owner = owner;
			this.rollover_row = rollover_row;
			this.rollover_column = rollover_column;

			renderer_pane = new CellRendererPane();
			this.isTosTableTooltip = isTosTableTooltip;
			add (renderer_pane);

			setComponent(owner);

			addMouseListener(sentClicksThroughHelper = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					final RolloverToolTip tooltip = RolloverToolTip.this;

					final JComponent underneathComponent = RolloverToolTip.this.getComponent();
					if (underneathComponent != null) {
						// Post the mouse event on the underlying table.
						underneathComponent.dispatchEvent(SwingUtilities.convertMouseEvent(tooltip, e, underneathComponent));
					}
					tooltip.setToolTipText("");
					tooltip.repaint();
				}
			});

			addMouseWheelListener(new MouseWheelListener() {
				@Override
				public void mouseWheelMoved(MouseWheelEvent e) {
					ToolTipManager.sharedInstance().mousePressed(null);
					// Hide the tooltip and post the mouse event on the underlying table.
					MouseWheelEvent newE = (MouseWheelEvent)SwingUtilities.convertMouseEvent(RolloverToolTip.this, e, owner);
					owner.dispatchEvent(newE);
				}
			});

			setBackground (owner.getBackground());
			setForeground (owner.getForeground());
			setFont (owner.getFont());
		}

		protected void removeToolTip () {
			RolloverTable table = (RolloverTable) owner;
			if (table.rollover_tooltip == this) {
				table.rollover_tooltip = null;
			}
		}

		protected boolean isRolloverValid () {
			RolloverTable table = (RolloverTable) owner;

			return rollover_row == table.rollover_row && rollover_row < table.getRowCount() &&
				rollover_column == table.rollover_column && rollover_column < table.getColumnCount();
		}

		protected Component prepareRenderer () {
			RolloverTable table = (RolloverTable) owner;
			TableCellRenderer renderer = table.getCellRenderer (rollover_row, rollover_column);
			return table.prepareRenderer (renderer, rollover_row, rollover_column);
		}

		protected Rectangle getCellRect () {
			RolloverTable table = (RolloverTable) owner;
			return table.getCellRect (rollover_row, rollover_column, false);
		}

		protected void resizeToolTip () {
			if (isTosTableTooltip) {
				return;// do not resize TosTable tooltip
			}
			Container parent = getParent();
			if (parent == null) {
				return;
			}

			int pref_width = 0;
			int pref_height = 0;

			if (isRolloverValid()) {
				Dimension cell_pref = prepareRenderer().getPreferredSize();
				Rectangle cell_rect = getCellRect();

				if (cell_pref.width > cell_rect.width) { // tooltip required
					Insets insets = getInsets();

					pref_width = cell_pref.width + insets.left + insets.right;
					pref_height = cell_rect.height + insets.top + insets.bottom;
				}
			}

			if (parent.getWidth() != pref_width || parent.getHeight() != pref_height) {
				parent.invalidate();
				parent.setSize (pref_width, pref_height);
				parent.validate();
				parent.repaint();
			}
		}

		public void refreshToolTip () {
			repaint();
			// resizing is deferred until after the current event is handled
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					resizeToolTip();
				}
			});
		}

		public Dimension getPreferredSize () {
			if (!isRolloverValid()) {
				return new Dimension (0, 0); // no tooltip items to be shown
			}
			Insets insets = getInsets();
			return new Dimension (prepareRenderer().getPreferredSize().width + insets.left + insets.right,
								  getCellRect().height + insets.top + insets.bottom);
		}

		protected void paintComponent (final Graphics g) {
			Cursor cursor = getCursor();
			Cursor table_cursor = owner.getCursor();

			if (cursor != table_cursor && (cursor == null || table_cursor == null || !cursor.equals(table_cursor))) {
				setCursor (table_cursor);
			}

			if (isOpaque()) {
				Color old_color = g.getColor();
				g.setColor (getBackground());
				g.fillRect (0, 0, getWidth(), getHeight());
				g.setColor (old_color);
			}

			if (isRolloverValid()) {
				Component component = prepareRenderer();
				Insets insets = getInsets();
				renderer_pane.paintComponent (g, component, this,
					insets.left, insets.top, getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom, true);
				renderer_pane.removeAll(); // prevent duplicates in AWT tree
			}
		}

		public void addNotify () {
			super.addNotify();
			resizeToolTip();
			Toolkit.getDefaultToolkit().addAWTEventListener (tooltip_mouse_listener, AWTEvent.MOUSE_EVENT_MASK);
			// The ToolTipManager mouse listener is removed from the tooltip hierarchy later,
			// after the current event is handled.
			final Component root = this;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					removeToolTipManagerMouseListener((Container) root);
				}
			});
		}

		private static void removeToolTipManagerMouseListener(Container c) {
			removeMouseListener(c, ToolTipManager.sharedInstance());
			for (int i = 0; i < c.getComponentCount(); i++) {
				if (c.getComponent(i) instanceof Container) {
					removeToolTipManagerMouseListener((Container) c.getComponent(i));
				} else {
					removeMouseListener(c, ToolTipManager.sharedInstance());
				}
			}
		}

		private static void removeMouseListener(Component c, MouseListener l) {
			MouseListener[] listeners = c.getListeners(MouseListener.class);
			for (MouseListener listener : listeners) {
				if (listener == l) {
					c.removeMouseListener(l);
				}
			}
		}

		public void removeNotify () {
			super.removeNotify();
			removeToolTip();
			Toolkit.getDefaultToolkit().removeAWTEventListener (tooltip_mouse_listener);
		}

		private final MouseListener sentClicksThroughHelper;

		public void removeSentClicksThroughHelper() {
			removeMouseListener(sentClicksThroughHelper);
		}

		private AWTEventListener tooltip_mouse_listener = new AWTEventListener() {
			private RolloverToolTip tooltip = RolloverToolTip.this;

			public void eventDispatched (final AWTEvent event) {
				if (event instanceof MouseEvent && checkEvent (event)) {
					MouseEvent new_event = SwingUtilities.convertMouseEvent ((Component) event.getSource(), (MouseEvent) event, owner);

					if (owner instanceof RolloverTable && (event.getID() == MouseEvent.MOUSE_PRESSED || event.getID() == MouseEvent.MOUSE_RELEASED)) {
						((RolloverTable) owner).doProcessMouseEvent (new_event);

						if (event.getID() == MouseEvent.MOUSE_RELEASED) {
							ToolTipManager.sharedInstance().mousePressed (null);
						}
					}

					if (owner instanceof RolloverTableHeader && (event.getID() == MouseEvent.MOUSE_CLICKED || event.getID() == MouseEvent.MOUSE_RELEASED)) {
						((RolloverTableHeader) owner).doProcessMouseEvent (new_event);

						if (event.getID() == MouseEvent.MOUSE_CLICKED) {
							ToolTipManager.sharedInstance().mousePressed (null); // prevent 1-press deactivation in hidden tooltip
						}
					}
				}
			}

			private boolean checkEvent (final AWTEvent event) {
				for (Component c = tooltip; c != null; c = c.getParent()) {
					if (c == event.getSource() && c.isVisible()) {
						return true;
					}
				}

				return false;
			}
		};

	} 

	// replaces the shared ToolTipManager mouse listener with a proxy
	protected void initializeLocalVars () {
		super.initializeLocalVars();

		if (tool_tip_manager_proxy == null) {
			tool_tip_manager_proxy = new ToolTipManagerProxy (this);
		}

		tool_tip_manager_proxy.restart();
	}

	public static class ToolTipManagerProxy implements MouseListener {

		protected final JComponent component;
		protected boolean mouse_is_inside;

		public ToolTipManagerProxy (final JComponent component) {
			this.component = component;
		}

		public void restart () {
			component.removeMouseListener (ToolTipManager.sharedInstance());
			component.removeMouseListener (this);
			component.addMouseListener (this);
		}

		public void mouseClicked (final MouseEvent e) {
			ToolTipManager.sharedInstance().mouseClicked (e);
		}

		public void mousePressed (final MouseEvent e) {
		}

		public void mouseReleased (final MouseEvent e) {
			ToolTipManager.sharedInstance().mouseReleased (e);
		}

		public void mouseEntered (final MouseEvent e) {
			if (mouse_is_inside) { // we are already inside
				// restore the deactivated motion listener
				component.removeMouseMotionListener (ToolTipManager.sharedInstance()); // just in case
				component.addMouseMotionListener (ToolTipManager.sharedInstance());
			} else {
				mouse_is_inside = true;
				ToolTipManager.sharedInstance().mouseEntered (e);
			}
		}

		public void mouseExited (final MouseEvent e) {
			component.removeMouseMotionListener (ToolTipManager.sharedInstance());
			// we have no notion of an Old<->New chain here, so we just perform manual check
			Rectangle r = component.getVisibleRect();
			if (e.getX() >= r.x && e.getX() < r.x + r.width && e.getY() >= r.y && e.getY() < r.y + r.height) {
				// ignore, we are still inside
			} else {
				mouse_is_inside = false;
				ToolTipManager.sharedInstance().mouseExited (e);
			}
		}

	} 
}
