/*
 * Builds the undecorated, fixed-width updater window, whose custom top strip replaces the system
 * title bar: the strip drags the window, iconifies it, and exits the JVM on close unless closing
 * has been denied. The center uses a CardLayout to switch between a progress view and a
 * connection-error view with an editable proxy combo box and a retry button. A log side panel sits
 * in an east container of zero width, and clicking the title label widens the frame to reveal it.
 * Most public setters hop to the Swing event thread through invokeLater, while proxy entries move
 * between the combo box model and SuitStartupManager. SuitStartupManager also supplies the colors,
 * font sizes, logo resource and support phone.
 */
package com.fenvetro.suit.ui;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.SuitSVGUtil;
import com.fenvetro.suit.ProxyListComboBoxModel;
import com.fenvetro.suit.SuitStartupManager;
import com.fenvetro.suit.font.TosSeahorseIcons;
import com.fenvetro.suit.ui.ControlsUtil.FontSize;
import com.fenvetro.suit.ui.controls.AlphaLabel;
import com.fenvetro.suit.ui.controls.ProgressComponent;
import com.fenvetro.suit.ui.controls.SuitButtonUI;
import com.fenvetro.suit.ui.controls.SuitComboBoxUI;
import com.fenvetro.suit.ui.controls.SuitScrollBarUI;
import com.fenvetro.suit.ui.scheme.UIScheme;
import com.fenvetro.tos.ui.user.LogoIconsLoaderUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.ScrollBarUI;

/**
 * Updater UI
 */
public class UpdateFrame extends JFrame {

    public static final String FRAME_TITLE = "thinkorswim updater";

    private static final String TEXT_INSTALLING_UPDATES = "Installing updates…";
    private static final String TEXT_TECHNICAL_SUPPORT = "Technical support:";

    /**
     * Constants ending in FS are turned into pixels with uiScheme.getFSinPixels, those ending in
     * PX with uiScheme.getScaledPixels, so every gap scales with the chosen font size scheme.
     */
    private static final float SHADOW_WIDTH = 1;
    private static final float SHADOW_OPACITY = 0.15f;
    private static final int LOG_PANEL_GAP_PX = 5;

    private static final float MAIN_GAP_FS = 1.7f;
    private static final float ERROR_GAP_FS = 3f;

    private static final String BUTTON_TRY_AGAIN = "Try Again";

    /**
     * The error message is split into short pieces because each piece becomes its own single-line
     * label stacked vertically in the error panel.
     */
    private static final String PROBLEMS_TEXT_1 = "thinkorswim couldn't connect ";
    private static final String PROBLEMS_TEXT_2 = "to the Internet";
    private static final String PROBLEMS_TEXT_3 = "Check your connection and firewalls";
    private static final String PROBLEMS_TEXT_4 = "or set the proxy in the input below:";
    private static final String PROBLEMS_TEXT_5 = "If problem is fixed, press \"Try Again\"";
    private static final String PROBLEMS_TEXT_6 = "button to proceed.";
    private static final String PROBLEMS_TEXT_7 = "If the problem persists, contact our tech ";
    private static final String PROBLEMS_TEXT_8 = "support: ";

    private static final float ERROR_VERICAL_GAP_FS = 0.6f;
    private static final float ERROR_PROXY_VERICAL_GAP_FS = 1f;
    private static final float ERROR_INNER_GAP_FS = 1.7f;
    private static final float ERROR_END_GAP_FS = 2.6f;
    private static final float PROGRESS_GAP_FS = 7.5f;
    private static final float PROGRESS_INNER_GAP_FS = 0.7f;
    private static final float PROGRESS_HORISONTAL_GAP_FS = 2f;
    private static final float LOG_PANEL_GAP_FS = 1f;
    private static final int MAX_LOGO_WIDTH_PX = 200;
    private static final int LOGO_HEIGHT_PX = 56;
    private static final float BUTTONS_GAP_TOP_FS = 0.41f;
    private static final float BUTTONS_GAP_RIGHT_FS = 0.3f;
    private static final String PROXY_FIELD_NAME = "Proxy:";
    private static final int LOG_PANEL_WIDTH_FS = 22;
    private static final int LINE_GAP_PX = 5;

