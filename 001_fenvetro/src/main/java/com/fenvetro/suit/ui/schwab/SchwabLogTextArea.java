/*
 * A read-only, word-wrapping text area that takes its colours and small font from the given
 * UIScheme and applies the shared rendering hints before every paint.
 */
package com.fenvetro.suit.ui.schwab;

import com.fenvetro.suit.ui.ControlsUtil;
import com.fenvetro.suit.ui.scheme.UIScheme;
import com.fenvetro.tos.ui.seahorselaf.util.SeahorseUIHints;

import java.awt.Graphics;

import javax.swing.JTextArea;

public class SchwabLogTextArea extends JTextArea {
    private final UIScheme uiScheme;

    public SchwabLogTextArea(UIScheme uiScheme) {
        this.uiScheme = uiScheme;

        init();
    }

    private void init() {
        setBackground(uiScheme.getColorScheme().getLogPanelTextBackground());
        setForeground(uiScheme.getColorScheme().getLogPanelTextForeground());
        setFont(ControlsUtil.getSmallFont(uiScheme));

        setWrapStyleWord(true);
        setLineWrap(true);
        setEditable(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The hints are applied to the Graphics before super paints, so the default text painting
        // uses them.
        SeahorseUIHints.tuneGraphics(g);
        super.paintComponent(g);
    }
}
