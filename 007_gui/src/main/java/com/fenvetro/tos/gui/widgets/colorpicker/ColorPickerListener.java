package com.fenvetro.tos.gui.widgets.colorpicker;

import java.awt.Color;

/**
 * The listener interface for clients interested in the dialogs event depending on user choice.
 */
public interface ColorPickerListener {

    void colorChanged(Color color);

    void colorChanged(Color[] colorPalette, int selectionIndex);
}
