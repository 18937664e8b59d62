/*
 * Default color picker factory: it passes the palette, initial color and listener unchanged into
 * new popup menu or button instances.
 */
package com.fenvetro.tos.gui.widgets.colorpicker;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

public class DefaultColorPickerFactory implements ColorPickerFactory {

    /**
     * ColorPickers holds an instance of this class by default, until setDialogsFactory replaces
     * it.
     */
    @Override
    public JPopupMenu createColorPickerPopup(Color[] colorPalette, Color initialColor, ColorPickerListener listener) {
        return new DefaultColorPickerPopupMenu(colorPalette, initialColor, listener);
    }

    @Override
    public JButton createColorPickerButton(Color[] colorPalette, Color initialColor, ColorPickerListener listener) {
        return new DefaultColorPickerButton(colorPalette, initialColor, listener);
    }
}
