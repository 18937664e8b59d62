package com.fenvetro.tos.ui.font;

import org.jetbrains.annotations.Nullable;

/**
 * The Schwab font of the look and feel.
 */
public class SchwabFontUtil {

    private SchwabFontUtil() {
    }

    /**
     * Returns the family name of the Schwab font, or {@code null} when it is not available: the font is not
     * shipped, so the suit falls back to its own font.
     */
    @Nullable
    public static String getSchwabFontFamily() {
        return null;
    }
}
