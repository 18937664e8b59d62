package com.fenvetro.jnlp;

import com.fenvetro.suit.ui.UpdaterFrameManager;

public class LauncherFrame {
    /**
     * Default constructor.
     */
    public LauncherFrame() {
        this(null, null);
    }

    /**
     * Main constructor.
     *
     * @param proxyUrl proxy url
     * @param listener frame event listener
     */
    public LauncherFrame(String proxyUrl, LauncherFrameListener listener) {
        UpdaterFrameManager.getInstance().setProxy(proxyUrl);
        UpdaterFrameManager.getInstance().setLauncherFrameListener(listener);
        try {
            UpdaterFrameManager.installLookAndFeel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        UpdaterFrameManager.getInstance().showFrame();
    }

    /**
     * Sets action listener for event notifications.
     *
     * @param listener frame listener
     */
    public void setListener(LauncherFrameListener listener) {
        UpdaterFrameManager.getInstance().setLauncherFrameListener(listener);
    }

    /**
     * Displays message.
     *
     * @param log text to log
     */
    public void addMessage(String log) {
        UpdaterFrameManager.getInstance().addLogMessage(log);
    }

    /**
     * Sets update frame state.
     *
     * @param retryVisible Make visible buttons that allow update retry ?
     */
    public void setRetryState(boolean retryVisible) {
        UpdaterFrameManager.getInstance().showConnectionFailedPanel(retryVisible);
    }

    /**
     * Sets text for the update frame title label
     *
     * @param text Text to set
     */
    public void setTitleLabelText(String text) {
        UpdaterFrameManager.getInstance().setTitleLabel(text);
    }

    /**
     * Closes the update frame.
     */
    public void dispose() {
        UpdaterFrameManager.getInstance().hideFrame();
    }

    /**
     * Hides cancel button and denies application close with close button.
     */
    public void hideButtonsAndDenyClose() {
        UpdaterFrameManager.getInstance().hideButtonsAndDenyClose();
    }
}
