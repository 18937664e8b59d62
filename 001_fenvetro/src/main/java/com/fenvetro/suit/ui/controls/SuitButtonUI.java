/*
 * Paints buttons entirely by hand from an injected UIScheme. installUI removes the border and sets
 * font and colors. paint fills the scheme background, then a rounded body whose color follows the
 * pressed and rollover state, then either a focus rectangle or an inner shadow line, the outer
 * border and a shadow line, and finally the icon and text laid out with
 * SwingUtilities.layoutCompoundLabel. The graphics color and antialiasing hints are saved first
 * and restored at the end. The preferred height is fixed in font units and the width gets a fixed
 * extra gap.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.suit.ui.ControlsUtil;
import com.fenvetro.suit.ui.scheme.UIScheme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.text.View;

public class SuitButtonUI extends BasicButtonUI {
    /**
     * Converted to pixels with uiScheme.getFSinPixels, so the button height scales with the
     * scheme's font size.
     */
    public static final float BUTTON_HEIGHT = 2.5f; // In "f" units
    public static final float BUTTON_WIDTH_GAP = 4; // In "f" units
    private final UIScheme uiScheme;

    /**
     * These three rectangles are static, shared by all instances and overwritten on every paint,
     * so their values hold only within a single paint call.
     */
    private static final Rectangle viewRect = new Rectangle();
    private static final Rectangle textRect = new Rectangle();
    private static final Rectangle iconRect = new Rectangle();

    public SuitButtonUI(UIScheme uiScheme) {
        this.uiScheme = uiScheme;
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        c.setBorder(null);
        c.setFont(ControlsUtil.getFont(uiScheme, uiScheme.getColorScheme().getButtonFontStyle()));
        c.setBackground(uiScheme.getColorScheme().getButtonBackgroundColor());
        c.setForeground(uiScheme.getColorScheme().getButtonForegroundColor());
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        Graphics2D g2 = (Graphics2D)g;
        // The current color and hints are saved so they can be restored after painting, leaving
        // the Graphics as it was received.
        Color color = g2.getColor();
        Object antialiasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Object textAntialiasing = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        AbstractButton b = (AbstractButton)c;
        ButtonModel model = b.getModel();
        FontMetrics fm = b.getFontMetrics(b.getFont());

        Insets i = c.getInsets();

        // The body is inset 1 px on each side and 2 px top and bottom. With zero insets, a 100x30
        // button gives x=1, width=100-(0+1)-1=98, y=2 and height=30-(0+2)-2=26.
        viewRect.x = i.left + 1;
        viewRect.y = i.top + 2;
        viewRect.width = b.getWidth() - (i.right + viewRect.x) - 1;
        viewRect.height = b.getHeight() - (i.bottom + viewRect.y) - 2;

        // The text and icon rectangles are zeroed because layoutCompoundLabel writes its results
        // into them.
        textRect.x = textRect.y = textRect.width = textRect.height = 0;
        iconRect.x = iconRect.y = iconRect.width = iconRect.height = 0;

        // Draw the background
        g.setColor(uiScheme.getColorScheme().getBackgroundColor());
        // The whole bounds are filled first so the corners outside the rounded body show the
        // scheme background.
        g.fillRect(0, 0, b.getWidth(), b.getHeight());

        // fill the button
        g.setColor(model.isPressed() ? uiScheme.getColorScheme().getButtonBackgroundPressedColor() :
            model.isRollover() ? uiScheme.getColorScheme().getButtonBackgroundHoverColor() : c.getBackground());
        g.fillRoundRect(viewRect.x, viewRect.y, viewRect.width, viewRect.height, 4, 4);

        // The focus rectangle appears only when focus painting is on and the button has focus;
        // otherwise an inner shadow line is drawn if the scheme supplies a color.
        if (b.isFocusPainted() && b.hasFocus()) {
            g.setColor(model.isPressed() ? uiScheme.getColorScheme().getButtonPressedBorder() :
                model.isRollover() ? uiScheme.getColorScheme().getButtonHoverBorder() :
                    uiScheme.getColorScheme().getButtonFocusedBorder());
            g.drawRect(viewRect.x, viewRect.y - 1, viewRect.width - 1, viewRect.height);
        } else if (uiScheme.getColorScheme().getButtonInnerShadowColor() != null) {
            g.setColor(uiScheme.getColorScheme().getButtonInnerShadowColor());
            g.drawLine(viewRect.x, viewRect.y - 1, viewRect.x + viewRect.width - 1, viewRect.y - 1);
        }

        // Draw the outer border
        g.setColor(uiScheme.getColorScheme().getButtonBorderColor());
        // The outer border sits one pixel outside the body on the left and two pixels above it.
        g.drawRoundRect(viewRect.x - 1, viewRect.y - 2, viewRect.width + 1, viewRect.height + 2,
            4, 4);

        // shadow
        g.setColor(uiScheme.getColorScheme().getButtonShadowColor());
        g.drawLine(viewRect.x + 1, viewRect.x + viewRect.height + 2, viewRect.width - 1,
            viewRect.x + viewRect.height + 2);

        Font f = c.getFont();
        g.setFont(f);
        // Returns the text to draw, possibly clipped, and fills iconRect and textRect. The
        // icon-text gap is 0 when there is no text.
        String text = SwingUtilities.layoutCompoundLabel(c, fm, b.getText(), b.getIcon(),
            b.getVerticalAlignment(), b.getHorizontalAlignment(),
            b.getVerticalTextPosition(), b.getHorizontalTextPosition(),
            viewRect, iconRect, textRect, b.getText() == null ? 0 : b.getIconTextGap());

        // Clears any text shift offset before the icon and text are drawn.
        clearTextShiftOffset();

        // draw the icon
        if (b.getIcon() != null) {
            paintIcon(g, c, iconRect);
        }

        // Draw the text
        if (text != null && text.length() != 0) {
            // When the "html" client property holds a View, that View renders the text instead of
            // paintText.
            View v = (View)c.getClientProperty("html");

            if (v != null) {
                v.paint(g, textRect);
            } else {
                paintText(g, b, textRect, text);
            }
        }

        // Restores the saved color and hints.
        g2.setColor(color);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, textAntialiasing);
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        Dimension prefSize = super.getPreferredSize(c);
        // The height is replaced outright regardless of content; only the width keeps the base
        // size, plus the gap.
        prefSize.height = uiScheme.getFSinPixels(BUTTON_HEIGHT);
        prefSize.width += uiScheme.getFSinPixels(BUTTON_WIDTH_GAP);
        return prefSize;
    }
}
