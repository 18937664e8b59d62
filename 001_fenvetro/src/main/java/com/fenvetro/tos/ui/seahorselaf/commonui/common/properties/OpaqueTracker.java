package com.fenvetro.tos.ui.seahorselaf.commonui.common.properties;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.plaf.UIResource;

/**
 * Makes a component opaque while the application gives it a background of its own (e.g. a list cell renderer),
 * and transparent again when the background is the look and feel's.
 */
public class OpaqueTracker implements PropertyChangeListener {

    private static final String BACKGROUND_PROPERTY = "background";

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        if (BACKGROUND_PROPERTY.equals(e.getPropertyName()) && e.getSource() instanceof JComponent) {
            Color background = (Color) e.getNewValue();
            ((JComponent) e.getSource()).setOpaque(background != null && !(background instanceof UIResource));
        }
    }
}
