package com.fenvetro.tos.gui.widgets;

import com.fenvetro.tos.gui.widgets.scrollable.floatingheader.ComponentHeaderPanel;
import com.fenvetro.tos.gui.widgets.scrollable.floatingheader.ComponentWithHeader;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.PanelUI;

/**
 * Drop down panel: contains top panel with expand/collapse button and optional title panel
 * and arbitrary content panel. Buttons's text, title panel and content panel can be set.
 * Only a {@code DropDownPanelUI} instance is allowed as the UI delegate of this panel.
 */
public class DropDownPanel extends JPanel implements ComponentWithHeader, ExpandableProxy {
	public static final String EXPANDED = "DropDownPanel.Expanded";
	public static final String COLLAPSED = "DropDownPanel.Collapsed";

	public static final String DEFAULT_TOP_BACKGROUND_KEY = "DropDownPanel.topBackground";
	public static final String DEFAULT_BUTTON_FOREGROUND_KEY = "DropDownPanel.Foreground";

	private static final String UI_CLASS_ID = "DropDownPanelUI";

	public static final String TOP_BACKGROUND_KEY_PROPERTY = "DropDownPanel.topBackgroundKey.property";
	public static final String BUTTON_FOREGROUND_KEY_PROPERTY = "DropDownPanel.buttonForegroundKey.property";
	public static final String STATIC_MODE_PROPERTY = "DropDownPanel.staticMode.property";
	public static final String TITLE_PROPERTY = "DropDownPanel.title.property";
	public static final String CONTENT_PROPERTY = "DropDownPanel.content.property";
	public static final String BUTTON_TEXT_PROPERTY = "DropDownPanel.buttonText.property";
	public static final String HEADER_MOUSE_LISTENER_PROPERTY = "DropDownPanel.headerMouseListener.property";
	public static final String HEADER_MOUSE_MOTION_LISTENER_PROPERTY = "DropDownPanel.headerMouseMotionListener.property";
	public static final String HEADLESS_PROPERTY = "DropDownPanel.headless.property";
	public static final String EXPANDED_PROPERTY = "DropDownPanel.expanded.property";
	public static final String TOOLTIPS_PROPERTY = "DropDownPanel.tooltips.property";
	public static final String FIXED_BUTTON_WIDTH_PROPERTY = "DropDownPanel.fixedButtonWidth.property";

	private String buttonText;
	private JComponent title;
	private JComponent content;
	private boolean expanded;
	private String maximizedToolTip;
	private String minimizedToolTip;
	private MouseListener headerMouseListener;
	private MouseMotionListener headerMouseMotionListener;
	
	private String topBackgroundKey = DropDownPanel.DEFAULT_TOP_BACKGROUND_KEY;
	private String buttonForegroundKey = DropDownPanel.DEFAULT_BUTTON_FOREGROUND_KEY;
	private boolean headless;
	private final JPanel headerContent = new JPanel();
	private final ComponentHeaderPanel header = new ComponentHeaderPanel(headerContent);
	private boolean staticMode;
	private Integer fixedButtonWidth;

	public DropDownPanel(String buttonText) {
		this(buttonText, null, null);
	}

	public DropDownPanel(String buttonText, JComponent title) {
		this(buttonText, title, null);
	}

	public DropDownPanel(String buttonText, JComponent title, JComponent content) {
		this.buttonText = buttonText;
		this.title = title;
		this.content = content;
		updateUI();
	}

	@Override
	public void setUI(PanelUI panelUI) {
		if (panelUI != null && !(panelUI instanceof DropDownPanelUI)) {
			throw new IllegalArgumentException(
				"Only DropDownPanelUI instance is allowed as a DropDownPanel UI delegate");
		}
		super.setUI(panelUI);
	}

	/**
	 * Set to {@code true} to display non-expanded panel without top line with button 
	 * and title panel. Set to {@code false} to show both panels. Default is {@code false}
	 */
	public void setHeadless(boolean headless) {
		boolean oldValue = this.headless;
		this.headless = headless;
		firePropertyChange(HEADLESS_PROPERTY, oldValue, this.headless);
	}

