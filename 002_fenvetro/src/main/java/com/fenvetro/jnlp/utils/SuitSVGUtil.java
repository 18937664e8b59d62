/*
 * Loads SVG domain logos from classpath resources under /resources/graphics/svg/. getLogo asks
 * getLogoResource for a resource name, loads that file through getDiagramFromSuitResources, and
 * pairs the diagram with a colored flag chosen by the same Utils.isNewLogo() switch.
 */
package com.fenvetro.jnlp.utils;

import com.fenvetro.suit.DomainType;
import com.fenvetro.suit.SvgLogo;
import com.fenvetro.suit.ui.scheme.ColorScheme;
import com.fenvetro.tos.ui.svg.util.SVGUtil;
import com.kitfox.svg.SVGDiagram;

import java.net.MalformedURLException;
import java.net.URL;

public class SuitSVGUtil {

    private SuitSVGUtil() {}

    public static SVGDiagram getDiagramFromSuitResources(String name) {
        URL url = SuitSVGUtil.class.getResource("/resources/graphics/svg/" + name + ".svg");
        String urlString = url.toExternalForm();
        // Escapes spaces so a resource path like "My Apps/x.svg" becomes "My%20Apps/x.svg"; if
        // rebuilding fails, the unescaped URL is kept.
        if (urlString.contains(" ")) {
            try {
                url = new URL(urlString.replace(" ", "%20"));
            } catch (MalformedURLException ignored) {}
        }

        return SVGUtil.getDiagram(url);
    }

    public static SvgLogoData getLogo(DomainType domainType, ColorScheme colorScheme) {
        if (domainType == null)
            return null;
        SVGDiagram svgDiagram = getDiagramFromSuitResources(getLogoResource(domainType, colorScheme));
        // The flag follows the same isNewLogo check as the resource choice, so it matches the
        // loaded variant.
        boolean colored = Utils.isNewLogo() ? domainType.getSvgLogo().isColored() : domainType.getSvgLogo().isOldColored();
        return new SvgLogoData(svgDiagram, colored);
    }

    /**
     * Get the logo resource name for given {@code domainType} and {@code colorScheme}
     *
     * @param domainType  the domain whose logo is requested
     * @param colorScheme either dark or bright
     * @return the name of the corresponding logo resource
     */
    public static String getLogoResource(DomainType domainType, ColorScheme colorScheme) {
        if (domainType == null)
            return null;
        SvgLogo svgLogo = domainType.getSvgLogo();
        // Old logos ignore colorScheme, while new logos accept only DARK or BRIGHT; any other
        // value, including null, throws.
        if (!Utils.isNewLogo()) {
            return svgLogo.getOldResource();
        } else if (colorScheme == ColorScheme.DARK) {
            return svgLogo.getResourceDark();
        } else if (colorScheme == ColorScheme.BRIGHT) {
            return svgLogo.getResourceBright();
        } else {
            throw new IllegalStateException("Unsupported color scheme");
        }
    }
}
