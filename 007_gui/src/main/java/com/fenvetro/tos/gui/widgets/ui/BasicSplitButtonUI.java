/*
 * Provides the look-and-feel delegate for a SplitButton. It fills the button with a bordered panel
 * that holds a main button bound to the main action and an arrow button that opens a popup menu
 * listing the main and secondary actions. installUI builds everything only when both action
 * sources are non-null, and it must run defaults, creation, listeners and layout in that order,
 * because the listeners attach to the freshly created children. Afterwards, mouse, focus and
 * "enabled" events drive updateButton, which recomputes the panel border from the combined
 * pressed, hover, focus and enabled state of the parts.
 */
package com.fenvetro.tos.gui.widgets.ui;

import com.fenvetro.tos.gui.widgets.SplitButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicBorders;

public class BasicSplitButtonUI extends ComponentUI implements SplitButtonUI {

    /**
     * Borders and colours are read from UIManager once, when the class loads, so every instance
     * shares whatever the current look-and-feel defined at that moment; a missing key yields null.
     */
    private static final Border BORDER_HOVER = UIManager.getBorder("Button.border.hover");
    private static final Border BORDER_DEFAULT = UIManager.getBorder("Button.border");
    private static final Border BORDER_DISABLED = UIManager.getBorder("Button.border.disabled");

    private static final Color ARROW_BACKGROUND = UIManager.getColor("Button.background");
    private static final Color ARROW_FOREGROUND = UIManager.getColor("Button.foreground");


    protected SplitButton splitButton;
    protected JButton arrowButton;
    protected JButton mainButton;
    protected JPopupMenu popupMenu;
    protected JPanel container;
    private MouseListener mouseHoverListener;
    private PropertyChangeListener propertyChangeListener;

    public static ComponentUI createUI(JComponent c) {
        return new BasicSplitButtonUI();
    }

    /**
     * Supplies the main button's initial text from the action's NAME value.
     */
    protected static String getActionName(Action action) {
        return action.getValue(Action.NAME).toString();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);

        // Installing this delegate on anything other than a SplitButton fails here with a
        // ClassCastException.
        splitButton = (SplitButton) c;

