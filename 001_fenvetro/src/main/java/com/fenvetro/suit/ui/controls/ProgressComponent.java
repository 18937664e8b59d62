/*
 * Draws an animated, indeterminate progress bar. A striped image of slanted bands is built once
 * for each component size. A Swing timer then shifts that image left by one pixel every 40 ms,
 * wrapping after one stripe period, and a rounded border and a shadow line are drawn over it. The
 * timer is started in the constructor, in addNotify and on componentShown, and stopped in
 * removeNotify and on componentHidden.
 */
package com.fenvetro.suit.ui.controls;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.Timer;

public class ProgressComponent extends JComponent implements ActionListener {

    public static final int MOVEMENT_DELAY = 40;
    /**
     * tan(40°) is about 0.839, so a band of height 20 leans left by calcDiff(20) = round(16.78) =
     * 17 pixels from top to bottom.
     */
    private static final float COEFFICIENT = (float) Math.tan(Math.toRadians(40));
    private final int barThickness;
    private final Color backgroundColor;
    private final Color foregroundColor;
    private final Color borderColor;
    private final Color shadowColor;
    private final Timer timer;
    private int cachedHeight;
    private int cachedWidth;
    /**
     * Number of pixels the image is shifted left, cycling from 0 to 2 * barThickness - 1, which is
     * one band plus one gap.
     */
    private int offset;
    private BufferedImage image;

    public ProgressComponent(int barThickness, Color backgroundColor, Color foregroundColor, Color borderColor, Color shadowColor) {
        this.barThickness = barThickness;
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        this.borderColor = borderColor;
        this.shadowColor = shadowColor;

        setOpaque(false);
        timer = new Timer(MOVEMENT_DELAY, this);
        timer.setRepeats(true);
        timer.start();
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent componentEvent) {
                timer.start();
            }

            public void componentHidden(ComponentEvent componentEvent) {
                timer.stop();
            }
        });
    }

    /**
     * Restarts the animation when the component joins a displayable hierarchy; removeNotify stops
     * it so a removed component is no longer repainted.
     */
    public void addNotify() {
        super.addNotify();
        timer.start();
    }

    public void removeNotify() {
        timer.stop();
        super.removeNotify();
    }

    protected void paintComponent(Graphics g) {
        int width = getWidth();
        int height = getHeight();

        // The image is rebuilt only when the size changes, not on every tick.
        if (height != cachedHeight || width != cachedWidth) {
            cachedHeight = height;
            cachedWidth = width;

            // One row is for the top border, one for the shadow line at height - 2 and one for the
            // bottom border at height - 1.
            int imgHeight = height - 3;
            int blockWidth = calcDiff(imgHeight);
            // -2 - because of drawRoundRect
            // barThickness * 2 - 1 - room for the scrolling offset
            int imgWidth = width - 2 + barThickness * 2 - 1;

            image = createProgressImage(imgWidth, imgHeight, barThickness, backgroundColor, foregroundColor, blockWidth);
        }

        Graphics2D g2 = (Graphics2D) g;

        Color color = g2.getColor();
        Object antialiasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Drawing at 1 - offset slides the pattern, and the extra image width covers the right
        // edge even at the largest offset.
        g2.drawImage(image, 1 - offset, 1, null);
        g2.setColor(borderColor);
        g2.drawRoundRect(0, 0, width - 1, height - 1, 4, 4);
        g2.setColor(shadowColor);
        g2.drawLine(1, height - 2, width - 2, height - 2);

        // The Graphics object is shared with later Swing painting, so the hint and colour are put
        // back.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
        g2.setColor(color);
    }

    public static int calcDiff(int height) {
        return Math.round(height * COEFFICIENT);
    }

    public void actionPerformed(ActionEvent actionEvent) {
        offset++;
        // With barThickness 5 the offset runs from 0 to 9 and then returns to 0, because a shift
        // of 10 would match shift 0.
        if (offset > barThickness * 2 - 1) {
            offset = 0;
        }
        repaint();
    }

    public static BufferedImage createProgressImage(int width, int height, int barThickness, Color backgroundColor, Color foregroundColor, int blockWidth) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(backgroundColor);
        g2.fillRect(0, 0, width, height);

        g2.setColor(foregroundColor);
        // Each band is a parallelogram barThickness wide, and its bottom edge is shifted left by
        // blockWidth from its top. Bands repeat every 2 * barThickness, and the loop runs past
        // width.
        for (int x1 = 0; x1 < width + barThickness * 3; x1 += barThickness * 2) {
            int x2 = x1 + barThickness;
            int x4 = x1 - blockWidth;
            int x3 = x4 + barThickness;
            g2.fillPolygon(new int[]{x1, x2, x3, x4}, new int[]{0, 0, height, height}, 4);
        }

        return image;
    }
}
