package com.fenvetro.jnlp;

/**
 * Interface for tracking of Updater frame events.
 */
public interface LauncherFrameListener {
    /**
     * This method is called when retry button is clicked.
     */
    void retryUpdate();

    /**
     * This method is called when cancel button is clicked.
     */
    void cancelUpdate();

    /**
     * This method is called when exit button is clicked.
     */
    void exitApplication();

    /**
     * This method is called when proxy is changed.
     *
     * @param proxyUrl proxy URL
     */
    void proxyChanged(String proxyUrl);
}
