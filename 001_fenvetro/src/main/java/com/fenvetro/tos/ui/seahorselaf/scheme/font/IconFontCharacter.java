/*
 * Maps each named icon to a one-character string of the icon font, built once in the constructor.
 */
package com.fenvetro.tos.ui.seahorselaf.scheme.font;

/**
 * Icon glyphs of the Seahorse icon font ({@link BaseFontUtil#ICON_FONT}).
 */
public enum IconFontCharacter {
    CLOSE('#'),
    MINIMIZE('$'),
    /**
     * These two constants reuse the characters of CLOSE and MINIMIZE, so each pair draws the same
     * glyph.
     */
    SCHWAB_LOGIN_CLOSE('#'),
    SCHWAB_LOGIN_MINIMIZE('$'),
    ARROW_DOWN('\''),
    ARROW_UP('(');

    private final String stringValue;

    IconFontCharacter(char character) {
        this.stringValue = Character.toString(character);
    }

    public String getStringValue() {
        return stringValue;
    }
}
