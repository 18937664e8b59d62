/*
 * Flat button that shows only icons: string arguments are looked up as UIManager icon keys, and a
 * null icon leaves that button state at its default. Every constructor ends in the Icon-based one.
 * updateUI removes the fill, border and focus again after each look-and-feel change.
 * addActionListener ignores null and keeps a listener from being registered twice.
 */
package com.fenvetro.tos.gui.util;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.UIManager;

/**
 * IconButton shows on AbstractButton Icon on contentArea, without border
 * property <code>contentAreaFilled=false</code> will be set.
 * 
 * @see javax.swing.JToggleButton
 * @see javax.swing.AbstractButton
 */
public class IconButton extends JButton {

	public IconButton(String icon_name, String rollover_icon_name, ActionListener listener) {
		this(icon_name, rollover_icon_name, null, listener);
	}

	public IconButton(String icon_name, String rollover_icon_name, String disabled_icon_name, ActionListener listener) {
		this(icon_name, rollover_icon_name, disabled_icon_name, null, listener);
	}

	public IconButton(String icon_name, String rollover_icon_name, String disabled_icon_name, String pressed_icon_name, ActionListener listener) {
		// A key with no UIManager entry yields null, which has the same effect as passing no icon
		// for that state.
		this(nullableIcon(icon_name),
			nullableIcon(rollover_icon_name),
			nullableIcon(disabled_icon_name),
			nullableIcon(pressed_icon_name),
			listener);
	}

	public IconButton(Icon icon, Icon rollover_icon, Icon disabled_icon, ActionListener listener) {
		this(icon, rollover_icon, disabled_icon, null, listener);
	}

	public IconButton(Icon icon, Icon rollover_icon, Icon disabled_icon, Icon pressed_icon, ActionListener listener) {
		super(icon);
		if (rollover_icon != null)
			setRolloverIcon(rollover_icon);
		if (disabled_icon != null)
			setDisabledIcon(disabled_icon);
		if (pressed_icon != null)
			setPressedIcon(pressed_icon);
		// Goes through the override below, so a null listener is allowed and simply ignored.
		addActionListener(listener);
	}

	@Override
	public void addActionListener(ActionListener l) {
		if (l == null) {
			return;
		}
		// Removing first means adding the same listener again moves it to the end of the list
		// instead of making it fire twice; removing a listener that is not registered does
		// nothing.
		listenerList.remove(ActionListener.class, l);
		super.addActionListener(l);
	}

	@Override
	public void updateUI() {
		// The super call resets look-and-feel properties, so the flat styling must be applied
		// after it on every UI change, including the first one made during construction.
		super.updateUI();
		setContentAreaFilled(false);
		setFocusPainted(false);
		// The button cannot take keyboard focus, so it is skipped in focus traversal.
		setFocusable(false);
		setBorder(null);
		setBorderPainted(false);
	}

	private static Icon nullableIcon(String icon_name) {
		return icon_name != null ? UIManager.getIcon(icon_name) : null;
	}
}
