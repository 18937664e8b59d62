/*
 * Defines two fixed palettes, BRIGHT and DARK, that pair AWT colors with a few opacities, sizes
 * and a font style for the window background, borders, labels, progress bar, buttons, combo boxes,
 * a log panel and scroll bars. Each palette is an anonymous subclass whose instance initializer
 * assigns the protected fields right after the private no-argument constructor returns. The public
 * getters only hand those fields back, and no setter exists, so callers can read the values but
 * not change them through this API. Several fields reuse another field's object, so within each
 * initializer a field must be assigned before any later line copies it.
 */
package com.fenvetro.suit.ui.scheme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

public abstract class ColorScheme {
    /**
     * The light palette. Its double-brace initializer is the only code that fills this instance,
     * so any field it leaves unassigned keeps the Java default of null, 0, 0.0f or false.
     */
    public static final ColorScheme BRIGHT = new ColorScheme() {
        {
            // Every Color in both palettes is built from a 24-bit RGB int or is a Color constant,
            // so all of them are fully opaque. Transparency is carried separately by the float
            // opacity and alpha fields.
            backgroundColor = new Color(0xf3f3f3);
            // BRIGHT uses one-element border arrays while DARK uses two-element ones, so code that
            // reads these arrays must not assume a fixed length.
            outerBorderColors = new Color[] { new Color(0xdee1e4) };
            // Inner and outer borders share one array object here, so getOuterBorderColors and
            // getInnerBorderColors return the same array for BRIGHT.
            innerBorderColors = outerBorderColors;
            // These two fields, and buttonInnerShadowColor below, are set to null on purpose in
            // this palette. Their getters therefore return null for BRIGHT, and callers must check
            // for it.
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
            // Progress border and shadow copy backgroundColor, which is why backgroundColor is
            // assigned first; moving these lines above it would copy null instead.
            progressBorderColor = backgroundColor;
            progressShadowColor = backgroundColor;

            buttonBackgroundColor = new Color(0xbec4c0);
            buttonBackgroundHoverColor = new Color(0xccd0ce);
            buttonBackgroundPressedColor = new Color(0x9ca29e);
            buttonForegroundColor = new Color(0x2d312f);
            // Button border and shadow also reuse backgroundColor, the same Color object that the
            // progress border and shadow took above.
            buttonBorderColor = backgroundColor;
            buttonShadowColor = backgroundColor;
            buttonInnerShadowColor = null;
            // The focused, hover and pressed border colors have the same values in both palettes,
            // and the combo box border states below copy them.
            buttonFocusedBorder = new Color(0x027FBA);
            buttonHoverBorder = new Color(0x0593CC);
            buttonPressedBorder = new Color(0x0275A4);
            // Holds a java.awt.Font style constant rather than a color: PLAIN here and BOLD in
            // DARK.
            buttonFontStyle = Font.PLAIN;

            comboboxBackground = Color.WHITE;
            comboboxForeground = new Color(0x2d312f);
            comboboxBorderColor = new Color(0xbec4c0);
            // Combo box border states reuse the button border Color objects assigned above, so
            // those button lines must come first.
            comboboxFocusedBorderColor = buttonFocusedBorder;
            comboboxHoverBorderColor = buttonHoverBorder;
            comboboxPressedBorderColor = buttonPressedBorder;
            comboboxShadowColor = backgroundColor;
            comboboxPopupBackground = new Color(0xececec);
            // Popup selection and button background both copy comboboxBorderColor, so all three
            // are one Color object in this palette.
            comboboxPopupSelection = comboboxBorderColor;
            comboboxButtonBackground = comboboxBorderColor;
            comboboxButtonHoverBackground = new Color(0xccd0ce);
            comboboxButtonPressedBackground = new Color(0x9ca29e);
            comboboxButtonArrowColor = new Color(0x4f5154);

            // The log panel shadow is switched on only in BRIGHT; DARK sets it to false.
            logPanelShadowEnabled = true;
            logPanelTextBackground = new Color(0xdedede);
            logPanelTextForeground = new Color(0x6b6b6b);
            logPanelDetailsBackground = new Color(0xeeeeee);

            // Button opacities are fractions between 0 and 1. Hover is 0.8 in both palettes, while
            // the regular value is 0.5 here and 0.4 in DARK.
            regularButtonOpacity = 0.5f;
            hoverButtonOpacity = 0.8f;

            scrollBarSize = 16;
            scrollBarMinimumThumbSize = new Dimension(10, 10);
            // The scroll bar track and border copy the log panel colors, so the log panel block
            // must stay above this one.
            scrollBarBackground = logPanelTextBackground;
            scrollBarBorderColor = logPanelDetailsBackground;
            scrollBarThumbShadow = new Color(0x4f79b6);
            scrollBarThumbBorder = new Color(0x88a6cf);
            scrollBarThumbBorderHover = new Color(0x88b0e8);
            scrollBarThumbBorderPressed = new Color(0x88b0e8);
            // In BRIGHT all three thumb background states share one RGB value, so only the alpha
            // fields below tell normal, hover and pressed apart.
            scrollBarThumbBackground = new Color(0x5991dc);
            scrollBarThumbBackgroundHover = new Color(0x5991dc);
            scrollBarThumbBackgroundPressed = new Color(0x5991dc);
            // Thumb alphas by state are 0.4 normal, 0.3 hover and 0.5 pressed here, against 0.4,
            // 0.55 and 0.45 in DARK.
            scrollBarThumbBackgroundAlpha = 0.4f;
            scrollBarThumbBackgroundHoverAlpha = 0.3f;
            scrollBarThumbBackgroundPressedAlpha = 0.5f;
            scrollBarThumbDecor1 = new Color(0xbcd6ff);
            scrollBarThumbDecor2 = new Color(0x5781bb);
            scrollBarButtonIconColor = new Color(0x757b77);
            // Scroll bar button border and background copy two scroll bar fields set a few lines
            // above. Traced back, they equal logPanelDetailsBackground and logPanelTextBackground.
            scrollBarButtonBorderColor = scrollBarBorderColor;
            scrollBarButtonBackground = scrollBarBackground;
            scrollBarButtonBackgroundHover = new Color(0xffffff);
            scrollBarButtonBackgroundPressed = new Color(0xc5c5c5);
        }
    };