    private static final float FRAME_WIDTH_FS = 25f;

    private final String logoName;

    /**
     * The enum names double as the CardLayout card keys used in createMainPanel and setView.
     */
    private enum View {
        PROGRESS, ERROR
    }
    private final UIScheme uiScheme;
    /**
     * A copy-on-write list lets the retry button iterate the listeners while other threads add or
     * remove them, without a ConcurrentModificationException.
     */
    private final List<ActionListener> retryActionListeners = new CopyOnWriteArrayList<>();
    /**
     * Read by closeListener on every close attempt; hideButtonsAndDenyClose sets it to false, and
     * nothing here sets it back.
     */
    private boolean closable = true;
    private JComponent minimizeButton;
    private JComponent closeButton;
    private AlphaLabel buildInfoLabel;
    private final SuitStartupManager startupManager = new SuitStartupManager();
    /**
     * Computed once in the constructor before the log panel is built, and decides whether the log
     * panel gets a transparent, vertically inset wrapper.
     */
    private final boolean translucencySupported;

    private JLabel titleLabel;
    private JTextArea logTextArea;
    private ProxyListEditor proxyEditor;
    private JScrollPane logScrollPane;
    private JPanel mainPanel;
    /**
     * East-side holder whose preferred width is either 0 (log hidden) or logPanelWidth (log
     * shown), toggled by swapLogVisibility.
     */
    private final JPanel logPanelContainer;
    private CardLayout mainPanelCardLayout;
    private final int logPanelWidth;
    private boolean logPanelShown;
    /**
     * Created in createActions, which must run before the frame buttons and drag panel are built,
     * since those receive these instances.
     */
    private ActionListener closeListener;
    private ActionListener minimizeListener;
    private DragListener dragMouseAdapter;

