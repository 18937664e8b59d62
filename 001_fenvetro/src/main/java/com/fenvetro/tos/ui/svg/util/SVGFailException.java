package com.fenvetro.tos.ui.svg.util;

import com.kitfox.svg.SVGException;

/**
 * An SVG image that could not be rendered or changed.
 */
public class SVGFailException extends RuntimeException {

    public SVGFailException(SVGException cause) {
        super(cause);
    }
}
