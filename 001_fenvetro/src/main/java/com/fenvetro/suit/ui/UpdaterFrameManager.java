/*
 * Drives the updater window and routes every change to it through named properties held by
 * SystemPropertyManager objects. showFrame builds the window once, pushes the stored proxy, log,
 * title, build-info and hide-buttons values into it, and registers change listeners so later
 * property writes reach the window. The setter methods call the window directly when this manager
 * owns it. Otherwise they store the value in the matching property, where the owning manager's
 * listeners pick it up. Retrying runs through the retry property: showConnectionFailedPanel marks
 * a failure, the window's retry button asks for a retry, and a one-shot listener then notifies the
 * LauncherFrameListener.
 */
package com.fenvetro.suit.ui;

import com.fenvetro.jnlp.LauncherFrameListener;
import com.fenvetro.jnlp.errorhandler.ErrorMessageProvider;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.Utils;
import com.fenvetro.suit.SystemPropertyManager;
import com.fenvetro.suit.ui.scheme.SchwabUIScheme;
import com.fenvetro.suit.ui.schwab.SchwabUpdateFrame;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.PopupFactory;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Contains logic to support controlling of the instance of
 * the GUI form. Performs single instance creation of the form
 * allowing to show and hide it when needed.
 * It also performs passing of parameters to UpdateFrame.
 */
public class UpdaterFrameManager {

    /**
     * Each text is requested by its key, with the English default passed alongside.
     */
    public static final String ERROR_TITLE = Utils.getString_u("suit.ui.UpdaterFrameManager.ErrorTitle", "Initialization Error");
    public static final String ERROR_MESSAGE = Utils.getString_u("suit.ui.UpdaterFrameManager.ErrorMessage",
            "Failed to initialize updater, please consult with support");

    /**
     * Values of the retry property: 'retry' is written when the user presses the retry button,
     * 'true' when a connection failure is reported, and 'false' once a requested retry has been
     * handed on.
     */
    private static final String RETRY_VALUE_NEED_DO_RETRY = "retry";
    private static final String RETRY_VALUE_NEED_RETRY = "true";
    private static final String RETRY_VALUE_NEED_NOT_RETRY = "false";
    /**
     * Each property holds one piece of window state by key. When this manager owns no window, the
     * setters write here so the manager that owns the window can apply the value through its
     * listeners.
     */
    private final SystemPropertyManager hideProperty = new SystemPropertyManager("UpdaterFrame.hide");
    private final SystemPropertyManager proxyProperty = new SystemPropertyManager("UpdaterFrame.proxy");
    private final SystemPropertyManager retryProperty = new SystemPropertyManager("UpdaterFrame.retry");
    private final SystemPropertyManager logProperty = new SystemPropertyManager("UpdaterFrame.log");
    private final SystemPropertyManager titleProperty = new SystemPropertyManager("UpdaterFrame.title");
    private final SystemPropertyManager locationXProperty = new SystemPropertyManager("UpdaterFrame.locationX");
    private final SystemPropertyManager locationYProperty = new SystemPropertyManager("UpdaterFrame.locationY");
    private final SystemPropertyManager hideButtonsAndDenyCloseProperty =
            new SystemPropertyManager("UpdaterFrame.hideButtonsAndDenyClose");
    private final SystemPropertyManager buildInfoLabelTextProperty =
            new SystemPropertyManager("UpdaterFrame.buildInfoLabelTextProperty");
    /**
     * Set on the first showFrame call and never cleared, so showFrame does its work at most once
     * per manager, even after hideFrame.
     */
    private boolean frameShown;
    /**
     * Stays null unless this manager built the window; most methods branch on it to choose between
     * a direct call and a property write.
     */
    private CommonUpdateFrame frame;
    /**
     * The listeners are kept in fields so hideFrame can remove exactly the instances that
     * showFrame registered.
     */
    private ChangeListener hideListener;
    private ChangeListener retryListener;
    private ChangeListener logChangeListener;
    private ChangeListener titleChangeListener;
    private ChangeListener hideButtonsAndDenyCloseChangeListener;
    private ChangeListener buildInfoLabelTextChangeListener;
    private LauncherFrameListener launcherFrameListener;
    private ActionListener retryActionListener;
    private ComponentListener frameMoveListener;

