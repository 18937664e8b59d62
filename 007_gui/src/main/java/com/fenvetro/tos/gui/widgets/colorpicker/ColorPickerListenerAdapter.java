/*
 * Gives an empty default for each color picker callback. A palette pick is passed on to the
 * single-color callback, using the palette entry that was chosen.
 */
package com.fenvetro.tos.gui.widgets.colorpicker;

import java.awt.Color;

/**
 * An adapter class for {@link ColorPickerListener}.
 */
public class ColorPickerListenerAdapter implements ColorPickerListener {

    @Override
    public void colorChanged(Color color) {
    }

    @Override
    public void colorChanged(Color[] colorPalette, int selectionIndex) {
        colorChanged(colorPalette[selectionIndex]);
    }

}
