package com.fenvetro.tos.ui.seahorselaf;

/**
 * Which corners of a shape are rounded.
 */
public enum Rounding {
    /**
     * All four corners.
     */
    STANDARD
}
