/*
 * Paints a buffered image centered in a transparent component, using one of two alpha composites
 * depending on whether the pointer is over it. A mouse listener sets the active flag and repaints.
 * paintComponent reads that flag to pick the composite. The preferred size follows the image
 * unless one was set explicitly.
 */
package com.fenvetro.tos.ui.svg.util;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Shows an image, centered, with one opacity normally and another while the mouse is over it.
 */
public class ImageComponent extends JComponent {

    private final AlphaComposite ordinalAlphaComposite;
    private final AlphaComposite activeAlphaComposite;
    private BufferedImage image;
    private boolean active;

    public ImageComponent(BufferedImage image, float ordinalAlpha, float activeAlpha) {
        this.image = image;
        ordinalAlphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ordinalAlpha);
        activeAlphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, activeAlpha);
        setOpaque(false);
        // With equal alphas, hovering would change nothing, so no listener is added and active
        // stays false.
        if (ordinalAlpha != activeAlpha) {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    active = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    active = false;
                    repaint();
                }
            });
        }
    }

    public BufferedImage getImage() {
        return image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
        // revalidate lets the layout pick up the new image's preferred size; repaint redraws even
        // when the size is unchanged.
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        return new Dimension(image.getWidth(), image.getHeight());
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Draws on a copy so that the composite does not carry over to later painting with g;
        // disposing it in finally frees the copy even if drawing throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setComposite(active ? activeAlphaComposite : ordinalAlphaComposite);
            // The offsets use integer division: a 40 by 30 component with a 20 by 10 image draws
            // at (10, 10). A smaller component gives negative offsets, so the image is cropped on
            // both sides.
            g2.drawImage(image, (getWidth() - image.getWidth()) / 2, (getHeight() - image.getHeight()) / 2, null);
        } finally {
            g2.dispose();
        }
    }
}
