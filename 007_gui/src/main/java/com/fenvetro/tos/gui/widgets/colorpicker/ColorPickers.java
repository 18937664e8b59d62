package com.fenvetro.tos.gui.widgets.colorpicker;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * Serves as a factory for the platform-specific version of color pickers.
 */
public class ColorPickers {

    private static ColorPickerFactory factory = new DefaultColorPickerFactory();

    // Utility class
    private ColorPickers() {
    }

    public static void setDialogsFactory(ColorPickerFactory _factory) {
        factory = _factory;
    }

    /**
     * Creates the color picker popup for the current platform.
     *
     * @param colorPalette color palette to show in color picker.
     * @param initialColor initial color to select in chooser.
     * @param listener listener to attach.
     * @return created popup.
     */
    public static JPopupMenu createColorPickerPopup(Color[] colorPalette, Color initialColor,
        ColorPickerListener listener)
    {
        return factory.createColorPickerPopup(colorPalette, initialColor, listener);
    }

    /**
     * Creates the color picker button for the current platform. This button contains
     * predefined color chooser popup inside.
     *
     * @param colorPalette color palette to show in color picker.
     * @param initialColor initial color to select in chooser.
     * @param listener listener to attach.
     * @return created button.
     */
    public static JButton createColorPickerButton(Color[] colorPalette, Color initialColor,
        ColorPickerListener listener)
    {
        return factory.createColorPickerButton(colorPalette, initialColor, listener);
    }

}
