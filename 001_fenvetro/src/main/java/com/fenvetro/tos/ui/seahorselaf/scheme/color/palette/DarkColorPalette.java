/*
 * Fills all eleven palette keys with 24-bit RGB values for the palette registered as "dark"; BLUE,
 * GREEN and BROWN share their values with the bright palette, and the other keys differ.
 */
package com.fenvetro.tos.ui.seahorselaf.scheme.color.palette;

public class DarkColorPalette extends PredefinedColorPalette {

    public DarkColorPalette() {
        super("dark");
    }

    @Override
    protected void init() {
        put(Key.BACKGROUND, 0x222327);
        put(Key.FOREGROUND, 0xe3e4e8);
        put(Key.SECONDARY_FOREGROUND, 0x878a97);
        put(Key.DISABLED_FOREGROUND, 0x616470);
        put(Key.ERROR, 0xd12e29);
        put(Key.BORDER, 0x3a3c44);
        put(Key.INPUT_BACKGROUND, 0x181818);
        put(Key.SELECTION, 0x444753);
        put(Key.BLUE, 0x027fba);
        put(Key.GREEN, 0x2e8540);
        put(Key.BROWN, 0x8c5e2a);
    }
}
