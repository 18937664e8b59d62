package com.fenvetro.tos.gui.widgets;

import com.fenvetro.tos.gui.util.IconFactory;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon painted once into an image; the image is drawn from then on.
 */
public class BufferedIcon implements Icon {
    private final Icon buffered;

    public BufferedIcon(Icon icon) {
        buffered = IconFactory.makeIcon(IconFactory.makeImage(icon));
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        buffered.paintIcon(c, g, x, y);
    }

    public int getIconWidth() {
        return buffered.getIconWidth();
    }

    public int getIconHeight() {
        return buffered.getIconHeight();
    }
}