    public void showFrame() {
        if (frameShown) {
            return;
        }

        // The flag is set before any setup, so a repeated or re-entrant call returns early even
        // while setup is still running.
        frameShown = true;
        SystemPropertyManager initialized = new SystemPropertyManager("UpdaterFrame.initialized");
        // Only a call that finds the initialized property empty creates the window. Any other call
        // leaves frame null, so later calls on this manager go through properties.
        if (initialized.getValue() == null) {
            initialized.setValue("true");
            try {
                frame = createUpdateFrame();
            } catch (Exception e) {
                Logger.getInstance().out("Exception in UpdateFrame", e);
                ErrorMessageProvider.showCriticalError();
                System.exit(1);
            }

            updateProxyInFrame();
            // The retry button copies the proxy typed in the window into the proxy property and
            // sets retry to 'retry', which wakes the one-shot listener added by
            // showConnectionFailedPanel.
            retryActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    proxyProperty.setValue(frame.getProxyValue());
                    retryProperty.setValue(RETRY_VALUE_NEED_DO_RETRY);
                }
            };
            frame.addRetryActionListener(retryActionListener);
            // Every move of the window is saved through setLocation, so getLocation reports the
            // latest position.
            frameMoveListener = new ComponentAdapter() {
                public void componentMoved(ComponentEvent e) {
                    setLocation(frame.getLocation());
                }
            };
            frame.addComponentListener(frameMoveListener);

