/*
 * Draws Seahorse progress bars as a rounded track clipped around either a filled part or, while
 * indeterminate, slanted stripes animated by a Swing timer. installUI resolves the color scheme,
 * installs a scheme border unless the application set one, and adds listeners for size-scheme,
 * indeterminate and showing changes; uninstallUI stops the timer and removes them. Each tick
 * advances a stripe offset and repaints, and paintProgress reads that offset.
 */
package com.fenvetro.tos.ui.seahorselaf.commonui.progressbar;

import com.fenvetro.tos.ui.seahorselaf.SeahorseLineBorderImpl;
import com.fenvetro.tos.ui.seahorselaf.commonui.common.UIContext;
import com.fenvetro.tos.ui.seahorselaf.commonui.schwab.SchwabUIDefaults;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ProgressBarColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.ProgressBarSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.scale.FontSizeConverter;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.LookAndFeel;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicProgressBarUI;

import org.jetbrains.annotations.Nullable;

/**
 * Base UI of the Seahorse progress bars: a rounded track with the progress over it; an indeterminate bar shows
 * stripes that move every {@value #MOVEMENT_DELAY} ms.
 */
public abstract class AbstractSeahorseProgressBarUI extends BasicProgressBarUI {

    public static final int MOVEMENT_DELAY = 40;
    /**
     * In font-size units; getStripeWidth converts it and clamps it to at least one pixel.
     */
    private static final float STRIPE_WIDTH = 0.5f;
    private static final String SIZE_SCHEME_PROPERTY = "sizeSchemeGetter";
    private static final String INDETERMINATE_PROPERTY = "indeterminate";

    protected final UIContext uiContext;
    protected ProgressBarColorScheme currentColorScheme;

    /**
     * The timer's action runs on the event dispatch thread; updateTimerEnabled is the only place
     * here that starts it.
     */
    private final Timer timer = new Timer(MOVEMENT_DELAY, e -> moveStripes());
    /**
     * Stripe phase in pixels, kept by moveStripes in the range 0 to twice the stripe width minus
     * one.
     */
    private int offset;

    private final PropertyChangeListener schemeListener = e -> {
        if (SIZE_SCHEME_PROPERTY.equals(e.getPropertyName())) {
            progressBar.revalidate();
        } else if (INDETERMINATE_PROPERTY.equals(e.getPropertyName())) {
            updateTimerEnabled();
        }
    };

