/*
 * Renders progress bars with colors and sizes from the SchwabUIScheme singleton. Painting is
 * handed entirely to SchwabProgressBarUtil. The background and border are built from the inherited
 * currentColorScheme, with a fixed arc multiplier from SchwabUIDefaults. The color scheme is
 * always the default one. The size scheme is the bar's own when it is a SchwabSuitProgressBar with
 * a non-null scheme.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.suit.ui.scheme.SchwabUIScheme;
import com.fenvetro.tos.ui.seahorselaf.SeahorseDrawing;
import com.fenvetro.tos.ui.seahorselaf.SeahorseLineBorderImpl;
import com.fenvetro.tos.ui.seahorselaf.commonui.border.SchwabBorders;
import com.fenvetro.tos.ui.seahorselaf.commonui.progressbar.AbstractSeahorseProgressBarUI;
import com.fenvetro.tos.ui.seahorselaf.commonui.schwab.SchwabProgressBarUtil;
import com.fenvetro.tos.ui.seahorselaf.commonui.schwab.SchwabUIDefaults;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ProgressBarColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.ProgressBarSizeScheme;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.border.Border;

import org.jetbrains.annotations.Nullable;

public class SchwabSuitProgressBarUI extends AbstractSeahorseProgressBarUI {
    private final SchwabUIScheme uiScheme = SchwabUIScheme.getInstance();

    public SchwabSuitProgressBarUI() {
        super(new SuitUIContext(SchwabUIScheme.getInstance()));
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // The base painting is bypassed; the utility receives this delegate so it can call back
        // into its members.
        SchwabProgressBarUtil.paint(this, g, c);
    }

    @Override
    protected void paintBackground(Graphics g, JComponent c) {
        // The fill uses the scheme's background color and the shared BORDER_ARC_MULTIPLIER, scaled
        // by the context's font size converter.
        SeahorseDrawing.drawRoundedBackground(g, c, currentColorScheme.getBackgroundColor(),
            uiContext.getFontSizeConverter(), SchwabUIDefaults.BORDER_ARC_MULTIPLIER);
    }

    @Override
    protected Border createBorder() {
        // The border reflects whatever currentColorScheme holds when it is created.
        return SchwabBorders.createProgressBarBorder(uiContext.getFontSizeConverter(), currentColorScheme);
    }

    @Nullable
    @Override
    protected SeahorseLineBorderImpl createImageBorder() {
        // Returning null means no image border is used.
        return null;
    }

    @Override
    protected ProgressBarColorScheme resolveColorScheme(JComponent component) {
        // Simply use default scheme
        return getDefaultColorScheme();
    }

    @Override
    protected ProgressBarSizeScheme resolveSizeScheme(JComponent component) {
        if (component instanceof SchwabSuitProgressBar) {
            ProgressBarSizeScheme sizeScheme = ((SchwabSuitProgressBar)component).getSizeScheme();
            if (sizeScheme != null) {
                // A non-null per-bar scheme wins; null falls back to the default.
                return sizeScheme;
            } else {
                return getDefaultSizeScheme();
            }
        } else {
            return getDefaultSizeScheme();
        }
    }

    @Override
    protected ProgressBarColorScheme getDefaultColorScheme() {
        return uiScheme.getColorScheme().getProgressBarColorScheme();
    }

    @Override
    protected ProgressBarSizeScheme getDefaultSizeScheme() {
        return uiScheme.getSizeScheme().getProgressBarSizeScheme();
    }
}