            updateLogInFrame();
            logChangeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    updateLogInFrame();
                }
            };
            logProperty.addChangeListener(logChangeListener);
            titleChangeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    setTitleLabel(titleProperty.getValue());
                }
            };
            titleProperty.addChangeListener(titleChangeListener);
            buildInfoLabelTextChangeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    setBuildInfoLabelText(buildInfoLabelTextProperty.getValue());
                }
            };
            buildInfoLabelTextProperty.addChangeListener(buildInfoLabelTextChangeListener);
            hideButtonsAndDenyCloseChangeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    hideButtonsAndDenyClose();
                }
            };
            hideButtonsAndDenyCloseProperty.addChangeListener(hideButtonsAndDenyCloseChangeListener);
            // Values written before the window existed are applied here, before it is shown,
            // because their change events have already passed.
            if (titleProperty.getValue() != null) {
                setTitleLabel(titleProperty.getValue());
            }
            if (buildInfoLabelTextProperty.getValue() != null) {
                setBuildInfoLabelText(buildInfoLabelTextProperty.getValue());
            }
            if (hideButtonsAndDenyCloseProperty.getValue() != null) {
                hideButtonsAndDenyClose();
            }
            frame.showFrame();
            // Registered after the window is shown; a later write to the hide property, such as
            // from a manager without a window, closes this one.
            hideListener = new ChangeListener() {
                public void stateChanged(ChangeEvent changeEvent) {
                    hideFrame();
                }
            };
            hideProperty.addChangeListener(hideListener);

            // Reacts to every change of retry: 'true' reloads the proxy field and shows the error
            // panel, while 'retry' or 'false' hide the panel.
            retryListener = new ChangeListener() {
                public void stateChanged(ChangeEvent changeEvent) {
                    boolean connectionFailed = RETRY_VALUE_NEED_RETRY.equals(retryProperty.getValue());
                    if (connectionFailed) {
                        updateProxyInFrame();
                    }
                    frame.showConnectionErrorPanel(connectionFailed);
                }
            };
            retryProperty.addChangeListener(retryListener);

        }
    }

    /**
     * Picks the window class from the UI scheme check; either constructor may throw, which
     * showFrame treats as fatal.
     */
    private static CommonUpdateFrame createUpdateFrame() throws Exception {
        if (SchwabUIScheme.isSchwabUIEnabled()) {
            return new SchwabUpdateFrame();
        } else {
            return new UpdateFrame();
        }
    }

    /**
     * Pushes the whole accumulated log text, not just the newest message.
     */
    private void updateLogInFrame() {
        if (frame != null) {
            frame.setLogValue(logProperty.getValue());
        }
    }

    private void updateProxyInFrame() {
        if (frame != null) {
            frame.setProxyValue(proxyProperty.getValue());
        }
    }

    /**
     * With a window, all listeners are detached before hiding so later property writes no longer
     * touch it. Without one, writing 'hide' asks the owning manager to close its window.
     */
    public void hideFrame() {
        if (frame != null) {
            hideProperty.removeChangeListener(hideListener);
            retryProperty.removeChangeListener(retryListener);
            logProperty.removeChangeListener(logChangeListener);
            titleProperty.removeChangeListener(titleChangeListener);
            buildInfoLabelTextProperty.removeChangeListener(buildInfoLabelTextChangeListener);
            hideButtonsAndDenyCloseProperty.removeChangeListener(hideButtonsAndDenyCloseChangeListener);
            frame.removeRetryActionListener(retryActionListener);
            frame.removeComponentListener(frameMoveListener);
            frame.hideFrame();
        } else {
            hideProperty.setValue("hide");
        }
    }

    /**
     * Works whether or not this manager owns the window. The property write below also lets an
     * owning manager's retryListener show the panel.
     */
    public void showConnectionFailedPanel(boolean show) {
        if (frame != null) {
            if (show) {
                updateProxyInFrame();
            }
            frame.showConnectionErrorPanel(show);
        }
        // With false, only the local panel is hidden; no property is written and no listener is
        // added.
        if (show) {
            retryProperty.setValue(RETRY_VALUE_NEED_RETRY);
            // One-shot listener that captures the proxy at the moment of failure and waits for
            // 'retry'. Example: captured 'host:8080' and new 'host:3128' calls proxyChanged and
            // then retryUpdate. Equal values call only retryUpdate. A null captured value always
            // calls proxyChanged.
            retryProperty.addChangeListener(new ChangeListener() {
                String oldValue = proxyProperty.getValue();
                public void stateChanged(ChangeEvent changeEvent) {
                    if (retryProperty.getValue().equals(RETRY_VALUE_NEED_DO_RETRY)) {
                        // Removed before anything else, so each failure report leads to at most
                        // one retry hand-off, and the 'false' write below no longer reaches it.
                        retryProperty.removeChangeListener(this);
                        retryProperty.setValue(RETRY_VALUE_NEED_NOT_RETRY);

                        // A listener must be set through setLauncherFrameListener before the user
                        // presses retry, or this throws from inside the property change event.
                        if (launcherFrameListener == null) {
                            throw new IllegalStateException("LauncherFrameListener is unexpectedly null");
                        }

                        String newValue = proxyProperty.getValue();
                        if (oldValue == null || !oldValue.equals(newValue)) {
                            launcherFrameListener.proxyChanged(newValue);
                        }

                        launcherFrameListener.retryUpdate();
                    }
                }
            });
        }
    }

    public void setProxy(String proxyValue) {
        // The value is stored first so that updateProxyInFrame reads the new one.
        proxyProperty.setValue(proxyValue);
        updateProxyInFrame();
    }

    /**
     * Messages are joined with newlines in the log property: old 'a' plus message 'b' gives
     * 'a\nb'. Each message is also written to the Logger.
     */
    public void addLogMessage(String logMessage) {
        String newValue = logMessage;
        String oldValue = logProperty.getValue();
        if (oldValue != null) {
            newValue = oldValue + "\n" + logMessage;
        }
        logProperty.setValue(newValue);
        Logger.getInstance().out("UpdaterFrameManager: " + logMessage);
        updateLogInFrame();
    }

    public void setLauncherFrameListener(LauncherFrameListener listener) {
        launcherFrameListener = listener;
    }

    /**
     * Without a window the text is stored. The owning manager's titleChangeListener applies it,
     * and a manager that builds its window later reads it during showFrame.
     */
    public void setTitleLabel(String s) {
        if (frame != null) {
            frame.setTitleLabelText(s);
        } else {
            titleProperty.setValue(s);
        }
    }

    /**
     * Follows the same pattern as setTitleLabel, for the build-info text.
     */
    public void setBuildInfoLabelText(String s) {
        if (frame != null) {
            frame.setBuildInfoLabelText(s);
        } else {
            buildInfoLabelTextProperty.setValue(s);
        }
    }

    /**
     * The stored 'hide' is only a marker: the listener reacts to any change, and showFrame checks
     * only for a non-null value, not its content.
     */
    public void hideButtonsAndDenyClose() {
        if (frame != null) {
            frame.hideButtonsAndDenyClose();
        } else {
            hideButtonsAndDenyCloseProperty.setValue("hide");
        }
    }

    /**
     * Null clears both coordinates; otherwise the point (120, 45) is stored as '120' and '45'.
     */
    public void setLocation(Point location) {
        if (location == null) {
            locationXProperty.removeValue();
            locationYProperty.removeValue();
        } else {
            locationXProperty.setValue(String.valueOf(location.x));
            locationYProperty.setValue(String.valueOf(location.y));
        }
    }

    public Point getLocation() {
        String xValue = locationXProperty.getValue();
        String yValue = locationYProperty.getValue();
        // Both coordinates must be present; a stored value that is not an integer makes parseInt
        // throw NumberFormatException.
        if (xValue == null || yValue == null) {
            return null;
        } else {
            return new Point(Integer.parseInt(xValue), Integer.parseInt(yValue));
        }
    }

    /**
     * Sets the platform look and feel. When the UI scheme check passes, it also replaces any
     * subclass of the shared PopupFactory with a plain PopupFactory.
     */
    public static void installLookAndFeel() throws Exception {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        if (SchwabUIScheme.isSchwabUIEnabled()) {
            PopupFactory popupFactory = PopupFactory.getSharedInstance();
            if (popupFactory.getClass() != PopupFactory.class) {
                PopupFactory.setSharedInstance(new PopupFactory());
            }
        }
    }

    private static UpdaterFrameManager instance;

    /**
     * The shared manager is created on the first call and returned on every later one.
     */
    public static UpdaterFrameManager getInstance() {
        if (instance == null) {
            instance = new UpdaterFrameManager();
        }
        return instance;
    }


}
