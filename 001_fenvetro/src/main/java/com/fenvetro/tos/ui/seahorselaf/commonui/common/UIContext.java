package com.fenvetro.tos.ui.seahorselaf.commonui.common;

import com.fenvetro.tos.ui.seahorselaf.commonui.common.properties.PropertiesTracker;
import com.fenvetro.tos.ui.seahorselaf.scheme.scale.FontSizeConverter;

/**
 * What the UI delegates of the look and feel need from the application: its scale and its property trackers.
 */
public interface UIContext {

    FontSizeConverter getFontSizeConverter();

    PropertiesTracker getPropertiesTracker();
}
