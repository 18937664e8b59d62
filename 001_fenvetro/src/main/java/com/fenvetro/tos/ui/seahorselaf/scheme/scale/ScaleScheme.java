/*
 * Lists the application scales, each with a display name and a regular font size. It turns
 * font-size units into pixels by multiplying by that size and rounding, and it finds a scale from
 * its display name.
 */
package com.fenvetro.tos.ui.seahorselaf.scheme.scale;

import org.jetbrains.annotations.Nullable;

/**
 * Scale of the application (zacinst.ini {@code application.lafsize}): the regular font size every size is measured in.
 */
public enum ScaleScheme implements FontSizeConverter {
    SMALL("Small", 11),
    MEDIUM("Medium", 13),
    LARGE("Large", 15),
    XL("XL", 18),
    XXL("XXL", 21);

    private final String schemeName;
    private final float regularFontSize;

    ScaleScheme(String schemeName, float regularFontSize) {
        this.schemeName = schemeName;
        this.regularFontSize = regularFontSize;
    }

    public float getRegularFontSize() {
        return regularFontSize;
    }

    @Override
    public int convertFontSizeToPixels(float fs) {
        // Math.round rounds halves up. At MEDIUM, 2.6 × 13 = 33.8 gives 34 pixels; at SMALL, 0.5 ×
        // 11 = 5.5 gives 6.
        return Math.round(fs * regularFontSize);
    }

    @Nullable
    public static ScaleScheme lookupByName(@Nullable String schemeName) {
        if (schemeName != null) {
            for (ScaleScheme scaleScheme : values()) {
                // Matching is exact and case-sensitive, so "medium" finds nothing. A null or
                // unknown name returns null, not a default scale.
                if (scaleScheme.schemeName.equals(schemeName)) {
                    return scaleScheme;
                }
            }
        }
        return null;
    }
}
