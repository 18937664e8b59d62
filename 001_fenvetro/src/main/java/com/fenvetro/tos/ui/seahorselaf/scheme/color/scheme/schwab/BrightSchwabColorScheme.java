/*
 * Schwab control colors built entirely from the given palette; the class adds nothing to
 * SchwabColorScheme.
 */
package com.fenvetro.tos.ui.seahorselaf.scheme.color.scheme.schwab;

import com.fenvetro.tos.ui.seahorselaf.scheme.color.palette.PredefinedColorPalette;

/**
 * Schwab controls of the bright theme.
 */
public class BrightSchwabColorScheme extends SchwabColorScheme {

    public BrightSchwabColorScheme(PredefinedColorPalette palette) {
        super(palette);
    }
}
