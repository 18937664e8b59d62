package com.fenvetro.tos.ui.seahorselaf.scheme.control.size;

/**
 * Font scales relative to the regular font size.
 */
public enum FontScaleSizeScheme {
    DEFAULT(1f);

    private final float iconScaleMultiplier;

    FontScaleSizeScheme(float iconScaleMultiplier) {
        this.iconScaleMultiplier = iconScaleMultiplier;
    }

    public float getIconScaleMultiplier() {
        return iconScaleMultiplier;
    }
}
