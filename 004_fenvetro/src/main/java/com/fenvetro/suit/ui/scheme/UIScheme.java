/*
 * Bundles a color palette and a font size preset with two fonts loaded from bundled TrueType
 * resources at the preset's normal size, and converts scale factors and base pixel values into
 * pixels for that preset.
 */
package com.fenvetro.suit.ui.scheme;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;

public final class UIScheme {
    private static final String RESOURCE_FONT = "/resources/graphics/font/os.ttf";
    private static final String RESOURCE_FONT_BOLD = "/resources/graphics/font/os-bold.ttf";

    private final ColorScheme colorScheme;
    private final FontSizeScheme fontSizeScheme;
    private final Font ordinalFont;
    private final Font boldFont;
    private final float symbolFontSize;

    public UIScheme(ColorScheme colorScheme, FontSizeScheme fontSizeScheme) throws IOException, FontFormatException {
        this.colorScheme = colorScheme;
        this.fontSizeScheme = fontSizeScheme;
        // Font loading or format errors propagate as IOException or FontFormatException, so no
        // UIScheme is built if either resource fails.
        Font font = Font.createFont(Font.TRUETYPE_FONT, getClass().getResourceAsStream(RESOURCE_FONT));
        ordinalFont = font.deriveFont(fontSizeScheme.getOrdinalFontSize());
        font = Font.createFont(Font.TRUETYPE_FONT, getClass().getResourceAsStream(RESOURCE_FONT_BOLD));
        boldFont = font.deriveFont(Font.BOLD, fontSizeScheme.getOrdinalFontSize());
        // Uses the row height as the symbol size, so MEDIUM gives 18.0.
        symbolFontSize = (float) fontSizeScheme.getRowHeight();
    }

    public ColorScheme getColorScheme() {
        return colorScheme;
    }

    public Font getOrdinalFont() {
        return ordinalFont;
    }

    public Font getBoldFont() {
        return boldFont;
    }

    public float getSymbolFontSize() {
        return symbolFontSize;
    }

    /**
     * Multiplies a factor by the preset's normal size and rounds it. With MEDIUM, a factor of 1.5
     * gives 19.5, which rounds to 20.
     */
    public int getFSinPixels(float fs) {
        return Math.round(fs * fontSizeScheme.getOrdinalFontSize());
    }

    public FontSizeScheme getFontSizeScheme() {
        return fontSizeScheme;
    }

    /**
     * Treats pixels as measured at SMALL's normal size of 11. With LARGE, 22 becomes 22/11 = 2.0,
     * then 2.0 × 15 = 30.
     */
    public int getScaledPixels(int pixels) {
        return getFSinPixels(pixels / FontSizeScheme.SMALL.getOrdinalFontSize());
    }
}
