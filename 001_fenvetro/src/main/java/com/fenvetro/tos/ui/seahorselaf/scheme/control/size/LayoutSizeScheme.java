package com.fenvetro.tos.ui.seahorselaf.scheme.control.size;

/**
 * Sizes of a layout; the suit's controls use none (their UI context gives {@code null}).
 */
public interface LayoutSizeScheme {
}
