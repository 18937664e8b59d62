package com.fenvetro.tos.gui.widgets;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * TODO: improve documentation and logic of this class - especially complex relations between "always_on_top" and
 *       "topmost_windows" flags of main frame.
 */
public class Dialogs {

    public static final Object UNINITIALIZED_VALUE = JOptionPane.UNINITIALIZED_VALUE;

    public static final String SHOW_HTML_PAGE_ERROR = "Sorry, unable to open your internet browser";

    // the next constants are basically just duplicates of JOptionPane constants

    /**
     * Instead of using the default buttons defined by the look and feel
     * for <Code>showOption</Code>, use the <code>options</code>
     * argument to define the <Code>JButton</Code>s.
     *
     * @see #showOption
     */
    public static final int DEFAULT_OPTION = JOptionPane.DEFAULT_OPTION;
    /**
     * Type used for <code>showConfirm</code>.
     */
    public static final int YES_NO_OPTION = JOptionPane.YES_NO_OPTION;
    /**
     * Type used for <code>showConfirm</code>.
     */
    public static final int YES_NO_CANCEL_OPTION = JOptionPane.YES_NO_CANCEL_OPTION;
    /**
     * Type used for <code>showConfirm</code>.
     */
    public static final int OK_CANCEL_OPTION = JOptionPane.OK_CANCEL_OPTION;
    /**
     * Return value from class method if YES is chosen.
     */
    public static final int YES_OPTION = JOptionPane.YES_OPTION;
    /**
     * Return value from class method if NO is chosen.
     */
    public static final int NO_OPTION = JOptionPane.NO_OPTION;
    /**
     * Return value from class method if CANCEL is chosen.
     */
    public static final int CANCEL_OPTION = JOptionPane.CANCEL_OPTION;
    /**
     * Return value from class method if OK is chosen.
     */
    public static final int OK_OPTION = JOptionPane.OK_OPTION;
    /**
     * Return value from class method if user closes window without selecting
     * anything, more than likely this should be treated as either a
     * <code>CANCEL_OPTION</code> or <code>NO_OPTION</code>.
     */
    public static final int CLOSED_OPTION = JOptionPane.CLOSED_OPTION;
    /**
     * Used for info messages.
     */
    public static final int INFO_MESSAGE = JOptionPane.INFORMATION_MESSAGE;
    /**
     * Used for warning messages.
     */
    public static final int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;
    /**
     * Used for error messages.
     */
    public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;
    /**
     * Used for questions.
     */
    public static final int QUESTION_MESSAGE = JOptionPane.QUESTION_MESSAGE;
    /**
     * No icon is used.
     */
    public static final int PLAIN_MESSAGE = JOptionPane.PLAIN_MESSAGE;

    public static final String INFO_TITLE = "Message";
    public static final String WARNING_TITLE = "Warning";
    public static final String ERROR_TITLE = "Error";
    public static final String CONFIRM_TITLE = "Confirm";
    public static final String INPUT_TITLE = "Input";

    private static JFrame main_application_frame;

    // factory used in this class nearly all methods
    private static DialogsFactory factory = new DefaultDialogsFactory();

    /**
     * Defines new dialogs factory to be used in this class.
     * This method is not thread-safe and must be called at the beginning of the program.
     * {@link DefaultDialogsFactory} is used if factory was not set.
     */
    public static void setDialogsFactory(DialogsFactory factory) {
        Dialogs.factory = factory;
    }

    public static int showInfo(Component component, Object message) {
        return showInfo(component, message, INFO_TITLE);
    }

    public static int showInfo(Component component, Object message, String title) {
        return showInfo(component, message, title, false);
    }

    public static int showInfo(Component component, Object message, String title, boolean not_animated) {
        return factory.showInfo(component, message, title, not_animated);
    }

