package com.fenvetro.tos.ui.seahorselaf.scheme.control.size;

/**
 * Sizes of a progress bar in font-size units.
 */
public class ProgressBarSizeScheme {

    private final float height;

    public ProgressBarSizeScheme(float height) {
        this.height = height;
    }

    public float getHeight() {
        return height;
    }
}
