/*
 * Swing combo box UI colored from the ColorScheme of a UIScheme. installUI makes the box
 * transparent and sets its colors and a thin empty border. The factory methods build the arrow
 * button, the editor and the popup in the same colors. paint draws the rounded fill, a shadow line
 * and a border whose color follows the popup and focus state, then lets the basic UI paint the
 * content on top. paintCurrentValueBackground is left empty so that no rectangle covers the
 * rounded fill.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.suit.ui.controls.icon.ArrowIcon;
import com.fenvetro.suit.ui.scheme.UIScheme;
import com.fenvetro.suit.ui.scheme.color.ColorScheme;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Combo box UI of the suit's frame: a rounded box with a shadow line, its border colored by the focus
 * and the popup state, an arrow button and a popup in the colors of the {@link ColorScheme}.
 */
public class SuitComboBoxUI extends BasicComboBoxUI {
    /**
     * Arrow icon size in pixels.
     */
    protected static final int ARROW_ICON_WIDTH = 7;
    protected static final int ARROW_ICON_HEIGHT = 4;
    /**
     * Arc width and height of the rounded corners, in pixels.
     */
    protected static final int ARC = 4;
    /**
     * Left and right gap, in pixels, between the editor's border and its text.
     */
    protected static final int TEXT_GAP = 4;
    /**
     * The color scheme is fetched from this on every call, not cached, so each install and paint
     * uses whatever scheme it returns at that moment.
     */
    private final UIScheme uiScheme;

    public SuitComboBoxUI(UIScheme uiScheme) {
        this.uiScheme = uiScheme;
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        ColorScheme colorScheme = uiScheme.getColorScheme();
        // Not opaque, so the parent's background shows outside the rounded corners.
        comboBox.setOpaque(false);
        comboBox.setBackground(colorScheme.getComboboxBackground());
        comboBox.setForeground(colorScheme.getComboboxForeground());
        // room for the painted border and the shadow line under it
        comboBox.setBorder(BorderFactory.createEmptyBorder(1, 1, 2, 1));
    }

    @Override
    protected JButton createArrowButton() {
        final ColorScheme colorScheme = uiScheme.getColorScheme();
        JButton btn = new JButton() {
            @Override
            public void setUI(ButtonUI ui) {
                // Overriding setUI makes this BasicButtonUI replace whatever UI the look and feel
                // sets, including the one set by the JButton constructor.
                super.setUI(new BasicButtonUI() {
                    @Override
                    public void paint(Graphics g, JComponent c) {
                        // Armed and pressed together means the mouse is held down over the button;
                        // rollover is reported only because of setRolloverEnabled(true) below.
                        if (model.isArmed() && model.isPressed()) {
                            g.setColor(colorScheme.getComboboxButtonPressedBackground());
                        } else if (model.isRollover()) {
                            g.setColor(colorScheme.getComboboxButtonHoverBackground());
                        } else {
                            g.setColor(colorScheme.getComboboxButtonBackground());
                        }
                        g.fillRect(0, 0, c.getWidth(), c.getHeight());

                        // The state color is filled first, and the basic UI then paints the arrow
                        // icon over it.
                        super.paint(g, c);
                    }
                });
            }
        };
        btn.setIcon(new ArrowIcon(ArrowIcon.Orientation.DOWN, ARROW_ICON_WIDTH, ARROW_ICON_HEIGHT,
            colorScheme.getComboboxButtonArrowColor()));
        // A one-pixel line on the left edge only separates the button from the text area.
        btn.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, colorScheme.getComboboxBorderColor()));
        btn.setRolloverEnabled(true);
        // Not focusable, so clicking the arrow leaves focus on the box or its editor, which the
        // focused border color depends on.
        btn.setFocusable(false);
        return btn;
    }

    @Override
    protected ComboBoxEditor createEditor() {
        ColorScheme colorScheme = uiScheme.getColorScheme();
        // The UIResource variant marks the editor as installed by the UI, so a look-and-feel
        // change can replace it.
        BasicComboBoxEditor editor = new BasicComboBoxEditor.UIResource();
        JTextField textField = (JTextField) editor.getEditorComponent();
        // Transparent, so the fill painted by paint shows behind the text.
        textField.setOpaque(false);
        textField.setBorder(BorderFactory.createEmptyBorder(0, TEXT_GAP, 0, TEXT_GAP));
        textField.setForeground(colorScheme.getComboboxForeground());
        textField.setCaretColor(colorScheme.getComboboxForeground());
        return editor;
    }

    @Override
    protected ComboPopup createPopup() {
        final ColorScheme colorScheme = uiScheme.getColorScheme();
        BasicComboPopup popup = new BasicComboPopup(comboBox) {
            @Override
            protected void configureList() {
                // The colors are set after the basic configuration so that they override its
                // defaults.
                super.configureList();
                list.setBackground(colorScheme.getComboboxPopupBackground());
                list.setForeground(colorScheme.getComboboxForeground());
                list.setSelectionBackground(colorScheme.getComboboxPopupSelection());
                list.setSelectionForeground(colorScheme.getComboboxForeground());
            }
        };
        popup.setBorder(BorderFactory.createLineBorder(colorScheme.getComboboxBorderColor()));
        return popup;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        ColorScheme colorScheme = uiScheme.getColorScheme();
        Graphics2D g2 = (Graphics2D) g;
        // The color and antialiasing hint are saved and restored after drawing, because the same
        // Graphics goes on to super.paint.
        Color color = g2.getColor();
        Object antialiasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int width = c.getWidth();
        int height = c.getHeight();

        // fill the box
        g2.setColor(comboBox.getBackground());
        // The height is reduced by 2 to leave the bottom row for the shadow. With height 24, the
        // box covers rows 0 to 22 and the shadow is drawn on row 23.
        g2.fillRoundRect(0, 0, width - 1, height - 2, ARC, ARC);

        // shadow
        g2.setColor(colorScheme.getComboboxShadowColor());
        // The line runs from x = 1 to width - 2, so it stays inside the rounded corners.
        g2.drawLine(1, height - 1, width - 2, height - 1);

        // the border: pressed while the popup is open, focused while editing
        if (isPopupVisible(comboBox)) {
            g2.setColor(colorScheme.getComboboxPressedBorderColor());
        } else if (comboBox.hasFocus() || (editor != null && editor.hasFocus())) {
            g2.setColor(colorScheme.getComboboxFocusedBorderColor());
        } else {
            g2.setColor(colorScheme.getComboboxBorderColor());
        }
        g2.drawRoundRect(0, 0, width - 1, height - 2, ARC, ARC);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
        g2.setColor(color);

        // Called last, so the value and arrow are painted over the custom background.
        super.paint(g, c);
    }

    @Override
    public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
        // the box is filled by paint()
    }
}
