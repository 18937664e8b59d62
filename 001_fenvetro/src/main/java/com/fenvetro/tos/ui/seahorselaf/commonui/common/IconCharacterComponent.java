package com.fenvetro.tos.ui.seahorselaf.commonui.common;

import com.fenvetro.tos.ui.seahorselaf.scheme.font.IconFontCharacter;

/**
 * A control that shows a glyph of the icon font.
 */
public interface IconCharacterComponent {

    void setIconCharacter(IconFontCharacter iconFontCharacter);
}
