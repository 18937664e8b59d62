package com.fenvetro.tos.gui.widgets.adaptive;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.UIManager;
import javax.swing.border.MatteBorder;

/**
 * Matte border in the colour that the look and feel gives under a key; it follows a change of the look and feel.
 */
public class AdaptiveMatteBorder extends MatteBorder implements Adaptive {
    private final String uiColorKey;

    public AdaptiveMatteBorder(int top, int left, int bottom, int right, String uiColorKey) {
        super(top, left, bottom, right, UIManager.getColor(uiColorKey));
        this.uiColorKey = uiColorKey;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        color = UIManager.getColor(uiColorKey);
        super.paintBorder(c, g, x, y, width, height);
    }
}
