/*
 * Lists the selectable look-and-feel choices, pairing each one with an id string and the dark or
 * bright ColorSpace it belongs to.
 */
package com.fenvetro.suit.ui;

import com.fenvetro.tos.ui.seahorselaf.scheme.color.ColorSpace;

import org.jetbrains.annotations.NonNls;

/**
 * Predefined LAF ids.
 */
@NonNls
public enum PredefinedLafId {
    /**
     * DARK and BRIGHT use a fully qualified class name as their id, while every other constant
     * uses its own constant name.
     */
    DARK("com.fenvetro.tos.ui.user.plaf.TosDarkLookAndFeel", ColorSpace.DARK),
    BRIGHT("com.fenvetro.tos.ui.user.plaf.TosBrightLookAndFeel", ColorSpace.BRIGHT),

    HIGH_CONTRAST_DARK("HIGH_CONTRAST_DARK", ColorSpace.DARK),
    HIGH_CONTRAST_BRIGHT("HIGH_CONTRAST_BRIGHT", ColorSpace.BRIGHT),
    OLD_TOS("OLD_TOS", ColorSpace.DARK),
    CHINESE_DARK("CHINESE_DARK", ColorSpace.DARK),
    CHINESE_BRIGHT("CHINESE_BRIGHT", ColorSpace.BRIGHT),


    SSE_BRIGHT("SSE_BRIGHT", ColorSpace.BRIGHT);

    private final String id;
    private final ColorSpace colorSpace;

    PredefinedLafId(String id, ColorSpace colorSpace) {
        this.id = id;
        this.colorSpace = colorSpace;
    }

    public String getId() {
        return id;
    }

    public ColorSpace getColorSpace() {
        return colorSpace;
    }
}
