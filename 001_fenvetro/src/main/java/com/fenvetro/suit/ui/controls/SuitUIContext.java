/*
 * Adapts a SchwabUIScheme to the UIContext interface: font size conversion and property tracking
 * are delegated to the scheme, while no layout size scheme is given for any component.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.suit.ui.scheme.SchwabUIScheme;
import com.fenvetro.tos.ui.seahorselaf.commonui.common.UIContext;
import com.fenvetro.tos.ui.seahorselaf.commonui.common.properties.PropertiesTracker;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.LayoutSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.scale.FontSizeConverter;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public class SuitUIContext implements UIContext {

    private final SchwabUIScheme uiScheme;

    public SuitUIContext(SchwabUIScheme uiScheme) {
        this.uiScheme = uiScheme;
    }

    @Override
    public FontSizeConverter getFontSizeConverter() {
        // The scheme's scale scheme itself serves as the font size converter.
        return uiScheme.getScaleScheme();
    }

    public PropertiesTracker getPropertiesTracker() {
        return uiScheme.getPropertiesTracker();
    }

    @Nullable
    public LayoutSizeScheme getLayoutSizeScheme(JComponent component) {
        // The component is ignored and null is returned, so callers must handle the missing
        // scheme.
        return null;
    }
}
