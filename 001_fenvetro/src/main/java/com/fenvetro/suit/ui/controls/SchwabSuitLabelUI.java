/*
 * Renders Swing labels using fonts, colors and sizes taken from the shared SchwabUIScheme
 * singleton. The color scheme is picked per component in priority order: disabled first, then
 * error state, then the label's own type, and finally the default. The size scheme is the label's
 * own one when it has been set, otherwise the default. propertyChange re-applies colors whenever
 * the enabled flag or the "textFieldTextValid" property changes, so a label that toggles either is
 * redrawn with the matching scheme.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.suit.ui.ControlsUtil;
import com.fenvetro.suit.ui.scheme.SchwabUIScheme;
import com.fenvetro.tos.ui.seahorselaf.commonui.label.AbstractSeahorseLabelUI;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ComponentColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.LabelSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.util.SeahorseUIUtil;
import com.fenvetro.tos.ui.seahorselaf.util.validator.ErrorProne;

import java.awt.Font;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;

public class SchwabSuitLabelUI extends AbstractSeahorseLabelUI {
    private final SchwabUIScheme uiScheme = SchwabUIScheme.getInstance();

    public SchwabSuitLabelUI() {
        super(new SuitUIContext(SchwabUIScheme.getInstance()));
    }

    @Override
    protected Font getDefaultFont() {
        // Plain style only; any bold or italic look has to come from elsewhere.
        return ControlsUtil.getFont(uiScheme, Font.PLAIN);
    }

    @Override
    protected ComponentColorScheme getDefaultColorScheme() {
        return uiScheme.getColorScheme().getLabelColorScheme();
    }

    @Override
    protected LabelSizeScheme getDefaultSizeScheme() {
        return uiScheme.getSizeScheme().getLabelSizeScheme();
    }

    @Override
    protected void applyFontSettings(JComponent component) {
        SeahorseUIUtil.installFont(component, getDefaultFont());
    }

    @Override
    protected ComponentColorScheme resolveColorScheme(JComponent component) {
        // Disabled is tested first, so a disabled label that is also in error state still gets the
        // disabled scheme.
        if (!component.isEnabled()) {
            return uiScheme.getColorScheme().getLabelDisabledColorScheme();
        } else if (component instanceof ErrorProne && ((ErrorProne)component).isErrorState()) {
            return uiScheme.getColorScheme().getLabelErrorColorScheme();
        } else if (component instanceof SchwabSuitLabel) {
            SchwabSuitLabel.Type labelType = ((SchwabSuitLabel)component).getType();
            // Only SECONDARY has a scheme of its own; every other type constant falls through to
            // the normal label scheme.
            switch (labelType) {
                case SECONDARY:
                    return uiScheme.getColorScheme().getLabelSecondaryColorScheme();
                default:
                    return uiScheme.getColorScheme().getLabelColorScheme();
            }
        } else {
            return getDefaultColorScheme();
        }
    }

    @Override
    protected LabelSizeScheme resolveSizeScheme(JComponent component) {
        if (component instanceof SchwabSuitLabel) {
            // A null per-label scheme means no override was set, so the default applies.
            LabelSizeScheme sizeScheme = ((SchwabSuitLabel)component).getSizeScheme();
            if (sizeScheme != null) {
                return sizeScheme;
            } else {
                return getDefaultSizeScheme();
            }
        } else {
            return getDefaultSizeScheme();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Base handling runs before the colors are recomputed.
        super.propertyChange(e);
        String prop = e.getPropertyName();
        // "textFieldTextValid" is the name SchwabSuitTextField.setErrorState fires, so labels that
        // fire it re-resolve between the error and normal schemes.
        if ("enabled".equals(prop) || "textFieldTextValid".equals(prop)) {
            applyColorScheme((JComponent)e.getSource());
        }
    }
}
