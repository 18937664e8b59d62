/*
 * Stand-in for JDIC (org.jdesktop.jdic), which no registry serves: a small working replacement
 * written from its callers in this tree (com.fenvetro.tos.gui.web.NavigableWebBrowser).
 * Listener of the events of an IWebBrowser.
 */
package org.jdesktop.jdic.browser;

public interface WebBrowserListener {

    void downloadStarted(WebBrowserEvent event);

    void downloadCompleted(WebBrowserEvent event);

    /**
     * This stub never fires this, because it reads each page in one go. The native JDIC browser
     * reports download progress through it.
     */
    void downloadProgress(WebBrowserEvent event);

    void downloadError(WebBrowserEvent event);

    void documentCompleted(WebBrowserEvent event);

    void titleChange(WebBrowserEvent event);

    void statusTextChange(WebBrowserEvent event);

    void initializationCompleted(WebBrowserEvent event);

    void windowClose(WebBrowserEvent event);
}
