/*
 * Stacks keyed, collapsible list sections vertically in one GridBag panel and makes them act like
 * a single list. Each createDropDownPanel call builds a JList from a per-key model, wraps it in an
 * expanded DropDownPanel and records it by key, by list and in insertion order. The key and mouse
 * listeners share that state: Ctrl+A selects in every list, arrow keys at a list's edge move the
 * selection into the nearest non-empty neighbour, and a plain left click clears the other lists.
 * Subclasses can override the title, panel and model factories.
 */
package com.fenvetro.tos.gui.widgets;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DropDownList<T> {
	private final JComponent panel = new JPanel(new GridBagLayout());
	private final Map<T, DropDownPanel> dropDownPanels = new HashMap<T, DropDownPanel>();
	/**
	 * Holds the lists in creation order, which the hash maps do not keep; up/down navigation
	 * between sections follows this order.
	 */
	private final List<JList> orderedLists = new ArrayList<JList>();
	private final Map<T, JList> lists = new HashMap<T, JList>();
	private final Map<JList, DropDownPanel> list2panel = new HashMap<JList, DropDownPanel>();

	public JComponent getContent() {
		return panel;
	}

	/**
	 * A repeated key replaces the map entries, but the earlier list stays in orderedLists and its
	 * panel stays on screen.
	 */
	public DropDownPanel createDropDownPanel(T key, String header) {
		JList list = new JList(createSubListModel(key));
		orderedLists.add(list);
		setupList(list);
		lists.put(key, list);
		DropDownPanel dropDownPanel = createDropDownPanel(header, list);
		dropDownPanel.setExpanded(true);
		dropDownPanels.put(key, dropDownPanel);
		list2panel.put(list, dropDownPanel);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 0;
		// Only the newest section gets weighty 1, so it takes the spare height; the previous last
		// one is reset to 0 first. Adding a third section turns the second's weight from 1 to 0
		// and gives the third 1.
		Component[] components = panel.getComponents();
		if (components.length > 0)
			((GridBagLayout)panel.getLayout()).setConstraints(components[components.length - 1], gridBagConstraints);
		gridBagConstraints.weighty = 1;
		panel.add(dropDownPanel, gridBagConstraints);
		return dropDownPanel;
	}

	protected DropDownPanel createDropDownPanel(String header, JComponent content) {
		return new DropDownPanel("", createTitlePanel(header), content);
	}

	protected JComponent createTitlePanel(String header) {
		return new JLabel(header);
	}

	private void setupList(final JList list) {
		list.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		list.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_A && (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK) {
					for (JList list : lists.values()) {
						int size = list.getModel().getSize();
						if (size > 0)
							list.setSelectionInterval(0, size - 1);
					}
				}
				// Leaves the list only when exactly one item, the first, is selected;
				// multi-selections stay in the list.
				if (e.getKeyCode() == KeyEvent.VK_UP && list.getSelectedValues().length == 1 && list.getSelectedIndex() == 0) {
					selectPreviousList(list);
				}
				if (e.getKeyCode() == KeyEvent.VK_DOWN && list.getSelectedValues().length == 1 && list.getSelectedIndex() == list.getModel().getSize() - 1) {
					selectNextList(list);
				}
			}
		});
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Only plain left presses clear the other lists, so Shift or Ctrl clicks can
				// extend a selection across sections.
				if (!SwingUtilities.isRightMouseButton(e) && SwingUtilities.isLeftMouseButton(e)) {
					if (!e.isShiftDown() && !e.isControlDown())
						unselectOtherLists((JList)e.getSource());
				}
			}
		});
	}

	public void unselectOtherLists(JList list) {
		for (JList aList : lists.values()) {
			if (list != aList)
				aList.clearSelection();
		}
	}

	private void selectNextList(final JList list) {
		// Deferred so the move happens after the current key event has been handled.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int i = orderedLists.indexOf(list) + 1; i < orderedLists.size(); i++) {
					JList nextList = orderedLists.get(i);
					int size = nextList.getModel().getSize();
					if (size > 0) {
						moveSelection(list, nextList, 0);
						return;
					}
				}
			}
		});
	}

	private void selectPreviousList(final JList list) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int i = orderedLists.indexOf(list) - 1; i >= 0; i--) {
					final JList prevList = orderedLists.get(i);
					int size = prevList.getModel().getSize();
					if (size > 0) {
						moveSelection(list, prevList, size - 1);
						return;
					}
				}
			}
		});
	}

	private void moveSelection(JList fromList, JList toList, int newSelectionIndex) {
		// The target section is expanded before it gets focus and a selection, so the selected row
		// can be seen.
		DropDownPanel panel = list2panel.get(toList);
		assert panel != null;
		panel.setExpanded(true);
		fromList.clearSelection();
		toList.requestFocus();
		toList.setSelectedIndex(newSelectionIndex);
	}

	public DropDownPanel getDropDown(T key) {
		return dropDownPanels.get(key);
	}

	/**
	 * Default is an empty model; override to give each key its contents.
	 */
	protected AbstractListModel createSubListModel(T key) {
		return new DefaultListModel();
	}

	public JList getJList(T key) {
		return lists.get(key);
	}

	public Object getSelectedValue() {
		// Returns the first selection found; HashMap iteration order is not defined, so with
		// selections in several lists the result can come from any of them.
		for (JList list : lists.values()) {
			Object value = list.getSelectedValue();
			if (value != null)
				return value;
		}
		return null;
	}
}
