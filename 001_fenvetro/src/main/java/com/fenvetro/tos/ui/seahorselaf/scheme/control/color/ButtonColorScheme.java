/*
 * Holds an immutable set of button colors. The base background and foreground go to the parent
 * scheme, and the hover background, pressed background and border color are kept here. Every field
 * is final and set once in the constructor. Every color except the foreground may be null, and
 * each getter returns exactly the value that was passed in.
 */
package com.fenvetro.tos.ui.seahorselaf.scheme.control.color;

import java.awt.Color;

import org.jetbrains.annotations.Nullable;

/**
 * Colors of a button in its normal, hovered and pressed states.
 */
public class ButtonColorScheme extends ComponentColorScheme {

    @Nullable
    private final Color hoverBackgroundColor;
    @Nullable
    private final Color pressedBackgroundColor;
    @Nullable
    private final Color borderColor;

    public ButtonColorScheme(@Nullable Color backgroundColor, @Nullable Color hoverBackgroundColor,
                             @Nullable Color pressedBackgroundColor, Color foregroundColor, @Nullable Color borderColor)
    {
        super(backgroundColor, foregroundColor);
        this.hoverBackgroundColor = hoverBackgroundColor;
        this.pressedBackgroundColor = pressedBackgroundColor;
        this.borderColor = borderColor;
    }

    @Nullable
    public Color getHoverBackgroundColor() {
        return hoverBackgroundColor;
    }

    @Nullable
    public Color getPressedBackgroundColor() {
        return pressedBackgroundColor;
    }

    @Nullable
    public Color getBorderColor() {
        return borderColor;
    }
}
