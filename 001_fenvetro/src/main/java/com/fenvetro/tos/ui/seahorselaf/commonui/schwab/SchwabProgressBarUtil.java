/*
 * Paints a progress bar through the UI's paintProgress on a copy of the graphics carrying the
 * tuned rendering hints, disposing the copy even if painting throws, so the caller's graphics keep
 * their settings.
 */
package com.fenvetro.tos.ui.seahorselaf.commonui.schwab;

import com.fenvetro.tos.ui.seahorselaf.commonui.progressbar.AbstractSeahorseProgressBarUI;
import com.fenvetro.tos.ui.seahorselaf.util.SeahorseUIHints;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Painting of the Schwab progress bars.
 */
public class SchwabProgressBarUtil {

    private SchwabProgressBarUtil() {
    }

    public static void paint(AbstractSeahorseProgressBarUI ui, Graphics g, JComponent c) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            SeahorseUIHints.tuneGraphics(g2);
            ui.paintProgress(g2, c);
        } finally {
            g2.dispose();
        }
    }
}
