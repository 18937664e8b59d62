package com.fenvetro.tos.ui.seahorselaf.scheme.control.size;

import org.jetbrains.annotations.Nullable;

/**
 * Sizes of a text input in font-size units; a {@code null} width lets the content decide.
 */
public class TextInputSizeScheme {

    private final float height;
    @Nullable
    private final Float width;

    public TextInputSizeScheme(float height, @Nullable Float width) {
        this.height = height;
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    @Nullable
    public Float getWidth() {
        return width;
    }
}
