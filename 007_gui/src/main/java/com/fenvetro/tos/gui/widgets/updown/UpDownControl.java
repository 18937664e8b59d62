/*
 * A spin-box style control that shows one value in a one-row, one-column table beside up/down
 * buttons, and can itself act as the cell editor and renderer of another table. The inner table
 * reads and writes the model's editing value, draws the model's rendering value, and hands editing
 * to the supplied editor. Button presses change the model and refresh the cell. Button releases,
 * focus loss and inner editor stops are passed on as editing events to this control's own cell
 * editor listeners. A nesting counter suppresses re-entrant handling while one handler is already
 * stopping or cancelling the inner editor, and border changes made by the class are bracketed so
 * that only outside calls replace the remembered plain border.
 */
package com.fenvetro.tos.gui.widgets.updown;

import com.fenvetro.tos.gui.util.EventController;
import com.fenvetro.tos.gui.widgets.EnhancedGridBagLayout;
import com.fenvetro.tos.gui.widgets.FocusEventAggregator;
import com.fenvetro.tos.gui.widgets.RolloverMouseListener;
import com.fenvetro.tos.gui.widgets.table.AdjustableRolloverTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class UpDownControl<T extends UpDownModel> extends JPanel implements TableCellEditor, TableCellRenderer,
    ActionListener, FocusListener, CellEditorListener
{
	private T model;
	protected final UpDownEditor editor;
	private final UpDownRenderer renderer;
	private final AdjustableRolloverTable table;
	private final UpDownButtons buttons = new UpDownButtons();
	/**
	 * One shared event with this control as its source, reused for every stop and cancel
	 * notification.
	 */
	private final ChangeEvent CHANGE_EVENT = new ChangeEvent(this);
	private boolean hideDisabledButtons;
	/**
	 * Nesting depth of handlers that are driving the inner editor; while above zero,
	 * actionPerformed, focusLost, editingCanceled and editingStopped return at once, so the events
	 * the editor fires back at this listener are not forwarded a second time.
	 */
	private int skip_control_event = 0;
	/**
	 * One-shot flag set by stopCellEditing; the next focusLost clears it and returns without
	 * stopping again.
	 */
	private boolean skip_focus_lost_event;
	/**
	 * Border shown when the rollover border is not; any setBorder call made outside
	 * internalBorderChange replaces it.
	 */
	private Border plainBorder = UIManager.getBorder("TextField.border");
	/**
	 * True while the mouse pointer is over the inner table, kept up to date by the rollover mouse
	 * listener.
	 */
	private boolean insideTable;
	
	public UpDownControl(T model) {
		this(model, false);
	}
	
	/**
	 * Marks border changes made by this class; it is still null while the superclass constructor
	 * runs, which setBorder checks for.
	 */
	private EventController internalBorderChange = new EventController();
	private boolean noRolloverBorder;
	
	public UpDownControl(T model, boolean renderer_like_editor) {
		this(model, new DefaultUpDownEditor(), new DefaultUpDownRenderer(renderer_like_editor), true);
	}
	
	public UpDownControl(T model, boolean renderer_like_editor, boolean hideDisabledButtons) {
		this(model, new DefaultUpDownEditor(), new DefaultUpDownRenderer(renderer_like_editor), hideDisabledButtons);
	}
	
	public UpDownControl(T model, UpDownEditor editor, UpDownRenderer renderer) {
		this(model, editor, renderer, true);
	}
	
	public UpDownControl(T model, UpDownEditor editor, UpDownRenderer renderer, boolean hideDisabledButtons) {
		this.model = model;
		this.editor = editor;
		this.renderer = renderer;
		this.hideDisabledButtons = hideDisabledButtons;
		// The rollover border is allowed only for a DefaultUpDownRenderer in like-editor mode; any
		// other renderer switches it off for good.
		if (!(renderer instanceof DefaultUpDownRenderer) || !((DefaultUpDownRenderer) renderer).isLikeEditor())
			setNoRolloverBorder(true);
		// The inner model always has exactly cell (0,0), so every refresh in this class fires an
		// update for that one cell.
		table = new AdjustableRolloverTable(new AbstractTableModel() {
			@Override
			public int getRowCount() {
				return 1;
			}
			
			@Override
			public int getColumnCount() {
				return 1;
			}
			
			@Override
			public Object getValueAt(int row, int col) {
				return UpDownControl.this.model.getEditingValue();
			}
			
			@Override
			public boolean isCellEditable(int row, int col) {
				// The cell can be edited only while the whole control is enabled.
				return UpDownControl.this.isEnabled();
			}
			
			@Override
			public void setValueAt(Object value, int row, int col) {
				// The firing after the store makes the table repaint the cell with the new value.
				UpDownControl.this.model.setEditingValue(value);
				fireTableCellUpdated(0, 0);
			}
		});
		
		table.setBackground(getBackground());
		
		table.setRowSelectionAllowed(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setCellSelectionEnabled(false);
		table.setShowGrid(false);
		table.setBorder(BorderFactory.createEmptyBorder());
		table.setIntercellSpacing(new Dimension(0, 0));
		table.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		
		// Gives the table the focus manager's default traversal keys, so Tab moves focus out of
		// the control instead of being handled by the table.
		table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
			KeyboardFocusManager.getCurrentKeyboardFocusManager().getDefaultFocusTraversalKeys(
				KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
		table.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
			KeyboardFocusManager.getCurrentKeyboardFocusManager().getDefaultFocusTraversalKeys(
				KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
		
		// Bracketed so that the etched default does not become plainBorder.
		internalBorderChange.enter();
		try {
			setBorder(BorderFactory.createEtchedBorder());
		} finally {
			internalBorderChange.leave();
		}
		setLayout(new EnhancedGridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		// The table takes all spare space; the buttons below keep their width, stretch vertically
		// and end the row.
		add(table, gbc);
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.weightx = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(buttons, gbc);
		
		// Focus loss on the editor component stops editing through focusLost, and the editor's own
		// stop and cancel events arrive at editingStopped and editingCanceled.
		editor.getComponent().addFocusListener(this);
		editor.addCellEditorListener(this);
		
		table.getColumnModel().getColumn(0).setCellEditor(editor);
		// Ignores the value and the selection and focus flags given by the table: it always passes
		// the model's rendering value with both flags false.
		table.getColumnModel().getColumn(0).setCellRenderer(new TableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean is_selected,
				boolean has_focus, int row, int col)
			{
				return UpDownControl.this.renderer.getTableCellRendererComponent(table,
					UpDownControl.this.model.getRenderingValue(), false, false, row, col);
			}
		});
		
		buttons.addActionListener(this);
		
		// Rollover is wired up only when the look and feel supplies a rollover border; the plain
		// text field border then becomes plainBorder, because this call is not bracketed, and the
		// editor's own border is emptied so that only the outer border shows.
		if (UIManager.getBorder("TextField.rolloverBorder") != null) {
			setBorder(plainBorder);
			table.addMouseListener(new RolloverMouseListener() {
				@Override
				protected void onMouseEnter(MouseEvent e) {
					insideTable = true;
					adjustBorder();
				}
				
				@Override
				protected void onMouseExit(MouseEvent e) {
					insideTable = false;
					adjustBorder();
				}
			});
			// The table changes this property when editing starts and ends, so the border follows
			// the editing state.
			table.addPropertyChangeListener("tableCellEditor", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					adjustBorder();
				}
			});
			((JComponent) editor.getComponent()).setBorder(BorderFactory.createEmptyBorder());
		}
		
		FocusEventAggregator fea = new FocusEventAggregator(this);
		fea.addChildComponent(table, buttons, editor.getComponent());
	}
	
	/**
	 * Shows the rollover border only when the control is enabled, rollover is not turned off, and
	 * the pointer is over the table or an edit is open; for example, enabled, pointer outside and
	 * editing gives rollover. The bracket keeps plainBorder unchanged.
	 */
	private void adjustBorder() {
		internalBorderChange.enter();
		try {
			if (isEnabled() && !noRolloverBorder && (insideTable || table.isEditing()))
				setBorder(UIManager.getBorder("TextField.rolloverBorder"));
			else
				setBorder(plainBorder);
		} finally {
			internalBorderChange.leave();
		}
	}
	
	public T getModel() {
		return model;
	}
	
	/**
	 * Replaces the model and redraws the cell from it; no editor state is reset.
	 */
	public void setModel(T model) {
		this.model = model;
		((AbstractTableModel) table.getModel()).fireTableCellUpdated(0, 0);
	}
	
	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		table.setToolTipText(text);
	}
	
	@Override
	public void setEnabled(boolean enable) {
		// Commits any open edit before the table is disabled, then hides the buttons, or keeps
		// them visible but disabled, according to hideDisabledButtons.
		if (table.isEditing())
			editor.stopCellEditing();
		table.setEnabled(enable);
		if (hideDisabledButtons)
			buttons.setVisible(enable);
		else {
			buttons.setVisible(true);
			buttons.setEnabled(enable);
		}
		super.setEnabled(enable);
	}
	/**
	 * Only a DefaultUpDownRenderer can switch mode; any other renderer raises
	 * IllegalArgumentException.
	 */
	public void setLikeEditor(boolean like_editor) {
		if (!(renderer instanceof DefaultUpDownRenderer))
			throw new IllegalArgumentException("Not appliable for " + renderer);
		((DefaultUpDownRenderer) renderer).setLikeEditor(like_editor);
	}
	
	/**
	 * Returns the internal value, which is separate from the editing and rendering values the
	 * inner table uses.
	 */
	public Object getValue() {
		return model.getInternalValue();
	}
	
	public void setValue(Object value) {
		model.setInternalValue(value);
		((AbstractTableModel) table.getModel()).fireTableCellUpdated(0, 0);
	}
	
	/**
	 * Commits open typing first; the counter makes the editor's own stop event return early from
	 * editingStopped.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (skip_control_event > 0)
			return;
		
		try {
			skip_control_event++;
			if (table.isEditing())
				editor.stopCellEditing();
			
			String command = ae.getActionCommand();
			int id = ae.getID();
			// id 0: button pressed, id 1: button released
			if (command.equals("UpDownButtons.Up")) {
				// A press changes the model and redraws the cell; a release tells this control's
				// listeners that editing stopped.
				if (id == 0) {
					model.increaseValue();
					((AbstractTableModel) table.getModel()).fireTableCellUpdated(0, 0);
				} else if (id == 1)
					fireEditingStopped();
			} else if (command.equals("UpDownButtons.Down")) {
				if (id == 0) {
					model.decreaseValue();
					((AbstractTableModel) table.getModel()).fireTableCellUpdated(0, 0);
				} else if (id == 1)
					fireEditingStopped();
			}
		} finally {
			skip_control_event--;
		}
	}
	
	/**
	 * When the control is editing and loses focus, commits the typed value and reports a stop,
	 * unless a handler is already active or stopCellEditing has just run.
	 */
	public void focusLost(FocusEvent fe) {
		if (skip_control_event > 0)
			return;
		
		if (skip_focus_lost_event) {
			skip_focus_lost_event = false;
			return;
		}
		
		if (table.isEditing()) {
			try {
				skip_control_event++;
				editor.stopCellEditing();
				fireEditingStopped();
			} finally {
				skip_control_event--;
			}
		}
	}
	
	public void focusGained(FocusEvent fe) {
		editor.getComponent().repaint();//repaint on focusGained in order to repaint focus border
	}
	
	/**
	 * Forwards an inner editor cancel as a cancel of this control; the counter blocks the event
	 * that cancelCellEditing fires back.
	 */
	public void editingCanceled(ChangeEvent ce) {
		if (skip_control_event > 0)
			return;
		
		try {
			skip_control_event++;
			if (table.isEditing())
				editor.cancelCellEditing();
			fireEditingCanceled();
		} finally {
			skip_control_event--;
		}
	}
	
	/**
	 * Forwards an inner editor stop as a stop of this control, with the same guard against
	 * re-entry.
	 */
	public void editingStopped(ChangeEvent ce) {
		if (skip_control_event > 0)
			return;
		
		try {
			skip_control_event++;
			if (table.isEditing())
				editor.stopCellEditing();
			fireEditingStopped();
		} finally {
			skip_control_event--;
		}
	}
	
	/**
	 * Listeners are kept in the component's listenerList under CellEditorListener.class, where
	 * both fire methods look for them.
	 */
	public void addCellEditorListener(CellEditorListener cel) {
		listenerList.add(CellEditorListener.class, cel);
	}
	
	public void removeCellEditorListener(CellEditorListener cel) {
		listenerList.remove(CellEditorListener.class, cel);
	}
	
	/**
	 * Commits any open typing into the model before reading the internal value; the counter keeps
	 * the resulting editor event from being forwarded.
	 */
	public Object getCellEditorValue() {
		if (table.isEditing()) {
			try {
				skip_control_event++;
				editor.stopCellEditing();
			} finally {
				skip_control_event--;
			}
		}
		return model.getInternalValue();
	}
	
	/**
	 * A mouse event starts editing only if it has at least one click; any other event, including
	 * null, returns true.
	 */
	public boolean isCellEditable(EventObject event) {
		if (event instanceof MouseEvent)
			return ((MouseEvent) event).getClickCount() > 0;
		return true;
	}
	
	public boolean shouldSelectCell(EventObject event) {
		return true;
	}
	
	public boolean isCellEditing() {
		return table.isEditing();
	}
	
	/**
	 * Listeners are told of the cancel even when no edit is open.
	 */
	public void cancelCellEditing() {
		if (table.isEditing()) {
			try {
				skip_control_event++;
				editor.cancelCellEditing();
			} finally {
				skip_control_event--;
			}
		}
		fireEditingCanceled();
	}
	
	/**
	 * Never refuses to stop, and always returns true; the flag keeps the next focusLost from
	 * stopping and notifying a second time.
	 */
	public boolean stopCellEditing() {
		skip_focus_lost_event = true;
		if (table.isEditing()) {
			try {
				skip_control_event++;
				editor.stopCellEditing();
			} finally {
				skip_control_event--;
			}
		}
		fireEditingStopped();
		
		//reset buttons state by toggling their enabled flag
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Runs later on the event thread and leaves the enabled flag as it was.
				boolean initial = buttons.isEnabled();
				buttons.setEnabled(!initial);
				buttons.setEnabled(initial);
			}
		});
		
		return true;
	}
	
	/**
	 * The cell value of the outer table goes into the internal value, and this whole control
	 * becomes the editor component.
	 */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean is_selected, int row, int col) {
		model.setInternalValue(value);
		return this;
	}
	
	/**
	 * The same instance renders and edits, so rendering any cell overwrites the model's internal
	 * value with that cell's value.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean is_selected, boolean has_focus,
		int row, int col)
	{
		model.setInternalValue(value);
		return this;
	}
	
	protected void fireEditingCanceled() {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == CellEditorListener.class) {
				((CellEditorListener) listeners[i + 1]).editingCanceled(CHANGE_EVENT);
			}
		}
	}
	
	protected void fireEditingStopped() {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == CellEditorListener.class) {
				((CellEditorListener) listeners[i + 1]).editingStopped(CHANGE_EVENT);
			}
		}
	}
	
	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		// The table can still be null when the superclass constructor calls these setters.
		if (table != null)
			table.setBackground(bg);
	}
	
	@Override
	public void setForeground(Color bg) {
		super.setForeground(bg);
		if (table != null)
			table.setForeground(bg);
	}
	
	//setBorder is called from super constructor
	@Override
	public void setBorder(Border border) {
		// Changes made by this class, such as the etched default or the rollover border, never
		// overwrite plainBorder.
		if (internalBorderChange != null && !internalBorderChange.busy())
			plainBorder = border;
		super.setBorder(border);
	}
	
	/**
	 * Prevents usage of rollover border (from Look & Feel).
	 */
	public void setNoRolloverBorder(boolean noRolloverBorder) {
		this.noRolloverBorder = noRolloverBorder;
	}
	
	public boolean isAutoAdjustRowHeight() {
		return table.isAutoAdjustRowHeight();
	}
	
	public void setAutoAdjustRowHeight(boolean autoAdjustRowHeight) {
		table.setAutoAdjustRowHeight(autoAdjustRowHeight);
	}
}
