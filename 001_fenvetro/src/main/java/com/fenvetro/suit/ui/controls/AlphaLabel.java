/*
 * Draws a label's text at one of two opacities, switching to the "active" one while the mouse is
 * over the label. The constructor builds the SRC_OVER composites and a mouse listener that flips
 * the active flag. The listener asks for a repaint only when the two composites are distinct
 * objects. The paint method sets the text-antialiasing hint and the current composite, draws
 * through DrawingUtils, then restores both.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.suit.ui.DrawingUtils;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * Label with transparency support
 */
public class AlphaLabel extends JLabel {

    private AlphaComposite ordinalAlphaComposite;
    private AlphaComposite activeAlphaComposite;
    private boolean active;
    private boolean antialiasing;

    public AlphaLabel(String text) {
        this(text, 1, 1);
    }

    public AlphaLabel(String text, float ordinalAlpha, float activeAlpha) {
        ordinalAlphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ordinalAlpha);

        // Equal alphas share one composite instance so the listener's identity check skips useless
        // repaints; the one-argument constructor passes 1 and 1, so hovering never repaints.
        if (ordinalAlpha != activeAlpha)
            activeAlphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, activeAlpha);
        else
            activeAlphaComposite = ordinalAlphaComposite;

        addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent mouseEvent) {
                active = true;
                if (activeAlphaComposite != ordinalAlphaComposite)
                    repaint();
            }

            public void mouseExited(MouseEvent mouseEvent) {
                active = false;
                if (activeAlphaComposite != ordinalAlphaComposite)
                    repaint();
            }
        });

        setText(text);
        // Non-opaque so the parent's background shows through translucent text.
        setOpaque(false);
        antialiasing = true;
    }

    /**
     * Neither setter repaints; the new value shows on the next paint.
     */
    public void setOrdinalAlpha(float ordinalAlpha) {
        ordinalAlphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ordinalAlpha);
    }

    public void setActiveAlpha(float activeAlpha) {
        activeAlphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, activeAlpha);
    }

    public boolean isAntialiasing() {
        return antialiasing;
    }

    public void setAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
        this.repaint();
    }

    /**
     * Overriding paint without calling super replaces the whole Swing chain, so the UI delegate,
     * border and icon are not drawn; only the text is, using the label's font, foreground, size
     * and alignments.
     */
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        // The Graphics may be shared with sibling components, so the previous hint and composite
        // are saved here and put back after drawing.
        Object oldTAAValue = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        Object newTAAKey = antialiasing ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON :
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, newTAAKey);

        Composite composite = g2.getComposite();
        g2.setComposite(active ? activeAlphaComposite : ordinalAlphaComposite);
        DrawingUtils.drawString(g, getText(), getFont(), getForeground(), false, getSize(), getHorizontalAlignment(), getVerticalAlignment());
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldTAAValue);
        g2.setComposite(composite);
    }
}
