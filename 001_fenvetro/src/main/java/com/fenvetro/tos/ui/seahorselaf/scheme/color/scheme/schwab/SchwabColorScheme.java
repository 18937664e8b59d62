/*
 * Builds every Schwab control color scheme once, in the constructor, from nine palette colors read
 * up front plus two read inline, and hands the finished schemes out through getters. Buttons are
 * kept in an enum-keyed map, and primary buttons get two shades made by mixing the base color 15%
 * toward white and 20% toward black. Several schemes share instances, such as the icon button
 * scheme inside both combo-box schemes, and each error variant differs from its normal one in a
 * single color.
 */
package com.fenvetro.tos.ui.seahorselaf.scheme.color.scheme.schwab;

import com.fenvetro.tos.ui.seahorselaf.scheme.color.palette.PredefinedColorPalette;
import com.fenvetro.tos.ui.seahorselaf.scheme.color.palette.PredefinedColorPalette.Key;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ButtonColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ComboBoxColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ComponentColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.MenuItemColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.PopupColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ProgressBarColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.TextInputColorScheme;

import java.awt.Color;
import java.util.EnumMap;
import java.util.Map;

/**
 * Colors of the Schwab controls, made of the colors of a palette.
 */
public abstract class SchwabColorScheme {

    /**
     * All five types get a scheme in the constructor, so getButtonColorScheme returns null only
     * for a null type.
     */
    public enum Button {PRIMARY_BLUE, PRIMARY_BROWN, PRIMARY_GREEN, SECONDARY, ICON}

    /**
     * Share of white mixed into a primary button color: 0.15 moves each channel 15% of the way to
     * 255.
     */
    private static final float HOVER_SHADE = 0.15f;
    /**
     * Share of black mixed in: 0.2 moves each channel 20% of the way to 0.
     */
    private static final float PRESSED_SHADE = 0.2f;

    private final Map<Button, ButtonColorScheme> buttonColorSchemes = new EnumMap<>(Button.class);
    private final ComboBoxColorScheme comboBoxColorScheme;
    private final ComboBoxColorScheme comboBoxErrorColorScheme;
    private final ComponentColorScheme comboBoxRendererColorScheme;
    private final ComponentColorScheme comboBoxSelectedRendererColorScheme;
    private final ComponentColorScheme greenComboBoxSelectedRendererColorScheme;
    private final ComponentColorScheme labelColorScheme;
    private final ComponentColorScheme labelDisabledColorScheme;
    private final ComponentColorScheme labelErrorColorScheme;
    private final ComponentColorScheme labelSecondaryColorScheme;
    private final MenuItemColorScheme menuItemColorScheme;
    private final PopupColorScheme popupColorScheme;
    private final ComponentColorScheme panelColorScheme;
    private final Color panelBorderColor;
    private final ProgressBarColorScheme progressBarColorScheme;
    private final TextInputColorScheme textInputColorScheme;
    private final TextInputColorScheme textInputErrorColorScheme;

    protected SchwabColorScheme(PredefinedColorPalette palette) {
        // Palette get returns null for a key the palette never filled, and that null flows into
        // the schemes built below.
        Color background = palette.get(Key.BACKGROUND);
        Color foreground = palette.get(Key.FOREGROUND);
        Color secondaryForeground = palette.get(Key.SECONDARY_FOREGROUND);
        Color error = palette.get(Key.ERROR);
        Color border = palette.get(Key.BORDER);
        Color inputBackground = palette.get(Key.INPUT_BACKGROUND);
        Color selection = palette.get(Key.SELECTION);
        Color blue = palette.get(Key.BLUE);
        Color green = palette.get(Key.GREEN);

        buttonColorSchemes.put(Button.PRIMARY_BLUE, createPrimaryButtonColorScheme(blue));
        buttonColorSchemes.put(Button.PRIMARY_GREEN, createPrimaryButtonColorScheme(green));
        buttonColorSchemes.put(Button.PRIMARY_BROWN, createPrimaryButtonColorScheme(palette.get(Key.BROWN)));
        // Secondary buttons reuse the border color in two argument positions.
        buttonColorSchemes.put(Button.SECONDARY,
            new ButtonColorScheme(inputBackground, selection, border, foreground, border));
        // Kept in a local because the same instance also goes into both combo-box schemes. Its
        // first and last colors are null.
        ButtonColorScheme iconButtonColorScheme = new ButtonColorScheme(null, selection, border, secondaryForeground, null);
        buttonColorSchemes.put(Button.ICON, iconButtonColorScheme);

        // One editor scheme with a null third color, shared by both combo-box schemes.
        TextInputColorScheme editorColorScheme = new TextInputColorScheme(inputBackground, foreground, null);
        comboBoxColorScheme = new ComboBoxColorScheme(inputBackground, background, foreground, border,
            iconButtonColorScheme, editorColorScheme);
        // Same as the normal combo-box scheme except that the error color takes the border color's
        // place.
        comboBoxErrorColorScheme = new ComboBoxColorScheme(inputBackground, background, foreground, error,
            iconButtonColorScheme, editorColorScheme);
        comboBoxRendererColorScheme = new ComponentColorScheme(inputBackground, foreground);
        // Selected renderer rows pair the blue or, in the green variant, the green palette color
        // with white.
        comboBoxSelectedRendererColorScheme = new ComponentColorScheme(blue, Color.WHITE);
        greenComboBoxSelectedRendererColorScheme = new ComponentColorScheme(green, Color.WHITE);

        // Label schemes differ only in their second color (foreground, disabled foreground, error
        // or secondary foreground), each with a null first color.
        labelColorScheme = new ComponentColorScheme(null, foreground);
        labelDisabledColorScheme = new ComponentColorScheme(null, palette.get(Key.DISABLED_FOREGROUND));
        labelErrorColorScheme = new ComponentColorScheme(null, error);
        labelSecondaryColorScheme = new ComponentColorScheme(null, secondaryForeground);

        menuItemColorScheme = new MenuItemColorScheme(null, foreground, selection, foreground);
        popupColorScheme = new PopupColorScheme(inputBackground);
        panelColorScheme = new ComponentColorScheme(background, foreground);
        panelBorderColor = border;
        progressBarColorScheme = new ProgressBarColorScheme(selection, blue, border);
        textInputColorScheme = new TextInputColorScheme(inputBackground, foreground, border);
        // Differs from the normal text-input scheme only in its third color, error instead of
        // border.
        textInputErrorColorScheme = new TextInputColorScheme(inputBackground, foreground, error);
    }

