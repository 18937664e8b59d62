/*
 * Builds an undecorated, fixed-size startup window with an indeterminate progress view and a
 * connection-error view, switched through a CardLayout, plus a log panel on the right that starts
 * hidden. The constructor creates the UI scheme first, because every panel and pixel size depends
 * on it, then the panels, the content pane, the initial view, the icon and the size. A left click
 * on the progress panel's status label widens or narrows the frame by the log panel width to show
 * or hide the log. A retry from the error panel stores the selected proxy in the shared proxy
 * model and the startup manager, switches back to progress and notifies the registered retry
 * listeners. Most interface methods post their Swing work through SwingUtilities.invokeLater.
 */
package com.fenvetro.suit.ui.schwab;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.SuitSVGUtil;
import com.fenvetro.jnlp.utils.SvgLogoData;
import com.fenvetro.suit.DomainType;
import com.fenvetro.suit.LoginStyle;
import com.fenvetro.suit.ProxyListComboBoxModel;
import com.fenvetro.suit.SuitStartupManager;
import com.fenvetro.suit.ui.CommonUpdateFrame;
import com.fenvetro.suit.ui.ControlsUtil;
import com.fenvetro.suit.ui.DragListener;
import com.fenvetro.suit.ui.ShadowComponent;
import com.fenvetro.suit.ui.UpdateFrame;
import com.fenvetro.suit.ui.controls.AlphaLabel;
import com.fenvetro.suit.ui.controls.SuitScrollBarUI;
import com.fenvetro.suit.ui.scheme.SchwabUIScheme;
import com.fenvetro.suit.ui.scheme.UIScheme;
import com.fenvetro.suit.ui.scheme.color.ColorScheme;
import com.fenvetro.tos.ui.seahorselaf.SeahorseLineBorderImpl;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ComponentColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.scale.ScaleScheme;
import com.fenvetro.tos.ui.user.LogoIconsLoaderUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontFormatException;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.ScrollBarUI;

/**
 * Schwab-specific update frame.
 *
 */
@SuppressWarnings("serial")
public class SchwabUpdateFrame extends JFrame implements CommonUpdateFrame {

    /**
     * Values ending in FS are font-size units turned into pixels by uiScheme.getFSinPixels;
     * LOG_PANEL_GAP_PX is a pixel count scaled by uiScheme.getScaledPixels.
     */
    private static final float FRAME_WIDTH = 34.3f;
    private static final float FRAME_HEIGHT = 62;
    private static final float SHADOW_WIDTH = 1;
    private static final float SHADOW_OPACITY = 0.15f;
    private static final int LOG_PANEL_GAP_PX = 5;
    private static final float LOG_PANEL_GAP_FS = 1;
    private static final float LOG_PANEL_WIDTH_FS = 28;

    private final UIScheme uiScheme;
    private final ProxyListComboBoxModel proxyComboBoxModel;
    /**
     * Not final because createLogPanel assigns these during construction; setLogValue later writes
     * and scrolls through them.
     */
    private JTextArea logTextArea;
    private JScrollPane logScrollPane;

    private final SchwabTopPanel topPanel;
    private final SchwabUpdateProgressPanel progressPanel;
    private final SchwabUpdateErrorPanel errorPanel;
    private final CardLayout viewCardLayout;
    private final JPanel viewPanel;
    private final JPanel logPanelContainer;
    /**
     * Amount the frame grows or shrinks on each log toggle, and also the log panel's preferred
     * width.
     */
    private final int logPanelWidth;
    /**
     * False at start, matching the zero preferred width the log container is created with.
     */
    private boolean logPanelShown;
    /**
     * A copy-on-write list lets listeners be added or removed while a retry is iterating over
     * them; duplicates are kept.
     */
    private final List<ActionListener> retryActionListeners = new CopyOnWriteArrayList<>();
    /**
     * Cleared by hideButtonsAndDenyClose; closeApp checks it, so both the window close and the top
     * panel's close button do nothing once it is false.
     */
    private boolean closable = true;
    private AlphaLabel buildInfoLabel;
    private final SuitStartupManager startupManager = new SuitStartupManager();

    /**
     * Field initializers run before the constructor body, so this is set before createTopPanel and
     * createErrorPanel read it.
     */
    private final LoginStyle loginStyle = getLoginStyle();
    private final boolean translucencySupported;

