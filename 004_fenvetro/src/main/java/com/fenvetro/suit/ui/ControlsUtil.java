/*
 * Static factories that build transparent panels, progress bars, logos, text labels and clickable
 * icon labels, taking colors, opacities, fonts and sizes from a UIScheme. The label overloads fill
 * in defaults and all end in the five-argument createLabel, which resolves the font through
 * getFont and centers the label. Sizes given in FS units are turned into pixels by
 * scheme.getFSinPixels.
 */
package com.fenvetro.suit.ui;

import com.fenvetro.suit.font.TosSeahorseIcons;
import com.fenvetro.suit.ui.controls.AlphaLabel;
import com.fenvetro.suit.ui.controls.ProgressComponent;
import com.fenvetro.suit.ui.controls.SVGImageComponent;
import com.fenvetro.suit.ui.scheme.UIScheme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Utility class to create TOS controls
 */
public class ControlsUtil {

    public static final String ELLIPSIS_SIGN = "…";

    /**
     * FS multipliers for icon side padding, progress stroke thickness and progress bar height.
     */
    public static final float SYMBOL_HORISONTAL_INTEND_FS = 0.3f;
    public static final float PROGRESSBAR_TICKNESS_FS = 0.5f;
    public static final float PROGRESSBAR_HEIGHT_FS = 2.2f;

    private ControlsUtil() {

    }

    static enum FontSize {
        ORDINAL, SMALL
    }

    static JPanel createPanel() {
        return createPanel(FlowLayout.LEFT);
    }

    /**
     * The int is used as the FlowLayout alignment, with zero gaps; panels are non-opaque so the
     * parent's background shows through.
     */
    static JPanel createPanel(int variableWidth) {
        return createPanel(new FlowLayout(variableWidth, 0, 0));
    }

    static JPanel createPanel(LayoutManager layout) {
        JPanel panel = new JPanel(layout);
        panel.setOpaque(false);
        return panel;
    }
    
    static ProgressComponent createProgressComponent(UIScheme scheme) {
        ProgressComponent progress = new ProgressComponent(
                scheme.getFSinPixels(PROGRESSBAR_TICKNESS_FS),
                scheme.getColorScheme().getProgressBackgroundColor(),
                scheme.getColorScheme().getProgressForegroundColor(),
                scheme.getColorScheme().getProgressBorderColor(),
                scheme.getColorScheme().getProgressShadowColor());
        // A preferred width of 0 leaves the width to the layout; only the height is fixed.
        progress.setPreferredSize(new Dimension(0, scheme.getFSinPixels(PROGRESSBAR_HEIGHT_FS)));
        return progress;
    }
    
    static JComponent createLogoLabel(UIScheme scheme, String imageId, int width, int height) {
        SVGImageComponent logo = new SVGImageComponent(imageId, width, height, 1.0f, 1.0f);
        logo.setForeground(scheme.getColorScheme().getLogoForegroundColor());
        return logo;
    }

    /**
     * Builds a plain label first, then swaps its font for the icon font at the scheme's symbol
     * size. Its opacity switches between the regular and hover values, and the empty border pads
     * the left and right sides by the same pixel offset.
     */
    static JComponent createSymbolLinkLabel(UIScheme scheme, TosSeahorseIcons symbol, ActionListener actionListener) {
        AlphaLabel result = createLabel(scheme, symbol.getRepresentingString());
        result.setOrdinalAlpha(scheme.getColorScheme().getRegularButtonOpacity());
        result.setActiveAlpha(scheme.getColorScheme().getHoverButtonOpacity());
        result.setAntialiasing(true);
        result.setFont(TosSeahorseIcons.FONT.deriveFont(scheme.getSymbolFontSize()));
        result.setForeground(scheme.getColorScheme().getSvgForegroundColor());
        int offset = scheme.getFSinPixels(SYMBOL_HORISONTAL_INTEND_FS);
        result.setBorder(BorderFactory.createEmptyBorder(0, offset, 0, offset));
        setupComponentAsLink(result, actionListener);
        return result;
    }

