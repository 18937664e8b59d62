package com.fenvetro.tos.ui.seahorselaf.scheme.scale;

/**
 * Standard gaps and insets, in font-size units.
 */
public enum Spacing {
    MEDIUM(1f),
    LARGE(1.5f),
    XXXL(3f);

    private final float fs;

    Spacing(float fs) {
        this.fs = fs;
    }

    public float fs() {
        return fs;
    }
}
