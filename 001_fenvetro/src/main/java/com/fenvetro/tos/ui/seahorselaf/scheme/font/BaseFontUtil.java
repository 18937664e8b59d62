package com.fenvetro.tos.ui.seahorselaf.scheme.font;

import com.fenvetro.suit.font.TosSeahorseIcons;

import java.awt.Font;

/**
 * Base fonts of the look and feel.
 */
public class BaseFontUtil {

    /**
     * The Seahorse icon font, size 1: callers derive the size they need.
     */
    public static final Font ICON_FONT = TosSeahorseIcons.FONT;

    private BaseFontUtil() {
    }
}
