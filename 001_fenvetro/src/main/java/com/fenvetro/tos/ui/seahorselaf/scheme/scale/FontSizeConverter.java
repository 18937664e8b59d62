package com.fenvetro.tos.ui.seahorselaf.scheme.scale;

/**
 * Converts sizes given in font-size units (multiples of the regular font size) into pixels.
 */
public interface FontSizeConverter {

    int convertFontSizeToPixels(float fs);
}