    /**
     * The dark palette fills the same fields as BRIGHT, plus the four scrollBarSection colors that
     * BRIGHT never assigns.
     */
    public static final ColorScheme DARK = new ColorScheme() {
        {
            backgroundColor = new Color(0x222327);
            // Two-element border arrays. Unlike in BRIGHT, DARK's outer and inner arrays are
            // separate objects.
            outerBorderColors = new Color[] {new Color(0x27292e), new Color(0)};
            innerBorderColors = new Color[] {new Color(0x18181c), new Color(0x27292f)};
            // detailsBorderColors becomes the very same array object as outerBorderColors.
            detailsBorderColors = outerBorderColors;
            // Reads element 0 of the array just assigned, so this line needs detailsBorderColors
            // to be non-null and non-empty at this point. It yields the same Color as
            // outerBorderColors[0].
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
            buttonFocusedBorder = new Color(0x027FBA);
            buttonHoverBorder = new Color(0x0593CC);
            buttonPressedBorder = new Color(0x0275A4);
            buttonFontStyle = Font.BOLD;

            comboboxBackground = new Color(0x181818);
            comboboxForeground = Color.WHITE;
            comboboxBorderColor = new Color(0x151415);
            comboboxFocusedBorderColor = buttonFocusedBorder;
            comboboxHoverBorderColor = buttonHoverBorder;
            comboboxPressedBorderColor = buttonPressedBorder;
            comboboxShadowColor = new Color(0x2c2d31);
            comboboxPopupBackground = new Color(0x373943);
            comboboxPopupSelection = new Color(0x444753);
            comboboxButtonBackground = new Color(0x373943);
            comboboxButtonHoverBackground = new Color(0x454854);
            comboboxButtonPressedBackground = new Color(0x2c2e35);
            comboboxButtonArrowColor = new Color(0x767d79);

            logPanelShadowEnabled = false;
            logPanelTextBackground = Color.BLACK;
            logPanelTextForeground = new Color(0x6b6b6b);
            logPanelDetailsBackground = new Color(0x1f1e21);

            regularButtonOpacity = 0.4f;
            hoverButtonOpacity = 0.8f;

            scrollBarSize = 16;
            scrollBarMinimumThumbSize = new Dimension(10, 10);
            scrollBarBackground = new Color(0x1e1d21);
            // Scroll bar border follows detailsInnerBorderColor, so the chain runs
            // scrollBarBorderColor = detailsBorderColors[0] = outerBorderColors[0]. Reordering the
            // border lines at the top would break this chain.
            scrollBarBorderColor = detailsInnerBorderColor;
            // These four section colors are set only in DARK; in BRIGHT their getters return null.
            scrollBarSectionBorderColor = new Color(0x3e3e3e);
            scrollBarSectionBorderColorHover = new Color(0x4d4d4d);
            scrollBarSectionBackground = new Color(0x323232);
            scrollBarSectionBackgroundHover = new Color(0x404040);
            scrollBarThumbShadow = new Color(0x0e2c4b);
            scrollBarThumbBorder = new Color(0x22486e);
            scrollBarThumbBorderHover = new Color(0x295078);
            scrollBarThumbBorderPressed = new Color(0x295179);
            scrollBarThumbBackground = new Color(0x2e5680);
            scrollBarThumbBackgroundHover = new Color(0x2e5680);
            scrollBarThumbBackgroundPressed = new Color(0x23456a);
            scrollBarThumbBackgroundAlpha = 0.4f;
            scrollBarThumbBackgroundHoverAlpha = 0.55f;
            scrollBarThumbBackgroundPressedAlpha = 0.45f;
            scrollBarThumbDecor1 = new Color(0x2b5382);
            scrollBarThumbDecor2 = new Color(0x1e3c5f);
            scrollBarButtonIconColor = new Color(0x555557);
            // Copies scrollBarBorderColor, which makes the scroll bar button border the same Color
            // as outerBorderColors[0] through the chain above.
            scrollBarButtonBorderColor = scrollBarBorderColor;
            // This has an equal value to scrollBarBackground but is a separate Color object,
            // unlike in BRIGHT where the two share one.
            scrollBarButtonBackground = new Color(0x1e1d21);
            scrollBarButtonBackgroundHover = new Color(0x454545);
            scrollBarButtonBackgroundPressed = new Color(0x242424);
        }
    };

