package com.fenvetro.tos.gui.widgets;

import java.awt.GridBagLayout;

/**
 * The grid bag layout of the widgets.
 */
public class EnhancedGridBagLayout extends GridBagLayout {
}
