/*
 * Provides the painting, sizing and layout shared by the look and feel's combo box UIs. Colors,
 * fonts, border and scheme lookup are left to subclass hooks. installUI applies fonts and colors
 * after the basic install. paint draws one rounded background under the value. The layout puts the
 * arrow button at the right inner edge and ends the value area a small gap before it. Sizes are
 * given in font-size units and turned into pixels by the context's converter. Two listeners live
 * only while the UI is installed: one reacts to scheme and validity property changes, the other
 * holds the arrow button pressed while the popup is open.
 */
package com.fenvetro.tos.ui.seahorselaf.commonui.combobox;

import com.fenvetro.tos.ui.seahorselaf.SeahorseDrawing;
import com.fenvetro.tos.ui.seahorselaf.commonui.common.UIContext;
import com.fenvetro.tos.ui.seahorselaf.commonui.schwab.SchwabUIDefaults;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ComboBoxColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.ButtonSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.ComboBoxSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.TextInputSizeScheme;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.LookAndFeel;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * Base UI of the Seahorse combo boxes: a rounded background, the border of the color scheme, the arrow button at
 * the right end (held pressed while the popup is open) and the sizes of the size scheme.
 */
public abstract class AbstractSeahorseComboBoxUI extends BasicComboBoxUI {

    /**
     * Client property names the scheme listener reacts to: a size scheme change forces a new
     * layout, a validity change forces new colors.
     */
    private static final String SIZE_SCHEME_PROPERTY = "sizeSchemeGetter";
    private static final String TEXT_VALID_PROPERTY = "textFieldTextValid";
    private static final String ENABLED_PROPERTY = "enabled";
    /**
     * Gap between the value area and the arrow button, in font-size units.
     */
    private static final float DEFAULT_ARROW_BUTTON_GAP = 0.2f;

    protected final UIContext uiContext;

    private final PropertyChangeListener schemeListener = e -> {
        String property = e.getPropertyName();
        if (SIZE_SCHEME_PROPERTY.equals(property)) {
            // isMinimumSizeDirty is a BasicComboBoxUI field. Setting it makes the cached minimum
            // size be recomputed for the new size scheme when revalidate lays the box out.
            isMinimumSizeDirty = true;
            comboBox.revalidate();
        } else if (TEXT_VALID_PROPERTY.equals(property)) {
            applyColorScheme();
            comboBox.repaint();
        } else if (ENABLED_PROPERTY.equals(property)) {
            comboBox.repaint();
        }
    };

