/*
 * Holds the colors, sizes, opacities and flags that the UI reads to paint its form. A subclass
 * constructor fills in the plain fields, and the getters return them exactly as stored. The
 * per-control schemes come from a different source: each of the later getters forwards its call to
 * the `schwabColorScheme` object on every call, and nothing is cached here. The base constructor
 * assigns nothing, so each field stays null, zero or false until a subclass sets it.
 * `schwabColorScheme` must be assigned before any forwarding getter is called, or that call throws
 * NullPointerException.
 */
package com.fenvetro.suit.ui.scheme.color;

import com.fenvetro.tos.ui.seahorselaf.scheme.color.scheme.schwab.SchwabColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ButtonColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ComboBoxColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ComponentColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.MenuItemColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.PopupColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ProgressBarColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.TextInputColorScheme;

import java.awt.Color;
import java.awt.Dimension;

/**
 * Base class describing colors for components.
 * Classes inheriting {@link ColorScheme} can set custom colors for the application form.
 */
public abstract class ColorScheme {

    protected Color backgroundColor;

    /**
     * Border color arrays whose length the base class does not fix. The getters hand out the array
     * object itself, so writing into a returned array changes what every later caller sees.
     */
    protected Color[] detailsBorderColors;
    protected Color[] innerBorderColors;
    protected Color[] outerBorderColors;
    /**
     * A single color, separate from the arrays above. A subclass may set it to one of their
     * elements, as DarkColorScheme does.
     */
    protected Color detailsInnerBorderColor;

    protected Color mainLabelColor;
    protected Color techSupportLabelColor;
    protected Color svgForegroundColor;
    protected Color errorTextColor;
    protected Color plainTextColor;
    protected Color logoForegroundColor;

    protected Color progressBackgroundColor;
    protected Color progressForegroundColor;
    protected Color progressBorderColor;
    protected Color progressShadowColor;

    protected Color buttonBackgroundColor;
    protected Color buttonBackgroundHoverColor;
    protected Color buttonBackgroundPressedColor;
    protected Color buttonForegroundColor;
    protected Color buttonBorderColor;
    protected Color buttonShadowColor;
    protected Color buttonInnerShadowColor;

    protected Color buttonFocusedBorder;
    protected Color buttonHoverBorder;
    protected Color buttonPressedBorder;
    /**
     * Holds a java.awt.Font style value. If no subclass sets it, it stays 0, which is the value of
     * Font.PLAIN.
     */
    protected int buttonFontStyle;

    protected Color comboboxBackground;
    protected Color comboboxForeground;
    protected Color comboboxBorderColor;
    protected Color comboboxFocusedBorderColor;
    protected Color comboboxHoverBorderColor;
    protected Color comboboxPressedBorderColor;
    protected Color comboboxShadowColor;

    protected Color comboboxButtonBackground;
    protected Color comboboxButtonArrowColor;
    protected Color comboboxButtonHoverBackground;
    protected Color comboboxButtonPressedBackground;

    protected Color comboboxPopupBackground;
    protected Color comboboxPopupSelection;

    /**
     * Defaults to false if a subclass never assigns it.
     */
    protected boolean logPanelShadowEnabled;
    protected Color logPanelTextBackground;
    protected Color logPanelTextForeground;
    protected Color logPanelDetailsBackground;

    /**
     * Opacity factors for buttons in their normal and hover states. If unset they stay 0.0f.
     */
    protected float regularButtonOpacity;
    protected float hoverButtonOpacity;

    /**
     * Scroll bar thickness as a plain int. It stays 0 unless a subclass assigns it.
     */
    protected int scrollBarSize;
    /**
     * A mutable java.awt.Dimension shared with every caller of its getter, so changing the
     * returned object changes this scheme.
     */
    protected Dimension scrollBarMinimumThumbSize;

    protected Color scrollBarBackground;
    protected Color scrollBarBorderColor;
    protected Color scrollBarSectionBorderColor;
    protected Color scrollBarSectionBorderColorHover;
    protected Color scrollBarSectionBackground;
    protected Color scrollBarSectionBackgroundHover;
    protected Color scrollBarThumbShadow;
    protected Color scrollBarThumbBorder;
    protected Color scrollBarThumbBorderHover;
    protected Color scrollBarThumbBorderPressed;
    protected Color scrollBarThumbBackground;
    protected Color scrollBarThumbBackgroundHover;
    protected Color scrollBarThumbBackgroundPressed;

    /**
     * Alpha values kept beside the thumb background colors. They are separate from those colors,
     * which stay opaque when built from a packed RGB int.
     */
    protected float scrollBarThumbBackgroundAlpha;
    protected float scrollBarThumbBackgroundHoverAlpha;
    protected float scrollBarThumbBackgroundPressedAlpha;

    protected Color scrollBarThumbDecor1;
    protected Color scrollBarThumbDecor2;
    protected Color scrollBarButtonIconColor;
    protected Color scrollBarButtonBorderColor;
    protected Color scrollBarButtonBackground;
    protected Color scrollBarButtonBackgroundHover;
    protected Color scrollBarButtonBackgroundPressed;

