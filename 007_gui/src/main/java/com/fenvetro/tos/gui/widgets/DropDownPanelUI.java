package com.fenvetro.tos.gui.widgets;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.plaf.basic.BasicPanelUI;

public abstract class DropDownPanelUI extends BasicPanelUI {
    protected JPanel topPanel;
    protected JPanel contentContainer;
    protected ToggleArrowButton arrowButton;

    private MouseListener headerMouseListener;
    private MouseMotionListener headerMouseMotionListener;
    private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            String propertyName = evt.getPropertyName();
            if (propertyName == null)
                return;
            switch (propertyName) {
            case "DropDownPanel.staticMode.property":
                staticModeUpdated((DropDownPanel) evt.getSource());
                break;
            case "DropDownPanel.title.property":
                titleUpdated((DropDownPanel) evt.getSource());
                break;
            case "DropDownPanel.content.property":
                contentUpdated((DropDownPanel) evt.getSource());
                break;
            case "DropDownPanel.headerMouseListener.property":
                headerMouseListenerUpdated((DropDownPanel) evt.getSource());
                break;
            case "DropDownPanel.headerMouseMotionListener.property":
                headerMouseMotionListenerUpdated((DropDownPanel) evt.getSource());
                break;
            case "DropDownPanel.buttonText.property":
                buttonTextUpdated((DropDownPanel) evt.getSource());
                break;
            case "DropDownPanel.headless.property":
                headlessUpdated((DropDownPanel) evt.getSource());
                break;
            case "DropDownPanel.expanded.property":
                expandedUpdated((DropDownPanel) evt.getSource());
                break;
            case "DropDownPanel.tooltips.property":
                tooltipsUpdated((DropDownPanel) evt.getSource());
                break;
            case "DropDownPanel.fixedButtonWidth.property":
                fixedButtonWidthUpdated((DropDownPanel) evt.getSource());
                break;
            }
        }
    };

    // ========== Listeners to property changes ==========

    /**
     * Called when "static mode" property changes.
     *
     * @param dropDownPanel drop-down panel.
     */
    protected void staticModeUpdated(DropDownPanel dropDownPanel) {
    }

    /**
     * Called when "title" property changes and updates its UI.
     *
     * @param dropDownPanel drop-down panel.
     */
    protected void titleUpdated(DropDownPanel dropDownPanel) {
        rebuildTopPanel(dropDownPanel);
    }

    /**
     * Called when "content" property changes and updates its UI.
     *
     * @param dropDownPanel drop-down panel.
     */
    protected void contentUpdated(DropDownPanel dropDownPanel) {
        rebuildContentContainer(dropDownPanel);
    }

    /**
     * Called when "button text" property changes and updates its UI.
     *
     * @param dropDownPanel drop-down panel.
     */
    protected void buttonTextUpdated(DropDownPanel dropDownPanel) {
        updateArrowButton(dropDownPanel);
    }

    /**
     * Called when "headless" property changes and updates its UI.
     *
     * @param dropDownPanel drop-down panel.
     */
    protected void headlessUpdated(DropDownPanel dropDownPanel) {
        rebuildDropDownPanel(dropDownPanel);
    }

    /**
     * Called when "header mouse listener" property changes and updates its UI.
     *
     * @param dropDownPanel drop-down panel.
     */
    protected void headerMouseListenerUpdated(DropDownPanel dropDownPanel) {
        setHeaderMouseListener(dropDownPanel.getHeaderMouseListener());
    }

    /**
     * Called when "header mouse motion listener" property changes and updates its UI.
     *
     * @param dropDownPanel drop-down panel.
     */
    protected void headerMouseMotionListenerUpdated(DropDownPanel dropDownPanel) {
        setHeaderMouseMotionListener(dropDownPanel.getHeaderMouseMotionListener());
    }

    /**
     * Called when "expanded" property changes and updates its UI.
     *
     * @param dropDownPanel drop-down panel.
     */
    protected void expandedUpdated(DropDownPanel dropDownPanel) {
        updateArrowButton(dropDownPanel);
        updateContentVisibility(dropDownPanel);
        Container c;
        if ((c = dropDownPanel.getParent()) instanceof JViewport &&
            (c = c.getParent()) instanceof JScrollPane &&
            (c = c.getParent()) instanceof JComponent)
        {
            // an expansion changes a size of the drop-down panel => need to revalidate() scroll pane
            dropDownPanel.revalidate();
            c.revalidate();
        }
    }

    /**
     * Called when "tooltips" property changes and updates its UI.
     *
     * @param dropDownPanel drop-down panel.
     */
    protected void tooltipsUpdated(DropDownPanel dropDownPanel) {
        updateArrowButton(dropDownPanel);
    }

    /**
     * Called when "fixed button width" property changes and updates its UI.
     *
     * @param dropDownPanel drop-down panel.
     */
    protected void fixedButtonWidthUpdated(DropDownPanel dropDownPanel) {
        updateArrowButtonWidth(dropDownPanel);
    }

    // ========== UI Methods ==========

    protected void arrowButtonActionPerformed(DropDownPanel dropDownPanel) {
        dropDownPanel.setExpanded(arrowButton.isSelected());
    }

    // ========== Install/uninstall handlers ==========

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        installComponents((DropDownPanel) c);
        installListeners((DropDownPanel) c);
    }

    @Override
    public void uninstallUI(JComponent c) {
        uninstallListeners((DropDownPanel) c);
        uninstallComponents((DropDownPanel) c);
        super.uninstallUI(c);
    }

    protected void installListeners(DropDownPanel dropDownPanel) {
        dropDownPanel.addPropertyChangeListener("DropDownPanel.staticMode.property", propertyListener);
        dropDownPanel.addPropertyChangeListener("DropDownPanel.title.property", propertyListener);
        dropDownPanel.addPropertyChangeListener("DropDownPanel.content.property", propertyListener);
        dropDownPanel.addPropertyChangeListener("DropDownPanel.buttonText.property", propertyListener);
        dropDownPanel.addPropertyChangeListener("DropDownPanel.headless.property", propertyListener);
        dropDownPanel.addPropertyChangeListener("DropDownPanel.headerMouseListener.property", propertyListener);
        dropDownPanel.addPropertyChangeListener("DropDownPanel.headerMouseMotionListener.property", propertyListener);
        dropDownPanel.addPropertyChangeListener("DropDownPanel.expanded.property", propertyListener);
        dropDownPanel.addPropertyChangeListener("DropDownPanel.tooltips.property", propertyListener);
        dropDownPanel.addPropertyChangeListener("DropDownPanel.fixedButtonWidth.property", propertyListener);

        setHeaderMouseListener(dropDownPanel.getHeaderMouseListener());
        setHeaderMouseMotionListener(dropDownPanel.getHeaderMouseMotionListener());
    }

    protected void uninstallListeners(DropDownPanel dropDownPanel) {
        dropDownPanel.removePropertyChangeListener("DropDownPanel.staticMode.property", propertyListener);
        dropDownPanel.removePropertyChangeListener("DropDownPanel.title.property", propertyListener);
        dropDownPanel.removePropertyChangeListener("DropDownPanel.content.property", propertyListener);
        dropDownPanel.removePropertyChangeListener("DropDownPanel.buttonText.property", propertyListener);
        dropDownPanel.removePropertyChangeListener("DropDownPanel.headless.property", propertyListener);
        dropDownPanel.removePropertyChangeListener("DropDownPanel.headerMouseListener.property", propertyListener);
        dropDownPanel.removePropertyChangeListener("DropDownPanel.headerMouseMotionListener.property", propertyListener);
        dropDownPanel.removePropertyChangeListener("DropDownPanel.expanded.property", propertyListener);
        dropDownPanel.removePropertyChangeListener("DropDownPanel.tooltips.property", propertyListener);
        dropDownPanel.removePropertyChangeListener("DropDownPanel.fixedButtonWidth.property", propertyListener);

        setHeaderMouseListener(null);
        setHeaderMouseMotionListener(null);
    }

    protected void installComponents(DropDownPanel dropDownPanel) {
        topPanel = createTopPanel(dropDownPanel);
        contentContainer = new ExpandableProxyPanel(new BorderLayout(), dropDownPanel);
        contentContainer.setOpaque(false);

        reinstallArrowButton(dropDownPanel);

        rebuildTopPanel(dropDownPanel);
        rebuildHeaderContent(dropDownPanel);
        rebuildContentContainer(dropDownPanel);
        rebuildDropDownPanel(dropDownPanel);

        updateContentVisibility(dropDownPanel);
    }

    protected void uninstallComponents(DropDownPanel dropDownPanel) {
        dropDownPanel.removeAll();
    }

    // ========== Component rebuilding ==========

    /**
     * Rebuilds a drop-down panel's layout and scrollable header panel.
     *
     * @param dropDownPanel drop-down panel.
     */
    protected void rebuildDropDownPanel(DropDownPanel dropDownPanel) {
        dropDownPanel.removeAll();
        dropDownPanel.setLayout(new BorderLayout());
        if (!dropDownPanel.isHeadless()) {
            JComponent header = dropDownPanel.getComponentScrollableHeaderPanel();
            if (header != null)
                dropDownPanel.add(header, BorderLayout.NORTH);
        }
        dropDownPanel.add(contentContainer, BorderLayout.CENTER);
    }

    /**
     * Rebuilds a header content panel layout.
     *
     * @param dropDownPanel drop-down panel.
     */
    protected void rebuildHeaderContent(DropDownPanel dropDownPanel) {
        JComponent headerContent = getHeaderContent(dropDownPanel);
        if (headerContent == null)
            return;
        headerContent.removeAll();
        headerContent.setLayout(new BorderLayout());
        headerContent.setOpaque(false);
        headerContent.add(topPanel, BorderLayout.CENTER);
    }

    /**
     * Returns a header content panel.
     *
     * @param dropDownPanel drop-down panel.
     * @return a header content panel.
     */
    protected JPanel getHeaderContent(DropDownPanel dropDownPanel) {
        return dropDownPanel.getHeaderContent();
    }

    /**
     * Rebuilds the top panel of the drop down panel. The top panel consists of arrow button and title component.
     *
     * @param dropDownPanel drop-down panel.
     */
    protected void rebuildTopPanel(DropDownPanel dropDownPanel) {
        topPanel.removeAll();
        topPanel.setLayout(new BorderLayout());
        topPanel.add(arrowButton, BorderLayout.WEST);
        JComponent title = dropDownPanel.getTitle();
        if (title != null)
            topPanel.add(title, BorderLayout.CENTER);
    }

    /**
     * Rebuilds the container of a drop-down panel's content.
     *
     * @param dropDownPanel drop-down panel.
     */
    protected void rebuildContentContainer(DropDownPanel dropDownPanel) {
        contentContainer.removeAll();
        contentContainer.setLayout(new BorderLayout());
        JComponent content = dropDownPanel.getContent();
        if (content != null)
            contentContainer.add(content, BorderLayout.CENTER);
    }

    /**
     * Updates visibility of the container that holds a content component (without a header of the panel).
     *
     * @param dropDownPanel drop-down panel.
     */
    protected void updateContentVisibility(DropDownPanel dropDownPanel) {
        contentContainer.setVisible(dropDownPanel.isExpanded());
    }

    // ========== Header event listeners ==========

    protected void setHeaderMouseListener(MouseListener newHeaderMouseListener) {
        if (headerMouseListener != null)
            topPanel.removeMouseListener(headerMouseListener);
        headerMouseListener = newHeaderMouseListener;
        if (headerMouseListener != null)
            topPanel.addMouseListener(headerMouseListener);
    }

    protected void setHeaderMouseMotionListener(MouseMotionListener newHeaderMouseMotionListener) {
        if (headerMouseMotionListener != null)
            topPanel.removeMouseMotionListener(headerMouseMotionListener);
        headerMouseMotionListener = newHeaderMouseMotionListener;
        if (headerMouseMotionListener != null)
            topPanel.addMouseMotionListener(headerMouseMotionListener);
    }

    // ========== Sub components management ==========

    /**
     * Create a toggle button.
     *
     * @param dropDownPanel drop-down panel.
     * @return a new toggle button.
     */
    protected abstract ToggleArrowButton createToggleArrowButton(DropDownPanel dropDownPanel);

    /**
     * Creates a top panel for a drop-down panel (header of the drop-down panel). This is a container that holds
     * the arrow button. Override this method to change a type of the top panel.
     *
     * @param dropDownPanel drop-down panel.
     * @return a top panel.
     */
    protected JPanel createTopPanel(DropDownPanel dropDownPanel) {
        return new JPanel();
    }

    /**
     * Recreates an arrow button and apply all current states (including an action listener).
     *
     * @param dropDownPanel drop-down panel.
     */
    protected void reinstallArrowButton(DropDownPanel dropDownPanel) {
        arrowButton = createToggleArrowButton(dropDownPanel);
        arrowButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                arrowButtonActionPerformed(dropDownPanel);
            }
        });
        // apply
        updateArrowButton(dropDownPanel);
        updateArrowButtonWidth(dropDownPanel);
        rebuildTopPanel(dropDownPanel); // apply the arrow button
    }

    /**
     * Updates a state of the arrow button (its text, tooltip and selected/deselected state).
     *
     * @param dropDownPanel drop-down panel.
     */
    protected void updateArrowButton(DropDownPanel dropDownPanel) {
        arrowButton.setText(dropDownPanel.getButtonText());
        arrowButton.setToolTipText(dropDownPanel.getButtonToolTip());
        arrowButton.setSelected(dropDownPanel.isExpanded());
    }

    /**
     * Updates the minimum, maximum and preferred widths of the arrow button according to the
     * {@link DropDownPanel#getFixedButtonWidth()} value.
     *
     * @param dropDownPanel drop-down panel.
     */
    protected void updateArrowButtonWidth(DropDownPanel dropDownPanel) {
        Integer fixedWidth = dropDownPanel.getFixedButtonWidth();
        if (fixedWidth != null) {
            arrowButton.setMinimumSize(new Dimension(fixedWidth, arrowButton.getMinimumSize().height));
            arrowButton.setMaximumSize(new Dimension(fixedWidth, arrowButton.getMaximumSize().height));
            arrowButton.setPreferredSize(new Dimension(fixedWidth, arrowButton.getPreferredSize().height));
        } else {
            arrowButton.setMinimumSize(null);
            arrowButton.setMaximumSize(null);
            arrowButton.setPreferredSize(null);
        }
    }

    // ========== Utilities ==========

    public int getButtonWidth() {
        return arrowButton.getPreferredSize().width;
    }

    public int getHeaderHeight() {
        return topPanel.getPreferredSize().height;
    }

    public Rectangle getButtonBounds() {
        return arrowButton.getBounds();
    }
}
