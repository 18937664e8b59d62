package com.fenvetro.tos.ui.font;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

/**
 * The Schwab font: registered from the look and feel's resources when they hold it.
 */
public class SchwabFontUtil {

    private static final String RESOURCE_FONT = "/resources/graphics/font/schwab.ttf";

    private static boolean loaded;
    @Nullable
    private static String fontFamily;

    private SchwabFontUtil() {
    }

    /**
     * Returns the family name of the Schwab font, or {@code null} when it is not available.
     */
    @Nullable
    public static synchronized String getSchwabFontFamily() {
        if (!loaded) {
            loaded = true;
            fontFamily = registerFont();
        }
        return fontFamily;
    }

    @Nullable
    private static String registerFont() {
        try (InputStream fontStream = SchwabFontUtil.class.getResourceAsStream(RESOURCE_FONT)) {
            if (fontStream == null) {
                return null;
            }
            Font font = Font.createFont(Font.TRUETYPE_FONT, fontStream);
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
            return font.getFamily();
        } catch (Exception e) {
            return null;
        }
    }
}
