/*
 * Builds the transparent panels, themed labels, progress bar, logo and clickable icon-font symbols
 * used by the UI, taking colors, fonts and sizes from a UIScheme. Each createLabel overload passes
 * its defaults to the five-argument version, which resolves the font through getFont and centers
 * the label. Symbol links reuse that label path, then replace the font with the icon font and hook
 * a click listener through setupComponentAsLink.
 */
package com.fenvetro.suit.ui;

import com.fenvetro.jnlp.utils.SvgLogoData;
import com.fenvetro.suit.ui.controls.AlphaLabel;
import com.fenvetro.suit.ui.controls.ProgressComponent;
import com.fenvetro.suit.ui.controls.SVGImageComponent;
import com.fenvetro.suit.ui.scheme.UIScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.font.IconFontCharacter;

import java.awt.Color;
import java.awt.Component;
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
 * Utilities used in controls and panels.
 */
@SuppressWarnings({"unchecked", "WeakerAccess", "UnusedReturnValue"})
public class ControlsUtil {
    public static final String ELLIPSIS_SIGN = "\u2026";
    // Multipliers handed to uiScheme.getFSinPixels, so these spacings and sizes scale with the
    // scheme instead of being fixed pixels.
    private static final float SYMBOL_HORIZONTAL_INTEND_FS = 0.3f;

    private static final float PROGRESSBAR_THICKNESS_FS = 0.5f;
    private static final float PROGRESSBAR_HEIGHT_FS = 2.2f;

    // ORDINAL keeps the scheme font as is; SMALL makes getFont derive from the scheme's small font
    // size.
    public enum FontSize {ORDINAL, SMALL};

    private ControlsUtil() {
        // utility class
    }

    static JPanel createPanel() {
        return createPanel(FlowLayout.LEFT);
    }

    static JPanel createPanel(int align) {
        // Zero horizontal and vertical gaps, so spacing comes only from the children's own
        // borders.
        return createPanel(new FlowLayout(align, 0, 0));
    }
    
    public static JPanel createPanel(LayoutManager layoutManager) {
        JPanel panel = new JPanel(layoutManager);
        // Non-opaque so the parent's background shows through the panel.
        panel.setOpaque(false);
        return panel;
    }

    static ProgressComponent createProgressComponent(final UIScheme uiScheme) {
        final ProgressComponent progressComponent = new ProgressComponent(
            uiScheme.getFSinPixels(PROGRESSBAR_THICKNESS_FS),
            uiScheme.getColorScheme().getProgressBackgroundColor(),
            uiScheme.getColorScheme().getProgressForegroundColor(),
            uiScheme.getColorScheme().getProgressBorderColor(),
            uiScheme.getColorScheme().getProgressShadowColor());
        // Preferred width is 0 so the layout decides the bar's length; only the height is set from
        // the scheme.
        progressComponent.setPreferredSize(new Dimension(0, uiScheme.getFSinPixels(PROGRESSBAR_HEIGHT_FS)));
        return progressComponent;
    }

    static JComponent createLogoLabel(final UIScheme uiScheme, final SvgLogoData svgLogo, int width, int height) {
        final SVGImageComponent svgImage = new SVGImageComponent(
            svgLogo.getDiagram(), svgLogo.isColored(), width, height, 1.0f, 1.0f);
        svgImage.setForeground(uiScheme.getColorScheme().getLogoForegroundColor());
        return svgImage;
    }

    // The label is first built with the plain text font, and setFont afterwards replaces it with
    // the icon font so the character string renders as a glyph. The alpha switches between the
    // regular and hover button opacities.
    static JComponent createSymbolLinkLabel(UIScheme uiScheme, IconFontCharacter iconFontCharacter,
            final ActionListener listener)
    {
        AlphaLabel label = createLabel(uiScheme, iconFontCharacter.getStringValue());
        label.setOrdinalAlpha(uiScheme.getColorScheme().getRegularButtonOpacity());
        label.setActiveAlpha(uiScheme.getColorScheme().getHoverButtonOpacity());
        label.setAntialiasing(true);
        label.setFont(uiScheme.getIconFont());
        label.setForeground(uiScheme.getColorScheme().getSvgForegroundColor());
        int px = uiScheme.getFSinPixels(SYMBOL_HORIZONTAL_INTEND_FS);
        // The same padding goes on the left and right, and none on the top or bottom.
        label.setBorder(BorderFactory.createEmptyBorder(0, px, 0, px));
        setupComponentAsLink(label, listener);
        return label;
    }

