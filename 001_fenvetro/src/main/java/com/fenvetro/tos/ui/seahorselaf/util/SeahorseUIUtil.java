package com.fenvetro.tos.ui.seahorselaf.util;

import com.fenvetro.tos.ui.seahorselaf.scheme.scale.FontSizeConverter;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.UIResource;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for the look and feel's UI delegates.
 */
public class SeahorseUIUtil {

    private SeahorseUIUtil() {
    }

    /**
     * Sets the font of the look and feel unless the application has set one of its own.
     */
    public static void installFont(JComponent component, Font font) {
        Font current = component.getFont();
        if (current == null || current instanceof UIResource) {
            component.setFont(new FontUIResource(font));
        }
    }

    /**
     * Gives a preferred size at least the height of a size scheme and its width where it has one (font-size units).
     */
    public static Dimension applySize(Dimension size, FontSizeConverter fontSizeConverter, float height,
                                      @Nullable Float width)
    {
        size.height = Math.max(size.height, fontSizeConverter.convertFontSizeToPixels(height));
        if (width != null) {
            size.width = fontSizeConverter.convertFontSizeToPixels(width);
        }
        return size;
    }
}
