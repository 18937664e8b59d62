package com.fenvetro.tos.gui.widgets.adaptive;

/**
 * Marker interface to denote UI elements that require internal updates when look and feel changes.
 */
public interface Adaptive {}
