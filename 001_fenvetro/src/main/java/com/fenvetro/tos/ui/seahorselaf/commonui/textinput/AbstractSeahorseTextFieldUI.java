/*
 * Sets up Seahorse text fields. installUI applies the subclass font, turns opacity off and applies
 * the color scheme; paintSafely draws the rounded background before the text; getPreferredSize
 * applies the size scheme. The color scheme is resolved again whenever the text-validity client
 * property changes, so colors and border follow that state through resolveColorScheme, while a
 * size-scheme change only relays the field out.
 */
package com.fenvetro.tos.ui.seahorselaf.commonui.textinput;

import com.fenvetro.tos.ui.seahorselaf.SeahorseDrawing;
import com.fenvetro.tos.ui.seahorselaf.commonui.common.UIContext;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.TextInputColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.TextInputSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.util.SeahorseUIHints;
import com.fenvetro.tos.ui.seahorselaf.util.SeahorseUIUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.LookAndFeel;
import javax.swing.border.Border;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * Base UI of the Seahorse text fields: a rounded background and border in the colors of the field's color scheme
 * (its error scheme while the field is in error state), the height of its size scheme.
 */
public abstract class AbstractSeahorseTextFieldUI extends BasicTextFieldUI {

    private static final String SIZE_SCHEME_PROPERTY = "sizeSchemeGetter";
    private static final String TEXT_VALID_PROPERTY = "textFieldTextValid";

    protected final UIContext uiContext;
    /**
     * Last resolved scheme, refreshed at install and on each validity change.
     */
    protected TextInputColorScheme colorScheme;

    protected AbstractSeahorseTextFieldUI(UIContext uiContext) {
        this.uiContext = uiContext;
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        JTextComponent component = (JTextComponent) c;
        applyFontSettings(component);
        // Non-opaque keeps BasicTextUI from filling the full rectangle; the rounded fill is drawn
        // in paintSafely instead.
        LookAndFeel.installProperty(component, "opaque", Boolean.FALSE);
        applyColorScheme(component);
    }

    @Override
    protected void paintSafely(Graphics g) {
        JTextComponent component = getComponent();
        // Uses the component's current background, which applyColorScheme sets from the scheme
        // unless the application chose its own.
        SeahorseDrawing.drawRoundedBackground(g, component, component.getBackground(),
            uiContext.getFontSizeConverter(), getBorderArcMultiplier(component));
        // Tunes the passed graphics directly, so the hints also apply to everything super paints
        // in this call.
        SeahorseUIHints.tuneGraphics(g);
        super.paintSafely(g);
    }

    @Override
    protected void propertyChange(PropertyChangeEvent e) {
        // BasicTextUI forwards the field's property changes here; super keeps its standard
        // handling.
        super.propertyChange(e);
        if (SIZE_SCHEME_PROPERTY.equals(e.getPropertyName())) {
            getComponent().revalidate();
        } else if (TEXT_VALID_PROPERTY.equals(e.getPropertyName())) {
            applyColorScheme(getComponent());
            // Repaint shows the new colors and border at once.
            getComponent().repaint();
        }
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        TextInputSizeScheme sizeScheme = resolveSizeScheme(c);
        return SeahorseUIUtil.applySize(super.getPreferredSize(c), uiContext.getFontSizeConverter(),
            sizeScheme.getHeight(), sizeScheme.getWidth());
    }

    protected abstract Border createBorder(JTextComponent component);

    protected abstract void applyFontSettings(JTextComponent component);

    protected abstract Font getDefaultFont();

    protected abstract TextInputColorScheme getDefaultColorScheme();

    protected abstract TextInputSizeScheme getDefaultSizeScheme();

    protected abstract TextInputColorScheme resolveColorScheme(JComponent component);

    protected abstract TextInputSizeScheme resolveSizeScheme(JComponent component);

    protected abstract float getBorderArcMultiplier(JComponent component);

    /**
     * Puts a button with the icon at the right end of the field.
     */
    protected abstract void installRightIconButton(Icon icon);

    /**
     * Brings the tooltip of the right icon button in line with the field.
     */
    protected abstract void updateRightIconTooltip();

    // ==================== private methods ====================

    private void applyColorScheme(JTextComponent component) {
        colorScheme = resolveColorScheme(component);
        // Colors are replaced only when missing or from the look and feel, and are wrapped in
        // ColorUIResource so the next validity change can replace them again; an application color
        // survives every change.
        if (component.getBackground() == null || component.getBackground() instanceof UIResource) {
            component.setBackground(new ColorUIResource(colorScheme.getBackgroundColor()));
        }
        if (component.getForeground() == null || component.getForeground() instanceof UIResource) {
            component.setForeground(new ColorUIResource(colorScheme.getForegroundColor()));
            // The caret follows the foreground, and only when the foreground itself was replaced.
            component.setCaretColor(new ColorUIResource(colorScheme.getForegroundColor()));
        }
        Border border = component.getBorder();
        // Same rule for the border: the BorderUIResource wrapper marks it as replaceable next
        // time.
        if (border == null || border instanceof UIResource) {
            component.setBorder(new BorderUIResource(createBorder(component)));
        }
    }
}