    /**
     * Schedules an info message to be displayed as soon as possible.
     * This method can be safely invoked from any thread.
     * @param component Owner for a newly shown window.
     * @param message Message to be displayed.
     */
    public static void showInfoLater(final Component component, final Object message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showInfo(component, message);
            }
        });
    }

    public static int showWarning(Component component, Object message) {
        return showWarning(component, message, WARNING_TITLE);
    }

    public static int showWarning(Component component, Object message, String title) {
        return showWarning(component, message, title, false);
    }

    public static int showWarning(Component component, Object message, String title, boolean not_animated) {
        return factory.showWarning(component, message, title, not_animated);
    }

    public static int showWarning(Component component, Object message, String title, Icon icon, boolean not_animated) {
        return factory.showWarningWithOverriddenIcon(component, message, title, icon, not_animated);
    }

    /**
     * Schedules a warning message to be displayed as soon as possible.
     * This method can be safely invoked from any thread.
     * @param component Owner for a newly shown window.
     * @param message Message to be displayed.
     */
    public static void showWarningLater(final Component component, final Object message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showWarning(component, message);
            }
        });
    }

    public static int showError(Component component, Object message) {
        return showError(component, message, ERROR_TITLE);
    }

    public static int showError(Component component, Object message, String title) {
        return showError(component, message, title, false);
    }

    public static int showError(Component component, Object message, String title, boolean not_animated) {
        return factory.showError(component, message, title, not_animated);
    }

    public static int showError(Component component, Object message, String title, Icon icon, boolean not_animated) {
        return factory.showErrorWithOverriddenIcon(component, message, title, icon, not_animated);
    }

    /**
     * Schedules an error message to be displayed as soon as possible.
     * This method can be safely invoked from any thread.
     * @param component Owner for a newly shown window.
     * @param message Message to be displayed.
     */
    public static void showErrorLater(final Component component, final Object message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showError(component, message);
            }
        });
    }

    public static int showConfirm(Component component, Object message) {
        return showConfirm(component, message, CONFIRM_TITLE, YES_NO_CANCEL_OPTION);
    }

    public static int showConfirm(Component component, Object message, String title, int option_type) {
        return showConfirm(component, message, title, option_type, false);
    }

    public static int showConfirm(Component component, Object message, String title, int option_type, boolean not_animated) {
        return factory.showConfirm(component, message, title, option_type, not_animated);
    }

    public static int showDefaultOption(Component component, Object message, String title, int message_type) {
        return showDefaultOption(component, message, title, message_type, false);
    }

    public static int showDefaultOptionWithOverriddenIcon(Component component, Object message, String title, int message_type, Icon icon, boolean not_animated) {
        return showOption(component, message, title, DEFAULT_OPTION, message_type, icon, null, null, not_animated);
    }

    public static int showDefaultOption(Component component, Object message, String title, int message_type, boolean not_animated) {
        return showOption(component, message, title, DEFAULT_OPTION, message_type, null, null, null, not_animated);
    }

    /**
     * Schedules to display a default option window as soon as possible.
     * This method can be safely invoked from any thread.
     * @param component Owner for a newly shown window.
     * @param message Message to be displayed.
     */
    public static void showDefaultOptionLater(final Component component, final Object message, final String title, final int message_type) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showDefaultOption(component, message, title, message_type);
            }
        });
    }

    public static int showOption(Component component, Object message, String title, int option_type, int message_type,
                                 Icon icon, Object[] options, Object initial_value) {
        return showOption(component, message, title, option_type, message_type, icon, options, initial_value, false);
    }

    public static int showOption(Component component, Object message, String title, int option_type, int message_type,
                                 Icon icon, Object[] options, Object initial_value, boolean not_animated) {
        return factory.showOption(component, message, title, option_type, message_type, icon, options, initial_value, not_animated);
    }

    // -------------------------------------------------------------------------

    /**
     * Frames whose "always-on-top" flag is temporarily reset while a modal dialog is shown by {@link #showDialog}.
     *
     * When "always-on-top" window displays a dialog window, then the dialog window must also be always-on-top,
     * or it will be hidden by the parent window. But when it has always-on-top flag set to true,
     * Windows API does not allow the user to switch to other window, while modal dialog is shown. Thus,
     * we are temporarily resetting the "always-on-top" flag in all such frames. <b>Only for modal dialogs.</b>
     *
     * TODO: we are not supporting any multithreaded usage here. Don't use it liberally. For all critical dialogs please
     * use showOption() instead.
     */
    private static final List<Frame> ALWAYS_ON_TOP_FRAMES = new ArrayList<Frame>();

    /**
     * Should be used instead of JDialog.setVisible().
     */
    public static void showDialog(JDialog d) {
        if (d.isVisible())
            return;
        if (d.isModal() && ALWAYS_ON_TOP_FRAMES.isEmpty()) {
            for(Frame f : Frame.getFrames()) {
                if (f.isAlwaysOnTop()) {
                    ALWAYS_ON_TOP_FRAMES.add(f);
                    f.setAlwaysOnTop(false);
                }
            }
            d.setVisible(true); // do the job!
            for(Frame f : ALWAYS_ON_TOP_FRAMES) {
                f.setAlwaysOnTop(true);
            }
            ALWAYS_ON_TOP_FRAMES.clear();
        } else {
            d.setVisible(true);
        }
    }

    public static boolean isAlwaysOnTop(Frame f) {
        return f.isAlwaysOnTop() || ALWAYS_ON_TOP_FRAMES.contains(f);
    }

    /**
     * Shows input dialog where user can type any string.
     */
    public static String showInput(Component component, Object message) {
        return showInput(component, message, INPUT_TITLE, QUESTION_MESSAGE);
    }

    /**
     * Shows input dialog with the given title and message type.
     */
    public static String showInput(Component component, Object message, String title, int message_type) {
        return (String)showInput(component, message, title, message_type, null, null, null);
    }

    public static Object showInput(Component component, Object message, String title, int message_type, Icon icon,
                                   Object[] selection_values, Object initial_selection_value) {
        return factory.showInput(component, message, title, message_type, icon, selection_values,
                initial_selection_value, false);
    }


    // -------------------------------------------------------------------------
    // TopMost windows control
    // -------------------------------------------------------------------------

    protected static Frame shared_owner_frame;
    protected static boolean shared_owner_frame_icon_initialized;

    /**
     * This method is similar to {@link javax.swing.JOptionPane#getRootFrame()} except the
     * "tosLogo16" icon from {@link javax.swing.UIManager} is also set on the frame.
     */
    public static Frame getSharedOwnerFrame() {
        if (shared_owner_frame == null) {
            // the parent of an ownerless JWindow is the Swing shared owner frame
            shared_owner_frame = (Frame)new JWindow((Frame)null).getParent();
        }
        if (!shared_owner_frame_icon_initialized) {
            Object icon = UIManager.get("tosLogo16");
            if (icon instanceof ImageIcon) {
                shared_owner_frame.setIconImage(((ImageIcon)icon).getImage());
                shared_owner_frame_icon_initialized = true;
            }
        }
        return shared_owner_frame;
    }

    // controlled windows list

    protected static final List<WeakReference<Window>> topmost_windows = new ArrayList<WeakReference<Window>>();

    protected static final HierarchyListener topmost_listener = new HierarchyListener() {
        public void hierarchyChanged(HierarchyEvent he) {
            if ((he.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                Component c = he.getComponent();
                if (c instanceof Window)
                    updateTopmostState((Window)c);
            }
        }
    };

    protected static final WindowListener regular_listener = new WindowAdapter() {
        public void windowActivated(WindowEvent we) {
            SwingUtilities.invokeLater(to_front_runner);
        }
    };

    protected static final Runnable to_front_runner = new Runnable() {
        public void run() {
            toFront();
        }
    };

    /**
     * Brings topmost windows to front whenever the given window is activated.
     */
    public static void addRegularWindow(Window window) {
        window.addWindowListener(regular_listener);
    }

    /**
     * Makes the window topmost while it's visible.
     */
    public static void addTopmostWindow(Window window) {
        window.addHierarchyListener(topmost_listener);
        updateTopmostState(window);
    }

    protected static void updateTopmostState(Window window) {
        synchronized (topmost_windows) {
            // purge all weak references to invalid (already removed) windows and ensure no duplicates
            for (int i = topmost_windows.size(); --i >= 0;) {
                WeakReference<Window> window_ref = topmost_windows.get(i);
                Window w = window_ref.get();
                if (w == null || w == window || !w.isShowing()) {
                    window_ref.clear();
                    topmost_windows.remove(i);
                }
            }
            // add new window to the end of list if it's showing
            if (window.isShowing())
                topmost_windows.add(new WeakReference<Window>(window));
        }
    }

    public static void registerMainFrame(JFrame frame) {
        // TODO: generalize this
        main_application_frame = frame;
    }

    public static void toFront() {
        int k;
        Window[] ww;
        synchronized (topmost_windows) {
            int n = topmost_windows.size();
            if (n == 0)
                return;
            k = 0;
            ww = new Window[n];
            for (; --n >= 0;) {
                WeakReference<Window> window_ref = topmost_windows.get(n);
                Window w = window_ref.get();
                if (w == null || !w.isShowing()) {
                    // purge references to collected or hidden windows
                    window_ref.clear();
                    topmost_windows.remove(n);
                } else
                    ww[k++] = w;
            }
        }
        for (; --k >= 0;)
            ww[k].toFront();
    }

    public static Frame frameForComponent(Component c) {
        if (c != null) {
            Component root = SwingUtilities.getRoot(c);
            if (root instanceof Frame) return (Frame) root;
        }
        return main_application_frame != null ? main_application_frame : getSharedOwnerFrame();
    }

    public static void setLocationRelativeTo(Window window, Component c) {
        factory.setLocationRelativeTo(window, c);
    }

    /**
     * Copy-paste from javax.swing.JDialog.setLocationRelativeTo() with minimal modifications.
     */
    public static void centerRelativeTo(Window window, Component component) {
        // Get the first window or applet in component's parent hierarchy.
        Component t = getFirstWindowOrApplet(component);

        // Take into account screen insets, decrease viewport when necessary
        Dimension windowSize = window.getSize();

        if ((component == null || !component.isShowing()) ||
            (t == null || !t.isShowing())) {
            // either component or topmost container is not visible
            // center on screen
            Dimension screenSize = window.getToolkit().getScreenSize();
            window.setLocation(
                    (screenSize.width - windowSize.width) / 2,
                    (screenSize.height - windowSize.height) / 2);
        } else {
            // center window around component
            Dimension componentSize = component.getSize();

            Point componentScreenLocation = component.getLocationOnScreen();
            int x = componentScreenLocation.x + (componentSize.width - windowSize.width) / 2;
            int y = componentScreenLocation.y + (componentSize.height - windowSize.height) / 2;

            // make sure that the window is on the physical screen
            // ( or at least part of it visible )
            Rectangle screenBounds =
                    new Rectangle(t.getGraphicsConfiguration().getBounds());
            Insets screenInsets = t.getToolkit().getScreenInsets(t.getGraphicsConfiguration());
            screenBounds.x += screenInsets.left;
            screenBounds.y += screenInsets.top;
            screenBounds.width -= screenInsets.right;
            screenBounds.height -= screenInsets.bottom;

            if (y + windowSize.height > screenBounds.height)
                y = screenBounds.height - windowSize.height;

            if (x + windowSize.width > screenBounds.x + screenBounds.width)
                x = screenBounds.x + screenBounds.width - windowSize.width;

            if (x < screenBounds.x)
                x = screenBounds.x;

            if (y < screenBounds.y)
                y = screenBounds.y;

            window.setLocation(x, y);
        }
    }

    private static Component getFirstWindowOrApplet(Component c) {
        // Find t, the first container of component c which is a Window or Applet.
        Component t = c;
        while (t != null) {
            if (t instanceof Window || t instanceof Applet)
                break;
            // Keep looking
            c = t.getParent();
            t = c;
        }
        return t;
    }

    private Dialogs() {
        // no instances
    }
}
