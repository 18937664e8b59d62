/*
 * Renders combo box list cells as a suit label whose colors depend on the owning combo's style
 * type and on whether the cell is selected. Swing calls getListCellRendererComponent once per
 * cell. Each call reconfigures this single label with colors, the renderer size scheme and the
 * value's text, then returns it. Every call therefore overwrites the state left by the previous
 * cell.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.suit.ui.scheme.SchwabUIScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ComponentColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.LabelSizeScheme;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Seahorse {@code Combo Box Renderer}.
 */
public class SchwabSuitComboBoxRenderer<E> extends SchwabSuitLabel implements ListCellRenderer<E> {

    private final SchwabSuitComboBox.Type comboBoxType;
    private final SchwabUIScheme uiScheme;

    /**
     * The combo type is fixed at creation, so a renderer for a different type needs a new
     * instance.
     */
    public SchwabSuitComboBoxRenderer(SchwabSuitComboBox.Type comboBoxType) {
        this.comboBoxType = comboBoxType;
        this.uiScheme = SchwabUIScheme.getInstance();
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends E> list, E value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        setColors(getRendererColorScheme(comboBoxType, isSelected));
        setSizeScheme(getRendererSizeScheme());
        // A null value, such as an empty selection, is shown as empty text rather than the string
        // "null".
        setText(value != null ? value.toString() : "");
        return this;
    }

    private void setColors(ComponentColorScheme colorScheme) {
        setBackground(colorScheme.getBackgroundColor());
        setForeground(colorScheme.getForegroundColor());
    }

    /**
     * Only selected cells vary by type: PRIMARY_GREEN gets the green selected scheme, and any
     * other type gets the standard selected scheme. All unselected cells share one scheme.
     */
    private ComponentColorScheme getRendererColorScheme(SchwabSuitComboBox.Type comboBoxType, boolean isSelected) {
        if (isSelected) {
            if (comboBoxType == SchwabSuitComboBox.Type.PRIMARY_GREEN) {
                return uiScheme.getColorScheme().getGreenComboBoxSelectedRendererColorScheme();
            } else {
                return uiScheme.getColorScheme().getComboBoxSelectedRendererColorScheme();
            }
        } else {
            return uiScheme.getColorScheme().getComboBoxRendererColorScheme();
        }
    }

    private LabelSizeScheme getRendererSizeScheme() {
        return uiScheme.getSizeScheme().getComboBoxRendererSizeScheme();
    }

    /**
     * The UIResource marker lets the combo UI swap this renderer out on reinstall, unlike a
     * renderer that application code set itself.
     */
    public static class UIResource<E> extends SchwabSuitComboBoxRenderer<E> implements javax.swing.plaf.UIResource {

        public UIResource(SchwabSuitComboBox.Type comboBoxType) {
            super(comboBoxType);
        }
    }
}
