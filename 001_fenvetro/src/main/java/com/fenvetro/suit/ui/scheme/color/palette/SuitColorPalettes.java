/*
 * Defines the dark and bright predefined palettes as constants, each passed through initPalette
 * when the class loads so it is set up against the shared PALETTES map.
 */
package com.fenvetro.suit.ui.scheme.color.palette;

import com.fenvetro.tos.ui.seahorselaf.scheme.color.palette.BrightColorPalette;
import com.fenvetro.tos.ui.seahorselaf.scheme.color.palette.DarkColorPalette;
import com.fenvetro.tos.ui.seahorselaf.scheme.color.palette.PredefinedColorPalette;

import java.util.HashMap;
import java.util.Map;

public class SuitColorPalettes {
    /**
     * This must stay above DARK and BRIGHT because static fields initialise in source order; below
     * them, initPalette would receive a null map.
     */
    public static final Map<String, PredefinedColorPalette> PALETTES = new HashMap<>();

    public static final PredefinedColorPalette DARK = initPalette(new DarkColorPalette());
    public static final PredefinedColorPalette BRIGHT = initPalette(new BrightColorPalette());

    // ==================== private static ====================

    private static PredefinedColorPalette initPalette(PredefinedColorPalette palette) {
        palette.initAndAddToMap(PALETTES);
        return palette;
    }

    private SuitColorPalettes() {}
}
