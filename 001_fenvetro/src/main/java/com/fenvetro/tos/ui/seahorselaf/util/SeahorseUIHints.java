package com.fenvetro.tos.ui.seahorselaf.util;

import com.fenvetro.tos.ui.svg.util.SVGUtil;

import java.awt.Graphics;

/**
 * Rendering hints of the look and feel.
 */
public class SeahorseUIHints {

    private SeahorseUIHints() {
    }

    /**
     * Turns on shape antialiasing, bicubic interpolation and the desktop text hints.
     */
    public static void tuneGraphics(Graphics g) {
        SVGUtil.tuneGraphics(g);
    }
}