    /**
     * The object behind all the forwarding getters at the end of the class. Each call reads it
     * afresh, so it must be non-null by the time any of them runs.
     */
    protected SchwabColorScheme schwabColorScheme;

    /**
     * Protected and empty, so only subclasses can create a scheme. They carry the whole job of
     * filling in the fields.
     */
    protected ColorScheme() {
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Returns the stored array reference, not a copy. The same holds for the two array getters
     * that follow.
     */
    public Color[] getOuterBorderColors() {
        return outerBorderColors;
    }

    public Color[] getInnerBorderColors() {
        return innerBorderColors;
    }

    public Color[] getDetailsBorderColors() {
        return detailsBorderColors;
    }

    public Color getDetailsInnerBorderColor() {
        return detailsInnerBorderColor;
    }

    public Color getMainLabelColor() {
        return mainLabelColor;
    }

    public Color getTechSupportLabelColor() {
        return techSupportLabelColor;
    }

    public Color getSvgForegroundColor() {
        return svgForegroundColor;
    }

    public Color getErrorTextColor() {
        return errorTextColor;
    }

    public Color getPlainTextColor() {
        return plainTextColor;
    }

    public Color getLogoForegroundColor() {
        return logoForegroundColor;
    }

    public Color getProgressBackgroundColor() {
        return progressBackgroundColor;
    }

    public Color getProgressForegroundColor() {
        return progressForegroundColor;
    }

    public Color getProgressBorderColor() {
        return progressBorderColor;
    }

    public Color getProgressShadowColor() {
        return progressShadowColor;
    }

    public Color getButtonBackgroundColor() {
        return buttonBackgroundColor;
    }

    public Color getButtonBackgroundHoverColor() {
        return buttonBackgroundHoverColor;
    }

    public Color getButtonBackgroundPressedColor() {
        return buttonBackgroundPressedColor;
    }

    public Color getButtonForegroundColor() {
        return buttonForegroundColor;
    }

    public Color getButtonBorderColor() {
        return buttonBorderColor;
    }

    public Color getButtonShadowColor() {
        return buttonShadowColor;
    }

    public Color getButtonInnerShadowColor() {
        return buttonInnerShadowColor;
    }

    public Color getButtonFocusedBorder() {
        return buttonFocusedBorder;
    }

    public Color getButtonHoverBorder() {
        return buttonHoverBorder;
    }

    public Color getButtonPressedBorder() {
        return buttonPressedBorder;
    }

    /**
     * Returns whatever the subclass chose. In DarkColorScheme that choice is made once, when the
     * object is built.
     */
    public int getButtonFontStyle() {
        return buttonFontStyle;
    }

    public Color getComboboxBackground() {
        return comboboxBackground;
    }

    public Color getComboboxForeground() {
        return comboboxForeground;
    }

    public Color getComboboxButtonArrowColor() {
        return comboboxButtonArrowColor;
    }

    public Color getComboboxButtonBackground() {
        return comboboxButtonBackground;
    }

    public Color getComboboxShadowColor() {
        return comboboxShadowColor;
    }

    public Color getComboboxPressedBorderColor() {
        return comboboxPressedBorderColor;
    }

    public Color getComboboxHoverBorderColor() {
        return comboboxHoverBorderColor;
    }

    public Color getComboboxFocusedBorderColor() {
        return comboboxFocusedBorderColor;
    }

    public Color getComboboxBorderColor() {
        return comboboxBorderColor;
    }

    public Color getComboboxButtonHoverBackground() {
        return comboboxButtonHoverBackground;
    }

    public Color getComboboxButtonPressedBackground() {
        return comboboxButtonPressedBackground;
    }

    public Color getComboboxPopupBackground() {
        return comboboxPopupBackground;
    }

    public Color getComboboxPopupSelection() {
        return comboboxPopupSelection;
    }

    public boolean isLogPanelShadowEnabled() {
        return logPanelShadowEnabled;
    }

    public Color getLogPanelTextBackground() {
        return logPanelTextBackground;
    }

    public Color getLogPanelTextForeground() {
        return logPanelTextForeground;
    }

    public Color getLogPanelDetailsBackground() {
        return logPanelDetailsBackground;
    }

    public float getRegularButtonOpacity() {
        return regularButtonOpacity;
    }

    public float getHoverButtonOpacity() {
        return hoverButtonOpacity;
    }

    public int getScrollBarSize() {
        return scrollBarSize;
    }

    /**
     * Returns the same Dimension instance on every call. Callers should treat it as read-only.
     */
    public Dimension getScrollBarMinimumThumbSize() {
        return scrollBarMinimumThumbSize;
    }

    public Color getScrollBarBackground() {
        return scrollBarBackground;
    }

    public Color getScrollBarBorderColor() {
        return scrollBarBorderColor;
    }

    public Color getScrollBarSectionBorderColor() {
        return scrollBarSectionBorderColor;
    }

    public Color getScrollBarSectionBorderColorHover() {
        return scrollBarSectionBorderColorHover;
    }

    public Color getScrollBarSectionBackground() {
        return scrollBarSectionBackground;
    }

    public Color getScrollBarSectionBackgroundHover() {
        return scrollBarSectionBackgroundHover;
    }

    public Color getScrollBarThumbShadow() {
        return scrollBarThumbShadow;
    }

    public Color getScrollBarThumbBorder() {
        return scrollBarThumbBorder;
    }

    public Color getScrollBarThumbBorderHover() {
        return scrollBarThumbBorderHover;
    }

    public Color getScrollBarThumbBorderPressed() {
        return scrollBarThumbBorderPressed;
    }

    public Color getScrollBarThumbBackground() {
        return scrollBarThumbBackground;
    }

    public Color getScrollBarThumbBackgroundHover() {
        return scrollBarThumbBackgroundHover;
    }

    public Color getScrollBarThumbBackgroundPressed() {
        return scrollBarThumbBackgroundPressed;
    }

    public float getScrollBarThumbBackgroundAlpha() {
        return scrollBarThumbBackgroundAlpha;
    }

    public float getScrollBarThumbBackgroundHoverAlpha() {
        return scrollBarThumbBackgroundHoverAlpha;
    }

    public float getScrollBarThumbBackgroundPressedAlpha() {
        return scrollBarThumbBackgroundPressedAlpha;
    }

    public Color getScrollBarThumbDecor1() {
        return scrollBarThumbDecor1;
    }

    public Color getScrollBarThumbDecor2() {
        return scrollBarThumbDecor2;
    }

    public Color getScrollBarButtonIconColor() {
        return scrollBarButtonIconColor;
    }

    public Color getScrollBarButtonBorderColor() {
        return scrollBarButtonBorderColor;
    }

    public Color getScrollBarButtonBackground() {
        return scrollBarButtonBackground;
    }

    public Color getScrollBarButtonBackgroundHover() {
        return scrollBarButtonBackgroundHover;
    }

    public Color getScrollBarButtonBackgroundPressed() {
        return scrollBarButtonBackgroundPressed;
    }


    /**
     * Passes the requested button type through unchanged and returns whatever `schwabColorScheme`
     * gives for it.
     */
    public ButtonColorScheme getButtonColorScheme(SchwabColorScheme.Button type) {
        return schwabColorScheme.getButtonColorScheme(type);
    }

    public ComboBoxColorScheme getComboBoxColorScheme() {
        return schwabColorScheme.getComboBoxColorScheme();
    }

    /**
     * The error variant of the combo box scheme comes from a separate method on
     * `schwabColorScheme`. The normal and error looks can therefore differ without any field here.
     */
    public ComboBoxColorScheme getComboBoxErrorColorScheme() {
        return schwabColorScheme.getComboBoxErrorColorScheme();
    }

    /**
     * Renderer schemes for normal, selected and green selected items are each fetched by their own
     * forwarding call. None is derived from the combobox fields above.
     */
    public ComponentColorScheme getComboBoxRendererColorScheme() {
        return schwabColorScheme.getComboBoxRendererColorScheme();
    }

    public ComponentColorScheme getComboBoxSelectedRendererColorScheme() {
        return schwabColorScheme.getComboBoxSelectedRendererColorScheme();
    }

    public ComponentColorScheme getGreenComboBoxSelectedRendererColorScheme() {
        return schwabColorScheme.getGreenComboBoxSelectedRendererColorScheme();
    }

    public ComponentColorScheme getLabelColorScheme() {
        return schwabColorScheme.getLabelColorScheme();
    }

    public ComponentColorScheme getLabelDisabledColorScheme() {
        return schwabColorScheme.getLabelDisabledColorScheme();
    }

    public ComponentColorScheme getLabelErrorColorScheme() {
        return schwabColorScheme.getLabelErrorColorScheme();
    }

    public ComponentColorScheme getLabelSecondaryColorScheme() {
        return schwabColorScheme.getLabelSecondaryColorScheme();
    }

    public MenuItemColorScheme getMenuItemColorScheme() {
        return schwabColorScheme.getMenuItemColorScheme();
    }

    public PopupColorScheme getPopupColorScheme() {
        return schwabColorScheme.getPopupColorScheme();
    }

    public ComponentColorScheme getPanelColorScheme() {
        return schwabColorScheme.getPanelColorScheme();
    }

    /**
     * Unlike the other Color getters, this value is not a field of this class. It is read from
     * `schwabColorScheme` on each call.
     */
    public Color getPanelBorderColor() {
        return schwabColorScheme.getPanelBorderColor();
    }

    /**
     * The progress bar scheme from `schwabColorScheme` is independent of the four progress colors
     * stored in this class. The two sources are not synchronized.
     */
    public ProgressBarColorScheme getProgressBarColorScheme() {
        return schwabColorScheme.getProgressBarColorScheme();
    }

    public TextInputColorScheme getTextInputColorScheme() {
        return schwabColorScheme.getTextInputColorScheme();
    }

    /**
     * Like the other forwarding getters, this throws NullPointerException if `schwabColorScheme`
     * was never assigned.
     */
    public TextInputColorScheme getTextInputErrorColorScheme() {
        return schwabColorScheme.getTextInputErrorColorScheme();
    }

}
