/*
 * Builds an undecorated, fixed-width updater window whose centre is a card layout that switches
 * between a progress view and a connection-error view, with a log panel on the right that opens
 * when the title label is clicked. The constructor builds everything in a set order: the UIScheme
 * comes first because every factory reads its colours and scaling, the listeners are created
 * before the top panel that wires them, and the proxy combo box is filled only after the main
 * panel has created it. Most public methods that change the UI push their work onto the Swing
 * event thread with invokeLater. The exceptions are hideButtonsAndDenyClose and
 * setBuildInfoLabelText, which change components on the calling thread. The retry button and
 * setProxyValue both copy the combo box's proxy list back into the startup manager, and retry then
 * notifies the registered retry listeners.
 */
package com.fenvetro.suit.ui;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.SuitSVGUtil;
import com.fenvetro.jnlp.utils.SvgLogoData;
import com.fenvetro.jnlp.utils.Utils;
import com.fenvetro.suit.LoginStyle;
import com.fenvetro.suit.ProxyListComboBoxModel;
import com.fenvetro.suit.SuitStartupManager;
import com.fenvetro.suit.ui.controls.AlphaLabel;
import com.fenvetro.suit.ui.controls.SuitButtonUI;
import com.fenvetro.suit.ui.controls.SuitComboBoxUI;
import com.fenvetro.suit.ui.controls.SuitScrollBarUI;
import com.fenvetro.suit.ui.scheme.UIScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.font.IconFontCharacter;
import com.fenvetro.tos.ui.user.LogoIconsLoaderUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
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
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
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
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.ScrollBarUI;

import org.jetbrains.annotations.NonNls;

public class UpdateFrame extends JFrame implements CommonUpdateFrame {
    /**
     * Each text constant is resolved once, when the class is initialized, from a key and a default
     * string passed to Utils.getString_u.
     */
    public final static String FRAME_TITLE = Utils.getString_u("suit.ui.UpdateFrame.FrameTitle", "thinkorswim updater");
    public final static String TEXT_INSTALLING_UPDATES = Utils.getString_u("suit.ui.UpdateFrame.TextInstallingUpdates", "Installing updates…");
    public final static String TEXT_TECHNICAL_SUPPORT = Utils.getString_u("suit.ui.UpdateFrame.TextTechnicalSupport", "Technical support:");
    public static final String BUTTON_TRY_AGAIN = Utils.getString_u("suit.ui.UpdateFrame.ButtonTryAgain", "Try Again");
    public static final String PROBLEMS_TEXT_1 = Utils.getString_u("suit.ui.UpdateFrame.ProblemsText1", "thinkorswim couldn't connect");
    public static final String PROBLEMS_TEXT_3 = Utils.getString_u("suit.ui.UpdateFrame.ProblemsText3", "Check your connection and firewalls");
    public static final String PROBLEMS_TEXT_4 = Utils.getString_u("suit.ui.UpdateFrame.ProblemsText4", "or set the proxy in the input below:");
    public static final String PROBLEMS_TEXT_5 = Utils.getString_u("suit.ui.UpdateFrame.ProblemsText5", "If problem is fixed, press \"Try Again\"");
    public static final String PROBLEMS_TEXT_6 = Utils.getString_u("suit.ui.UpdateFrame.ProblemsText6", "button to proceed.");
    public static final String PROBLEMS_TEXT_7 = Utils.getString_u("suit.ui.UpdateFrame.ProblemsText7", "If the problem persists, contact our tech ");
    /**
     * The %s placeholder is formatted with an empty string in createHorizontalSupportPanel, so
     * this label shows only the prefix. The phone number goes into a separate bold label.
     */
    public static final String PROBLEMS_TEXT_8 = Utils.getString_u("suit.ui.UpdateFrame.ProblemsText8", "support: %s");
    public static final String PROXY_FIELD_NAME = Utils.getString_u("suit.ui.UpdateFrame.ProxyFieldName", "Proxy:");
    public static final String PROXY_LABEL = Utils.getString_u("suit.ui.UpdateFrame.ProxyLabel", "Proxy");