	public boolean isHeadless() {
		return headless;
	}

	/**
	 * Set to {@code true} to display No arrow button 
	 */
	public void setStaticMode(boolean staticMode) {
		boolean oldValue = this.staticMode;
		this.staticMode = staticMode;
		firePropertyChange(STATIC_MODE_PROPERTY, oldValue, this.staticMode);
	}

	public boolean isStaticMode() {
		return staticMode;
	}

	/**
	 * Gets UIManager property name which used as a top panel background color.
	 * @return UIManager property name which used as a top panel background color
	 * or {@code null} if top panel background color is not supported.
	 * @see #setTopBackgroundKey(String)
	 */
	public String getTopBackgroundKey() {
		return topBackgroundKey;
	}

	/**
	 * Sets top background color to UI resource obtained from UIManager the specified property name.
	 * By default it is set to {@link #DEFAULT_TOP_BACKGROUND_KEY}. 
	 * Set this property to {@code null} to disable this feature.
	 * @see #getTopBackgroundKey()
	 */
	public void setTopBackgroundKey(String topBackgroundKey) {
		String oldValue = this.topBackgroundKey;
		this.topBackgroundKey = topBackgroundKey;
		firePropertyChange(TOP_BACKGROUND_KEY_PROPERTY, oldValue, this.topBackgroundKey);
	}

	/**
	 * Gets UIManager property name which used as a button foreground color.
	 * @return UIManager property name which used as a button foreground
	 * or {@code null} if top button foreground is not supported.
	 * @see #setButtonForegroundKey(String)
	 */
	public String getButtonForegroundKey() {
		return buttonForegroundKey;
	}

	/**
	 * Sets button foreground color to UI resource obtained from UIManager the specified property name.
	 * By default it is set to {@link #DEFAULT_BUTTON_FOREGROUND_KEY}. 
	 * Set this property to {@code null} to disable this feature.
	 * @see #getButtonForegroundKey()
	 */
	public void setButtonForegroundKey(String buttonForegroundKey) {
		String oldValue = this.buttonForegroundKey;
		this.buttonForegroundKey = buttonForegroundKey;
		firePropertyChange(BUTTON_FOREGROUND_KEY_PROPERTY, oldValue, this.buttonForegroundKey);
	}

	/**
	 * Gets text in top panel
	 * @see #setButtonText(String)
	 */
	public String getButtonText() {
		return buttonText;
	}

	/**
	 * Sets text in top panel
	 * @see #getButtonText()
	 */
	public void setButtonText(String newButtonText) {
		String oldValue = buttonText;
		buttonText = newButtonText;
		firePropertyChange(BUTTON_TEXT_PROPERTY, oldValue, buttonText);
	}

	/**
	 * Gets a title component.
	 * @see #setTitle(javax.swing.JComponent)
	 */
	public JComponent getTitle() {
		return title;
	}

	/**
	 * Sets {@code JComponent} to display as a title next to the button.
	 * @see #getTitle()
	 */
	public void setTitle(JComponent newTitle) {
		JComponent oldValue = title;
		title = newTitle;
		firePropertyChange(TITLE_PROPERTY, oldValue, title);
	}

	/**
	 * Gets collapsible component.
	 * @see #setContent(javax.swing.JComponent)
	 */
	@Override
	public JComponent getContent() {
		return content;
	}

	/**
	 * Sets collapsible {@code JComponent}.
	 * @see #getContent()
	 */
	public void setContent(JComponent newContent) {
		JComponent oldValue = content;
		content = newContent;
		firePropertyChange(CONTENT_PROPERTY, oldValue, content);
	}

	/**
	 * Gets a mouse listener
	 * @see #setHeaderMouseListener(java.awt.event.MouseListener)
	 */
	public MouseListener getHeaderMouseListener() {
		return headerMouseListener;
	}

