package com.fenvetro.tos.ui.seahorselaf.scheme.control.size;

import org.jetbrains.annotations.Nullable;

/**
 * Sizes of a button in font-size units; a {@code null} width lets the content decide.
 */
public class ButtonSizeScheme {

    private final float height;
    @Nullable
    private final Float width;
    private final float horizontalPadding;

    public ButtonSizeScheme(float height, @Nullable Float width, float horizontalPadding) {
        this.height = height;
        this.width = width;
        this.horizontalPadding = horizontalPadding;
    }

    public float getHeight() {
        return height;
    }

    @Nullable
    public Float getWidth() {
        return width;
    }

    public float getHorizontalPadding() {
        return horizontalPadding;
    }
}
