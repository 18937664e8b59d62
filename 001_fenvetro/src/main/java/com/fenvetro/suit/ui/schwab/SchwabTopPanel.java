/*
 * Builds a transparent header strip with the logo label in the centre and minimize and close
 * buttons at the top right, sized in font-size units from the SchwabUIScheme singleton. The
 * constructor creates the label and buttons, lays them out, and then calls reloadLogo. Since
 * svgLogo is still null at that point, no logo appears until setSvgLogo supplies one and
 * re-renders it. Callers attach behaviour through the add...ActionListener methods and hide or
 * show both buttons together with setButtonsVisible.
 */
package com.fenvetro.suit.ui.schwab;

import com.fenvetro.jnlp.utils.SvgLogoData;
import com.fenvetro.suit.ui.ControlsUtil;
import com.fenvetro.suit.ui.controls.SchwabSuitIconButton;
import com.fenvetro.suit.ui.controls.SchwabSuitLabel;
import com.fenvetro.suit.ui.scheme.SchwabUIScheme;
import com.fenvetro.tos.ui.controls.layout.HorizontalLineLayout;
import com.fenvetro.tos.ui.seahorselaf.scheme.font.IconFontCharacter;
import com.fenvetro.tos.ui.seahorselaf.scheme.scale.Spacing;
import com.fenvetro.tos.ui.svg.util.SVGUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public class SchwabTopPanel extends JPanel {
    /**
     * Both sizes are in font-size units and are converted to pixels with getFSinPixels when used.
     */
    private static final float BUTTONS_GAP = 0.6f;
    private static final float LOGO_HEIGHT = 5.45f;

    private final SchwabUIScheme uiScheme;

    private final JLabel logoLabel;

    private final JButton minimizeButton;
    private final JButton closeButton;

    @Nullable
    private SvgLogoData svgLogo;

    public SchwabTopPanel() {
        super(new BorderLayout());

        setOpaque(false);

        uiScheme = SchwabUIScheme.getInstance();

        logoLabel = createLogoLabel();

        minimizeButton = createIconButton(IconFontCharacter.SCHWAB_LOGIN_MINIMIZE);
        closeButton = createIconButton(IconFontCharacter.SCHWAB_LOGIN_CLOSE);

        // The label and buttons must exist before this call, because initLayout and
        // createButtonsPanel add them.
        initLayout();

        reloadLogo();
    }

    private void initLayout() {
        int inset = uiScheme.getFSinPixels(Spacing.MEDIUM.fs());
        // There is no bottom inset, so the content below sits directly under the header.
        setBorder(BorderFactory.createEmptyBorder(inset, inset, 0, inset));

        add(logoLabel, BorderLayout.CENTER);

        add(createButtonsPanel(), BorderLayout.EAST);
    }

    public void setSvgLogo(@Nullable SvgLogoData svgLogo) {
        this.svgLogo = svgLogo;

        reloadLogo();
    }

    public void setButtonsVisible(boolean visible) {
        minimizeButton.setVisible(visible);
        closeButton.setVisible(visible);
    }

    public void addMinimizeActionListener(ActionListener l) {
        minimizeButton.addActionListener(l);
    }

    public void addCloseActionListener(ActionListener l) {
        closeButton.addActionListener(l);
    }

    // ==================== private methods ====================

    private static JLabel createLogoLabel() {
        return new SchwabSuitLabel();
    }

    private static JButton createIconButton(IconFontCharacter icon) {
        JButton button = new SchwabSuitIconButton(icon);

        // Non-focusable, so clicking a button does not take keyboard focus from other components.
        button.setFocusable(false);

        return button;
    }

    private JPanel createButtonsPanel() {
        int gap = uiScheme.getFSinPixels(BUTTONS_GAP);

        JPanel northPanel = ControlsUtil.createPanel(new HorizontalLineLayout(gap));

        northPanel.add(minimizeButton);
        northPanel.add(closeButton);

        JPanel buttonsPanel = ControlsUtil.createPanel(new BorderLayout());
        // In an EAST region, BorderLayout stretches a child to the full height. Wrapping the row
        // in NORTH keeps it at its preferred height and pins it to the top.
        buttonsPanel.add(northPanel, BorderLayout.NORTH);

        return buttonsPanel;
    }

    private void reloadLogo() {
        // A null logo returns early and leaves any icon already set in place. Calling
        // setSvgLogo(null) therefore does not clear a shown logo.
        if (svgLogo == null) {
            return;
        }

        int height = uiScheme.getFSinPixels(LOGO_HEIGHT);
        // The width argument is Integer.MAX_VALUE. The height is LOGO_HEIGHT converted to pixels.
        BufferedImage image = SVGUtil.getImage(svgLogo.getDiagram(), Integer.MAX_VALUE, height);

        logoLabel.setIcon(new ImageIcon(image));
    }
}
