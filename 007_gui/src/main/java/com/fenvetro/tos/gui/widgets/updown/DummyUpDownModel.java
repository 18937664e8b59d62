/*
 * Stores one object as its internal, editing and rendering value alike, and notifies listeners on
 * each set. Stepping and bound setters do nothing, and the bound and extent getters return null.
 */
package com.fenvetro.tos.gui.widgets.updown;

public class DummyUpDownModel extends AUpDownModel {

    private Object value;

    public Object getInternalValue() {
        return value;
    }

    public Object getEditingValue() {
        return value;
    }

    public Object getRenderingValue() {
        return value;
    }

    public void setInternalValue(Object obj) {
        value = obj;
        fireUpDownChanged();
    }

    public void setEditingValue(Object obj) {
        // Editing input is stored unconverted, so whatever object the editor supplies becomes the
        // internal value.
        setInternalValue(obj);
    }

    public void increaseValue() {
    }

    public void decreaseValue() {
    }

    public void setMinimum(Object min) {
    }

    public void setMaximum(Object max) {
    }

    public void setExtent(Object extent) {
    }

    public Object getMinimum() {
        return null;
    }

    public Object getMaximum() {
        return null;
    }

    public Object getExtent() {
        return null;
    }
}
