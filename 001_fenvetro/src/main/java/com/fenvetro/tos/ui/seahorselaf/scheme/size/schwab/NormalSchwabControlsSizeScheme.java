/*
 * Fills each size field of the base scheme with the values for normal density, all in font-size
 * units. Everything is done in the constructor. Two instances are shared between controls, so a
 * combo box's parts match the plain controls exactly.
 */
package com.fenvetro.tos.ui.seahorselaf.scheme.size.schwab;

import com.fenvetro.tos.ui.seahorselaf.commonui.schwab.SchwabUIDefaults;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.ButtonSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.ComboBoxSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.InsetsSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.LabelSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.MenuItemSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.PopupMenuSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.ProgressBarSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.TextInputSizeScheme;

/**
 * Sizes of the Schwab controls of normal density (font-size units).
 */
public class NormalSchwabControlsSizeScheme extends SchwabControlsSizeScheme {

    private static final float CONTROL_HEIGHT = 2.6f;
    private static final float ICON_BUTTON_SIZE = 2f;

    public NormalSchwabControlsSizeScheme() {
        // This single icon button scheme is a 2 by 2 square with no padding, about 26 pixels a
        // side at MEDIUM. It serves both as the ICON button entry and as the combo box arrow
        // button.
        ButtonSizeScheme iconButtonSizeScheme = new ButtonSizeScheme(ICON_BUTTON_SIZE, ICON_BUTTON_SIZE, 0);
        // The plain text input and the combo box editor use this same instance. Both are therefore
        // 2.6 high, 34 pixels at MEDIUM, with no fixed width.
        TextInputSizeScheme inputSizeScheme = new TextInputSizeScheme(CONTROL_HEIGHT, null);

        buttonSizeScheme = new ButtonSizeScheme(CONTROL_HEIGHT, null, 1.5f);
        buttonSizeSchemes.put(Button.ICON, iconButtonSizeScheme);
        comboBoxInsideBorderInsets = new InsetsSizeScheme(0, 0, 0, 0.2f);
        // The null gap leaves the space between the editor and the arrow button unset.
        comboBoxSizeScheme = new ComboBoxSizeScheme(inputSizeScheme, iconButtonSizeScheme, null);
        comboBoxRendererSizeScheme = new LabelSizeScheme(0, 0.5f, 0, 0.5f);
        labelSizeScheme = new LabelSizeScheme(0, 0, 0, 0);
        menuItemSizeScheme = new MenuItemSizeScheme(2.2f);
        popupMenuSizeScheme = new PopupMenuSizeScheme(SchwabUIDefaults.BORDER_ARC_MULTIPLIER);
        progressBarSizeScheme = new ProgressBarSizeScheme(0.8f);
        textInputSizeScheme = inputSizeScheme;
    }
}