    /**
     * Stops the animation when the bar leaves the screen and resumes it when it comes back.
     */
    private final HierarchyListener showingListener = e -> {
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
            updateTimerEnabled();
        }
    };

    protected AbstractSeahorseProgressBarUI(UIContext uiContext) {
        this.uiContext = uiContext;
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        currentColorScheme = resolveColorScheme(c);
        LookAndFeel.installProperty(c, "opaque", Boolean.FALSE);
        Border border = c.getBorder();
        if (border == null || border instanceof UIResource) {
            c.setBorder(new BorderUIResource(createBorder()));
        }
        c.addPropertyChangeListener(schemeListener);
        c.addHierarchyListener(showingListener);
        // Covers a bar that is already indeterminate and showing when the UI is installed.
        updateTimerEnabled();
    }

    @Override
    public void uninstallUI(JComponent c) {
        // The timer stops before the listeners go, so no further tick repaints a bar this UI no
        // longer serves.
        timer.stop();
        c.removeHierarchyListener(showingListener);
        c.removePropertyChangeListener(schemeListener);
        super.uninstallUI(c);
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        Dimension size = super.getPreferredSize(c);
        Insets insets = c.getInsets();
        ProgressBarSizeScheme sizeScheme = resolveSizeScheme(c);
        // Only the height is replaced; the width stays as BasicProgressBarUI computed it. E.g. a
        // scheme height converting to 6 px with insets of 1 and 1 gives 8.
        size.height = uiContext.getFontSizeConverter().convertFontSizeToPixels(sizeScheme.getHeight())
            + insets.top + insets.bottom;
        return size;
    }

    /**
     * Runs the stripes' animation while the bar is indeterminate and on screen.
     */
    public void updateTimerEnabled() {
        if (progressBar != null && progressBar.isIndeterminate() && progressBar.isShowing()) {
            timer.start();
        } else {
            timer.stop();
        }
    }

    /**
     * Paints the track, then the progress (the moving stripes of an indeterminate bar, else the done part),
     * then the image border if there is one.
     */
    public void paintProgress(Graphics g, JComponent c) {
        paintBackground(g, c);
        FontSizeConverter fontSizeConverter = uiContext.getFontSizeConverter();
        Insets insets = c.getInsets();
        int width = c.getWidth() - insets.left - insets.right;
        int height = c.getHeight() - insets.top - insets.bottom;
        // A bar with no content area stops here, after its background but before the progress and
        // image border.
        if (width <= 0 || height <= 0) {
            return;
        }
        float arc = fontSizeConverter.convertFontSizeToPixels(SchwabUIDefaults.BORDER_ARC_MULTIPLIER);
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            // Clipping to the rounded rectangle trims both the stripes and the filled part to the
            // rounded corners.
            g2.clip(new RoundRectangle2D.Float(insets.left, insets.top, width, height, arc, arc));
            g2.setColor(currentColorScheme.getForegroundColor());
            if (progressBar.isIndeterminate()) {
                int stripe = getStripeWidth();
                // Each stripe is a parallelogram whose top runs from x to x + stripe and whose
                // bottom is shifted left by the height, a 45-degree slant, repeated every 2 *
                // stripe. Starting at left - 2 * stripe + offset covers the left edge for any
                // offset, and ending at left + width + height lets the shifted bottoms reach the
                // right edge. E.g. stripe 4, offset 3, left 0 starts at x = -5, 3, 11.
                for (int x = insets.left - 2 * stripe + offset; x < insets.left + width + height; x += 2 * stripe) {
                    g2.fillPolygon(new int[]{x, x + stripe, x + stripe - height, x - height},
                        new int[]{insets.top, insets.top, insets.top + height, insets.top + height}, 4);
                }
            } else {
                g2.fillRect(insets.left, insets.top, getAmountFull(insets, width, height), height);
            }
        } finally {
            g2.dispose();
        }
        SeahorseLineBorderImpl imageBorder = createImageBorder();
        if (imageBorder != null) {
            imageBorder.paintBorder(c, g, insets.left, insets.top, width, height);
        }
    }

    protected abstract void paintBackground(Graphics g, JComponent c);

    protected abstract Border createBorder();

    /**
     * A border drawn around the progress inside the bar's own border, or {@code null} for none.
     */
    @Nullable
    protected abstract SeahorseLineBorderImpl createImageBorder();

    protected abstract ProgressBarColorScheme resolveColorScheme(JComponent component);

    protected abstract ProgressBarSizeScheme resolveSizeScheme(JComponent component);

    protected abstract ProgressBarColorScheme getDefaultColorScheme();

    protected abstract ProgressBarSizeScheme getDefaultSizeScheme();

    // ==================== private methods ====================

    private int getStripeWidth() {
        // At least one pixel: a zero width would make the loop in paintProgress never advance and
        // the modulo in moveStripes divide by zero.
        return Math.max(1, uiContext.getFontSizeConverter().convertFontSizeToPixels(STRIPE_WIDTH));
    }

    private void moveStripes() {
        // Stripes repeat every 2 * stripe pixels, so wrapping the offset there loops seamlessly;
        // e.g. stripe 4 cycles through 0 to 7, a full cycle every 8 ticks, 320 ms.
        offset = (offset + 1) % (2 * getStripeWidth());
        if (progressBar != null) {
            progressBar.repaint();
        }
    }
}