    /**
     * Only mouse clicks trigger the action, not keyboard input. Each click sends an ActionEvent
     * with the component as source, id 0 and a null command; a null action throws
     * NullPointerException on the first click.
     */
    static void setupComponentAsLink(final JComponent component, final ActionListener action) {
        component.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                action.actionPerformed(new ActionEvent(component, 0, null));
            }
        });
    }

    static AlphaLabel createLabel(UIScheme scheme, String value) {
        // Defaults are ORDINAL size, style 0 (Font.PLAIN) and the scheme's plain text color.
        return createLabel(scheme, value, FontSize.ORDINAL, 0, scheme.getColorScheme().getPlainTextColor());
    }

    static AlphaLabel createLabel(UIScheme scheme, String value, Color color) {
        return createLabel(scheme, value, FontSize.ORDINAL, 0, color);
    }

    static AlphaLabel createLabel(UIScheme scheme, String value, FontSize fontSize) {
        return createLabel(scheme, value, fontSize, Font.PLAIN, scheme.getColorScheme().getPlainTextColor());
    }

    static AlphaLabel createLabel(UIScheme scheme, String value, int fontType) {
        return createLabel(scheme, value, FontSize.ORDINAL, fontType);
    }

    static AlphaLabel createLabel(UIScheme scheme, String value, int fontType, Color color) {
        return createLabel(scheme, value, FontSize.ORDINAL, fontType, color);
    }

    static AlphaLabel createLabel(UIScheme scheme, String value, FontSize fontSize, Color color) {
        return createLabel(scheme, value, fontSize, Font.PLAIN, color);
    }

    static AlphaLabel createLabel(UIScheme scheme, String value, FontSize fontSize, int fontType) {
        return createLabel(scheme, value, fontSize, fontType, scheme.getColorScheme().getPlainTextColor());
    }

    static AlphaLabel createLabel(UIScheme scheme, String value, FontSize fontSize, int fontType, Color color) {
        // getFont picks the base face and size, then deriveFont(int) applies fontType as the
        // style. For example, Font.BOLD gives the scheme's bold font in bold style, while
        // Font.ITALIC gives the ordinal font made italic.
        AlphaLabel label = new AlphaLabel(value);
        Font font = getFont(scheme, fontType, fontSize);
        label.setFont(font.deriveFont(fontType));
        center(label);
        label.setForeground(color);
        return label;
    }

    /**
     * Centers the text (JLabel only) and sets the component's X alignment, which layouts such as
     * BoxLayout read; it returns the argument for chaining.
     */
    public static <T extends JComponent> T center(T component) {
        if (component instanceof JLabel) {
            ((JLabel) component).setHorizontalAlignment(SwingConstants.CENTER);
        }
        component.setAlignmentX(0.5f);
        return component;
    }

    static <T extends JComponent> T left(T component) {
        if (component instanceof JLabel) {
            ((JLabel) component).setHorizontalAlignment(SwingConstants.LEFT);
        }
        component.setAlignmentX(0F);
        return component;
    }

    public static Font getFont(UIScheme scheme, int fontType) {
        return getFont(scheme, fontType, FontSize.ORDINAL);
    }

    static Font getFont(UIScheme scheme, int fontType, FontSize fontSize) {
        // Only the exact value Font.BOLD selects the bold face, so Font.BOLD | Font.ITALIC falls
        // back to the ordinal font. SMALL derives a font with the scheme's small font size, while
        // ORDINAL keeps the base font unchanged.
        Font font = fontType == Font.BOLD ? scheme.getBoldFont() : scheme.getOrdinalFont();
        if (fontSize == FontSize.SMALL) {
            font = font.deriveFont(scheme.getFontSizeScheme().getSmallFontSize());
        }
        return font;
    }
    
    public static Font getSmallFont(UIScheme scheme) {
        return getFont(scheme, Font.PLAIN, FontSize.SMALL);
    }

}
