/*
 * Fills all eleven palette keys with 24-bit RGB values for the palette registered as "bright"; put
 * turns each into an opaque Color, and the constructor only sets the name.
 */
package com.fenvetro.tos.ui.seahorselaf.scheme.color.palette;

public class BrightColorPalette extends PredefinedColorPalette {

    public BrightColorPalette() {
        super("bright");
    }

    @Override
    protected void init() {
        put(Key.BACKGROUND, 0xf3f3f3);
        put(Key.FOREGROUND, 0x2d312f);
        put(Key.SECONDARY_FOREGROUND, 0x6b6b6b);
        put(Key.DISABLED_FOREGROUND, 0x9ca29e);
        put(Key.ERROR, 0xe75e32);
        put(Key.BORDER, 0xbec4c0);
        put(Key.INPUT_BACKGROUND, 0xffffff);
        put(Key.SELECTION, 0xdee1e4);
        put(Key.BLUE, 0x027fba);
        put(Key.GREEN, 0x2e8540);
        put(Key.BROWN, 0x8c5e2a);
    }
}
