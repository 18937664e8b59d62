package com.fenvetro.tos.ui.seahorselaf.scheme.control.size;

/**
 * Sizes of a label: the padding around its text, in font-size units.
 */
public class LabelSizeScheme extends InsetsSizeScheme {

    public LabelSizeScheme(float topInset, float leftInset, float bottomInset, float rightInset) {
        super(topInset, leftInset, bottomInset, rightInset);
    }
}
