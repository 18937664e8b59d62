/*
 * Fills the inherited ColorScheme fields with a light palette for the background, borders, labels,
 * progress bar, buttons, combo boxes, log panel and scroll bars, along with opacity, size and
 * alpha values. Many fields are assigned another field rather than a new color, so those entries
 * share one object and always match their source. The constructor finishes by attaching a bright
 * Schwab color scheme built on the bright palette and setting the button font style.
 */
package com.fenvetro.suit.ui.scheme.color;

import com.fenvetro.suit.ui.scheme.color.palette.SuitColorPalettes;
import com.fenvetro.tos.ui.seahorselaf.scheme.color.scheme.schwab.BrightSchwabColorScheme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

public class BrightColorScheme extends ColorScheme {
    public BrightColorScheme() {
        backgroundColor = new Color(0xf3f3f3);
        outerBorderColors = new Color[]{new Color(0xdee1e4)};
        // This is the same array instance as the outer border colors, so a change to an element of
        // one shows in the other.
        innerBorderColors = outerBorderColors;
        // The details borders, and further down the button inner shadow, are left null by this
        // scheme.
        detailsBorderColors = null;
        detailsInnerBorderColor = null;
        mainLabelColor = new Color(0x616470);
        techSupportLabelColor = new Color(0x707873);
        svgForegroundColor = Color.BLACK;
        errorTextColor = new Color(0xe75e32);
        plainTextColor = new Color(0x6b6b6b);
        logoForegroundColor = new Color(0x606b64);
        progressBackgroundColor = new Color(0xdee1e5);
        progressForegroundColor = new Color(0xccd0ce);
        // Each alias must come after the assignment it copies. Moving one above its source would
        // copy the field's earlier value instead.
        progressBorderColor = backgroundColor;
        progressShadowColor = backgroundColor;
        buttonBackgroundColor = new Color(0xbec4c0);
        buttonBackgroundHoverColor = new Color(0xccd0ce);
        buttonBackgroundPressedColor = new Color(0x9ca29e);
        buttonForegroundColor = new Color(0x2d312f);
        buttonBorderColor = backgroundColor;
        buttonShadowColor = backgroundColor;
        buttonInnerShadowColor = null;
        buttonFocusedBorder = new Color(0x027fba);
        buttonHoverBorder = new Color(0x0593cc);
        buttonPressedBorder = new Color(0x0275a4);
        comboboxBackground = Color.WHITE;
        comboboxForeground = new Color(0x2d312f);
        comboboxBorderColor = new Color(0xbec4c0);
        // The combo box border states reuse the button border colors, so focused, hover and
        // pressed borders look the same on both controls.
        comboboxFocusedBorderColor = buttonFocusedBorder;
        comboboxHoverBorderColor = buttonHoverBorder;
        comboboxPressedBorderColor = buttonPressedBorder;
        comboboxShadowColor = backgroundColor;
        // The combo button background and the popup selection both reuse the combo border color.
        comboboxButtonBackground = comboboxBorderColor;
        comboboxButtonHoverBackground = new Color(0xccd0ce);
        comboboxButtonPressedBackground = new Color(0x9ca29e);
        comboboxButtonArrowColor = new Color(0x4f5154);
        comboboxPopupBackground = new Color(0xececec);
        comboboxPopupSelection = comboboxBorderColor;
        logPanelShadowEnabled = true;
        logPanelTextBackground = new Color(0xdedede);
        logPanelTextForeground = new Color(0x6b6b6b);
        logPanelDetailsBackground = new Color(0xeeeeee);
        regularButtonOpacity = 0.5f;
        hoverButtonOpacity = 0.8f;
        scrollBarSize = 16;
        scrollBarMinimumThumbSize = new Dimension(10, 10);
        // The scroll bar track and its buttons reuse the log panel's text and details colors, so
        // they follow any change to those two fields.
        scrollBarBackground = logPanelTextBackground;
        scrollBarBorderColor = logPanelDetailsBackground;
        scrollBarThumbShadow = new Color(0x4f79b6);
        scrollBarThumbBorder = new Color(0x88a6cf);
        scrollBarThumbBorderHover = new Color(0x88b0e8);
        scrollBarThumbBorderPressed = new Color(0x88b0e8);
        scrollBarThumbBackground = new Color(0x5991dc);
        scrollBarThumbBackgroundHover = new Color(0x5991dc);
        scrollBarThumbBackgroundPressed = new Color(0x5991dc);
        // The hover alpha is lower than the regular alpha, so a hovered thumb fill is fainter; the
        // pressed alpha is the highest of the three.
        scrollBarThumbBackgroundAlpha = 0.4f;
        scrollBarThumbBackgroundHoverAlpha = 0.3f;
        scrollBarThumbBackgroundPressedAlpha = 0.5f;
        scrollBarThumbDecor1 = new Color(0xbcd6ff);
        scrollBarThumbDecor2 = new Color(0x5781bb);
        scrollBarButtonIconColor = new Color(0x757b77);
        scrollBarButtonBorderColor = scrollBarBorderColor;
        scrollBarButtonBackground = scrollBarBackground;
        scrollBarButtonBackgroundHover = new Color(0xffffff);
        scrollBarButtonBackgroundPressed = new Color(0xc5c5c5);
        schwabColorScheme = new BrightSchwabColorScheme(SuitColorPalettes.BRIGHT);
        initSchwabUIDependent();
    }

    private void initSchwabUIDependent() {
        // Button text uses the plain font style in this scheme.
        buttonFontStyle = Font.PLAIN;
    }
}
