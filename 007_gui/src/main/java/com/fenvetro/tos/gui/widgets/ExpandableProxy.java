package com.fenvetro.tos.gui.widgets;

import javax.swing.JComponent;

/**
 * An {@link Expandable} that shows and hides a content component.
 */
public interface ExpandableProxy extends Expandable {

    /**
     * The component shown when expanded and hidden when collapsed.
     */
    JComponent getContent();
}