    /**
     * The fields are protected so that the anonymous subclasses' initializers can assign them; the
     * base class itself gives them no values.
     */
    protected Color backgroundColor;
    protected Color[] outerBorderColors;
    protected Color[] innerBorderColors;
    protected Color[] detailsBorderColors;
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
     * An int style value rather than a Color, meant to be compared with java.awt.Font.PLAIN, BOLD
     * and ITALIC.
     */
    protected int buttonFontStyle;
    protected Color comboboxBackground;
    protected Color comboboxForeground;
    protected Color comboboxBorderColor;
    protected Color comboboxHoverBorderColor;
    protected Color comboboxFocusedBorderColor;
    protected Color comboboxPressedBorderColor;
    protected Color comboboxShadowColor;

    protected Color comboboxButtonBackground;
    protected Color comboboxButtonHoverBackground;
    protected Color comboboxButtonPressedBackground;
    protected Color comboboxButtonArrowColor;

    protected Color comboboxPopupBackground;
    protected Color comboboxPopupSelection;
    /**
     * The only boolean setting; it is true only in BRIGHT.
     */
    protected boolean logPanelShadowEnabled;
    protected Color logPanelTextBackground;
    protected Color logPanelTextForeground;
    protected Color logPanelDetailsBackground;

    /**
     * An opacity fraction kept apart from the colors, which are always opaque themselves.
     */
    protected float regularButtonOpacity;

    protected float hoverButtonOpacity;

    /**
     * This is 16 in both palettes, and the minimum thumb Dimension below is 10 by 10 in both.
     */
    protected int scrollBarSize;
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
     * State-specific thumb alphas, paired by name with the three thumb background colors above.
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
     * Because the constructor is private, only code inside this class body can subclass it, so the
     * two constants are the only instances this class creates.
     */
    private ColorScheme() {}

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Returns the array field itself, not a copy. In BRIGHT it is also the inner border array, and
     * in DARK also the details border array.
     */
    public Color[] getOuterBorderColors() {
        return outerBorderColors;
    }

    public Color[] getInnerBorderColors() {
        return innerBorderColors;
    }

    /**
     * Returns null for BRIGHT, and for DARK the same array that getOuterBorderColors returns.
     */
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

    /**
     * Returns null for BRIGHT; only DARK sets a value.
     */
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
     * Returns a Font style int: Font.PLAIN for BRIGHT, Font.BOLD for DARK.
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

    /**
     * Returns 0.5 for BRIGHT and 0.4 for DARK; the hover value is 0.8 for both.
     */
    public float getRegularButtonOpacity() {
        return regularButtonOpacity;
    }

    public float getHoverButtonOpacity() {
        return hoverButtonOpacity;
    }

    public int getScrollBarSize() {
        return scrollBarSize;
    }

    public Dimension getScrollBarMinimumThumbSize() {
        return scrollBarMinimumThumbSize;
    }

    public Color getScrollBarBackground() {
        return scrollBarBackground;
    }

    public Color getScrollBarBorderColor() {
        return scrollBarBorderColor;
    }

    /**
     * Returns null for BRIGHT, which never assigns this field; the same holds for the next three
     * section getters.
     */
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

    /**
     * Returns a fraction between 0 and 1, here 0.4 for both palettes; the hover and pressed
     * variants differ by palette.
     */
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

    /**
     * For DARK this is the same Color as getScrollBarBorderColor and outerBorderColors[0]; for
     * BRIGHT it is the same Color as logPanelDetailsBackground.
     */
    public Color getScrollBarButtonBorderColor() {
        return scrollBarButtonBorderColor;
    }

    /**
     * For BRIGHT this is the same Color as logPanelTextBackground. For DARK it is a separate Color
     * that has the same value as scrollBarBackground.
     */
    public Color getScrollBarButtonBackground() {
        return scrollBarButtonBackground;
    }

    public Color getScrollBarButtonBackgroundHover() {
        return scrollBarButtonBackgroundHover;
    }

    public Color getScrollBarButtonBackgroundPressed() {
        return scrollBarButtonBackgroundPressed;
    }
}
