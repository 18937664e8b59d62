/*
 * Lays out the update-failure screen inside a transparent panel as one vertical column. The column
 * holds an error-state label, help paragraphs, an editable proxy combo box backed by the caller's
 * model, a support-phone line and a retry button. The startup manager supplies the phone number,
 * and the login style picks blue styling for OAuth or green otherwise, applied to both controls.
 * The panel adds no behaviour of its own: callers handle retries through addRetryActionListener
 * and can preset the proxy text with setSelectedItem.
 */
package com.fenvetro.suit.ui.schwab;

import com.fenvetro.suit.LoginStyle;
import com.fenvetro.suit.SuitStartupManager;
import com.fenvetro.suit.ui.ControlsUtil;
import com.fenvetro.suit.ui.UpdateFrame;
import com.fenvetro.suit.ui.controls.SchwabSuitButton;
import com.fenvetro.suit.ui.controls.SchwabSuitComboBox;
import com.fenvetro.suit.ui.controls.SchwabSuitLabel;
import com.fenvetro.suit.ui.scheme.SchwabUIScheme;
import com.fenvetro.tos.ui.controls.layout.VerticalLineLayout;
import com.fenvetro.tos.ui.seahorselaf.scheme.scale.Spacing;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class SchwabUpdateErrorPanel extends JPanel {
    private final SuitStartupManager startupManager;
    private final LoginStyle loginStyle;

    private final SchwabUIScheme uiScheme;

    private final JComboBox<String> proxyComboBox;
    private final JButton retryButton;

    public SchwabUpdateErrorPanel(SuitStartupManager startupManager,
        LoginStyle loginStyle, ComboBoxModel<String> proxyComboBoxModel)
    {
        super(new BorderLayout());

        setOpaque(false);

        this.startupManager = startupManager;
        this.loginStyle = loginStyle;

        uiScheme = SchwabUIScheme.getInstance();

        // loginStyle must already be assigned, because both factory methods read it. Both controls
        // must exist before initLayout, because createCenterPanel adds these fields.
        proxyComboBox = createProxyComboBox(proxyComboBoxModel);
        retryButton = createRetryButton();

        initLayout();
    }

    private void initLayout() {
        // The top inset uses the LARGE spacing, while the other three sides use MEDIUM.
        int topInset = uiScheme.getFSinPixels(Spacing.LARGE.fs());
        int inset = uiScheme.getFSinPixels(Spacing.MEDIUM.fs());

        setBorder(BorderFactory.createEmptyBorder(topInset, inset, inset, inset));

        add(createCenterPanel(), BorderLayout.CENTER);
    }

    private JPanel createCenterPanel() {
        JPanel centerPanel = ControlsUtil.createPanel(new VerticalLineLayout());

        int paragraphGap = uiScheme.getFSinPixels(Spacing.LARGE.fs());
        int retryButtonGap = uiScheme.getFSinPixels(Spacing.XXXL.fs());
        // Half a font-size unit separates lines within one group. The larger paragraphGap
        // separates groups, so each label reads as belonging to the line or control after it.
        int labelControlGap = uiScheme.getFSinPixels(0.5f);

        // 1
        centerPanel.add(createErrorLabel(UpdateFrame.PROBLEMS_TEXT_1));

        // 2
        centerPanel.add(Box.createVerticalStrut(paragraphGap));
        centerPanel.add(createLabel(UpdateFrame.PROBLEMS_TEXT_3));
        centerPanel.add(Box.createVerticalStrut(labelControlGap));
        centerPanel.add(createLabel(UpdateFrame.PROBLEMS_TEXT_4));

        // 3
        centerPanel.add(Box.createVerticalStrut(paragraphGap));
        centerPanel.add(createLabel(UpdateFrame.PROXY_LABEL));
        centerPanel.add(Box.createVerticalStrut(labelControlGap));
        centerPanel.add(proxyComboBox);

        // 4
        centerPanel.add(Box.createVerticalStrut(paragraphGap));
        centerPanel.add(createLabel(UpdateFrame.PROBLEMS_TEXT_5));
        centerPanel.add(Box.createVerticalStrut(labelControlGap));
        centerPanel.add(createLabel(UpdateFrame.PROBLEMS_TEXT_6));

        // 5
        centerPanel.add(Box.createVerticalStrut(paragraphGap));
        centerPanel.add(createLabel(UpdateFrame.PROBLEMS_TEXT_7));
        centerPanel.add(Box.createVerticalStrut(labelControlGap));
        // PROBLEMS_TEXT_8 is a format pattern, and the tech-support phone number from the startup
        // manager is substituted into it.
        String phoneText = String.format(UpdateFrame.PROBLEMS_TEXT_8, startupManager.getTechSupportPhone());
        centerPanel.add(createLabel(phoneText));

        // 6
        centerPanel.add(Box.createVerticalStrut(retryButtonGap));
        centerPanel.add(retryButton);

        return centerPanel;
    }

    private JComboBox<String> createProxyComboBox(ComboBoxModel<String> model) {
        // OAuth logins get the blue variant and all others get green. createRetryButton applies
        // the same rule, so the two controls always match.
        SchwabSuitComboBox.Type type = loginStyle.isOAuth() ?
            SchwabSuitComboBox.Type.PRIMARY_BLUE :
            SchwabSuitComboBox.Type.PRIMARY_GREEN;

        JComboBox<String> comboBox = new SchwabSuitComboBox<>(type, model);

        // Editable, so the user can type a proxy that is not among the model's entries.
        comboBox.setEditable(true);

        return comboBox;
    }

    private JButton createRetryButton() {
        SchwabSuitButton.Type type = loginStyle.isOAuth() ?
            SchwabSuitButton.Type.PRIMARY_BLUE :
            SchwabSuitButton.Type.PRIMARY_GREEN;

        return new SchwabSuitButton(type, UpdateFrame.BUTTON_TRY_AGAIN);
    }

    // ==================== private static methods ====================

    private static SchwabSuitLabel createLabel(String text) {
        return new SchwabSuitLabel(text);
    }

    private static SchwabSuitLabel createErrorLabel(String text) {
        SchwabSuitLabel label = createLabel(text);

        label.setErrorState(true);

        return label;
    }

    // ==================== public methods ====================

    public void addRetryActionListener(ActionListener l) {
        retryButton.addActionListener(l);
    }

    public void setSelectedItem(String item) {
        // Because the combo box is editable, JComboBox accepts an item that is not in the model
        // and shows it as the current value, rather than ignoring it.
        proxyComboBox.setSelectedItem(item);
    }
}
