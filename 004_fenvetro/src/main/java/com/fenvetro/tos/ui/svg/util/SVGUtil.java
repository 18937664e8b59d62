/*
 * Renders SVG diagrams to ARGB images and recolors their fills. getDiagram loads a diagram and
 * marks each element with a tos_should_change_fill presentation attribute. The marker is true when
 * the element declares no fill, or only "none". changeFillColor later reads that marker to decide
 * which elements get the new color, so diagrams should come from getDiagram first. An element with
 * no marker is always recolored. getImage scales the diagram to fit a box, renders it with tuned
 * hints, and can fade it with an alpha.
 */
package com.fenvetro.tos.ui.svg.util;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGElement;
import com.kitfox.svg.SVGElementException;
import com.kitfox.svg.SVGException;
import com.kitfox.svg.SVGUniverse;
import com.kitfox.svg.xml.StyleAttribute;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URL;
import java.util.Map;

public class SVGUtil {
    private static final String SVG_ATTRIBUTE_FILL = "fill";
    /**
     * Written by preprocess as the string "true" or "false" and read back by changeFillColor.
     */
    private static final String SVG_ATTRIBUTE_SHOULD_CHANGE_FILL = "tos_should_change_fill";

    private static final Object DESIRED_INTERPOLATION = RenderingHints.VALUE_INTERPOLATION_BICUBIC;

    private static final String PROPERTY_AWT_FONT_DESKTOPHINTS = "awt.font.desktophints";
    /**
     * Read once when the class loads and may be null when the toolkit offers no desktop font
     * hints. enableTextAA then adds nothing.
     */
    private static final Map<?,?> DESKTOP_HINTS = (Map<?, ?>) Toolkit.getDefaultToolkit().
        getDesktopProperty(PROPERTY_AWT_FONT_DESKTOPHINTS);

    public static BufferedImage getImage(SVGDiagram dg, int width, int height) {
        return getImage(dg, width, height, null);
    }

    public static BufferedImage getImage(SVGDiagram dg, int width, int height, Float alpha) {
        float dgw = dg.getWidth();
        float dgh = dg.getHeight();

        // First fits the width, then falls back to fitting the height if the result is too tall. A
        // 50x100 diagram in a 40x40 box gives ratio 0.8 and newh 80, which exceeds 40. So the
        // ratio becomes 0.4, giving a 20x40 image.
        float ratio = width/dgw;
        int neww;
        int newh = Math.round(dgh * ratio);
        if (newh > height) {
            ratio = height/dgh;
            neww = (int) (dgw*ratio);
            newh = height;
        } else {
            neww = width;
        }

        // Create Image with size of SVG
        BufferedImage image = new BufferedImage(neww, newh, BufferedImage.TYPE_INT_ARGB);
        // Draws on a copy of the image's graphics, so disposing it after rendering leaves the
        // image's own context alone.
        Graphics2D g2 = (Graphics2D) image.getGraphics().create();

        AffineTransform scaleTransformation = new AffineTransform();
        scaleTransformation.setToScale(ratio, ratio);
        // Replaces the whole transform, so diagram coordinates map straight to image pixels at the
        // fitted ratio.
        g2.setTransform(scaleTransformation);

        tuneGraphics(g2);

        // Render our svg to a Graphics2D object
        try {
            dg.render(g2);
        } catch (SVGException e) {
            throw new SVGFailException(e);
        }

        g2.dispose();

        // Fading redraws the finished image onto a second blank image through SRC_OVER with the
        // given alpha. AlphaComposite.getInstance accepts only values from 0 to 1.
        if (alpha != null) {
            BufferedImage alphaImage = new BufferedImage(neww, newh, BufferedImage.TYPE_INT_ARGB);
            g2 = (Graphics2D) alphaImage.getGraphics().create();

            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            g2.drawImage(image, 0, 0, null);

            g2.dispose();
            image = alphaImage;
        }

        return image;
    }