	/**
	 * Sets a mouse listener for the panel header. 
	 * @see #getHeaderMouseListener()
	 */
	public void setHeaderMouseListener(MouseListener newHeaderMouseListener) {
		MouseListener oldValue = headerMouseListener;
		headerMouseListener = newHeaderMouseListener;
		firePropertyChange(HEADER_MOUSE_LISTENER_PROPERTY, oldValue, headerMouseListener);
	}

	/**
	 * Gets a mouse listener
	 * @see #setHeaderMouseMotionListener(java.awt.event.MouseMotionListener)
	 */
	public MouseMotionListener getHeaderMouseMotionListener() {
		return headerMouseMotionListener;
	}

	/**
	 * Sets a mouse motion listener for the panel header. 
	 * @see #getHeaderMouseMotionListener()
	 */
	public void setHeaderMouseMotionListener(MouseMotionListener newHeaderMouseMotionListener) {
		MouseMotionListener oldValue = headerMouseMotionListener;
		headerMouseMotionListener = newHeaderMouseMotionListener;
		firePropertyChange(HEADER_MOUSE_MOTION_LISTENER_PROPERTY, oldValue, headerMouseMotionListener);
	}

	@Override
	public boolean isExpanded() {
		return expanded;
	}

	@Override
	public void setExpanded(boolean expanded) {
		if (this.expanded != expanded) {
			this.expanded = expanded;
			doSetExpanded(this.expanded);
		}
	}

	/**
	 * Fires expanded/collapsed property change and corresponding action event  
	 */
	protected void doSetExpanded(boolean expanded) {
		firePropertyChange(EXPANDED_PROPERTY, !expanded, expanded);
		fireActionCommand(new ActionEvent(this, 0, expanded ? EXPANDED : COLLAPSED));
	}

	/**
	 * @param newMaximizedToolTip which is shown when the panel is expanded
	 * @param newMinimizedToolTip which is shown when the panel is collapsed
	 */
	public void setButtonToolTips(String newMaximizedToolTip, String newMinimizedToolTip) {
		String[] oldValue = new String[]{maximizedToolTip, minimizedToolTip};
		maximizedToolTip = newMaximizedToolTip;
		minimizedToolTip = newMinimizedToolTip;
		firePropertyChange(TOOLTIPS_PROPERTY, oldValue, new String[]{maximizedToolTip, minimizedToolTip});
	}

	/**
	 * Gets button's tool tip, which is depended on the panel state
	 * @see #setButtonToolTips(String, String)
	 */
	public String getButtonToolTip() {
		return isExpanded() ? maximizedToolTip : minimizedToolTip;
	}

	/**
	 * Register a listener to be notified when the panel state is changed
	 * Notified actions: {@link #EXPANDED} or {@link #COLLAPSED}
	 */
	public void addActionListener(ActionListener al) {
		listenerList.add(ActionListener.class, al);
	}

	/**
	 * Removes the listener
	 * @see #addActionListener(java.awt.event.ActionListener)
	 */
	public void removeActionListener(ActionListener al) {
		listenerList.remove(ActionListener.class, al);
	}

