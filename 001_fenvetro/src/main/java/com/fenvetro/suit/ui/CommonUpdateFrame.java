package com.fenvetro.suit.ui;

import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;

/**
 * Common update window. Provides common functional for update frames.
 */
public interface CommonUpdateFrame {

    /**
     * Determines whether panels with "Connection error" message will be shown.
     *
     * @param show true if panel should be shown, false otherwise
     */
    void showConnectionErrorPanel(boolean show);

    void setLogValue(String logValue);

    void setProxyValue(String proxyValue);

    String getProxyValue();

    void addRetryActionListener(ActionListener l);

    void removeRetryActionListener(ActionListener l);

    /**
     * Show update frame.
     */
    void showFrame();

    /**
     * Hide update frame.
     */
    void hideFrame();

    /**
     * Set title label text.
     *
     * @param text title label text.
     */
    void setTitleLabelText(String text);

    /**
     * Hides the buttons and denies closing the frame.
     */
    void hideButtonsAndDenyClose();

    /**
     * Set text to info label.
     *
     * @param text build info label text.
     */
    void setBuildInfoLabelText(String text);

    /**
     * Get current frame location.
     *
     * @return coordinates of upper-left corner of frame.
     */
    Point getLocation();

    void addComponentListener(ComponentListener l);

    void removeComponentListener(ComponentListener l);
}