    public SchwabUpdateFrame() throws Exception {
        super(UpdateFrame.FRAME_TITLE);
        // createUIScheme also installs the SchwabUIScheme singleton, which
        // SchwabUpdateProgressPanel reads in its constructor, so this must run before
        // createProgressPanel.
        this.uiScheme = createUIScheme(startupManager);
        this.proxyComboBoxModel = new ProxyListComboBoxModel();
        proxyComboBoxModel.setProxyList(startupManager.getProxyList());

        setResizable(false);
        // Swing only allows undecorated to change before the frame is displayable; the top panel
        // supplies minimize, close and drag handling instead of a native title bar.
        setUndecorated(true);
        // Runs after setUndecorated because a window refuses a non-opaque background while it is
        // decorated; the result later decides whether createLogPanel adds its vertical gap
        // wrapper.
        translucencySupported = checkTranslucencySupported();
        // Window closing is routed through closeApp so it honors the closable flag instead of
        // disposing the frame.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeApp();
            }
        });

        // The progress and error panels must exist before createViewPanel adds them, and
        // logPanelWidth must be set before createLogPanelContainer, which reads it through
        // createLogPanel.
        topPanel = createTopPanel();
        progressPanel = createProgressPanel(startupManager);
        errorPanel = createErrorPanel();
        viewCardLayout = new CardLayout();
        viewPanel = createViewPanel(viewCardLayout);
        logPanelWidth = uiScheme.getFSinPixels(LOG_PANEL_WIDTH_FS);
        logPanelContainer = createLogPanelContainer();

        setContentPane(createContent());
        setView(View.PROGRESS);
        setIcon();
        setInitialSize();
        
    }

    /**
     * BorderLayout gives the EAST component its preferred width, so the log container's preferred
     * width, toggled between 0 and logPanelWidth, decides whether the log shows.
     */
    private JPanel createContent() {
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(createContentBorder());
        ComponentColorScheme colorScheme = uiScheme.getColorScheme().getPanelColorScheme();
        content.setBackground(colorScheme.getBackgroundColor());
        content.setForeground(colorScheme.getForegroundColor());
        content.add(createMainPanel(), BorderLayout.CENTER);
        content.add(logPanelContainer, BorderLayout.EAST);
        return content;
    }

    private Border createContentBorder() {
        Color color = uiScheme.getColorScheme().getPanelBorderColor();
        return new SeahorseLineBorderImpl(uiScheme.getScaleScheme(), color, 0.1f, 0);
    }

    private JPanel createMainPanel() {
        JPanel mainPanel = ControlsUtil.createPanel(new BorderLayout());
        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(viewPanel, BorderLayout.CENTER);
        return mainPanel;
    }

    /**
     * With a null layout and a zero preferred size the container starts collapsed; on each layout
     * the log panel is pinned to the right edge at its own preferred width, so any part wider than
     * the container is cut off on the left.
     */
    private JPanel createLogPanelContainer() {
        // The log panel is kept right-aligned at its preferred width inside the container
        JComponent logPanel = createLogPanel();
        JPanel logPanelContainer = new JPanel(null) {
            @Override
            public void doLayout() {
                int prefWidth = logPanel.getPreferredSize().width;
                logPanel.setBounds(getWidth() - prefWidth, 0, prefWidth, getHeight());
            }
        };
        logPanelContainer.setOpaque(false);
        logPanelContainer.setPreferredSize(new Dimension(0, 0));
        logPanelContainer.add(logPanel);
        return logPanelContainer;
    }

    /**
     * Sets the global SchwabUIScheme instance as a side effect; its IO and font exceptions
     * propagate out of the constructor.
     */
    protected UIScheme createUIScheme(SuitStartupManager startupManager) throws IOException, FontFormatException {
        ScaleScheme scaleScheme = SchwabUIScheme.convertScaleScheme(startupManager.getScaleScheme());
        SchwabUIScheme scheme = new SchwabUIScheme(startupManager.getColorScheme(), scaleScheme, startupManager.isEnglishLanguage());
        SchwabUIScheme.setInstance(scheme);
        return scheme;
    }

    /**
     * OAuth selects the LMS style; the result picks the logo and is handed to the error panel.
     */
    private static LoginStyle getLoginStyle() {
        return SchwabUIScheme.isOAuthEnabled() ? LoginStyle.LMS : LoginStyle.DEFAULT;
    }

    /**
     * Linux is rejected outright; elsewhere the frame tries a fully transparent background, keeps
     * it on success and returns true, or restores the previous background and returns false if the
     * call throws.
     */
    private boolean checkTranslucencySupported() {
        if (Platform.getInstance().getOsType() == OsType.LINUX) {
            Logger.getInstance().out("Translucency is not supported on Linux due glitches.");
            return false;
        }
        Color background = getBackground();
        try {
            setBackground(new Color(0, 0, 0, 0));
            return true;
        } catch (Exception e) {
            Logger.getInstance().out("Translucency is not supported by jre. It is ok.", e);
            setBackground(background);
            return false;
        }
    }

    /**
     * setIconImages is looked up by reflection; if that lookup or call fails, only the first icon
     * is set.
     */
    private void setIcon() {
        List<BufferedImage> icons = LogoIconsLoaderUtil.getSuitIcons();
        try {
            Method setIconImagesMethod = getClass().getMethod("setIconImages", List.class);
            setIconImagesMethod.invoke(this, icons);
        } catch (Exception e) {
            Logger.getInstance().out("Unable to set multiple icons.", e);
            setIconImage(icons.get(0));
        }
    }

    /**
     * Closes an application
     */
    private void closeApp() {
        if (closable)
            System.exit(0);
    }

    private SchwabTopPanel createTopPanel() {
        SchwabTopPanel topPanel = new SchwabTopPanel();
        topPanel.setSvgLogo(getSvgLogo(loginStyle));
        // One DragListener bound to this frame receives both button and motion events from the top
        // panel.
        DragListener dragListener = new DragListener(this);
        topPanel.addMouseListener(dragListener);
        topPanel.addMouseMotionListener(dragListener);
        // Minimize iconifies the frame; close goes through closeApp so it obeys the closable flag.
        topPanel.addMinimizeActionListener(e -> setState(Frame.ICONIFIED));
        topPanel.addCloseActionListener(e -> closeApp());
        return topPanel;
    }

    /**
     * The logo depends on domain type, login style and color scheme; the inputs are logged before
     * the lookup.
     */
    private SvgLogoData getSvgLogo(LoginStyle loginStyle) {
        DomainType domainType = startupManager.getDomainType();
        ColorScheme colorScheme = startupManager.getColorScheme();
        Logger.getInstance().out("UpdateFrame.getSvgLogo: loginStyle=" + loginStyle + "; domainType=" + domainType);
        return SuitSVGUtil.getLogo(domainType, loginStyle, colorScheme, true);
    }

    private JPanel createViewPanel(LayoutManager layout) {
        JPanel viewPanel = ControlsUtil.createPanel(layout);
        // Cards are keyed by the View enum names, the same keys setView passes to CardLayout.show.
        viewPanel.add(progressPanel, View.PROGRESS.name());
        viewPanel.add(errorPanel, View.ERROR.name());
        return viewPanel;
    }

    private SchwabUpdateProgressPanel createProgressPanel(SuitStartupManager startupManager) {
        SchwabUpdateProgressPanel progressPanel = new SchwabUpdateProgressPanel(startupManager);
        progressPanel.getStatusLabel().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only left clicks toggle the log; other buttons are ignored.
                if (SwingUtilities.isLeftMouseButton(e))
                    swapLogVisibility();
            }
        });
        return progressPanel;
    }

    private void setInitialSize() {
        int width = uiScheme.getFSinPixels(FRAME_WIDTH);
        int height = uiScheme.getFSinPixels(FRAME_HEIGHT);
        setFrameSize(width, height);
    }

    /**
     * Preferred and actual size are kept equal.
     */
    private void setFrameSize(int width, int height) {
        setPreferredSize(new Dimension(width, height));
        setSize(width, height);
    }

    private void swapLogVisibility() {
        // The frame changes by the log width in the direction given by the current flag: with
        // logPanelWidth 280 and a 400-pixel frame, the first click makes it 680 wide and the
        // container 280; the next click returns to 400 and 0.
        setFrameSize(getWidth() + (logPanelShown ? -logPanelWidth : logPanelWidth), getHeight());
        logPanelContainer.setPreferredSize(new Dimension(logPanelShown ? 0 : logPanelWidth, 0));
        // Flipped last because both lines above read the old value.
        logPanelShown = !logPanelShown;
    }

    private SchwabUpdateErrorPanel createErrorPanel() {
        SchwabUpdateErrorPanel errorPanel = new SchwabUpdateErrorPanel(startupManager, loginStyle, proxyComboBoxModel);
        // Switches to progress, stores the currently selected proxy in the model's list, pushes
        // that list to the startup manager, then forwards the same event to every retry listener
        // in registration order.
        errorPanel.addRetryActionListener(e -> {
            setView(View.PROGRESS);
            proxyComboBoxModel.addProxyValue(getProxyValue());
            startupManager.setProxyList(proxyComboBoxModel.getProxyList());
            for (ActionListener retryActionListener : retryActionListeners)
                retryActionListener.actionPerformed(e);
        });
        return errorPanel;
    }

    /**
     * Returns null, meaning no border, for a null or empty color list. Each later color wraps the
     * previous border from outside: for colors {a, b} the result is an outer matte in b around an
     * inner matte in a, so colors[0] is innermost.
     */
    private static Border createFrameBorder(int top, int left, int bottom, int right, Color... colors) {
        if (colors == null || colors.length == 0) {
            return null;
        }
        Border border = BorderFactory.createMatteBorder(top, left, bottom, right, colors[0]);
        for (int i = 1; i < colors.length; i++) {
            border = new CompoundBorder(
                BorderFactory.createMatteBorder(top, left, bottom, right, colors[i]),
                border
            );
        }
        return border;
    }

    private JComponent createLogPanel() {
        int gap = uiScheme.getFSinPixels(LOG_PANEL_GAP_FS);
        JComponent logPanel = ControlsUtil.createPanel(new BorderLayout());
        // One-pixel lines on top, bottom and right only; the left edge stays open.
        logPanel.setBorder(createFrameBorder(1, 0, 1, 1, uiScheme.getColorScheme().getDetailsBorderColors()));
        // This preferred width is what the container's doLayout uses to place the log panel.
        logPanel.setPreferredSize(new Dimension(logPanelWidth, 0));
        logTextArea = new SchwabLogTextArea(uiScheme);
        // Vertical scroll bar always shown, horizontal never.
        logScrollPane = new JScrollPane(logTextArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
            // The vertical scroll bar always uses SuitScrollBarUI, whatever UI is requested
            @Override
            public JScrollBar createVerticalScrollBar() {
                // setUI ignores its argument, so construction and any later look-and-feel update
                // both end up with SuitScrollBarUI.
                return new JScrollBar() {
                    @Override
                    public void setUI(ScrollBarUI ui) {
                        super.setUI(new SuitScrollBarUI(uiScheme.getColorScheme()));
                    }
                };
            }
        };
        logScrollPane.setViewportBorder(BorderFactory.createEmptyBorder(gap, gap, gap, gap));
        logScrollPane.setBackground(uiScheme.getColorScheme().getLogPanelTextBackground());
        logScrollPane.setBorder(null);

        logPanel.add(logScrollPane, BorderLayout.CENTER);

        JPanel infoPanel = ControlsUtil.createPanel(new BorderLayout());
        infoPanel.setOpaque(true);
        infoPanel.setBackground(uiScheme.getColorScheme().getLogPanelDetailsBackground());
        Border border = BorderFactory.createEmptyBorder(gap, gap, gap, gap);
        Color innerBorderColor = uiScheme.getColorScheme().getDetailsInnerBorderColor();
        // Without an inner border color the info panel gets only padding; otherwise a one-pixel
        // top line sits above the padding.
        if (innerBorderColor != null)
            border = new CompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, innerBorderColor), border);
        infoPanel.setBorder(border);
        buildInfoLabel = ControlsUtil.createLabel(uiScheme, " ", ControlsUtil.FontSize.SMALL);
        infoPanel.add(buildInfoLabel, BorderLayout.WEST);
        logPanel.add(infoPanel, BorderLayout.SOUTH);

        // The shadow strip lies over the left edge of the log panel at its own preferred width;
        // the wrapper reports the log panel's preferred size, so the width stays logPanelWidth.
        if (uiScheme.getColorScheme().isLogPanelShadowEnabled()) { //shadow
            ShadowComponent shadowComponent = new ShadowComponent(ShadowComponent.Orientation.RIGHT, uiScheme.getFSinPixels(SHADOW_WIDTH), Color.BLACK, SHADOW_OPACITY);
            JComponent mainComponent = logPanel;
            JPanel pane = new JPanel(null) {
                @Override
                public void doLayout() {
                    mainComponent.setBounds(0, 0, getWidth(), getHeight());
                    shadowComponent.setBounds(0, 0, shadowComponent.getPreferredSize().width, getHeight());
                }

                @Override
                public Dimension getPreferredSize() {
                    return mainComponent.getPreferredSize();
                }

                @Override
                public boolean isOptimizedDrawingEnabled() {
                    // Children overlap here, and Swing needs this false to paint overlapping
                    // children correctly.
                    return false;
                }
            };
            pane.add(shadowComponent);
            pane.add(mainComponent);
            logPanel = pane;
        }

        // A non-opaque wrapper insets the panel top and bottom by the scaled gap without changing
        // its preferred width.
        if (translucencySupported) {
            JPanel container = new JPanel(new BorderLayout());
            container.setOpaque(false);
            int logPanelGap = uiScheme.getScaledPixels(LOG_PANEL_GAP_PX);
            container.setBorder(BorderFactory.createEmptyBorder(logPanelGap, 0, logPanelGap, 0));
            container.add(logPanel, BorderLayout.CENTER);
            logPanel = container;
        }

        return logPanel;
    }

    @Override
    public void showConnectionErrorPanel(boolean show) {
        SwingUtilities.invokeLater(() -> setView(show ? View.ERROR : View.PROGRESS));
    }

    @Override
    public void setLogValue(String logValue) {
        SwingUtilities.invokeLater(() -> {
            // Replaces the whole text, then scrolls to a small rectangle at the text's preferred
            // height, the bottom, so the newest lines are visible.
            logTextArea.setText(logValue);
            Rectangle rect = new Rectangle(0, logTextArea.getPreferredSize().height, 10, 10);
            logScrollPane.scrollRectToVisible(rect);
        });
    }

    @Override
    public void setProxyValue(String proxyValue) {
        SwingUtilities.invokeLater(() -> {
            // Adds the value to the shared model, syncs the startup manager's list and selects it
            // in the error panel's combo box.
            proxyComboBoxModel.addProxyValue(proxyValue);
            startupManager.setProxyList(proxyComboBoxModel.getProxyList());
            errorPanel.setSelectedItem(proxyValue);
        });
    }

    @Override
    public String getProxyValue() {
        // Reads the model directly, not on the event thread; returns null when nothing is
        // selected.
        Object proxyValue = proxyComboBoxModel.getSelectedItem();
        return proxyValue == null ? null : proxyValue.toString();
    }

    @Override
    public void addRetryActionListener(ActionListener retryActionListener) {
        retryActionListeners.add(retryActionListener);
    }

    @Override
    public void removeRetryActionListener(ActionListener retryActionListener) {
        retryActionListeners.remove(retryActionListener);
    }

    @Override
    public void showFrame() {
        SwingUtilities.invokeLater(() -> {
            // A null reference centers the frame on the screen before it is shown.
            setLocationRelativeTo(null);
            setVisible(true);
        });
    }

    @Override
    public void hideFrame() {
        SwingUtilities.invokeLater(() -> setVisible(false));
    }

    @Override
    public void setTitleLabelText(String text) {
        SwingUtilities.invokeLater(() -> progressPanel.getStatusLabel().setText(text));
    }

    @Override
    public void hideButtonsAndDenyClose() {
        // Runs directly, not through invokeLater; nothing in this class sets closable back to
        // true.
        closable = false;
        topPanel.setButtonsVisible(false);
    }

    @Override
    public void setBuildInfoLabelText(String text) {
        // Sets the text directly, not through invokeLater.
        buildInfoLabel.setText(text);
    }

    private void setView(View view) {
        viewCardLayout.show(viewPanel, view.name());
    }

    /**
     * Enum names double as the CardLayout keys.
     */
    private enum View {
        PROGRESS,
        ERROR
    }
}
