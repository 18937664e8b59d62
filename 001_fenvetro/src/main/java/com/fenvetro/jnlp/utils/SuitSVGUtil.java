/*
 * Loads SVG diagrams from classpath resources and picks the logo resource for a domain type, login
 * style and color scheme. getLogo resolves the name through getLogoResource, loads it with
 * getDiagramFromSuitResources, and pairs the diagram with the logo's colored flag in an
 * SvgLogoData. The three-argument getLogo takes the new-logo setting from Utils.isNewLogo.
 */
package com.fenvetro.jnlp.utils;

import com.fenvetro.suit.DomainType;
import com.fenvetro.suit.LoginStyle;
import com.fenvetro.suit.SvgLogo;
import com.fenvetro.suit.ui.scheme.color.ColorScheme;
import com.fenvetro.suit.ui.scheme.color.ColorSchemes;
import com.fenvetro.tos.ui.svg.util.SVGUtil;
import com.kitfox.svg.SVGDiagram;

import java.net.MalformedURLException;
import java.net.URL;

public class SuitSVGUtil {

    private SuitSVGUtil() {
    }

    public static SVGDiagram getDiagramFromSuitResources(String name) {
        URL url = SuitSVGUtil.class.getResource("/resources/graphics/svg/" + name + ".svg");
        String urlString = url.toExternalForm();
        // A space in the resolved path, such as a folder named "my app", is encoded as %20 so the
        // URL is well formed; if rebuilding fails, the unencoded URL is kept.
        if (urlString.contains(" ")) {
            try {
                url = new URL(urlString.replace(" ", "%20"));
            } catch (MalformedURLException ignored) {
            }
        }
        return SVGUtil.getDiagram(url);
    }

    public static SvgLogoData getLogo(DomainType domainType, LoginStyle loginStyle, ColorScheme colorScheme) {
        return getLogo(domainType, loginStyle, colorScheme, Utils.isNewLogo());
    }

    public static SvgLogoData getLogo(DomainType domainType, LoginStyle loginStyle, ColorScheme colorScheme, boolean isNewLogo) {
        if (domainType == null)
            return null;
        String resource = getLogoResource(domainType, loginStyle, colorScheme, isNewLogo);
        SVGDiagram diagram = getDiagramFromSuitResources(resource);
        SvgLogo svgLogo = domainType.getSvgLogo(loginStyle);
        // The colored flag follows the same old-or-new choice as the resource, so flag and diagram
        // match.
        boolean colored = isNewLogo ? svgLogo.isColored() : svgLogo.isOldColored();
        return new SvgLogoData(diagram, colored);
    }

    public static String getLogoResource(DomainType domainType, LoginStyle loginStyle, ColorScheme colorScheme, boolean isNewLogo) {
        if (domainType == null)
            return null;
        SvgLogo svgLogo = domainType.getSvgLogo(loginStyle);
        if (!isNewLogo)
            return svgLogo.getOldResource();
        // Schemes are compared by identity; with new logos, any scheme other than DARK or BRIGHT,
        // null included, throws, while old logos ignore the scheme.
        if (colorScheme == ColorSchemes.DARK)
            return svgLogo.getResourceDark();
        if (colorScheme == ColorSchemes.BRIGHT)
            return svgLogo.getResourceBright();
        throw new IllegalStateException("Unsupported color scheme");
    }
}