    /**
     * A single space gives a label a real line height while it has no text. It is used for the
     * blank bold line in the error view and for the build-info label before setBuildInfoLabelText
     * is called.
     */
    @NonNls
    private static final String FILLING_SPACE = " ";


    /**
     * Sizes ending in _FS are turned into pixels by uiScheme.getFSinPixels, and sizes ending in
     * _PX by uiScheme.getScaledPixels, so all gaps follow the scheme's scaling.
     */
    private static final float ERROR_VERTICAL_GAP_FS = 0.6f;
    private static final float ERROR_PROXY_VERTICAL_GAP_FS = 1f;
    /**
     * The shadow width is converted with getFSinPixels and passed to ShadowComponent together with
     * black and this 0.15 opacity.
     */
    private static final float SHADOW_WIDTH = 1f;
    private static final float SHADOW_OPACITY = 0.15f;
    private static final int LOG_PANEL_GAP_PX = 5;
    private final static float MAIN_GAP_FS = 1.7f;
    private final static float ERROR_GAP_FS = 3f;
    private final static float ERROR_INNER_GAP_FS = 1.7f;
    private final static float ERROR_END_GAP_FS = 2.6f;
    private final static float PROGRESS_GAP_FS = 7.5f;
    private final static float PROGRESS_INNER_GAP_FS = 0.7f;
    private final static float PROGRESS_HORIZONTAL_GAP_FS = 2f;
    private final static float LOG_PANEL_GAP_FS = 1f;
    private final static int MAX_LOGO_WIDTH_PX = 200;
    private final static int LOGO_HEIGHT_PX = 56;
    private final static float BUTTONS_GAP_TOP_FS = 0.41f;
    private final static float BUTTONS_GAP_RIGHT_FS = 0.30f;
    /**
     * Opening the log widens the frame by this many units beyond the FRAME_WIDTH_FS body width.
     */
    private static final int LOG_PANEL_WIDTH_FS = 22;
    private static final int LINE_GAP_PX = 5;
    private static final float FRAME_WIDTH_FS = 25f;


    /**
     * Final and set first in the constructor, because every create method reads colours, fonts and
     * sizes from it.
     */
    private final UIScheme uiScheme;
    private JLabel titleLabel;
    private JTextArea logTextArea;
    private JComboBox<String> proxyEditor;
    private JScrollPane logScrollPane;
    private JPanel mainPanel;
    /**
     * Sits in the EAST region of the content pane. Its preferred width is 0 while the log is
     * hidden and logPanelWidth while it is shown, and that width is what opens and closes the log.
     */
    private final JPanel logPanelContainer;
    private CardLayout mainPanelCardLayout;
    /**
     * Computed once in the constructor. It must be set before createLogPanel runs, because that
     * method sizes the log panel with it.
     */
    private final int logPanelWidth;
    /**
     * Only swapLogVisibility flips this flag. setTitleLabelText reads it to add the log width back
     * after pack.
     */
    private boolean logPanelShown;
    /**
     * Shared by the window-closing handler and the close label, so both paths obey the closable
     * flag.
     */
    private ActionListener closeListener;
    private ActionListener minimizeListener;
    private DragListener dragMouseAdapter;

    /**
     * The constant names double as the card names in mainPanel. setView shows a card with
     * view.name().
     */
    private enum View {
        PROGRESS,
        ERROR
    }

    /**
     * A copy-on-write list lets listeners be added or removed from any thread while the retry
     * handler iterates it on the event thread, with no ConcurrentModificationException.
     */
    private final List<ActionListener> retryActionListeners = new CopyOnWriteArrayList<>();

    /**
     * When false, closeListener does nothing, so both the close label and the system close request
     * are ignored.
     */
    private boolean closable = true;
    private JComponent minimizeButton;
    private JComponent closeButton;
    private AlphaLabel buildInfoLabel;

    /**
     * Supplies the colour and scale schemes, the proxy list, the support phone and the domain
     * type. It receives the updated proxy list after retry or setProxyValue.
     */
    private final SuitStartupManager startupManager = new SuitStartupManager();
    /**
     * Decided once in the constructor, before createLogPanel runs, which reads it to decide
     * whether to wrap the log panel in a transparent, padded container.
     */
    private final boolean translucencySupported;