	/**
	 * Call all registered listeners with the specified event
	 */
	protected void fireActionCommand(ActionEvent ae) {
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ActionListener.class) {
				((ActionListener)listeners[i + 1]).actionPerformed(ae);
			}
		}
	}

	@Override
	public String getUIClassID() {
		return UI_CLASS_ID;
	}

	JPanel getHeaderContent() {
		return headerContent;
	}

	public ComponentHeaderPanel getComponentScrollableHeaderPanel() {
		return header;
	}

	public void setText(String titleText) {
		setButtonText(titleText);
	}

	public String getText() {
		return getButtonText();
	}

	public int getHeaderHeight() {
		return ((DropDownPanelUI) getUI()).getHeaderHeight();
	}

	public Rectangle getButtonBounds() {
		return ((DropDownPanelUI)getUI()).getButtonBounds();
	}

	public int getButtonWidth() {
		return ((DropDownPanelUI) getUI()).getButtonWidth();
	}

	public void setFixedButtonWidth(Integer newFixedButtonWidth) {
		Integer oldValue = fixedButtonWidth;
		fixedButtonWidth = newFixedButtonWidth;
		firePropertyChange(FIXED_BUTTON_WIDTH_PROPERTY, oldValue, fixedButtonWidth);
	}

	public Integer getFixedButtonWidth() {
		return fixedButtonWidth;
	}

	public static class DefaultUI extends DropDownPanelUI {
		public static ComponentUI createUI(JComponent c) {
			return new DefaultUI();
		}

		protected DefaultUI() {
		}

		private final PropertyChangeListener topBackgroundKeyListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				applyTopBackground((DropDownPanel)evt.getSource());
			}
		};

		private final PropertyChangeListener buttonForegroundKeyListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				applyButtonForeground((DropDownPanel)evt.getSource());
			}
		};

		@Override
		protected void staticModeUpdated(DropDownPanel dropDownPanel) {
			super.staticModeUpdated(dropDownPanel);
			reinstallArrowButton(dropDownPanel);
		}

		@Override
		protected void titleUpdated(DropDownPanel dropDownPanel) {
			super.titleUpdated(dropDownPanel);
			applyTopBackgroundToTitle(dropDownPanel);
		}

		protected void applyTopBackground(DropDownPanel dropDownPanel) {
			topPanel.setBackground(resolveColor(dropDownPanel.getTopBackgroundKey()));
			arrowButton.setBackground(resolveColor(dropDownPanel.getTopBackgroundKey()));
			applyTopBackgroundToTitle(dropDownPanel);
		}

		protected void applyTopBackgroundToTitle(DropDownPanel dropDownPanel) {
			JComponent title = dropDownPanel.getTitle();
			if (title != null) {
				title.setBackground(resolveColor(dropDownPanel.getTopBackgroundKey()));
			}
		}
		
		protected void applyButtonForeground(DropDownPanel dropDownPanel) {
			arrowButton.setForeground(resolveColor(dropDownPanel.getButtonForegroundKey()));
		}

		public void installUI(JComponent jComponent) {
			super.installUI(jComponent);
			applyTopBackground((DropDownPanel)jComponent);
			applyButtonForeground((DropDownPanel)jComponent);
		}

		protected void installListeners(DropDownPanel dropDownPanel) {
			super.installListeners(dropDownPanel);
			dropDownPanel.addPropertyChangeListener(TOP_BACKGROUND_KEY_PROPERTY, topBackgroundKeyListener);
			dropDownPanel.addPropertyChangeListener(BUTTON_FOREGROUND_KEY_PROPERTY, buttonForegroundKeyListener);
		}

		protected void uninstallListeners(DropDownPanel dropDownPanel) {
			super.uninstallListeners(dropDownPanel);
			dropDownPanel.removePropertyChangeListener(TOP_BACKGROUND_KEY_PROPERTY, topBackgroundKeyListener);
			dropDownPanel.removePropertyChangeListener(BUTTON_FOREGROUND_KEY_PROPERTY, buttonForegroundKeyListener);
		}

		@Override
		protected ToggleArrowButton createToggleArrowButton(DropDownPanel dropDownPanel) {
			ToggleArrowButton button = new ToggleArrowButton(dropDownPanel.getButtonText(), dropDownPanel.isStaticMode()?
					ToggleArrowButton.DisableMode.NO_ARROW: ToggleArrowButton.DisableMode.NONE);
			button.setHorizontalAlignment(SwingConstants.LEFT);
			button.setFocusPainted(false);
			Insets insets = button.getMargin();
			if (insets == null)
				insets = new Insets(0, 0, 0, 0);
			button.setMargin(new Insets(insets.top, 0, insets.bottom, 0));
			return button;
		}

		protected static Color resolveColor(String key) {
			return key != null ? UIManager.getColor(key) : null;
		}
	}
}
