/*
 * Sets up Seahorse labels. installUI registers the context's property trackers on the label, then
 * applies the subclass font, the color scheme's colors and an empty border whose insets come from
 * the size scheme in pixels. Painting goes through BasicLabelUI on a hint-tuned copy of the
 * graphics, and a change of the size-scheme client property rebuilds the padding and relays the
 * label out.
 */
package com.fenvetro.tos.ui.seahorselaf.commonui.label;

import com.fenvetro.tos.ui.seahorselaf.commonui.common.UIContext;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ComponentColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.LabelSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.scale.FontSizeConverter;
import com.fenvetro.tos.ui.seahorselaf.util.SeahorseUIHints;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Base UI of the Seahorse labels: colors of the label's color scheme, padding of its size scheme, smooth text.
 */
public abstract class AbstractSeahorseLabelUI extends BasicLabelUI {

    private static final String SIZE_SCHEME_PROPERTY = "sizeSchemeGetter";

    protected final UIContext uiContext;

    protected AbstractSeahorseLabelUI(UIContext uiContext) {
        this.uiContext = uiContext;
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        // Trackers stay on the label for as long as this UI is installed; uninstallUI removes them
        // before super tears down the rest.
        uiContext.getPropertiesTracker().install(c);
        applyFontSettings(c);
        applyColorScheme(c);
        applySizeScheme(c);
    }

    @Override
    public void uninstallUI(JComponent c) {
        uiContext.getPropertiesTracker().uninstall(c);
        super.uninstallUI(c);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            SeahorseUIHints.tuneGraphics(g2);
            super.paint(g2, c);
        } finally {
            g2.dispose();
        }
    }

    /**
     * BasicLabelUI listens to its label through this method, so super handles the standard
     * properties first. Revalidate is needed because the new padding changes the preferred size.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        super.propertyChange(e);
        if (SIZE_SCHEME_PROPERTY.equals(e.getPropertyName())) {
            JLabel label = (JLabel) e.getSource();
            applySizeScheme(label);
            label.revalidate();
        }
    }

    protected void applyColorScheme(JComponent component) {
        ComponentColorScheme colorScheme = resolveColorScheme(component);
        // The foreground is always overwritten. The background is set only when the scheme has
        // one, so a scheme with a null background leaves the label's background as it is.
        component.setForeground(colorScheme.getForegroundColor());
        Color background = colorScheme.getBackgroundColor();
        if (background != null) {
            component.setBackground(background);
        }
    }

    protected abstract Font getDefaultFont();

    protected abstract ComponentColorScheme getDefaultColorScheme();

    protected abstract LabelSizeScheme getDefaultSizeScheme();

    protected abstract void applyFontSettings(JComponent component);

    protected abstract ComponentColorScheme resolveColorScheme(JComponent component);

    protected abstract LabelSizeScheme resolveSizeScheme(JComponent component);

    // ==================== private methods ====================

    private void applySizeScheme(JComponent component) {
        Border border = component.getBorder();
        // An application border is kept; only a missing border or a UIResource one gets the scheme
        // padding. Each inset is converted from font-size units to pixels.
        if (border == null || border instanceof UIResource) {
            LabelSizeScheme sizeScheme = resolveSizeScheme(component);
            FontSizeConverter fontSizeConverter = uiContext.getFontSizeConverter();
            component.setBorder(new BorderUIResource.EmptyBorderUIResource(
                fontSizeConverter.convertFontSizeToPixels(sizeScheme.getTopInset()),
                fontSizeConverter.convertFontSizeToPixels(sizeScheme.getLeftInset()),
                fontSizeConverter.convertFontSizeToPixels(sizeScheme.getBottomInset()),
                fontSizeConverter.convertFontSizeToPixels(sizeScheme.getRightInset())));
        }
    }
}
