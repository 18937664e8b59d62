/*
 * Shows an SVG diagram rendered to an image at a fixed size, with the hover alphas handled by the
 * ImageComponent base. Unless the instance is marked colored, setting the foreground rewrites the
 * diagram's fill colour and re-renders it at the current image size.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.jnlp.utils.SuitSVGUtil;
import com.fenvetro.tos.ui.svg.util.ImageComponent;
import com.fenvetro.tos.ui.svg.util.SVGFailException;
import com.fenvetro.tos.ui.svg.util.SVGUtil;
import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGElementException;

import java.awt.Color;

/**
 * Creates from SVG diagram and shows with @ImageComponent
 */
public class SVGImageComponent extends ImageComponent {
    private final SVGDiagram diagram;
    private final boolean colored;

    public SVGImageComponent(String svgResourceName, boolean colored, int width, int height, float ordinalAlpha, float activeAlpha) {
        this(SuitSVGUtil.getDiagramFromSuitResources(svgResourceName), colored, width, height, ordinalAlpha, activeAlpha);
    }

    public SVGImageComponent(SVGDiagram diagram, boolean colored, int width, int height, float ordinalAlpha, float activeAlpha) {
        super(SVGUtil.getImage(diagram, width, height), ordinalAlpha, activeAlpha);
        this.diagram = diagram;
        this.colored = colored;
    }

    @Override
    public void setForeground(Color fg) {
        // The final diagram field is still null if the superclass constructor calls this override,
        // so only the base setter runs then.
        if (diagram != null && !colored) {
            try {
                SVGUtil.changeFillColor(diagram.getRoot(), getHTMLColor(fg));
            } catch (SVGElementException e) {
                // Wraps the checked exception so the override keeps the base method's signature.
                throw new SVGFailException(e);
            }
            setImage(SVGUtil.getImage(diagram, getImage().getWidth(), getImage().getHeight()));
        }
        super.setForeground(fg);
    }

    private static String getHTMLColor(Color color) {
        // Masking keeps only RGB and drops alpha, e.g. Color(255,0,0,128) becomes "#ff0000".
        return String.format("#%06x", color.getRGB() & 0xFFFFFF);
    }
}
