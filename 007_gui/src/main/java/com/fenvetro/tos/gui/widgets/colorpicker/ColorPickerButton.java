package com.fenvetro.tos.gui.widgets.colorpicker;

import java.awt.Color;

/**
 * Interface representation of color picker button that corresponds to {@link DefaultColorPickerButton} functionality.
 *
 * @see DefaultColorPickerButton
 */
public interface ColorPickerButton {

    Color getColor();

    void setColor(Color color);
}
