/*
 * Holds four fixed insets, given in the same top, left, bottom, right order as java.awt.Insets.
 * They must be converted to pixels before use: with ScaleScheme.MEDIUM, a 0.5 inset becomes 6.5,
 * which rounds to 7 pixels.
 */
package com.fenvetro.tos.ui.seahorselaf.scheme.control.size;

/**
 * Insets in font-size units.
 */
public class InsetsSizeScheme {

    private final float topInset;
    private final float leftInset;
    private final float bottomInset;
    private final float rightInset;

    public InsetsSizeScheme(float topInset, float leftInset, float bottomInset, float rightInset) {
        this.topInset = topInset;
        this.leftInset = leftInset;
        this.bottomInset = bottomInset;
        this.rightInset = rightInset;
    }

    public float getTopInset() {
        return topInset;
    }

    public float getLeftInset() {
        return leftInset;
    }

    public float getBottomInset() {
        return bottomInset;
    }

    public float getRightInset() {
        return rightInset;
    }
}