    /**
     * The call order below matters: createLogPanel needs logPanelWidth and translucencySupported;
     * createTopPanel needs the listeners from createActions; the proxy list can only be set after
     * createMainPanel has created proxyEditor.
     */
    UpdateFrame() throws Exception {
        super(FRAME_TITLE);
        uiScheme = createUIScheme(startupManager);
        setResizable(false);
        // Frame decorations can only be removed before the frame becomes displayable, so this is
        // done before pack.
        setUndecorated(true);
        translucencySupported = checkTranslucencySupported();
        // Closing does nothing by default, so that a system close request goes through
        // closeListener and obeys the closable flag.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The listener gets a null event; the lambda in createActions never reads its
                // argument.
                closeListener.actionPerformed(null);
            }
        });
        logPanelWidth = uiScheme.getFSinPixels(LOG_PANEL_WIDTH_FS);
        JPanel content = new JPanel(new BorderLayout());
        // Builds a 1-pixel matte border on every side for each outer border colour, nested by
        // createFrameBorder.
        Border border = createFrameBorder(1, 1, 1, 1, uiScheme.getColorScheme().getOuterBorderColors());
        content.setBorder(border);
        final JComponent logPanel = createLogPanel();
        // log panel stays aligned to the right edge while the container width changes
        logPanelContainer = new JPanel(null) {
            // The log panel keeps its preferred width and is placed flush with the right edge, so
            // any extra panel width spills off to the left. With the container at width 0 (hidden)
            // and a preferred width of 300, the panel lands at x = -300 and is fully out of view.
            public void doLayout() {
                Dimension logPanelPrefSize = logPanel.getPreferredSize();
                logPanel.setBounds(
                        getWidth() - logPanelPrefSize.width, 0,
                        logPanelPrefSize.width, logPanelContainer.getHeight());
            }
        };
        logPanelContainer.setOpaque(false);
        // Starts with zero preferred size, so the EAST region takes no width and the log begins
        // hidden.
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
        // The width is fixed at FRAME_WIDTH_FS in pixels, while the height is the one the layout
        // computed. pack therefore always returns to this width, no matter how wide the title text
        // is.
        setPreferredSize(new Dimension(uiScheme.getFSinPixels(FRAME_WIDTH_FS), getPreferredSize().height));
        setIcon();
        pack();
        // The model can only be filled here, because proxyEditor is created inside
        // createMainPanel.
        getProxyEditorModel().setProxyList(startupManager.getProxyList());
    }

    /**
     * A protected hook for supplying a different scheme. It is called from the constructor, so an
     * override runs before the subclass's own fields are initialized.
     */
    protected UIScheme createUIScheme(SuitStartupManager startupManager) throws IOException, FontFormatException {
        return new UIScheme(startupManager.getColorScheme(), startupManager.getScaleScheme());
    }

    private boolean checkTranslucencySupported() {
        // Linux is ruled out without trying a transparent background.
        if (Platform.getInstance().getOsType() == OsType.LINUX) {
            Logger.getInstance().out("Translucency is not supported on Linux due glitches.");
            return false;
        }
        // Setting a fully transparent background throws when the runtime cannot make the frame
        // translucent. The exception is the test: success leaves the frame transparent, and
        // failure restores the saved colour.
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

    private void setIcon() {
        List<BufferedImage> icons = LogoIconsLoaderUtil.getSuitIcons();
        try {
            // setIconImages is looked up by reflection. If the lookup or the call fails, only the
            // first image of the list is set as the icon.
            Method setIconImagesMethod = getClass().getMethod("setIconImages", List.class);
            setIconImagesMethod.invoke(this, icons);
        } catch (Exception e) {
            Logger.getInstance().out("Unable to set multiple icons.", e);
            setIconImage(icons.get(0));
        }
    }

    private void createActions() {
        // Exits the JVM with status 0, but only while closable is true.
        closeListener = e -> {
            if (closable) {
                System.exit(0);
            }
        };
        minimizeListener = e -> setState(JFrame.ICONIFIED);
        // Later attached to the top panel by createDraggablePanel as both mouse and mouse-motion
        // listener.
        dragMouseAdapter = new DragListener(this);
    }

    private JPanel createMainPanel() {
        mainPanelCardLayout = new CardLayout();
        mainPanel = ControlsUtil.createPanel(mainPanelCardLayout);
        int mainGap = uiScheme.getFSinPixels(MAIN_GAP_FS);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(mainGap, 0, mainGap, 0));
        // Each card is registered under its View name. Showing PROGRESS makes it the initial card.
        mainPanel.add(createProgressPanel(), View.PROGRESS.name());
        mainPanel.add(createErrorPanel(), View.ERROR.name());
        setView(View.PROGRESS);

        return mainPanel;
    }

    private JPanel createErrorPanel() {
        JPanel errorPanel = ControlsUtil.createPanel(null);
        int gap = uiScheme.getFSinPixels(ERROR_GAP_FS);
        errorPanel.setBorder(BorderFactory.createEmptyBorder(0, gap, 0, gap));
        // A vertical BoxLayout stacks the rows. ControlsUtil.left wraps each row, and vertical
        // struts set the scaled gaps between text groups.
        errorPanel.setLayout(new BoxLayout(errorPanel, BoxLayout.Y_AXIS));

        errorPanel.add(ControlsUtil.left(createConnectErrorLabel()));
        errorPanel.add(ControlsUtil.left(ControlsUtil.createLabel(uiScheme, FILLING_SPACE, Font.BOLD, uiScheme.getColorScheme().getErrorTextColor())));
        errorPanel.add(Box.createVerticalStrut(uiScheme.getFSinPixels(ERROR_VERTICAL_GAP_FS)));
        errorPanel.add(ControlsUtil.left(ControlsUtil.createLabel(uiScheme, PROBLEMS_TEXT_3)));
        errorPanel.add(ControlsUtil.left(ControlsUtil.createLabel(uiScheme, PROBLEMS_TEXT_4)));
        errorPanel.add(Box.createVerticalStrut(uiScheme.getFSinPixels(ERROR_PROXY_VERTICAL_GAP_FS)));
        errorPanel.add(ControlsUtil.left(createProxyPanel()));
        errorPanel.add(Box.createVerticalStrut(uiScheme.getFSinPixels(ERROR_PROXY_VERTICAL_GAP_FS)));
        errorPanel.add(ControlsUtil.left(ControlsUtil.createLabel(uiScheme, PROBLEMS_TEXT_5)));
        errorPanel.add(ControlsUtil.left(ControlsUtil.createLabel(uiScheme, PROBLEMS_TEXT_6)));
        errorPanel.add(Box.createVerticalStrut(uiScheme.getFSinPixels(ERROR_VERTICAL_GAP_FS)));
        errorPanel.add(ControlsUtil.left(ControlsUtil.createLabel(uiScheme, PROBLEMS_TEXT_7, uiScheme.getColorScheme().getTechSupportLabelColor())));
        errorPanel.add(ControlsUtil.left(createHorizontalSupportPanel()));
        errorPanel.add(Box.createVerticalStrut(uiScheme.getFSinPixels(MAIN_GAP_FS)));
        JButton retryButton = createRetryButton(BUTTON_TRY_AGAIN);
        retryButton.setAlignmentX(0.5f);
        // The view switches back to progress first. Then the typed proxy is added to the model and
        // the full list is pushed to the startup manager, all before any retry listener runs, so
        // listeners see the new proxy settings. Each listener receives the button's own event.
        retryButton.addActionListener(e -> {
            setView(View.PROGRESS);
            getProxyEditorModel().addProxyValue(getProxyValue());
            startupManager.setProxyList(getProxyEditorModel().getProxyList());
            for (ActionListener retryActionListener : retryActionListeners) {
                retryActionListener.actionPerformed(e);
            }
        });
        // A centred flow panel keeps the retry button in the middle of the error column.
        JPanel backButtonContainer = ControlsUtil.left(ControlsUtil.createPanel(FlowLayout.CENTER));
        backButtonContainer.add(retryButton);
        errorPanel.add(backButtonContainer);
        errorPanel.add(Box.createVerticalStrut(uiScheme.getFSinPixels(ERROR_END_GAP_FS)));

        return errorPanel;
    }

    /**
     * These protected factories let a subclass replace the labels, progress component, combo box
     * and retry button while keeping the layout built here.
     */
    protected JLabel createInstallingLabel() {
        return ControlsUtil.createLabel(uiScheme, TEXT_INSTALLING_UPDATES);
    }

    protected JLabel createConnectErrorLabel() {
        return ControlsUtil.createLabel(uiScheme, PROBLEMS_TEXT_1, Font.BOLD, uiScheme.getColorScheme().getErrorTextColor());
    }

    protected JComponent createProgressBar() {
        return ControlsUtil.createProgressComponent(uiScheme);
    }

    protected JLabel createTechSupportLabel() {
        return ControlsUtil.createLabel(uiScheme, TEXT_TECHNICAL_SUPPORT, ControlsUtil.FontSize.SMALL, uiScheme.getColorScheme().getTechSupportLabelColor());
    }

    /**
     * The combo box is editable, so a proxy that is not yet in the list can be typed. Its maximum
     * size is pinned to its preferred size so that BoxLayout does not stretch it across the row.
     */
    protected JComboBox<String> createProxyEditor(ComboBoxModel<String> model, UIScheme uiScheme) {
        JComboBox<String> comboBox = new JComboBox<>(model);
        comboBox.setUI(new SuitComboBoxUI(uiScheme));
        comboBox.setEditable(true);
        comboBox.setFont(uiScheme.getOrdinalFont());
        comboBox.setMaximumSize(comboBox.getPreferredSize());
        return comboBox;
    }

    private ProxyListComboBoxModel getProxyEditorModel() {
        // The cast holds because createProxyPanel always passes a new ProxyListComboBoxModel. An
        // override of createProxyEditor must install that same model.
        return (ProxyListComboBoxModel) proxyEditor.getModel();
    }

    protected JButton createRetryButton(String text) {
        JButton button = new JButton(text);
        button.setUI(new SuitButtonUI(uiScheme));
        return button;
    }

    protected JLabel createTechSupportPhoneLabel(String text) {
        return ControlsUtil.createLabel(uiScheme, text, ControlsUtil.FontSize.SMALL, Font.BOLD);
    }

    private JPanel createProxyPanel() {
        JPanel proxyPanel = ControlsUtil.createPanel();
        proxyPanel.add(ControlsUtil.createLabel(uiScheme, PROXY_FIELD_NAME));
        proxyPanel.add(Box.createHorizontalStrut(uiScheme.getScaledPixels(5)));
        // proxyEditor is assigned here, during createMainPanel, which is why the constructor fills
        // its list only afterwards.
        proxyEditor = createProxyEditor(new ProxyListComboBoxModel(), uiScheme);
        proxyPanel.add(proxyEditor);
        return proxyPanel;
    }

    private JPanel createProgressPanel() {
        JPanel alignPanel = ControlsUtil.createPanel(new BorderLayout());
        JPanel progressPanel = ControlsUtil.createPanel(new BorderLayout());
        progressPanel.add(Box.createVerticalStrut(uiScheme.getFSinPixels(PROGRESS_GAP_FS)), BorderLayout.NORTH);
        JPanel internalPanel = ControlsUtil.createPanel(new BorderLayout());
        JComponent progress = createProgressBar();
        internalPanel.add(progress, BorderLayout.NORTH);
        internalPanel.add(Box.createVerticalStrut(uiScheme.getFSinPixels(PROGRESS_INNER_GAP_FS)), BorderLayout.CENTER);
        titleLabel = createInstallingLabel();
        // clicking the title toggles the log panel
        titleLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left click toggles the log; right and middle clicks are ignored.
                if (SwingUtilities.isLeftMouseButton(e)) {
                    swapLogVisibility();
                }
            }
        });
        // A zero-gap centred flow layout centres the title under the progress component without
        // adding space.
        JPanel titlePanelWrapper = ControlsUtil.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        titlePanelWrapper.add(titleLabel);
        internalPanel.add(titlePanelWrapper, BorderLayout.SOUTH);
        progressPanel.add(internalPanel, BorderLayout.CENTER);

        int mainGap = uiScheme.getFSinPixels(PROGRESS_HORIZONTAL_GAP_FS);
        alignPanel.setBorder(BorderFactory.createEmptyBorder(0, mainGap, 0, mainGap));

        // Progress and title sit at the top of the card, and the support label and phone sit at
        // the bottom.
        alignPanel.add(progressPanel, BorderLayout.NORTH);
        alignPanel.add(createBottomSupportPanel(), BorderLayout.SOUTH);

        return alignPanel;
    }

    private JPanel createBottomSupportPanel() {
        JPanel techSupportPanel = ControlsUtil.createPanel(new BorderLayout());
        JLabel techSupportLabel = createTechSupportLabel();
        techSupportPanel.add(techSupportLabel, BorderLayout.NORTH);
        JLabel techSupportPhoneLabel = createTechSupportPhoneLabel(startupManager.getTechSupportPhone());
        techSupportPanel.add(techSupportPhoneLabel, BorderLayout.SOUTH);
        return techSupportPanel;
    }

    private JPanel createHorizontalSupportPanel() {
        JPanel techSupportHorizontalPanel = ControlsUtil.createPanel();
        // Formatting with an empty string removes the placeholder, so the phone can follow in a
        // separate bold label.
        techSupportHorizontalPanel.add(ControlsUtil.createLabel(uiScheme, String.format(PROBLEMS_TEXT_8, ""), uiScheme.getColorScheme().getTechSupportLabelColor()), BorderLayout.WEST);
        techSupportHorizontalPanel.add(ControlsUtil.createLabel(uiScheme, startupManager.getTechSupportPhone(), Font.BOLD));
        return techSupportHorizontalPanel;
    }

    private JPanel createDraggablePanel(LayoutManager layoutManager) {
        JPanel panel = ControlsUtil.createPanel(layoutManager);
        panel.addMouseListener(dragMouseAdapter);
        panel.addMouseMotionListener(dragMouseAdapter);
        return panel;
    }

    private void swapLogVisibility() {
        // The frame is resized before the flag flips, so the sign is chosen from the old state.
        // With a 500 px frame and a 440 px log width, opening gives 940 px with a container
        // preferred width of 440, and closing gives 500 px with 0.
        setSize(getWidth() + (logPanelShown ? -logPanelWidth : logPanelWidth), getHeight());
        logPanelContainer.setPreferredSize(new Dimension(logPanelShown ? 0 : logPanelWidth, 0));
        logPanelShown = !logPanelShown;

        // setVisible is only called while the frame is visible, so a toggle never shows a hidden
        // frame.
        if (isVisible()) {
            setVisible(true);
        }
    }

    private JPanel createTopPanel() {
        // The header is the drag handle, because only this panel gets the DragListener.
        JPanel topPanel = createDraggablePanel(new BorderLayout());
        topPanel.setOpaque(false);
        topPanel.add(createLogo(), BorderLayout.WEST);
        topPanel.add(createFrameButtons(), BorderLayout.EAST);
        // A bottom-only border separates the header from the body, using the inner border colours.
        Border border = createFrameBorder(0, 0, 1, 0, uiScheme.getColorScheme().getInnerBorderColors());
        topPanel.setBorder(border);
        return topPanel;
    }

    private JPanel createFrameButtons() {
        JPanel buttonPanel = ControlsUtil.createPanel();
        minimizeButton = ControlsUtil.createSymbolLinkLabel(uiScheme, IconFontCharacter.MINIMIZE, minimizeListener);
        closeButton = ControlsUtil.createSymbolLinkLabel(uiScheme, IconFontCharacter.CLOSE, closeListener);
        buttonPanel.add(minimizeButton);
        buttonPanel.add(closeButton);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(uiScheme.getFSinPixels(BUTTONS_GAP_TOP_FS), 0, 0, uiScheme.getFSinPixels(BUTTONS_GAP_RIGHT_FS)));

        return buttonPanel;
    }

    /**
     * Returns null for a null or empty colour array. The first colour is the innermost line, and
     * each later colour wraps around it. With two colours and widths 1,1,1,1 the result is 2 px
     * thick on each side, with the second colour outermost.
     */
    private static Border createFrameBorder(int top, int left, int bottom, int right, Color... colors) {
        if (colors == null || colors.length == 0) {
            return null;
        }
        Border border = BorderFactory.createMatteBorder(top, left, bottom, right, colors[0]);
        for (int i = 1; i < colors.length; i++) {
            border = new CompoundBorder(BorderFactory.createMatteBorder(top, left, bottom, right, colors[i]), border);
        }
        return border;
    }

    private JComponent createLogo() {
        JPanel logoPanel = ControlsUtil.createPanel();
        // The logo is picked by domain type, default login style and colour scheme, then fitted
        // into a box of 200 × 56 scaled pixels.
        SvgLogoData svgLogo = SuitSVGUtil.getLogo(startupManager.getDomainType(), LoginStyle.DEFAULT, startupManager.getColorScheme());
        JComponent logo = ControlsUtil.createLogoLabel(uiScheme, svgLogo, uiScheme.getScaledPixels(MAX_LOGO_WIDTH_PX), uiScheme.getScaledPixels(LOGO_HEIGHT_PX));
        logoPanel.add(logo);
        return logoPanel;
    }

    private JComponent createLogPanel() {
        int gap = uiScheme.getFSinPixels(LOG_PANEL_GAP_FS);
        JComponent logPanel = ControlsUtil.createPanel(new BorderLayout());
        logPanel.setBorder(createFrameBorder(1, 0, 1, 1, uiScheme.getColorScheme().getDetailsBorderColors()));
        // Zero preferred height lets the parent container decide the height, while the width stays
        // at logPanelWidth for right alignment.
        logPanel.setPreferredSize(new Dimension(logPanelWidth, 0));
        // The TextArea subclass tracks the viewport width, so long log lines wrap at word
        // boundaries instead of scrolling sideways.
        logTextArea = new TextArea();
        logTextArea.setBackground(uiScheme.getColorScheme().getLogPanelTextBackground());
        logTextArea.setForeground(uiScheme.getColorScheme().getLogPanelTextForeground());
        logTextArea.setFont(ControlsUtil.getSmallFont(uiScheme));
        logTextArea.setWrapStyleWord(true);
        logTextArea.setLineWrap(true);
        logTextArea.setEditable(false);
        // The vertical scroll bar overrides setUI so that any UI installed, including one from a
        // look-and-feel update, is replaced by SuitScrollBarUI.
        logScrollPane = new JScrollPane(logTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
            public JScrollBar createVerticalScrollBar() {
                return new JScrollBar() {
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
        // The separator line above the build info is drawn only when the scheme supplies an inner
        // border colour.
        if (innerBorderColor != null) {
            border = new CompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, innerBorderColor), border);
        }
        infoPanel.setBorder(border);
        buildInfoLabel = ControlsUtil.createLabel(uiScheme, FILLING_SPACE, ControlsUtil.FontSize.SMALL);
        infoPanel.add(buildInfoLabel, BorderLayout.WEST);
        logPanel.add(infoPanel, BorderLayout.SOUTH);

        // In the optional shadow wrapper both children fill overlapping bounds. The shadow is
        // added first so it gets index 0 and paints above the log panel.
        if (uiScheme.getColorScheme().isLogPanelShadowEnabled()) {
            final ShadowComponent shadowComponent = new ShadowComponent(
                    ShadowComponent.Orientation.RIGHT, uiScheme.getFSinPixels(SHADOW_WIDTH), Color.BLACK, SHADOW_OPACITY);
            final JComponent mainComponent = logPanel;
            // shadow is painted over the left edge of the log panel
            JPanel pane = new JPanel(null) {
                public void doLayout() {
                    mainComponent.setBounds(0, 0, getWidth(), getHeight());
                    shadowComponent.setBounds(0, 0, shadowComponent.getPreferredSize().width, getHeight());
                }

                // The wrapper reports the log panel's preferred size, so adding the shadow does
                // not change the width used by logPanelContainer.
                public Dimension getPreferredSize() {
                    return mainComponent.getPreferredSize();
                }

                // Returning false tells Swing that the children overlap, so repainting one of them
                // also repaints the other correctly.
                public boolean isOptimizedDrawingEnabled() {
                    return false;
                }
            };
            pane.add(shadowComponent);
            pane.add(mainComponent);
            logPanel = pane;
        }

        // On a translucent frame the log panel sits inside a transparent container with vertical
        // padding, so it stands slightly shorter than the main content.
        if (translucencySupported) {
            JPanel container = new JPanel(new BorderLayout());
            container.setOpaque(false);
            int logPanelGap = uiScheme.getScaledPixels(LINE_GAP_PX);
            container.setBorder(BorderFactory.createEmptyBorder(logPanelGap, 0, logPanelGap, 0));
            container.add(logPanel, BorderLayout.CENTER);
            logPanel = container;
        }

        return logPanel;
    }

    public void showConnectionErrorPanel(final boolean show) {
        // true shows the error card and false returns to the progress card.
        SwingUtilities.invokeLater(() -> setView(show ? View.ERROR : View.PROGRESS));
    }

    public void setLogValue(final String logValue) {
        SwingUtilities.invokeLater(() -> {
            // The whole log text is replaced on each call. Scrolling to a rectangle at the text's
            // preferred height brings the last lines into view.
            logTextArea.setText(logValue);
            Rectangle rect = new Rectangle(0, logTextArea.getPreferredSize().height, 10, 10);
            logScrollPane.scrollRectToVisible(rect);
        });
    }

    public void setProxyValue(final String proxyValue) {
        SwingUtilities.invokeLater(() -> {
            // Adds the value to the model, pushes the updated list to the startup manager, then
            // selects the value in the editor.
            getProxyEditorModel().addProxyValue(proxyValue);
            startupManager.setProxyList(getProxyEditorModel().getProxyList());
            proxyEditor.setSelectedItem(proxyValue);
        });
    }

    public String getProxyValue() {
        // Returns null when nothing is selected. Otherwise it returns the selected item's string
        // form.
        Object proxyValue = proxyEditor.getSelectedItem();
        return proxyValue == null ? null : proxyValue.toString();
    }

    public void addRetryActionListener(ActionListener retryActionListener) {
        retryActionListeners.add(retryActionListener);
    }

    public void removeRetryActionListener(ActionListener retryActionListener) {
        retryActionListeners.remove(retryActionListener);
    }

    public void showFrame() {
        SwingUtilities.invokeLater(() -> {
            // A null argument centres the frame on the screen before it is shown.
            setLocationRelativeTo(null);
            setVisible(true);
        });
    }

    public void hideFrame() {
        SwingUtilities.invokeLater(() -> setVisible(false));
    }

    public void setTitleLabelText(String text) {
        SwingUtilities.invokeLater(() -> {
            titleLabel.setText(text);
            // pack returns the frame to its fixed preferred width, so the log width has to be
            // added back while the log is open.
            pack();
            if (logPanelShown) {
                setSize(getWidth() + logPanelWidth, getHeight());
            }
        });
    }

    /**
     * Runs on the calling thread, not through invokeLater. After this call closeListener no longer
     * exits, and the minimize and close labels are hidden.
     */
    public void hideButtonsAndDenyClose() {
        closable = false;
        minimizeButton.setVisible(false);
        closeButton.setVisible(false);

    }

    /**
     * Sets the label directly on the calling thread, unlike most other setters.
     */
    public void setBuildInfoLabelText(String text) {
        buildInfoLabel.setText(text);
    }

    /**
     * Must run on the event thread. Its callers are createMainPanel, the retry handler and
     * showConnectionErrorPanel, which dispatches through invokeLater.
     */
    private void setView(View view) {
        mainPanelCardLayout.show(mainPanel, view.name());
    }

    private static class TextArea extends JTextArea {
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            // The previous antialiasing hint is saved and restored, so forcing text antialiasing
            // here does not carry over to other painting done with the same Graphics.
            Object antialiasing = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            super.paintComponent(g);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialiasing);
        }
    }
}
