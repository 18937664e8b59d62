package com.fenvetro.tos.ui.seahorselaf.scheme.control.size;

/**
 * Sizes of a popup menu: the arc of its corners in font-size units.
 */
public class PopupMenuSizeScheme {

    private final float popupArcMultiplier;

    /**
     * No range check: zero or negative values are kept as given.
     */
    public PopupMenuSizeScheme(float popupArcMultiplier) {
        this.popupArcMultiplier = popupArcMultiplier;
    }

    public float getPopupArcMultiplier() {
        return popupArcMultiplier;
    }
}
