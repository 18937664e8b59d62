/*
 * Builds the borders of buttons, combo boxes, popup menus, progress bars and text inputs from
 * their color and size schemes. Each line is a SeahorseLineBorderImpl that is LINE_THICKNESS
 * font-size units thick. Buttons and text inputs also get empty left and right padding inside the
 * line, and lose the line (keeping only the padding) when their scheme has no border color. The
 * other three always build the line. Every length goes through the given FontSizeConverter, so the
 * borders follow its scale.
 */
package com.fenvetro.tos.ui.seahorselaf.commonui.border;

import com.fenvetro.tos.ui.seahorselaf.SeahorseLineBorderImpl;
import com.fenvetro.tos.ui.seahorselaf.commonui.schwab.SchwabUIDefaults;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ButtonColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ComboBoxColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.PopupColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ProgressBarColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.TextInputColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.ButtonSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.PopupMenuSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.scale.FontSizeConverter;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import org.jetbrains.annotations.Nullable;

/**
 * Borders of the Schwab controls: a thin rounded line (none where the color scheme has no border color)
 * around the control's padding.
 */
public class SchwabBorders {

    /**
     * In font-size units; SeahorseLineBorderImpl raises it to at least one pixel.
     */
    private static final float LINE_THICKNESS = 0.1f;
    /**
     * In font-size units, on the left and on the right.
     */
    private static final float TEXT_INPUT_PADDING = 0.5f;

    private SchwabBorders() {
    }

    public static Border createButtonBorder(FontSizeConverter fontSizeConverter, ButtonColorScheme colorScheme,
                                            ButtonSizeScheme sizeScheme)
    {
        // The size scheme's horizontal padding is converted to pixels and used on the left and
        // right only; top and bottom padding are 0.
        int padding = fontSizeConverter.convertFontSizeToPixels(sizeScheme.getHorizontalPadding());
        return withLine(fontSizeConverter, colorScheme.getBorderColor(), SchwabUIDefaults.BORDER_ARC_MULTIPLIER,
            BorderFactory.createEmptyBorder(0, padding, 0, padding));
    }

    public static Border createComboBoxBorder(FontSizeConverter fontSizeConverter, ComboBoxColorScheme colorScheme) {
        // The line is built whatever the scheme's border color is.
        return createLineBorder(fontSizeConverter, colorScheme.getBorderColor(), SchwabUIDefaults.BORDER_ARC_MULTIPLIER);
    }

    /**
     * The arc comes from the popup menu size scheme, not from BORDER_ARC_MULTIPLIER.
     */
    public static Border createPopupMenuBorder(FontSizeConverter fontSizeConverter, PopupColorScheme colorScheme,
                                               ComboBoxColorScheme comboBoxColorScheme, PopupMenuSizeScheme sizeScheme)
    {
        // the popup continues its combo box: the combo box's line around the popup's background
        return createLineBorder(fontSizeConverter, comboBoxColorScheme.getBorderColor(), sizeScheme.getPopupArcMultiplier());
    }

    public static Border createProgressBarBorder(FontSizeConverter fontSizeConverter, ProgressBarColorScheme colorScheme) {
        // The line is built whatever the scheme's border color is.
        return createLineBorder(fontSizeConverter, colorScheme.getBorderColor(), SchwabUIDefaults.BORDER_ARC_MULTIPLIER);
    }

    public static Border createTextInputBorder(FontSizeConverter fontSizeConverter, TextInputColorScheme colorScheme) {
        // Converted by the same FontSizeConverter as the line, so padding and line scale together.
        int padding = fontSizeConverter.convertFontSizeToPixels(TEXT_INPUT_PADDING);
        return withLine(fontSizeConverter, colorScheme.getBorderColor(), SchwabUIDefaults.BORDER_ARC_MULTIPLIER,
            BorderFactory.createEmptyBorder(0, padding, 0, padding));
    }

    // ==================== private static ====================

    private static Border createLineBorder(FontSizeConverter fontSizeConverter, Color color, float arcMultiplier) {
        // Thickness and arc are still in font-size units here; the border converts them to pixels.
        return new SeahorseLineBorderImpl(fontSizeConverter, color, LINE_THICKNESS, arcMultiplier);
    }

    private static Border withLine(FontSizeConverter fontSizeConverter, @Nullable Color color, float arcMultiplier,
                                   Border padding)
    {
        // Without a border color, only the padding remains, and its insets alone size the control.
        if (color == null) {
            return padding;
        }
        // The line is the outer border and the padding the inner one, so the insets on each side
        // are the line thickness plus the padding.
        return new CompoundBorder(createLineBorder(fontSizeConverter, color, arcMultiplier), padding);
    }
}