    public ButtonColorScheme getButtonColorScheme(Button type) {
        return buttonColorSchemes.get(type);
    }

    public ComboBoxColorScheme getComboBoxColorScheme() {
        return comboBoxColorScheme;
    }

    public ComboBoxColorScheme getComboBoxErrorColorScheme() {
        return comboBoxErrorColorScheme;
    }

    public ComponentColorScheme getComboBoxRendererColorScheme() {
        return comboBoxRendererColorScheme;
    }

    public ComponentColorScheme getComboBoxSelectedRendererColorScheme() {
        return comboBoxSelectedRendererColorScheme;
    }

    public ComponentColorScheme getGreenComboBoxSelectedRendererColorScheme() {
        return greenComboBoxSelectedRendererColorScheme;
    }

    public ComponentColorScheme getLabelColorScheme() {
        return labelColorScheme;
    }

    public ComponentColorScheme getLabelDisabledColorScheme() {
        return labelDisabledColorScheme;
    }

    public ComponentColorScheme getLabelErrorColorScheme() {
        return labelErrorColorScheme;
    }

    public ComponentColorScheme getLabelSecondaryColorScheme() {
        return labelSecondaryColorScheme;
    }

    public MenuItemColorScheme getMenuItemColorScheme() {
        return menuItemColorScheme;
    }

    public PopupColorScheme getPopupColorScheme() {
        return popupColorScheme;
    }

    public ComponentColorScheme getPanelColorScheme() {
        return panelColorScheme;
    }

    public Color getPanelBorderColor() {
        return panelBorderColor;
    }

    public ProgressBarColorScheme getProgressBarColorScheme() {
        return progressBarColorScheme;
    }

    public TextInputColorScheme getTextInputColorScheme() {
        return textInputColorScheme;
    }

    public TextInputColorScheme getTextInputErrorColorScheme() {
        return textInputErrorColorScheme;
    }

    // ==================== private static ====================

    private static ButtonColorScheme createPrimaryButtonColorScheme(Color color) {
        // Arguments: the base color, the base mixed 15% toward white, the base mixed 20% toward
        // black, white, and null.
        return new ButtonColorScheme(color, mix(color, Color.WHITE, HOVER_SHADE), mix(color, Color.BLACK, PRESSED_SHADE),
            Color.WHITE, null);
    }

    /**
     * Linear blend per channel, rounded. With a channel of 100, a 0.15 share toward white gives
     * 100 + 155 * 0.15 = 123.25, rounded to 123, and a 0.2 share toward black gives 100 - 100 *
     * 0.2 = 80. Shares between 0 and 1 keep every channel within 0 to 255; alpha is dropped, so
     * the result is opaque.
     */
    private static Color mix(Color color, Color other, float share) {
        return new Color(
            Math.round(color.getRed() + (other.getRed() - color.getRed()) * share),
            Math.round(color.getGreen() + (other.getGreen() - color.getGreen()) * share),
            Math.round(color.getBlue() + (other.getBlue() - color.getBlue()) * share));
    }
}
