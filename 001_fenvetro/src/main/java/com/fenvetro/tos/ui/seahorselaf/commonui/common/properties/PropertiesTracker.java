package com.fenvetro.tos.ui.seahorselaf.commonui.common.properties;

import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JComponent;

/**
 * Keeps properties of a component in line with others while the component has its UI:
 * each tracker listens to the component's property changes.
 */
public class PropertiesTracker {

    private final List<? extends PropertyChangeListener> trackers;

    public PropertiesTracker(List<? extends PropertyChangeListener> trackers) {
        this.trackers = trackers;
    }

    public void install(JComponent component) {
        for (PropertyChangeListener tracker : trackers) {
            component.addPropertyChangeListener(tracker);
        }
    }

    public void uninstall(JComponent component) {
        for (PropertyChangeListener tracker : trackers) {
            component.removePropertyChangeListener(tracker);
        }
    }
}
