/*
 * Paints Seahorse buttons as a rounded fill that follows the button model, then lets BasicButtonUI
 * draw text and icon on top. installUI sets the subclass font, the scheme foreground, a non-opaque
 * and rollover-enabled state and a scheme border. getPreferredSize applies the size scheme, and a
 * listener added in installListeners rebuilds the border when the size-scheme client property
 * changes.
 */
package com.fenvetro.tos.ui.seahorselaf.commonui.button;

import com.fenvetro.tos.ui.seahorselaf.SeahorseDrawing;
import com.fenvetro.tos.ui.seahorselaf.commonui.common.UIContext;
import com.fenvetro.tos.ui.seahorselaf.commonui.schwab.SchwabUIDefaults;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ButtonColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.ButtonSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.util.SeahorseUIHints;
import com.fenvetro.tos.ui.seahorselaf.util.SeahorseUIUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.LookAndFeel;
import javax.swing.border.Border;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Base UI of the Seahorse buttons: a rounded background in the color of the button's state
 * (normal, hovered, pressed), the border and the sizes of the button's schemes.
 */
public abstract class AbstractSeahorseButtonUI extends BasicButtonUI {

    /**
     * Property name the listener below watches; any change to it rebuilds the border and relays
     * the button out.
     */
    private static final String SIZE_SCHEME_PROPERTY = "sizeSchemeGetter";

    protected final UIContext uiContext;

    /**
     * Added in installListeners and removed in uninstallListeners. Revalidate follows the border
     * change because the border's insets feed the preferred size.
     */
    private final PropertyChangeListener sizeSchemeListener = e -> {
        if (SIZE_SCHEME_PROPERTY.equals(e.getPropertyName())) {
            AbstractButton button = (AbstractButton) e.getSource();
            installBorder(button);
            button.revalidate();
            button.repaint();
        }
    };

    protected AbstractSeahorseButtonUI(UIContext uiContext) {
        this.uiContext = uiContext;
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        AbstractButton button = (AbstractButton) c;
        applyFontSettings(button);
        button.setForeground(resolveColorScheme(button).getForegroundColor());
        // LookAndFeel.installProperty leaves properties the application set explicitly alone.
        // Non-opaque keeps the basic UI from filling a rectangle behind the rounded background
        // painted in paint.
        LookAndFeel.installProperty(button, "opaque", Boolean.FALSE);
        // Rollover must be on for the model to report hover, which getBackground needs for the
        // hover color.
        LookAndFeel.installProperty(button, "rolloverEnabled", Boolean.TRUE);
        installBorder(button);
    }

    @Override
    protected void installListeners(AbstractButton b) {
        super.installListeners(b);
        b.addPropertyChangeListener(sizeSchemeListener);
    }

    @Override
    protected void uninstallListeners(AbstractButton b) {
        b.removePropertyChangeListener(sizeSchemeListener);
        super.uninstallListeners(b);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        AbstractButton button = (AbstractButton) c;
        // The fill goes onto the caller's graphics before anything else, so the text and icon land
        // on top of it.
        SeahorseDrawing.drawRoundedBackground(g, c, getBackground(button, resolveColorScheme(c)),
            uiContext.getFontSizeConverter(), SchwabUIDefaults.BORDER_ARC_MULTIPLIER);
        // A copy carries the rendering hints so they do not leak to the caller; the finally block
        // disposes it even if painting throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            SeahorseUIHints.tuneGraphics(g2);
            super.paint(g2, c);
        } finally {
            g2.dispose();
        }
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        ButtonSizeScheme sizeScheme = resolveSizeScheme(c);
        return SeahorseUIUtil.applySize(super.getPreferredSize(c), uiContext.getFontSizeConverter(),
            sizeScheme.getHeight(), sizeScheme.getWidth());
    }

    protected abstract Border createBorder(ButtonColorScheme colorScheme, ButtonSizeScheme sizeScheme);

    protected abstract ButtonColorScheme resolveColorScheme(JComponent component);

    protected abstract ButtonSizeScheme resolveSizeScheme(JComponent component);

    protected abstract Font getDefaultFont();

    protected abstract ButtonColorScheme getDefaultColorScheme();

    protected abstract ButtonSizeScheme getDefaultSizeScheme();

    protected abstract void applyFontSettings(JComponent component);

    // ==================== private methods ====================

    private void installBorder(AbstractButton button) {
        Border border = button.getBorder();
        // Only an absent border or one the look and feel installed (a UIResource) is replaced;
        // wrapping the new one in BorderUIResource keeps it replaceable on the next size-scheme
        // change.
        if (border == null || border instanceof UIResource) {
            button.setBorder(new BorderUIResource(createBorder(resolveColorScheme(button), resolveSizeScheme(button))));
        }
    }

    private static Color getBackground(AbstractButton button, ButtonColorScheme colorScheme) {
        ButtonModel model = button.getModel();
        // Pressed is checked first and needs the model both armed and pressed, so dragging off a
        // held button drops to hover or normal. Hover needs the button enabled; a disabled button
        // shows the normal background.
        if (model.isArmed() && model.isPressed()) {
            return colorScheme.getPressedBackgroundColor();
        } else if (model.isRollover() && button.isEnabled()) {
            return colorScheme.getHoverBackgroundColor();
        }
        return colorScheme.getBackgroundColor();
    }
}
