package com.fenvetro.tos.ui.seahorselaf.scheme.color;

/**
 * Whether a look and feel is dark or bright.
 */
public enum ColorSpace {
    DARK,
    BRIGHT
}
