/*
 * Renders popup menus with the popup color and size schemes of the SchwabUIScheme singleton,
 * whatever the component. The background is drawn with standard rounding and the arc multiplier
 * from the size scheme. The border combines the popup colors with the combo box color scheme.
 * fixInsets is overridden as a no-op, so the base class leaves popup insets alone.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.suit.ui.scheme.SchwabUIScheme;
import com.fenvetro.tos.ui.seahorselaf.Rounding;
import com.fenvetro.tos.ui.seahorselaf.SeahorseDrawing;
import com.fenvetro.tos.ui.seahorselaf.commonui.border.SchwabBorders;
import com.fenvetro.tos.ui.seahorselaf.commonui.menu.AbstractSeahorsePopupMenuUI;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ComboBoxColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.PopupColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.PopupMenuSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.scale.FontSizeConverter;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

public class SchwabSuitPopupMenuUI extends AbstractSeahorsePopupMenuUI {
    private final SchwabUIScheme uiScheme = SchwabUIScheme.getInstance();

    public SchwabSuitPopupMenuUI() {
        super(new SuitUIContext(SchwabUIScheme.getInstance()));
    }

    @Override
    protected void paintBackground(Graphics g, JComponent c) {
        PopupMenuSizeScheme sizeScheme = resolveSizeScheme(c);
        // The arc size comes from the size scheme's popup arc multiplier, scaled through the
        // context's font size converter.
        SeahorseDrawing.drawBackground(g, c, c.getBackground(),
            uiContext.getFontSizeConverter(), Rounding.STANDARD, sizeScheme.getPopupArcMultiplier());
    }

    @Override
    protected Border createBorder(JComponent c) {
        FontSizeConverter fontSizeConverter = uiContext.getFontSizeConverter();
        PopupColorScheme colorScheme = resolveColorScheme(c);
        // The combo box colors are passed to the border too, so popup borders follow combo box
        // styling.
        ComboBoxColorScheme comboBoxColorScheme = uiScheme.getColorScheme().getComboBoxColorScheme();
        PopupMenuSizeScheme sizeScheme = resolveSizeScheme(c);
        return SchwabBorders.createPopupMenuBorder(fontSizeConverter, colorScheme, comboBoxColorScheme, sizeScheme);
    }

    @Override
    protected PopupColorScheme resolveColorScheme(JComponent component) {
        // Every popup gets the same scheme; the component argument is ignored.
        return uiScheme.getColorScheme().getPopupColorScheme();
    }

    @Override
    protected PopupMenuSizeScheme resolveSizeScheme(JComponent component) {
        return uiScheme.getSizeScheme().getPopupMenuSizeScheme();
    }

    /**
     * An empty override stops the base class from adjusting the popup's insets.
     */
    @Override
    protected void fixInsets(JPopupMenu popup) {
        // nothing
    }
}