        // Components are built only when both the main action and the secondary actions are
        // present; otherwise every child field stays unset.
        if (isButtonInitialized()) {
            installDefaults();
            createComponents();
            installListeners();
            installComponents();
        }
    }

    @Override
    public void uninstallUI(JComponent c) {
        // Uses the same guard as installUI, so uninstall only tears down what install actually
        // built.
        if (isButtonInitialized()) {
            uninstallListeners();
            uninstallComponents();
        }
        super.uninstallUI(c);
    }

    @Override
    public boolean isPopupVisible() {
        return popupMenu.isVisible();
    }

    protected void installDefaults() {
        // Keyboard focus belongs to the inner main button instead; the hover listener's
        // mousePressed sends it there.
        splitButton.setFocusable(false);
    }


    protected void installListeners() {
        // A factory may return null to opt out, and the stored field lets uninstallListeners
        // remove the same instance later.
        if ((propertyChangeListener = createPropertyChangeListener()) != null) {
            splitButton.addPropertyChangeListener(propertyChangeListener);
        }

        // The same hover listener goes on the outer button, both inner buttons and the panel, so
        // entering or leaving any part refreshes the border.
        if ((mouseHoverListener = createMouseHoverListener()) != null) {
            splitButton.addMouseListener(mouseHoverListener);
            mainButton.addMouseListener(mouseHoverListener);
            arrowButton.addMouseListener(mouseHoverListener);
            container.addMouseListener(mouseHoverListener);
        }

        FocusListener focusListener;
        if ((focusListener = createFocusListener()) != null) {
            // Only the main button reports focus changes, since it is the part that receives
            // focus.
            mainButton.addFocusListener(focusListener);
        }

        arrowButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onArrowButtonClick(e);
            }
        });

        // setAction configures the button from the action, which replaces the text and enabled
        // state that createMainButton set.
        mainButton.setAction(splitButton.getMainAction());
    }

    protected void uninstallListeners() {
        splitButton.removePropertyChangeListener(propertyChangeListener);
        splitButton.removeMouseListener(mouseHoverListener);
    }

    /**
     * The buttons are created first; the popup reads the actions and the container reads the
     * enabled state from splitButton.
     */
    protected void createComponents() {
        mainButton = createMainButton();
        arrowButton = createArrowButton();
        popupMenu = createPopupMenu();
        container = createContainer();
    }

    protected void installComponents() {
        // Clearing both containers first keeps a repeated install from adding duplicate children.
        container.removeAll();
        container.setLayout(new BorderLayout());
        container.add(mainButton, BorderLayout.WEST);
        container.add(arrowButton, BorderLayout.EAST);

        splitButton.removeAll();
        splitButton.setLayout(new BorderLayout());
        splitButton.add(container, BorderLayout.CENTER);
    }

    protected void uninstallComponents() {
        if (null != splitButton) {
            splitButton.removeAll();
        }
    }

    protected JButton createMainButton() {
        JButton button = new JButton(getActionName(splitButton.getMainAction()));
        button.setEnabled(splitButton.isEnabled());
        // A margin border draws no outline, so the visible frame comes only from the container's
        // border.
        button.setBorder(new BasicBorders.MarginBorder());
        return button;
    }

    protected JButton createArrowButton() {
        JButton button = new BasicArrowButton(
                BasicArrowButton.SOUTH, ARROW_BACKGROUND, ARROW_FOREGROUND,
                ARROW_FOREGROUND, ARROW_FOREGROUND);
        // The line border uses the button background colour, so it pads the arrow without a
        // visible edge.
        button.setBorder(BorderFactory.createLineBorder(ARROW_BACKGROUND));
        button.setContentAreaFilled(false);
        button.setEnabled(splitButton.isEnabled());
        return button;
    }

    protected JPopupMenu createPopupMenu() {
        JPopupMenu popupMenu = new JPopupMenu();
        // The main action is listed first, followed by the secondary actions in their iteration
        // order.
        popupMenu.add(splitButton.getMainAction());
        for (Action action : splitButton.getSecondaryActions()) {
            popupMenu.add(action);
        }
        return popupMenu;
    }

    protected JPanel createContainer() {
        JPanel panel = new JPanel();
        panel.setBorder(getBorderDefault());
        panel.setFocusable(false);
        panel.setEnabled(splitButton.isEnabled());
        return panel;
    }

    protected void onArrowButtonClick(ActionEvent e) {
        Component source = (Component) e.getSource();
        // The popup is shown relative to the arrow button, shifted left by the main button's width
        // and down by the split button's height; with a main button 80 wide and a split button 24
        // tall, it opens at (-80, 24) from the arrow's origin.
        popupMenu.show(source, -this.mainButton.getWidth(), splitButton.getHeight());
    }

    protected boolean isButtonInitialized() {
        return null != splitButton.getMainAction() && null != splitButton.getSecondaryActions();
    }

    protected boolean isPressed() {
        return mainButton.getModel().isPressed() || arrowButton.getModel().isPressed();
    }

    protected boolean isHover() {
        // Any rollover on an inner button, or an open popup as reported by the split button,
        // counts as hover.
        return mainButton.getModel().isRollover() || arrowButton.getModel().isRollover() || splitButton.isPopupVisible();
    }

    protected boolean isFocused() {
        return splitButton.hasFocus() || arrowButton.hasFocus() || mainButton.hasFocus();
    }

    protected boolean isEnabled() {
        return splitButton.isEnabled();
    }

    protected void updateButton() {
        container.setBorder(getSuitableBorder());
    }

    /**
     * The checks run in priority order: disabled beats pressed, pressed beats hover, and hover
     * beats focus, so a disabled button always gets the disabled border whatever the mouse does.
     */
    protected Border getSuitableBorder() {
        if (!isEnabled())
            return getBorderDisabled();
        if (isPressed())
            return getBorderPressed();
        if (isHover())
            return getBorderHover();
        if (isFocused())
            return getBorderFocused();
        return getBorderDefault();
    }

    protected Border getBorderHover() {
        return BORDER_HOVER;
    }

    protected Border getBorderDefault() {
        return BORDER_DEFAULT;
    }

    protected Border getBorderDisabled() {
        return BORDER_DISABLED;
    }

    /**
     * The pressed and focused states reuse the hover border; subclasses override these getters to
     * tell them apart.
     */
    protected Border getBorderPressed() {
        return BORDER_HOVER;
    }

    protected Border getBorderFocused() {
        return BORDER_HOVER;
    }

    protected void enabledPropertyUpdated(Object newValue) {
        // Casts the new value to Boolean, which is the type of value that the "enabled" property
        // carries.
        boolean boolValue = (Boolean) newValue;
        arrowButton.setEnabled(boolValue);
        mainButton.setEnabled(boolValue);
        container.setEnabled(boolValue);
    }

    protected PropertyChangeListener createPropertyChangeListener() {
        return new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                // A PropertyChangeEvent may carry a null name when several properties changed at
                // once; such events are ignored.
                if (propertyName == null) {
                    return;
                }
                switch (propertyName) {
                    case "enabled":
                        enabledPropertyUpdated(evt.getNewValue());
                        break;
                }
            }
        };
    }

    protected MouseListener createMouseHoverListener() {
        return new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                updateButton();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                updateButton();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // A press anywhere on the widget moves focus to the main button, but only while it
                // is enabled.
                if (isEnabled()) {
                    mainButton.requestFocus();
                }
                updateButton();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                updateButton();
            }
        };
    }

    protected FocusListener createFocusListener() {
        return new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                updateButton();
            }

            @Override
            public void focusLost(FocusEvent e) {
                updateButton();
            }
        };
    }

}
