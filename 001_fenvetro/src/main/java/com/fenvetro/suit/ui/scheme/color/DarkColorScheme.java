/*
 * Fills in each field declared by ColorScheme with fixed values, mostly packed RGB ints passed to
 * java.awt.Color. It also builds the control-level scheme from a DarkSchwabColorScheme over
 * SuitColorPalettes.DARK. Several fields reuse another field's object instead of a new color, so
 * the order of assignments in the constructor matters. The button font style is the only value
 * decided at run time, by asking SchwabUIScheme once during construction.
 */
package com.fenvetro.suit.ui.scheme.color;

import com.fenvetro.suit.ui.scheme.SchwabUIScheme;
import com.fenvetro.suit.ui.scheme.color.palette.SuitColorPalettes;
import com.fenvetro.tos.ui.seahorselaf.scheme.color.scheme.schwab.DarkSchwabColorScheme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

public class DarkColorScheme extends ColorScheme {

    /**
     * Assigns every field in one pass, then creates the control-level scheme, and finally sets the
     * font style.
     */
    public DarkColorScheme() {
        // Color(int) takes the low 24 bits as red, green and blue and makes the color fully
        // opaque.
        backgroundColor = new Color(0x222327);

        // Each border array holds exactly two colors.
        outerBorderColors = new Color[]{new Color(0x27292e), new Color(0x000000)};
        innerBorderColors = new Color[]{new Color(0x18181c), new Color(0x27292f)};
        // Assigns the same array object, not a copy, so the details borders and the outer borders
        // always match.
        detailsBorderColors = outerBorderColors;
        // Takes element 0 of that shared array, which is 0x27292e. The scroll bar border
        // assignments below depend on this line running first.
        detailsInnerBorderColor = detailsBorderColors[0];

        mainLabelColor = new Color(0x616470);
        techSupportLabelColor = new Color(0x616470);
        svgForegroundColor = Color.WHITE;
        errorTextColor = new Color(0xd12e29);
        plainTextColor = new Color(0x878a97);
        logoForegroundColor = new Color(0xc8c8c9);

        progressBackgroundColor = new Color(0x32343a);
        progressForegroundColor = new Color(0x3a3c42);
        progressBorderColor = new Color(0x1d1f22);
        progressShadowColor = new Color(0x26272b);

        buttonBackgroundColor = new Color(0x363843);
        buttonBackgroundHoverColor = new Color(0x444753);
        buttonBackgroundPressedColor = new Color(0x2b2d34);
        buttonForegroundColor = new Color(0xced1de);
        buttonBorderColor = new Color(0x151415);
        buttonShadowColor = new Color(0x2c2d31);
        buttonInnerShadowColor = new Color(0x4c4e58);

        buttonFocusedBorder = new Color(0x027fba);
        buttonHoverBorder = new Color(0x0593cc);
        buttonPressedBorder = new Color(0x0275a4);

        comboboxBackground = new Color(0x181818);
        comboboxForeground = Color.WHITE;
        comboboxBorderColor = new Color(0x151415);
        // The combo box border states reuse the three button border colors. They must come after
        // those colors are assigned, or they would copy null.
        comboboxFocusedBorderColor = buttonFocusedBorder;
        comboboxHoverBorderColor = buttonHoverBorder;
        comboboxPressedBorderColor = buttonPressedBorder;
        comboboxShadowColor = new Color(0x2c2d31);
        comboboxButtonBackground = new Color(0x373943);

        comboboxButtonHoverBackground = new Color(0x454854);
        comboboxButtonPressedBackground = new Color(0x2c2e35);
        comboboxButtonArrowColor = new Color(0x767d79);

        comboboxPopupBackground = new Color(0x373943);
        comboboxPopupSelection = new Color(0x444753);

        logPanelShadowEnabled = false;
        logPanelTextBackground = Color.BLACK;
        logPanelTextForeground = new Color(0x6b6b6b);
        logPanelDetailsBackground = new Color(0x1f1e21);

        // With these values, buttons draw at 0.4 normally and rise to 0.8 on hover.
        regularButtonOpacity = 0.4f;
        hoverButtonOpacity = 0.8f;

        // A 16 pixel bar with a 10 by 10 minimum thumb size.
        scrollBarSize = 16;
        scrollBarMinimumThumbSize = new Dimension(10, 10);

        scrollBarBackground = new Color(0x1e1d21);
        // Copies detailsInnerBorderColor, so the scroll bar border uses the same color as the
        // outer border's first element.
        scrollBarBorderColor = detailsInnerBorderColor;
        scrollBarSectionBorderColor = new Color(0x3e3e3e);
        scrollBarSectionBorderColorHover = new Color(0x4d4d4d);
        scrollBarSectionBackground = new Color(0x323232);
        scrollBarSectionBackgroundHover = new Color(0x404040);
        scrollBarThumbShadow = new Color(0x0e2c4b);
        scrollBarThumbBorder = new Color(0x22486e);
        scrollBarThumbBorderHover = new Color(0x295078);
        scrollBarThumbBorderPressed = new Color(0x295179);
        scrollBarThumbBackground = new Color(0x2e5680);
        // The same color as the normal thumb background. Hover differs from the normal state only
        // through the alpha values set below.
        scrollBarThumbBackgroundHover = new Color(0x2e5680);
        scrollBarThumbBackgroundPressed = new Color(0x23456a);
        // Three alphas for normal, hover and pressed: 0.4, 0.55 and 0.45. Pressed is therefore a
        // bit more transparent than hover.
        scrollBarThumbBackgroundAlpha = 0.4f;
        scrollBarThumbBackgroundHoverAlpha = 0.55f;
        scrollBarThumbBackgroundPressedAlpha = 0.45f;

        scrollBarThumbDecor1 = new Color(0x2b5382);
        scrollBarThumbDecor2 = new Color(0x1e3c5f);
        scrollBarButtonIconColor = new Color(0x555557);
        // Also shares detailsInnerBorderColor, so the scroll bar and its buttons use one border
        // color.
        scrollBarButtonBorderColor = detailsInnerBorderColor;
        scrollBarButtonBackground = new Color(0x1e1d21);
        scrollBarButtonBackgroundHover = new Color(0x454545);
        scrollBarButtonBackgroundPressed = new Color(0x242424);

        // Init ColorScheme for schwab form
        schwabColorScheme = new DarkSchwabColorScheme(SuitColorPalettes.DARK);

        // Runs last. SchwabUIScheme is asked only here, so a later change in that setting does not
        // affect an existing instance.
        initSchwabUIDependent();
    }

    private void initSchwabUIDependent() {
        // When the SchwabUIScheme check is true the buttons use plain text; otherwise they use
        // bold text.
        if (SchwabUIScheme.isSchwabUIEnabled()) {
            buttonFontStyle = Font.PLAIN;
        } else {
            buttonFontStyle = Font.BOLD;
        }
    }

}
