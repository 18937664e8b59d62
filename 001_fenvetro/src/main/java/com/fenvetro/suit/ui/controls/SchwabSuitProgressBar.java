/*
 * A JProgressBar that installs SchwabSuitProgressBarUI in its constructor and carries an optional
 * per-instance size scheme. The delegate's resolveSizeScheme prefers this scheme over the default.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.ProgressBarSizeScheme;

import javax.swing.JProgressBar;

import org.jetbrains.annotations.Nullable;

public class SchwabSuitProgressBar extends JProgressBar {
    @Nullable private ProgressBarSizeScheme sizeScheme;

    public SchwabSuitProgressBar(int min, int max) {
        super(min, max);
        setUI(new SchwabSuitProgressBarUI());
    }

    @Nullable
    public ProgressBarSizeScheme getSizeScheme() {
        return sizeScheme;
    }

    public void setSizeScheme(@Nullable ProgressBarSizeScheme newSizeScheme) {
        ProgressBarSizeScheme oldSizeScheme = sizeScheme;
        sizeScheme = newSizeScheme;
        // The change is fired under the name "sizeSchemeGetter", so listeners must match that
        // exact string.
        firePropertyChange("sizeSchemeGetter", oldSizeScheme, newSizeScheme);
    }
}
