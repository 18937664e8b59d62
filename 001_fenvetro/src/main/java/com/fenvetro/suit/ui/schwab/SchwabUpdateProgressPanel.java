/*
 * Builds the progress view: an indeterminate progress bar over a centered status label, with a
 * technical support caption and phone number at the bottom. The UI scheme comes from
 * SchwabUIScheme.getInstance(), so that instance must be set before construction, as
 * SchwabUpdateFrame does in createUIScheme. The status label is exposed so the owner can change
 * its text and attach click handling.
 */
package com.fenvetro.suit.ui.schwab;

import com.fenvetro.suit.SuitStartupManager;
import com.fenvetro.suit.ui.ControlsUtil;
import com.fenvetro.suit.ui.UpdateFrame;
import com.fenvetro.suit.ui.controls.SchwabSuitLabel;
import com.fenvetro.suit.ui.controls.SchwabSuitProgressBar;
import com.fenvetro.suit.ui.scheme.SchwabUIScheme;
import com.fenvetro.tos.ui.controls.layout.VerticalLineLayout;
import com.fenvetro.tos.ui.seahorselaf.commonui.progressbar.AbstractSeahorseProgressBarUI;
import com.fenvetro.tos.ui.seahorselaf.scheme.scale.Spacing;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.plaf.ProgressBarUI;

@SuppressWarnings("serial")
public class SchwabUpdateProgressPanel extends JPanel {

    /**
     * Font-size units; the top padding is larger than the MEDIUM spacing used on the other three
     * sides.
     */
    private static final float TOP_INSET = 23.3f;

    private final SuitStartupManager startupManager;

    private final SchwabUIScheme uiScheme;
    private final JProgressBar progressBar;
    private final JLabel statusLabel;

    /**
     * uiScheme and startupManager are stored before initLayout, which uses both to size the
     * borders and read the support phone.
     */
    public SchwabUpdateProgressPanel(SuitStartupManager startupManager) {
        super(new BorderLayout());
        setOpaque(false);
        this.startupManager = startupManager;
        this.uiScheme = SchwabUIScheme.getInstance();
        this.progressBar = createProgressBar();
        this.statusLabel = createLabel(UpdateFrame.TEXT_INSTALLING_UPDATES);
        updateProgressBar();
        initLayout();
    }

    private void initLayout() {
        int topInset = uiScheme.getFSinPixels(TOP_INSET);
        int inset = uiScheme.getFSinPixels(Spacing.MEDIUM.fs());
        setBorder(BorderFactory.createEmptyBorder(topInset, inset, inset, inset));
        add(createCenterPanel(), BorderLayout.CENTER);
        // The phone number comes from the startup manager and is pinned below the centered
        // content.
        add(createTechSupportPanel(startupManager.getTechSupportPhone()), BorderLayout.SOUTH);
    }

    private JPanel createCenterPanel() {
        int gap = uiScheme.getFSinPixels(Spacing.MEDIUM.fs());
        JPanel centerPanel = ControlsUtil.createPanel(new VerticalLineLayout(gap));
        centerPanel.add(progressBar);
        centerPanel.add(createStatusPanel());
        return centerPanel;
    }

    private JPanel createStatusPanel() {
        JPanel statusPanel = ControlsUtil.createPanel(new VerticalLineLayout(0, VerticalLineLayout.VAlign.TOP, VerticalLineLayout.HAlign.CENTER));
        statusPanel.add(statusLabel);
        return statusPanel;
    }

    private JPanel createTechSupportPanel(String techSupportPhone) {
        // Half a font-size unit between the support caption and the phone number.
        int gap = uiScheme.getFSinPixels(0.5f);
        JPanel techSupportPanel = ControlsUtil.createPanel(new VerticalLineLayout(gap, VerticalLineLayout.VAlign.TOP, VerticalLineLayout.HAlign.CENTER));
        techSupportPanel.add(new SchwabSuitLabel(SchwabSuitLabel.Type.SECONDARY, UpdateFrame.TEXT_TECHNICAL_SUPPORT));
        techSupportPanel.add(new SchwabSuitLabel(techSupportPhone));
        return techSupportPanel;
    }

    private static JProgressBar createProgressBar() {
        // The 0 to 100 range is set even though the bar runs indeterminate.
        SchwabSuitProgressBar progressBar = new SchwabSuitProgressBar(0, 100);
        progressBar.setIndeterminate(true);
        return progressBar;
    }

    private static JLabel createLabel(String text) {
        return new SchwabSuitLabel(text);
    }

    /**
     * Runs after setIndeterminate(true); for any UI that is not an AbstractSeahorseProgressBarUI
     * it does nothing.
     */
    private void updateProgressBar() {
        // Let the Seahorse progress bar UI refresh its animation timer state
        ProgressBarUI ui = progressBar.getUI();
        if (ui instanceof AbstractSeahorseProgressBarUI)
            ((AbstractSeahorseProgressBarUI) ui).updateTimerEnabled();
    }

    /**
     * The same label instance every time; the frame adds its log-toggle click listener to it and
     * sets its text from setTitleLabelText.
     */
    public JLabel getStatusLabel() {
        return statusLabel;
    }
}
