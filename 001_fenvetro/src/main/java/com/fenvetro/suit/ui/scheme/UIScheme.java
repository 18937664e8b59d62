/*
 * Holds a color scheme and a scale scheme and builds three fonts from them at construction: a
 * regular font and a bold font loaded from bundled TrueType resources at the scale's regular size,
 * and an icon font. Static helpers turn a scale scheme into icon and small font sizes by adding
 * the scale's offset from SMALL to fixed base sizes. Instance helpers convert font-size
 * multipliers and pixel counts into pixels for the current scale.
 */
package com.fenvetro.suit.ui.scheme;

import com.fenvetro.suit.ui.scheme.color.ColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.font.BaseFontUtil;
import com.fenvetro.tos.ui.seahorselaf.scheme.scale.ScaleScheme;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;

public class UIScheme {
    private static final String RESOURCE_FONT = "/resources/graphics/font/os.ttf";
    private static final String RESOURCE_FONT_BOLD = "/resources/graphics/font/os-bold.ttf";

    private static final int BASE_SMALL_FONT_SIZE = 10;
    private static final int BASE_ICON_FONT_SIZE = 16;

    private final ColorScheme colorScheme;
    protected final ScaleScheme scaleScheme;
    private final Font ordinalFont;
    private final Font boldFont;
    private final Font iconFont;

    public UIScheme(ColorScheme colorScheme, ScaleScheme scaleScheme) throws IOException, FontFormatException {
        this.colorScheme = colorScheme;
        this.scaleScheme = scaleScheme;
        // Try-with-resources closes both streams after the fonts are created, and also when
        // createFont throws.
        try (
            InputStream fontStream = getClass().getResourceAsStream(RESOURCE_FONT);
            InputStream fontBoldStream = getClass().getResourceAsStream(RESOURCE_FONT_BOLD)
        ) {
            assert fontStream != null;
            assert fontBoldStream != null;
            Font font = Font.createFont(Font.TRUETYPE_FONT, fontStream);
            ordinalFont = font.deriveFont(scaleScheme.getRegularFontSize());
            font = Font.createFont(Font.TRUETYPE_FONT, fontBoldStream);
            boldFont = font.deriveFont(Font.BOLD, scaleScheme.getRegularFontSize());
            // createIconFont can be overridden and is called here, at a point where a subclass's
            // own fields are not yet assigned.
            iconFont = createIconFont();
        }
    }

    protected Font createIconFont() {
        return BaseFontUtil.ICON_FONT
            .deriveFont(getIconFontSize(scaleScheme));
    }

    public static float getIconFontSize(ScaleScheme scaleScheme) {
        return getCustomFontSize(scaleScheme, UIScheme.BASE_ICON_FONT_SIZE);
    }

    public static float getSmallFontSize(ScaleScheme scaleScheme) {
        float fontSize = getCustomFontSize(scaleScheme, UIScheme.BASE_SMALL_FONT_SIZE);
        // Scales at or after XL in declaration order get a font one point smaller.
        if (scaleScheme.ordinal() >= ScaleScheme.XL.ordinal()) {
            fontSize -= 1f;
        }
        return fontSize;
    }

    private static float getCustomFontSize(ScaleScheme scaleScheme, int baseCustomFontSize) {
        // Both sizes are rounded before subtracting, so the offset is in whole points. For
        // example, if the scheme's regular size rounded to 14 and SMALL's to 12, an icon base of
        // 16 would become 18.
        int regularFontSize = Math.round(scaleScheme.getRegularFontSize());
        int baseRegularFontSize = Math.round(ScaleScheme.SMALL.getRegularFontSize());
        return baseCustomFontSize + (regularFontSize - baseRegularFontSize);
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

    public Font getIconFont() {
        return iconFont;
    }

    public int getFSinPixels(float fs) {
        return scaleScheme.convertFontSizeToPixels(fs);
    }

    public ScaleScheme getScaleScheme() {
        return scaleScheme;
    }

    public int getScaledPixels(int pixels) {
        // Treats the pixel count as measured at SMALL scale. Dividing it by SMALL's regular font
        // size gives a multiplier, which the current scale converts back to pixels.
        return getFSinPixels(pixels / ScaleScheme.SMALL.getRegularFontSize());
    }
}
