/*
 * Maps each icon to the single character that draws it in the Seahorse TrueType font and loads
 * that font once, so callers render getRepresentingString() with FONT.
 */
package com.fenvetro.suit.font;

import java.awt.Font;

/**
 * Icon glyphs of the Seahorse font used by TOS suit.
 */
public enum TosSeahorseIcons {
    HELP('!'), SETTINGS('\"'), CLOSE('#'), MINIMIZE('$'), UNLOCKED('%'), LOCKED('&'), BACKUP('¥');

    /**
     * Loaded during class initialization, after the constants; if the font file is missing or
     * unreadable, loadFont's RuntimeException makes the enum class fail to initialize.
     */
    public static final Font FONT = loadFont();

    public static final String FONT_NAME = "Seahorse";

    private final String representingString;

    private TosSeahorseIcons(final char representingChar) {
        this.representingString = Character.toString(representingChar);
    }

    public String getRepresentingString() {
        return representingString;
    }

    public static Font loadFont() {
        try {
            // The path has no leading slash, so it is resolved relative to this class's package.
            return Font.createFont(Font.TRUETYPE_FONT,
                            TosSeahorseIcons.class.getResourceAsStream("resources/" + FONT_NAME + ".ttf"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
