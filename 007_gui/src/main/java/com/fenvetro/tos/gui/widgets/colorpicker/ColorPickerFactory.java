/*
 * Declares how the color picker's popup and button are built from a palette, a starting color and
 * a listener.
 */
package com.fenvetro.tos.gui.widgets.colorpicker;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

public interface ColorPickerFactory {

    JPopupMenu createColorPickerPopup(Color[] colorPalette, Color initialColor, ColorPickerListener listener);

    JButton createColorPickerButton(Color[] colorPalette, Color initialColor, ColorPickerListener listener);
}