    /**
     * Both closing events release the button, so a cancelled popup does not leave it drawn as
     * pressed.
     */
    private final PopupMenuListener popupListener = new PopupMenuListener() {
        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            holdArrowButtonPressed(true);
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            holdArrowButtonPressed(false);
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
            holdArrowButtonPressed(false);
        }
    };

    protected AbstractSeahorseComboBoxUI(UIContext uiContext) {
        this.uiContext = uiContext;
    }

    @Override
    public void installUI(JComponent c) {
        // Must run first: the basic install sets comboBox and calls installDefaults and
        // installListeners.
        super.installUI(c);
        applyFontSettings(comboBox);
        // installProperty keeps an opaque value the application set. Otherwise the box becomes
        // transparent, so the parent shows outside the rounded corners.
        LookAndFeel.installProperty(comboBox, "opaque", Boolean.FALSE);
        ComboBoxColorScheme colorScheme = resolveColorScheme(comboBox);
        // Colors are replaced only when missing or set by the look and feel, so colors the
        // application set stay.
        if (comboBox.getForeground() == null || comboBox.getForeground() instanceof UIResource) {
            comboBox.setForeground(new ColorUIResource(colorScheme.getForegroundColor()));
        }
        if (comboBox.getBackground() == null || comboBox.getBackground() instanceof UIResource) {
            comboBox.setBackground(new ColorUIResource(getComboBoxBackground()));
        }
        applyColorScheme();
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        // the arrow button keeps its own width
        squareButton = false;
    }

    @Override
    protected void installListeners() {
        super.installListeners();
        comboBox.addPropertyChangeListener(schemeListener);
        comboBox.addPopupMenuListener(popupListener);
    }

    @Override
    protected void uninstallListeners() {
        // Listeners are removed in the reverse of installListeners' order, before the basic
        // uninstall runs.
        comboBox.removePopupMenuListener(popupListener);
        comboBox.removePropertyChangeListener(schemeListener);
        super.uninstallListeners();
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // The rounded background covers the component first, then the basic paint draws the
        // current value on top.
        SeahorseDrawing.drawRoundedBackground(g, c, getComboBoxBackground(), uiContext.getFontSizeConverter(),
            SchwabUIDefaults.BORDER_ARC_MULTIPLIER);
        super.paint(g, c);
    }

    @Override
    public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
        // the whole background is painted by paint()
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        // Adds the value-to-button gap to the basic width and raises the height to the button
        // scheme's height, then lets the subclass apply its size scheme. For example, at 10 pixels
        // per unit the default gap adds 0.2 × 10 = 2 pixels.
        Dimension size = super.getPreferredSize(c);
        size.width += getButtonGap();
        size.height = Math.max(size.height, toPixels(resolveButtonSizeScheme().getHeight()));
        return getCustomSizeSchemeDimension(size);
    }

    @Override
    protected Rectangle rectangleForCurrentValue() {
        Insets insets = getInsets();
        // For example, a width of 120, insets of 2 on each side, a button of 20 and a gap of 2
        // give 120 − 2 − 2 − 22 = 94 pixels. Without an arrow button the value area takes the
        // whole inner width.
        int buttonWidth = arrowButton != null ? arrowButton.getPreferredSize().width + getButtonGap() : 0;
        return new Rectangle(insets.left, insets.top,
            comboBox.getWidth() - insets.left - insets.right - buttonWidth,
            comboBox.getHeight() - insets.top - insets.bottom);
    }

    @Override
    protected LayoutManager createLayoutManager() {
        return new ComboBoxLayoutManager() {
            @Override
            public void layoutContainer(Container parent) {
                if (arrowButton != null) {
                    Insets insets = getInsets();
                    // The button keeps its preferred width, because squareButton is off, and spans
                    // the full inner height.
                    int buttonWidth = arrowButton.getPreferredSize().width;
                    arrowButton.setBounds(comboBox.getWidth() - insets.right - buttonWidth, insets.top,
                        buttonWidth, comboBox.getHeight() - insets.top - insets.bottom);
                }
                if (editor != null) {
                    // The editor gets the same rectangle as the painted value, so it stops a gap
                    // before the button.
                    editor.setBounds(rectangleForCurrentValue());
                }
            }
        };
    }

    protected void updateBorder() {
        Border border = comboBox.getBorder();
        // A border the application set is kept; only a missing border or one set by the look and
        // feel is replaced.
        if (border == null || border instanceof UIResource) {
            comboBox.setBorder(createBorder());
        }
    }

    protected Color getComboBoxBackground() {
        return resolveColorScheme(comboBox).getBackgroundColor();
    }

    protected Color getComboBoxDisabledBackground() {
        return resolveColorScheme(comboBox).getDisabledBackgroundColor();
    }

    protected int getButtonGap() {
        return toPixels(getDefaultArrowButtonGap());
    }

    protected float getDefaultArrowButtonGap() {
        return DEFAULT_ARROW_BUTTON_GAP;
    }

    protected int getWidthFromSizeScheme(TextInputSizeScheme sizeScheme, int defaultWidth) {
        Float width = sizeScheme.getWidth();
        // A null scheme width means the content decides, so defaultWidth is returned unchanged.
        return width != null ? toPixels(width) : defaultWidth;
    }

    protected int getHeightFromSizeScheme(TextInputSizeScheme editorSizeScheme, ButtonSizeScheme arrowButtonSizeScheme) {
        // Each height is converted to pixels before taking the larger one.
        return Math.max(toPixels(editorSizeScheme.getHeight()), toPixels(arrowButtonSizeScheme.getHeight()));
    }

    /**
     * The border of the combo box; a {@link UIResource}, so that a border set by the application stays.
     */
    protected abstract Border createBorder();

    protected abstract void applyColorScheme();

    protected abstract void holdArrowButtonPressed(boolean isPressed);

    protected abstract Font getDefaultFont();

    protected abstract ComboBoxColorScheme getDefaultColorScheme();

    protected abstract ComboBoxSizeScheme getDefaultSizeScheme();

    protected abstract void applyFontSettings(JComponent component);

    protected abstract ComboBoxColorScheme resolveColorScheme(JComponent component);

    protected abstract ComboBoxSizeScheme resolveSizeScheme(JComponent component);

    protected abstract ButtonSizeScheme resolveButtonSizeScheme();

    protected abstract Dimension getCustomSizeSchemeDimension(Dimension defaultDimension);

    // ==================== private methods ====================

    private int toPixels(float fs) {
        // Every size in this class passes through here, so all of them follow the same converter.
        return uiContext.getFontSizeConverter().convertFontSizeToPixels(fs);
    }
}
