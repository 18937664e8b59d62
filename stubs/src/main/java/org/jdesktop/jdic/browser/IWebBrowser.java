/*
 * Stand-in for JDIC (org.jdesktop.jdic), which no registry serves: a small working replacement
 * written from its callers in this tree (com.fenvetro.tos.gui.web.NavigableWebBrowser).
 * A web browser component.
 */
package org.jdesktop.jdic.browser;

import java.awt.Component;
import java.net.URL;

public interface IWebBrowser {

    void addWebBrowserListener(WebBrowserListener listener);

    /** Opens the page; it becomes the newest entry of the history. */
    void setURL(URL url);

    /** The page shown, null when none is (or the content was set by setContent). */
    URL getURL();

    /** Shows the HTML text. */
    void setContent(String htmlContent);

    Component asComponent();

    void back();

    void forward();

    /** Drops the page being opened. */
    void stop();

    void refresh();

    boolean isBackEnabled();

    boolean isForwardEnabled();
}
