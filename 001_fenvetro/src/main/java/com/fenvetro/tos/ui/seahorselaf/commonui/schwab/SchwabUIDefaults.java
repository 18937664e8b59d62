package com.fenvetro.tos.ui.seahorselaf.commonui.schwab;

/**
 * Defaults of the Schwab controls.
 */
public class SchwabUIDefaults {

    /**
     * Arc of the controls' corners, in font-size units.
     */
    public static final float BORDER_ARC_MULTIPLIER = 0.5f;

    private SchwabUIDefaults() {
    }
}