    /**
     * Package-private constructor that reads all appearance settings from SuitStartupManager and
     * builds the whole component tree before packing.
     */
    UpdateFrame() throws Exception {
        super(FRAME_TITLE);
        logoName = SuitSVGUtil.getLogoResource(startupManager.getDomainType());
        this.uiScheme = new UIScheme(startupManager.getColorScheme(), startupManager.getFontSizeScheme());
        setResizable(false);
        setUndecorated(true);
        // The check tries to set a transparent background, which a frame accepts only once it is
        // undecorated, so it has to follow setUndecorated; it must also precede createLogPanel,
        // which reads the result.
        translucencySupported = checkTranslucencySupported();


        // Window-close requests are routed to closeListener so the closable flag is honored for
        // them as well as for the close button; the event passed is null, and the listener ignores
        // it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()  {
            public void windowClosing(WindowEvent e) {
                closeListener.actionPerformed(null);
            }
        });
        // Computed before createLogPanel, which sizes the log panel from this value.
        logPanelWidth = uiScheme.getFSinPixels(LOG_PANEL_WIDTH_FS);
        JPanel content = new JPanel(new BorderLayout());
        Border border = createFrameBorder(1, 1, 1, 1, uiScheme.getColorScheme().getOuterBorderColors());
        content.setBorder(border);
        final JComponent logPanel  = createLogPanel();
        // Null-layout holder that pins the log panel to its own right edge at full height and at
        // the panel's preferred width; at width 0 with a 300 px panel the panel sits at x = -300
        // and is clipped out of sight.
        logPanelContainer = new JPanel(null) {
            @Override
            public void doLayout() {
                Dimension logPanelPrefSize = logPanel.getPreferredSize();
                logPanel.setBounds(getWidth() - logPanelPrefSize.width, 0, logPanelPrefSize.width,
                        logPanelContainer.getHeight());
            }
        };
        logPanelContainer.setOpaque(false);
        // Starting at zero width keeps the log panel hidden until swapLogVisibility widens it.
        logPanelContainer.setPreferredSize(new Dimension(0, 0));
        logPanelContainer.add(logPanel);
        createActions();
        content.setBackground(uiScheme.getColorScheme().getBackgroundColor());
        content.add(createTopPanel(), BorderLayout.NORTH);
        content.add(createMainPanel(), BorderLayout.CENTER);
        JPanel contentPane = ControlsUtil.createPanel(new BorderLayout());
        contentPane.add(content, BorderLayout.CENTER);
        contentPane.add(logPanelContainer, BorderLayout.EAST);
        setContentPane(contentPane);
        // Fixes the frame width from the font size scheme; the height is the layout's current
        // preferred height, and pack later sizes the frame to this stored preferred size.
        setPreferredSize(new Dimension(uiScheme.getFSinPixels(FRAME_WIDTH_FS), getPreferredSize().height));
        setIcon();
        pack();
        // Loads the saved proxies only now, since proxyEditor is created inside createMainPanel
        // through createErrorPanel and createProxyPanel.
        proxyEditor.setProxyList(startupManager.getProxyList());
    }

    /**
     * Translucency supported since jre7 in all OS except Linux.
     * @return true if translucency is supported in current environment
     */
    private boolean checkTranslucencySupported() {
        if (Platform.getInstance().getMeaningfulJreVersion() < 7) {
            Logger.getInstance().out("Translucency is not supported because jre version is less than 7.");
            return false;
        }
        if (Platform.getInstance().getOsType() == OsType.LINUX) {
            Logger.getInstance().out("Translucency is not supported on Linux due glitches.");
            return false;
        }
        // Kept so the original background can be restored if the transparent color is rejected; on
        // success the frame keeps the fully transparent background.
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
     * Installs several icon sizes through setIconImages via reflection; if that call fails, it
     * falls back to setIconImage with only the first icon of the list.
     */
    private void setIcon() {
        List<BufferedImage> icons =  LogoIconsLoaderUtil.getSuitIcons();
        try {
            Method setIconImagesMethod = getClass().getMethod("setIconImages", List.class);
            setIconImagesMethod.invoke(this, icons);
        } catch (Exception e) {
            Logger.getInstance().out("Unable to set multiple icons.", e);
            setIconImage(icons.get(0));
        }
    }

    /**
     * Creates different actions.
     */
    private void createActions() {
        // Exits the whole JVM with status 0, but only while closable is true; otherwise both the
        // close button and window-close events are ignored.
        closeListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (closable) {
                    System.exit(0);
                }
            }
        };
        minimizeListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               setState(Frame.ICONIFIED);
            }
        };
        dragMouseAdapter = new DragListener(this);
    }

    /**
     * Creates main panel which contains progress view and proxies input.
     * @return create panel
     */
    private JPanel createMainPanel() {
        // Both cards are added before setView, because CardLayout.show needs the named card to
        // exist; the progress card is shown first.
        mainPanelCardLayout = new CardLayout();
        mainPanel = ControlsUtil.createPanel(mainPanelCardLayout);
        int mainGap = uiScheme.getFSinPixels(MAIN_GAP_FS);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(mainGap, 0, mainGap, 0));
        mainPanel.add(createProgressPanel(), View.PROGRESS.name());
        mainPanel.add(createErrorPanel(), View.ERROR.name());
        setView(View.PROGRESS);
        return mainPanel;
    }

    /**
     * Creates and returns panel which gives possibility to fix connection problem by choosing a proxy.
     * @return error panel
     */
    private JPanel createErrorPanel() {
        // The BoxLayout is set after creation because its constructor needs the panel it lays out.
        JPanel errorPanel = ControlsUtil.createPanel(null);
        int gap = uiScheme.getFSinPixels(ERROR_GAP_FS);
        errorPanel.setBorder(BorderFactory.createEmptyBorder(0, gap, 0, gap));
        errorPanel.setLayout(new BoxLayout(errorPanel, BoxLayout.Y_AXIS));
        errorPanel.add(ControlsUtil.left(ControlsUtil.createLabel(uiScheme, PROBLEMS_TEXT_1, Font.BOLD, uiScheme.getColorScheme().getErrorTextColor())));
        errorPanel.add(ControlsUtil.left(ControlsUtil.createLabel(uiScheme, PROBLEMS_TEXT_2, Font.BOLD, uiScheme.getColorScheme().getErrorTextColor())));
        errorPanel.add(Box.createVerticalStrut(uiScheme.getFSinPixels(ERROR_VERICAL_GAP_FS)));
        errorPanel.add(ControlsUtil.left(ControlsUtil.createLabel(uiScheme, PROBLEMS_TEXT_3)));
        errorPanel.add(ControlsUtil.left(ControlsUtil.createLabel(uiScheme, PROBLEMS_TEXT_4)));
        errorPanel.add(Box.createVerticalStrut(uiScheme.getFSinPixels(ERROR_PROXY_VERICAL_GAP_FS)));
        errorPanel.add(ControlsUtil.left(createProxyPanel()));
        errorPanel.add(Box.createVerticalStrut(uiScheme.getFSinPixels(ERROR_PROXY_VERICAL_GAP_FS)));
        errorPanel.add(ControlsUtil.left(ControlsUtil.createLabel(uiScheme, PROBLEMS_TEXT_5)));
        errorPanel.add(ControlsUtil.left(ControlsUtil.createLabel(uiScheme, PROBLEMS_TEXT_6)));
        errorPanel.add(Box.createVerticalStrut(uiScheme.getFSinPixels(ERROR_VERICAL_GAP_FS)));
        errorPanel.add(ControlsUtil.left(ControlsUtil.createLabel(uiScheme, PROBLEMS_TEXT_7, uiScheme.getColorScheme().getTechSupportLabelColor())));
        errorPanel.add(ControlsUtil.left(createHorizontalSupportPanel()));
        errorPanel.add(Box.createVerticalStrut(uiScheme.getFSinPixels(ERROR_INNER_GAP_FS)));
        // On click the view returns to progress, the current combo value is added to the model,
        // the updated list is stored in SuitStartupManager, and only then each retry listener
        // receives the button's event.
        JButton retryButton = new JButton(BUTTON_TRY_AGAIN);
        retryButton.setUI(new SuitButtonUI(uiScheme));
        retryButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        retryButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setView(View.PROGRESS);
                proxyEditor.addProxyValue(getProxyValue());
                startupManager.setProxyList(proxyEditor.getProxyList());
                for (ActionListener retryActionListener : retryActionListeners) {
                    retryActionListener.actionPerformed(e);
                }
            }
        });
        JPanel backButtonContainer = ControlsUtil.left(ControlsUtil.createPanel(FlowLayout.CENTER));
        backButtonContainer.add(retryButton);
        errorPanel.add(backButtonContainer);
        errorPanel.add(Box.createVerticalStrut(uiScheme.getFSinPixels(ERROR_END_GAP_FS)));
        return errorPanel;
    }

    /**
     * Creates and returns proxy and input panel
     * @return proxy panel
     */
    private JPanel createProxyPanel() {
        // Also assigns the proxyEditor field, which the constructor, retry button and proxy
        // setters all depend on.
        JPanel proxyPanel = ControlsUtil.createPanel();
        proxyPanel.add(ControlsUtil.createLabel(uiScheme, PROXY_FIELD_NAME));
        proxyPanel.add(Box.createHorizontalStrut(uiScheme.getScaledPixels(LINE_GAP_PX)));
        proxyEditor = new ProxyListEditor(uiScheme);
        proxyPanel.add(proxyEditor);
        return proxyPanel;
    }

    /**
     * Creates and returns progress panel with progress bar, title label and support info.
     * @return progress panel
     */
    private JPanel createProgressPanel() {
        JPanel alignPanel = ControlsUtil.createPanel(new BorderLayout());
        JPanel progressPanel = ControlsUtil.createPanel(new BorderLayout());
        progressPanel.add(Box.createVerticalStrut(uiScheme.getFSinPixels(PROGRESS_GAP_FS)), BorderLayout.NORTH);
        JPanel internalPanel = ControlsUtil.createPanel(new BorderLayout());
        ProgressComponent progress = ControlsUtil.createProgressComponent(uiScheme);
        internalPanel.add(progress, BorderLayout.NORTH);
        internalPanel.add(Box.createVerticalStrut(uiScheme.getFSinPixels(PROGRESS_INNER_GAP_FS)), BorderLayout.CENTER);
        titleLabel = ControlsUtil.createLabel(uiScheme, TEXT_INSTALLING_UPDATES);
        // A left click on the status text is the only way to show or hide the log panel; other
        // mouse buttons are ignored.
        titleLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    swapLogVisibility();
                }
            }
        });
        JPanel titlePanelWrapper = ControlsUtil.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        titlePanelWrapper.add(titleLabel);
        internalPanel.add(titlePanelWrapper, BorderLayout.SOUTH);
        progressPanel.add(internalPanel, BorderLayout.CENTER);
        int mainGap = uiScheme.getFSinPixels(PROGRESS_HORISONTAL_GAP_FS);
        alignPanel.setBorder(BorderFactory.createEmptyBorder(0, mainGap, 0, mainGap));
        // The progress block is pinned to the top and the support details to the bottom of the
        // same BorderLayout.
        alignPanel.add(progressPanel, BorderLayout.NORTH);
        alignPanel.add(createBottomSupportPanel(), BorderLayout.SOUTH);
        return alignPanel;
    }

    /**
     * Creates and returns bottom support panel which contains phone number for calling support.
     * @return bottom support panel
     */
    private JPanel createBottomSupportPanel() {
        JPanel techSupportPanel = ControlsUtil.createPanel(new BorderLayout());
        JLabel techSupportLabel = ControlsUtil.createLabel(uiScheme, TEXT_TECHNICAL_SUPPORT, FontSize.SMALL, uiScheme.getColorScheme().getTechSupportLabelColor());
        techSupportPanel.add(techSupportLabel, BorderLayout.NORTH);
        // The phone number shown comes from SuitStartupManager, and the same value is also used in
        // the error panel's support line.
        JLabel techSupportPnoneLabel = ControlsUtil.createLabel(uiScheme, startupManager.getTechSupportPhone(), FontSize.SMALL, Font.BOLD);
        techSupportPanel.add(techSupportPnoneLabel, BorderLayout.SOUTH);
        return techSupportPanel;
    }

    /**
     * Creates and returns horizontal support panel which contains phone number for calling support.
     * @return horizontal support panel
     */
    private JPanel createHorizontalSupportPanel() {
        JPanel techSupportHorizontalPanel = ControlsUtil.createPanel();
        techSupportHorizontalPanel.add(ControlsUtil.createLabel(uiScheme, PROBLEMS_TEXT_8, uiScheme.getColorScheme().getTechSupportLabelColor()), BorderLayout.WEST);
        techSupportHorizontalPanel.add(ControlsUtil.createLabel(uiScheme, startupManager.getTechSupportPhone(), Font.BOLD));
        return techSupportHorizontalPanel;
    }

    /**
     * Creates panel which is moveable by user action.
     * @param layoutManager panel layout managers
     * @return created panel
     */
    private JPanel createDraggablePanel(LayoutManager layoutManager) {
        // The same DragListener handles press and motion: the press records the grab offset that
        // each later drag uses to move the frame.
        JPanel panel = ControlsUtil.createPanel(layoutManager);
        panel.addMouseListener(dragMouseAdapter);
        panel.addMouseMotionListener(dragMouseAdapter);
        return panel;
    }

    /**
     * Changes log panel visibility
     */
    private void swapLogVisibility() {
        // Both lines read the old flag before it flips: with a 500 px frame and 300 px log width,
        // showing gives 800 px and a 300 px container, and hiding returns to 500 px and 0.
        setSize(getWidth() + (logPanelShown ? -logPanelWidth : logPanelWidth), getHeight());
        logPanelContainer.setPreferredSize(new Dimension(logPanelShown ? 0 :logPanelWidth, 0));
        logPanelShown = !logPanelShown;
        // repaint window frame
        if (isVisible()) {
            setVisible(true);
        }
    }

    /**
     * Creates and returns top panel which contains logo and two frame buttons (minimize and close)
     * @return top panel which replaces the system title bar
     */
    private JPanel createTopPanel() {
        // This strip is the drag handle for the undecorated window, with a one-pixel-per-color
        // separator line along its bottom edge.
        JPanel topPanel = createDraggablePanel(new BorderLayout());
        topPanel.setOpaque(false);
        topPanel.add(createLogo(), BorderLayout.WEST);
        topPanel.add(createFrameButtons(), BorderLayout.EAST);
        Border border = createFrameBorder(0, 0, 1, 0,uiScheme.getColorScheme().getInnerBorderColors());
        topPanel.setBorder(border);
        return topPanel;
    }

    /**
     * Creates frame buttons (minimize and close)
     * @return frame buttons panel
     */
    private JPanel createFrameButtons() {
        // The two controls are kept in fields so hideButtonsAndDenyClose can hide them later.
        JPanel buttonPanel = ControlsUtil.createPanel();
        minimizeButton = ControlsUtil.createSymbolLinkLabel(uiScheme, TosSeahorseIcons.MINIMIZE, minimizeListener);
        closeButton = ControlsUtil.createSymbolLinkLabel(uiScheme, TosSeahorseIcons.CLOSE, closeListener);
        buttonPanel.add(minimizeButton);
        buttonPanel.add(closeButton);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(uiScheme.getFSinPixels(BUTTONS_GAP_TOP_FS), 0 ,0,uiScheme.getFSinPixels(BUTTONS_GAP_RIGHT_FS)));
        return buttonPanel;
    }

    /**
     * Creates and returns border constructed by colors
     * @param top top
     * @param left left
     * @param bottom bottom
     * @param right right
     * @param colors border colors
     * @return compound border of all colors, or null if no colors are given
     */
    private static  Border createFrameBorder(int top, int left, int bottom, int right, Color ... colors) {
        // Each color adds its own matte layer, colors[0] innermost and the last color outermost;
        // three colors with widths 1,1,1,1 give a 3 px frame on every side.
        if (colors == null || colors.length == 0) {
            return null;
        } else {
            Border border = BorderFactory.createMatteBorder(top, left, bottom, right, colors[0]);
            for (int i = 1; i < colors.length; i++) {
                border = new CompoundBorder(BorderFactory.createMatteBorder(top, left, bottom, right, colors[i]),
                    border);
            }
            return border;
        }
    }

    /**
     * Creates and returns logo label.
     * @return logo label
     */
    private JComponent createLogo() {
        JPanel logoPanel  = ControlsUtil.createPanel();
        // The logo is limited to a scaled maximum width and a scaled fixed height.
        JComponent logo = ControlsUtil.createLogoLabel(uiScheme, logoName, uiScheme.getScaledPixels(MAX_LOGO_WIDTH_PX),
                uiScheme.getScaledPixels(LOGO_HEIGHT_PX));
        logoPanel.add(logo);
        return logoPanel;
    }

    /**
     * Creates and returns log panel which contains scrollable text area.
     * @return log panel, doesn't visible by default
     */
    private JComponent createLogPanel() {
        // The returned component may be the bare log panel, a shadow overlay pane around it, or a
        // transparent gap container around either of these.
        int gap = uiScheme.getFSinPixels(LOG_PANEL_GAP_FS);
        JComponent logPanel = ControlsUtil.createPanel(new BorderLayout());
        logPanel.setBorder(createFrameBorder(1, 0, 1, 1, uiScheme.getColorScheme().getDetailsBorderColors()));
        logPanel.setPreferredSize(new Dimension(logPanelWidth, 0));
        logTextArea = new TextArea();
        logTextArea.setBackground(uiScheme.getColorScheme().getLogPanelTextBackground());
        logTextArea.setForeground(uiScheme.getColorScheme().getLogPanelTextForeground());
        logTextArea.setFont(ControlsUtil.getSmallFont(uiScheme));
        logTextArea.setWrapStyleWord(true);
        logTextArea.setLineWrap(true);
        logTextArea.setEditable(false);
        // The vertical scrollbar is always shown and horizontal scrolling is disabled, since the
        // text area wraps to the viewport width.
        logScrollPane = new JScrollPane(logTextArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
            @Override
            public JScrollBar createVerticalScrollBar() {
                return new JScrollBar() {
                    @Override
                    public void setUI(ScrollBarUI ui) {
                        // Whatever UI is requested, including one installed later by a
                        // look-and-feel update, is replaced by the scheme's scrollbar UI.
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
        if (innerBorderColor != null) {
            border = new CompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, innerBorderColor),
                    border);
        }
        infoPanel.setBorder(border);
        // A single space keeps the label one line tall until real build info is set.
        buildInfoLabel = ControlsUtil.createLabel(uiScheme, " ", FontSize.SMALL);
        infoPanel.add(buildInfoLabel, BorderLayout.WEST);
        logPanel.add(infoPanel, BorderLayout.SOUTH);
        if (uiScheme.getColorScheme().isLogPanelShadowEnabled()) {
            // logPanelShadow
            final ShadowComponent shadowComponent = new ShadowComponent(
                    ShadowComponent.Orientation.RIGHT, uiScheme.getFSinPixels(SHADOW_WIDTH), Color.BLACK,
                    SHADOW_OPACITY);
            // Inside this null-layout pane the log panel fills the whole area and the shadow strip
            // covers its left edge; the shadow is added first, which puts it on top in Swing's
            // painting order.
            final JComponent mainComponent = logPanel;
            JPanel pane = new JPanel(null) {
                @Override
                public void doLayout() {
                    mainComponent.setBounds(0, 0, getWidth(), getHeight());
                    shadowComponent.setBounds(0, 0, shadowComponent.getPreferredSize().width, getHeight());
                }

                @Override
                public Dimension getPreferredSize() {
                    // Reports the log panel's preferred size, so the containers that position it
                    // see the same width as without the shadow.
                    return mainComponent.getPreferredSize();
                }

                @Override
                public boolean isOptimizedDrawingEnabled() {
                    // children overlap, so the shadow component has to be painted over the log panel
                    // might suffer when some component is placed over log panel
                    return false;
                }
            };
            pane.add(shadowComponent);
            pane.add(mainComponent);
            logPanel = pane;
        }
        if (translucencySupported) {
            // Transparent vertical insets leave the log panel shorter than the frame, so the
            // frame's transparent background shows above and below it.
            JPanel container = new JPanel(new BorderLayout());
            container.setOpaque(false);
            int logPanelGap = uiScheme.getScaledPixels(LOG_PANEL_GAP_PX);
            container.setBorder(BorderFactory.createEmptyBorder(logPanelGap, 0, logPanelGap, 0));
            container.add(logPanel, BorderLayout.CENTER);
            logPanel = container;
        }
        return logPanel;
    }

    /**
     * Shows or hides panel for fixing proxy problem
     * @param show true if panel should be showed
     */
    public void showConnectionErrorPanel(final boolean show) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Runs on the event thread, so this can be called from the updater's worker
                // threads.
                setView(show ? View.ERROR : View.PROGRESS);
            }
        });
    }

    /**
     * Sets text of log area and scrolls down
     * @param logValue text to show
     */
    public void setLogValue(final String logValue) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Replaces the whole text rather than appending, then scrolls to a rectangle at
                // the text's preferred height to bring the last lines into view.
                logTextArea.setText(logValue);
                final Rectangle rect = new Rectangle(0, logTextArea.getPreferredSize().height, 10, 10);
                logScrollPane.scrollRectToVisible(rect);
            }
        });
    }

    /**
     * Sets proxy and adds it to proxy editor
     * @param proxyValue proxy value for adding
     */
    public void setProxyValue(final String proxyValue) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The value is added to the model before it is selected, then the updated list is
                // stored in SuitStartupManager.
                proxyEditor.addProxyValue(proxyValue);
                startupManager.setProxyList(proxyEditor.getProxyList());
                proxyEditor.setSelectedItem(proxyValue);
            }
        });
    }

    /**
     * Returns complete proxy value
     * @return complete proxy value
     */
    public String getProxyValue() {
        // Reads the combo box directly on the calling thread and returns null when nothing is
        // selected.
        Object proxyValue = proxyEditor.getSelectedItem();
        return proxyValue == null ? null : proxyValue.toString();
    }

    /**
     * Adds listener which are invoked after try again button clicking.
     * @param retryActionListener try again button listener
     */
    public void addRetryActionListener(ActionListener retryActionListener) {
        retryActionListeners.add(retryActionListener);
    }

    /**
     * Removes listener which are invoked after try again button clicking.
     * @param retryActionListener try again button listener
     */
    public void removeRetryActionListener(ActionListener retryActionListener) {
        retryActionListeners.remove(retryActionListener);
    }

    /**
     * Shows frame at center of the screen.
     */
    public void showFrame() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // A null reference component centers the frame on the screen.
                setLocationRelativeTo(null);
                setVisible(true);
            }
        });
    }

    /**
     * Hides frame.
     */
    public void hideFrame() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setVisible(false);
            }
        });
    }

    /**
     * Sets new text to title
     * @param text new title label text.
     */
    public void setTitleLabelText(final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // pack returns the frame to its fixed preferred size, which never includes the log
                // panel, so the log width is added back when the panel is shown.
                titleLabel.setText(text);
                pack();
                if (logPanelShown) {
                    setSize(getWidth() + logPanelWidth, getHeight());
                }
            }
        });
    }


    /**
     * Runs on the caller's thread; after it, neither the hidden buttons nor window-close events
     * can end the process.
     */
    public void hideButtonsAndDenyClose() {
        closable = false;
        minimizeButton.setVisible(false);
        closeButton.setVisible(false);
    }

    /**
     * Sets new text into build info label
     * @param text new text
     */
    public void setBuildInfoLabelText(String text) {
        // Unlike most setters here, this updates the label directly on the calling thread.
        buildInfoLabel.setText(text);
    }

    /**
     * Sets new panel to {@link #mainPanel}
     * @param view new view id
     */
    private void setView(View view) {
        // Relies on the card names registered in createMainPanel matching View.name().
        mainPanelCardLayout.show(mainPanel, view.name());
    }

    /**
     * Moves the given component by how far the pointer has moved from where it was pressed within
     * the event's source panel.
     */
    private static class DragListener extends MouseAdapter implements MouseMotionListener {

        private final Component component;
        private int x;
        private int y;

        private DragListener(Component component) {
            this.component = component;

        }

        public void mousePressed(MouseEvent e) {
            // Press position relative to the panel that received the event, which moves with the
            // frame.
            x = e.getX();
            y = e.getY();
        }

        public void mouseDragged(MouseEvent e) {
            // With a press at (40,10) and a drag event at (55,12), the frame moves by (15,2), so
            // the pointer is again at (40,10) within the panel.
            component.setLocation(component.getX() + e.getX() - x, component.getY() + e.getY() - y);
        }

        public void mouseMoved(MouseEvent e) {
        }
    }

    /**
     * Text area for the log that wraps to the viewport width and paints with text antialiasing.
     */
    private static class TextArea extends JTextArea {
        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Always matching the viewport width means lines wrap instead of widening the view.
            return true;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            // The previous hint is saved and restored after painting, so the shared Graphics is
            // left as it was for later painting.
            Object antialiasing = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            super.paintComponent(g);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialiasing);
        }
    }

    /**
     * Editable combo box over a ProxyListComboBoxModel; every helper casts the model back, so the
     * model set in the constructor must stay in place.
     */
    private static class ProxyListEditor extends JComboBox {
        public ProxyListEditor(UIScheme uiScheme) {
            super(new ProxyListComboBoxModel());
            setUI(new SuitComboBoxUI(uiScheme));
            setEditable(true);
            setFont(uiScheme.getOrdinalFont());
            // Caps the maximum size at the preferred size, so layouts that honor maximum sizes do
            // not stretch the combo box.
            setMaximumSize(getPreferredSize());
        }

        public List<String> getProxyList() {
            return ((ProxyListComboBoxModel) getModel()).getProxyList();
        }

        public void setProxyList(List<String> proxyList) {
            ((ProxyListComboBoxModel) getModel()).setProxyList(proxyList);
        }

        public void addProxyValue(String text) {
            ((ProxyListComboBoxModel) getModel()).addProxyValue(text);
        }
    }
}
