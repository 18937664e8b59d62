/*
 * Renders text fields with fonts, colors and sizes from the SchwabUIScheme singleton. The color
 * scheme is chosen per component: error state first, then COMBOBOX_EDITOR fields take the combo
 * box editor scheme, and the rest take the normal text input scheme. The size scheme is the
 * field's own when set. The border arc is a fixed default, and the right-icon hooks are no-ops, so
 * no right icon button is installed.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.suit.ui.ControlsUtil;
import com.fenvetro.suit.ui.scheme.SchwabUIScheme;
import com.fenvetro.tos.ui.seahorselaf.commonui.border.SchwabBorders;
import com.fenvetro.tos.ui.seahorselaf.commonui.schwab.SchwabUIDefaults;
import com.fenvetro.tos.ui.seahorselaf.commonui.textinput.AbstractSeahorseTextFieldUI;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.TextInputColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.TextInputSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.util.SeahorseUIUtil;
import com.fenvetro.tos.ui.seahorselaf.util.validator.ErrorProne;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

public class SchwabSuitTextFieldUI extends AbstractSeahorseTextFieldUI {
    private final SchwabUIScheme uiScheme = SchwabUIScheme.getInstance();

    public SchwabSuitTextFieldUI() {
        super(new SuitUIContext(SchwabUIScheme.getInstance()));
    }

    @Override
    protected Border createBorder(JTextComponent component) {
        // Built from the inherited colorScheme field, so the border matches the scheme current
        // when it is created.
        return SchwabBorders.createTextInputBorder(uiContext.getFontSizeConverter(), colorScheme);
    }

    @Override
    protected Font getDefaultFont() {
        return ControlsUtil.getFont(uiScheme, Font.PLAIN);
    }

    @Override
    protected TextInputColorScheme getDefaultColorScheme() {
        return uiScheme.getColorScheme().getTextInputColorScheme();
    }

    @Override
    protected TextInputSizeScheme getDefaultSizeScheme() {
        return uiScheme.getSizeScheme().getTextInputSizeScheme();
    }

    @Override
    protected void applyFontSettings(JTextComponent component) {
        // The plain default font is installed through SeahorseUIUtil rather than set directly.
        SeahorseUIUtil.installFont(component, getDefaultFont());
    }

    @Override
    protected TextInputColorScheme resolveColorScheme(JComponent component) {
        // Error is tested before type, so a combo box editor in error state shows the error
        // scheme.
        if (component instanceof ErrorProne && ((ErrorProne)component).isErrorState()) {
            return uiScheme.getColorScheme().getTextInputErrorColorScheme();
        } else if (component instanceof SchwabSuitTextField) {
            SchwabSuitTextField.Type type = ((SchwabSuitTextField)component).getType();
            switch (type) {
                case COMBOBOX_EDITOR:
                    // Editor fields take their colors from the combo box scheme so they blend into
                    // the combo box.
                    return uiScheme.getColorScheme().getComboBoxColorScheme().getEditorTextInputColorScheme();
                case PRIMARY:
                default:
                    return uiScheme.getColorScheme().getTextInputColorScheme();
            }
        } else {
            return getDefaultColorScheme();
        }
    }

    @Override
    protected TextInputSizeScheme resolveSizeScheme(JComponent component) {
        if (component instanceof SchwabSuitTextField) {
            TextInputSizeScheme sizeScheme = ((SchwabSuitTextField)component).getSizeScheme();
            if (sizeScheme != null) {
                // A non-null per-field scheme wins; null falls back to the default.
                return sizeScheme;
            } else {
                return getDefaultSizeScheme();
            }
        } else {
            return getDefaultSizeScheme();
        }
    }

    @Override
    protected float getBorderArcMultiplier(JComponent component) {
        // The same arc is used for every component.
        return SchwabUIDefaults.BORDER_ARC_MULTIPLIER;
    }

    @Override
    protected void installRightIconButton(Icon icon) {
        // Nothing, schwab input does not use right Icon
    }

    @Override
    protected void updateRightIconTooltip() {
        // Nothing, schwab input does not use right Icon
    }
}
