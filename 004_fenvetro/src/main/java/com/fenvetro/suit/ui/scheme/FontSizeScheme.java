/*
 * Lists five font size presets, each pairing a display name with a normal font size, a smaller
 * font size and a row height, and finds a preset by its display name.
 */
package com.fenvetro.suit.ui.scheme;

public enum FontSizeScheme {
    /**
     * Arguments come in order: name, normal size, small size, row height. For example, MEDIUM
     * gives 13, 12 and 18.
     */
    SMALL("Small", 11, 10, 16),
    MEDIUM("Medium", 13, 12, 18),
    LARGE("Large", 15, 14, 20),
    XL("XL", 18, 16, 23),
    XXL("XXL", 21, 19, 26);

    private final String schemeName;
    private final float ordinalFontSize;
    private final float smallFontSize;
    private final int rowHeight;

    FontSizeScheme(String schemeName, float ordinalFontSize, float smallFontSize, int rowHeight) {
        this.schemeName = schemeName;
        this.ordinalFontSize = ordinalFontSize;
        this.smallFontSize = smallFontSize;
        this.rowHeight = rowHeight;
    }

    public float getOrdinalFontSize() {
        return ordinalFontSize;
    }

    public float getSmallFontSize() {
        return smallFontSize;
    }

    public int getRowHeight() {
        return rowHeight;
    }

    /**
     * Uses an exact, case-sensitive String.equals match, so "Medium" finds MEDIUM while "medium",
     * an unknown name or null all return null.
     */
    public static FontSizeScheme lookupByFontSchemeName(String schemeName) {
        if (schemeName != null) {
            for (FontSizeScheme fsScheme : FontSizeScheme.values()) {
                if (fsScheme.schemeName.equals(schemeName)) {
                    return fsScheme;
                }
            }
        }
        return null;
    }
}