    public static void tuneGraphics(Graphics g) {
        enableDrawingAA(g);
        enableTextAA(g);
    }

    /**
     * Turns on shape antialiasing and bicubic interpolation.
     */
    private static void enableDrawingAA(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            DESIRED_INTERPOLATION);
    }

    /**
     * Applies the desktop text rendering hints, if the toolkit provides them.
     *
     * @param g the graphics to tune
     */
    private static void enableTextAA(Graphics g) {
        if (DESKTOP_HINTS != null) {
            Graphics2D g2 = (Graphics2D) g;
            g2.addRenderingHints(DESKTOP_HINTS);
        }
    }

    public static void changeFillColor(SVGDiagram diagram, Color color) throws SVGElementException {
        changeFillColor(diagram.getRoot(), SVGUtil.getHTMLColor(color));
    }

    public static void changeFillColor(SVGElement element, String htmlColor) throws SVGElementException {
        // The style property is checked first; the presentation attribute is used only when no
        // style fill is found.
        StyleAttribute styleAttr = element.getStyleAbsolute(SVG_ATTRIBUTE_FILL); // styleAttr have higher priority
        if (styleAttr == null) {
            styleAttr = element.getPresAbsolute(SVG_ATTRIBUTE_FILL);
        }

        StyleAttribute tosAttr = element.getPresAbsolute(SVG_ATTRIBUTE_SHOULD_CHANGE_FILL);
        // Boolean.valueOf yields true only for "true" in any case, so a marker of "false" skips
        // this element.
        if (tosAttr == null || Boolean.valueOf(tosAttr.getStringValue())) { // Should change fill
            if (styleAttr == null) { // Value not found
                // attribute type 0: style attribute
                element.addAttribute(SVG_ATTRIBUTE_FILL, 0, htmlColor);
            } else {
                styleAttr.setStringValue(htmlColor);
            }
        }

        // Recurses into every child even when this element was skipped, so explicitly colored
        // parents don't shield their children.
        for (int i = 0; i < element.getNumChildren(); i++) {
            changeFillColor(element.getChild(i), htmlColor);
        }
    }

    public static String getHTMLColor(Color color) {
        if (color == null) {
            return "#000000";
        }
        // The mask drops the alpha byte; Color(255,128,0) formats as "#FF8000".
        return String.format("#%06X", color.getRGB() & 0xFFFFFF);
    }

    private static final String NONE = "none";

    public static SVGDiagram getDiagram(URL url) {
        SVGUniverse universe = new SVGUniverse();
        URI uri = universe.loadSVG(url);
        SVGDiagram res = universe.getDiagram(uri);
        try {
            preprocess(res.getRoot());
        } catch (SVGElementException e) {
            // Wraps the checked exception so callers get an unchecked failure naming the URL.
            throw new RuntimeException("Failed preprocess svg: " + url, e);
        }
        return res;
    }

    private static void preprocess(SVGElement element) throws SVGElementException {
        StyleAttribute tosAttr = element.getPresAbsolute(SVG_ATTRIBUTE_SHOULD_CHANGE_FILL);
        // Elements that already carry the marker keep their earlier decision, so running this
        // again changes nothing.
        if (tosAttr == null) {
            StyleAttribute fillAttr = element.getStyleAbsolute(SVG_ATTRIBUTE_FILL);
            // res ends true only if neither the style fill nor the presentation fill holds
            // anything other than "none".
            boolean res = fillAttr == null || NONE.equals(fillAttr.getStringValue());
            fillAttr = element.getPresAbsolute(SVG_ATTRIBUTE_FILL);
            res &= fillAttr == null || NONE.equals(fillAttr.getStringValue());
            // attribute type 1: presentation attribute
            element.addAttribute(SVG_ATTRIBUTE_SHOULD_CHANGE_FILL,
                1,
                String.valueOf(res));
        }

        for (int i = 0; i < element.getNumChildren(); i++) {
            preprocess(element.getChild(i));
        }
    }

}
