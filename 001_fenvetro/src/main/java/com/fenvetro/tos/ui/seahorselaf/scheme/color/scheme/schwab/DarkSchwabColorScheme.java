/*
 * Schwab control colors built entirely from the given palette, with no additions to
 * SchwabColorScheme.
 */
package com.fenvetro.tos.ui.seahorselaf.scheme.color.scheme.schwab;

import com.fenvetro.tos.ui.seahorselaf.scheme.color.palette.PredefinedColorPalette;

/**
 * Schwab controls of the dark theme.
 */
public class DarkSchwabColorScheme extends SchwabColorScheme {

    public DarkSchwabColorScheme(PredefinedColorPalette palette) {
        super(palette);
    }
}
