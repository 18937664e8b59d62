/*
 * Paints the slider thumb as a pointer: a half circle joined to a triangle that points down on
 * horizontal sliders and right on vertical ones. The fill uses Arrow.color and the outline
 * Arrow.border, each switching to its ".over" key while the slider has focus. All other painting
 * is inherited from MetalSliderUI.
 */
package com.fenvetro.tos.gui.widgets.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalSliderUI;

public class TosSliderUI extends MetalSliderUI {
    public static ComponentUI createUI(JComponent c) {
        return new TosSliderUI();
    }

    @Override
    public void paintThumb(Graphics g) {
        Rectangle knobBounds = thumbRect;
        // Half of the shorter thumb side minus 2; an 11 by 19 thumb gives r = 4, and sides of 3 or
        // less give 0.
        int r = Math.max(1, Math.min(thumbRect.width, thumbRect.height) - 2) / 2;
        boolean isHorizontal = slider.getOrientation() == JSlider.HORIZONTAL;

        Graphics2D g2 = (Graphics2D) g;
        Object old_antialiasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Drawing uses thumb-local coordinates, and the translation is undone afterward so the
        // caller's Graphics ends unchanged.
        g.translate(knobBounds.x, knobBounds.y);

        // A circle and a triangle under(right) side of the slider knob.
        g.setColor(slider.isFocusOwner() ? UIManager.getColor("Arrow.color.over") : UIManager.getColor("Arrow.color"));
        int ulX = thumbRect.width/2 - r;
        int ulY = thumbRect.height/2 - r;
        // Starts at 0 degrees (upper half) when horizontal or at 90 degrees (left half) when
        // vertical; the triangle covers the open side.
        g.fillArc(ulX, ulY, 2*r, 2*r, isHorizontal ? 0 : 90, 180);

        Polygon p;

        if (isHorizontal) {
            p = new Polygon(
                new int[] {
                    ulX,
                    ulX + r,
                    ulX + 2*r,
                },
                new int[] {
                    ulY + r,
                    ulY + 2*r,
                    ulY + r,
                },
                3
            );
        } else {
            p = new Polygon(
                new int[] {
                    ulX + r,
                    knobBounds.height - 1,
                    ulX + r,
                },
                new int[] {
                    ulY,
                    ulY + r,
                    ulY + 2*r,
                },
                3
            );
        }
        g.fillPolygon(p);
        g.setColor(slider.isFocusOwner() ? UIManager.getColor("Arrow.border.over"): UIManager.getColor("Arrow.border"));
        g.drawArc(ulX, ulY, 2*r, 2*r, isHorizontal ? 0 : 90, 180);
        // out points without last one.
        g.drawLine(p.xpoints[0], p.ypoints[0], p.xpoints[1], p.ypoints[1]);
        g.drawLine(p.xpoints[2], p.ypoints[2], p.xpoints[1], p.ypoints[1]);


        g.translate(-knobBounds.x, -knobBounds.y);

        // Puts back the antialiasing hint saved at the start.
        g2.addRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, old_antialiasing));
    }
}