    static void setupComponentAsLink(final JComponent component, final ActionListener listener) {
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Any mouse click fires the listener with the component as source, id 0 and a null
                // command; no keyboard activation is wired.
                listener.actionPerformed(new ActionEvent(component, 0, null));
            }
        });
    }

    // Defaults: ORDINAL size, Font.PLAIN style and the scheme's plain text color.
    static AlphaLabel createLabel(UIScheme uiScheme, String text) {
        return createLabel(uiScheme, text, FontSize.ORDINAL, Font.PLAIN, uiScheme.getColorScheme().getPlainTextColor());
    }

    static AlphaLabel createLabel(UIScheme uiScheme, String text, Color foreground) {
        return createLabel(uiScheme, text, FontSize.ORDINAL, Font.PLAIN, foreground);
    }

    public static AlphaLabel createLabel(UIScheme uiScheme, String text, FontSize fontSize) {
        return createLabel(uiScheme, text, fontSize, Font.PLAIN, uiScheme.getColorScheme().getPlainTextColor());
    }

    static AlphaLabel createLabel(UIScheme uiScheme, String text, int fontStyle) {
        return createLabel(uiScheme, text, FontSize.ORDINAL, fontStyle);
    }

    static AlphaLabel createLabel(UIScheme uiScheme, String text, int fontStyle, Color foreground) {
        return createLabel(uiScheme, text, FontSize.ORDINAL, fontStyle, foreground);
    }

    static AlphaLabel createLabel(UIScheme uiScheme, String text, FontSize fontSize, Color foreground) {
        return createLabel(uiScheme, text, fontSize, Font.PLAIN, foreground);
    }

    static AlphaLabel createLabel(UIScheme uiScheme, String text, FontSize fontSize, int fontStyle) {
        return createLabel(uiScheme, text, fontSize, fontStyle, uiScheme.getColorScheme().getPlainTextColor());
    }

    // The base font is chosen by getFont, then deriveFont(fontStyle) applies the style to it. For
    // example, Font.ITALIC picks the ordinal font and derives italic from it, while Font.BOLD
    // picks the bold font and reapplies bold.
    static AlphaLabel createLabel(UIScheme uiScheme, String text, FontSize fontSize, int fontStyle, Color foreground) {
        AlphaLabel label = new AlphaLabel(text);
        Font font = getFont(uiScheme, fontStyle, fontSize);
        label.setFont(font.deriveFont(fontStyle));
        center(label);
        label.setForeground(foreground);
        return label;
    }

    // Sets both the JLabel text alignment and alignmentX, which layouts such as BoxLayout read.
    // The same component is returned so calls can be chained.
    public static <T extends JComponent> T center(T component) {
        if (component instanceof JLabel) {
            ((JLabel)component).setHorizontalAlignment(SwingConstants.CENTER);
        }
        component.setAlignmentX(Component.CENTER_ALIGNMENT);
        return component;
    }

    static <T extends JComponent> T left(T component) {
        if (component instanceof JLabel) {
            ((JLabel)component).setHorizontalAlignment(SwingConstants.LEFT);
        }
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        return component;
    }
    
    public static Font getFont(UIScheme uiScheme, int fontStyle) {
        return getFont(uiScheme, fontStyle, FontSize.ORDINAL);
    }

    static Font getFont(UIScheme uiScheme, int fontStyle, FontSize fontSize) {
        // Only a style exactly equal to Font.BOLD selects the bold font; Font.BOLD | Font.ITALIC
        // falls back to the ordinal font.
        Font font = fontStyle == Font.BOLD ? uiScheme.getBoldFont() : uiScheme.getOrdinalFont();
        if (fontSize == FontSize.SMALL) {
            font = font.deriveFont(UIScheme.getSmallFontSize(uiScheme.getScaleScheme()));
        }
        return font;
    }

    public static Font getSmallFont(UIScheme uiScheme) {
        return getFont(uiScheme, Font.PLAIN, FontSize.SMALL);
    }

}
