/*
 * Button that shows a single glyph drawn from an icon font, with the ICON button size scheme
 * applied at construction. The glyph font depends on the button type. COMBOBOX_ARROW_ICON uses the
 * combo icon font, and every other type uses the general icon font. setIconCharacter can be called
 * again to swap the glyph, and each call builds a new FontIcon.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.suit.ui.scheme.SchwabUIScheme;
import com.fenvetro.tos.ui.seahorselaf.commonui.common.IconCharacterComponent;
import com.fenvetro.tos.ui.seahorselaf.controls.icon.FontIcon;
import com.fenvetro.tos.ui.seahorselaf.scheme.font.IconFontCharacter;
import com.fenvetro.tos.ui.seahorselaf.scheme.size.schwab.SchwabControlsSizeScheme;

import java.awt.Font;

import javax.swing.Icon;

/**
 * Seahorse {@code Icon Button}.
 */
public class SchwabSuitIconButton extends SchwabSuitButton implements IconCharacterComponent {

    /**
     * Creates an icon button without text.
     *
     * @param iconFontCharacter represents button's icon
     */
    public SchwabSuitIconButton(IconFontCharacter iconFontCharacter) {
        this(SchwabSuitButton.Type.ICON, iconFontCharacter);
    }

    /**
     * Creates an icon button without text.
     *
     * @param type              type of the button
     * @param iconFontCharacter represents button's icon
     */
    public SchwabSuitIconButton(Type type, IconFontCharacter iconFontCharacter) {
        super(type);
        SchwabUIScheme uiScheme = SchwabUIScheme.getInstance();
        // Sets the ICON size entry as the button's size scheme, which the button UI returns from
        // resolveSizeScheme in place of the default.
        setSizeScheme(uiScheme.getSizeScheme().getButtonSizeScheme(SchwabControlsSizeScheme.Button.ICON));
        setIconCharacter(iconFontCharacter);
    }

    public void setIconCharacter(IconFontCharacter iconFontCharacter) {
        SchwabUIScheme uiScheme = SchwabUIScheme.getInstance();
        setIcon(createIcon(iconFontCharacter, uiScheme));
    }

    private Icon createIcon(IconFontCharacter iconFontCharacter, SchwabUIScheme uiScheme) {
        return new FontIcon(iconFontCharacter, getIconFont(uiScheme));
    }

    private Font getIconFont(SchwabUIScheme uiScheme) {
        // type is the inherited field set by super(type), so the glyph font matches the type
        // chosen at construction.
        switch (type) {
            case COMBOBOX_ARROW_ICON:
                return uiScheme.getComboBoxIconFont();
            case ICON:
            default: {
                return uiScheme.getIconFont();
            }
        }
    }

}
