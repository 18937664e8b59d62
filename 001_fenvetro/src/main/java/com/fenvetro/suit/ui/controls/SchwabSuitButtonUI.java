/*
 * Styles suit buttons through the inherited button UI base, taking every color, size and font from
 * the shared UI scheme singleton. The base calls the resolve methods with the component being
 * styled. A suit button supplies its type, which is mapped to a scheme color entry, and it may
 * also supply its own size scheme. Any other component falls back to the secondary colors and the
 * scheme's default button size scheme. Borders are built from the chosen color and size schemes
 * through the context's font-size converter, so border dimensions follow that converter.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.suit.ui.ControlsUtil;
import com.fenvetro.suit.ui.scheme.SchwabUIScheme;
import com.fenvetro.tos.ui.seahorselaf.commonui.border.SchwabBorders;
import com.fenvetro.tos.ui.seahorselaf.commonui.button.AbstractSeahorseButtonUI;
import com.fenvetro.tos.ui.seahorselaf.scheme.color.scheme.schwab.SchwabColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ButtonColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.ButtonSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.util.SeahorseUIUtil;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Seahorse UI for {@code Button}.
 */
public class SchwabSuitButtonUI extends AbstractSeahorseButtonUI {

    /**
     * Scheme read by every default and lookup below; it comes from the same getInstance call as
     * the scheme wrapped in the context handed to the superclass.
     */
    private final SchwabUIScheme uiScheme;

    public SchwabSuitButtonUI() {
        // The context has to be passed in the super call because that call runs first; the
        // inherited uiContext is what createBorder later reads its font-size converter from.
        super(new SuitUIContext(SchwabUIScheme.getInstance()));
        this.uiScheme = SchwabUIScheme.getInstance();
    }

    @Override
    protected Border createBorder(ButtonColorScheme colorScheme, ButtonSizeScheme sizeScheme) {
        return SchwabBorders.createButtonBorder(uiContext.getFontSizeConverter(), colorScheme, sizeScheme);
    }

    @Override
    protected ButtonColorScheme resolveColorScheme(JComponent component) {
        // Components that are not suit buttons, such as plain JButtons, get the default secondary
        // colors.
        if (component instanceof SchwabSuitButton) {
            return getColorScheme(((SchwabSuitButton) component).getType());
        }
        return getDefaultColorScheme();
    }

    @Override
    protected ButtonSizeScheme resolveSizeScheme(JComponent component) {
        if (component instanceof SchwabSuitButton) {
            ButtonSizeScheme sizeScheme = ((SchwabSuitButton) component).getSizeScheme();
            // A null size scheme on the button means no override, so the scheme's default button
            // size applies.
            if (sizeScheme != null) return sizeScheme;
        }
        return getDefaultSizeScheme();
    }

    @Override
    protected Font getDefaultFont() {
        return ControlsUtil.getFont(uiScheme, uiScheme.getColorScheme().getButtonFontStyle());
    }

    @Override
    protected ButtonColorScheme getDefaultColorScheme() {
        return uiScheme.getColorScheme().getButtonColorScheme(SchwabColorScheme.Button.SECONDARY);
    }

    @Override
    protected ButtonSizeScheme getDefaultSizeScheme() {
        return uiScheme.getSizeScheme().getButtonSizeScheme();
    }

    @Override
    protected void applyFontSettings(JComponent j) {
        SeahorseUIUtil.installFont(j, getDefaultFont());
    }

    private ButtonColorScheme getColorScheme(SchwabSuitButton.Type buttonType) {
        // The combo arrow takes its colors from the combo box color scheme; getColorType would
        // otherwise map it to the shared ICON entry.
        if (buttonType == SchwabSuitButton.Type.COMBOBOX_ARROW_ICON) {
            return uiScheme.getColorScheme().getComboBoxColorScheme().getArrowButtonColorScheme();
        } else {
            return uiScheme.getColorScheme().getButtonColorScheme(getColorType(buttonType));
        }
    }

    /**
     * Maps a button type to a color entry, for example PRIMARY_GREEN to PRIMARY_GREEN. ICON and
     * COMBOBOX_ARROW_ICON both map to ICON, and any type not listed falls to SECONDARY.
     */
    private static SchwabColorScheme.Button getColorType(SchwabSuitButton.Type buttonType) {
        switch (buttonType) {
            case PRIMARY_BLUE:
                return SchwabColorScheme.Button.PRIMARY_BLUE;
            case PRIMARY_BROWN:
                return SchwabColorScheme.Button.PRIMARY_BROWN;
            case PRIMARY_GREEN:
                return SchwabColorScheme.Button.PRIMARY_GREEN;
            case ICON:
            case COMBOBOX_ARROW_ICON:
                return SchwabColorScheme.Button.ICON;
            default:
                return SchwabColorScheme.Button.SECONDARY;
        }
    }
}
