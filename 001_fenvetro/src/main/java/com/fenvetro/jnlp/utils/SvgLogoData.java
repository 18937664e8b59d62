/*
 * Immutable pair of a loaded SVG logo diagram and whether that logo is colored, built by
 * SuitSVGUtil.getLogo.
 */
package com.fenvetro.jnlp.utils;

import com.kitfox.svg.SVGDiagram;

public class SvgLogoData {

    private final SVGDiagram diagram;
    private final boolean colored;

    public SvgLogoData(SVGDiagram diagram, boolean colored) {
        this.diagram = diagram;
        this.colored = colored;
    }

    public SVGDiagram getDiagram() {
        return diagram;
    }

    public boolean isColored() {
        return colored;
    }
}
