package com.fenvetro.tos.ui.seahorselaf.scheme.color.palette;

import java.awt.Color;
import java.util.EnumMap;
import java.util.Map;

/**
 * Base colors of a theme; the control color schemes are made of them.
 */
public abstract class PredefinedColorPalette {

    /**
     * Roles of the palette colors.
     */
    public enum Key {
        BACKGROUND,
        FOREGROUND,
        SECONDARY_FOREGROUND,
        DISABLED_FOREGROUND,
        ERROR,
        BORDER,
        INPUT_BACKGROUND,
        SELECTION,
        BLUE,
        GREEN,
        BROWN
    }

    private final String name;
    private final Map<Key, Color> colors = new EnumMap<>(Key.class);

    protected PredefinedColorPalette(String name) {
        this.name = name;
    }

    /**
     * Sets the palette colors and registers the palette under its name.
     */
    public void initAndAddToMap(Map<String, PredefinedColorPalette> palettes) {
        init();
        palettes.put(name, this);
    }

    public Color get(Key key) {
        return colors.get(key);
    }

    protected void put(Key key, int rgb) {
        colors.put(key, new Color(rgb));
    }

    protected abstract void init();
}
