package com.fenvetro.tos.ui.seahorselaf.commonui.schwab;

import com.fenvetro.tos.ui.seahorselaf.commonui.common.IconCharacterComponent;
import com.fenvetro.tos.ui.seahorselaf.scheme.font.IconFontCharacter;

import javax.swing.JButton;

/**
 * The arrow of the Schwab combo boxes: down, and up while the popup is open.
 */
public class SchwabComboBoxUtil {

    private SchwabComboBoxUtil() {
    }

    public static IconFontCharacter getArrowIcon(boolean pressed) {
        return pressed ? IconFontCharacter.ARROW_UP : IconFontCharacter.ARROW_DOWN;
    }

    public static void updateArrowIcon(JButton arrowButton, boolean pressed) {
        if (arrowButton instanceof IconCharacterComponent) {
            ((IconCharacterComponent) arrowButton).setIconCharacter(getArrowIcon(pressed));
        }
    }
}
