/*
 * Stand-in for JDIC (org.jdesktop.jdic), which no registry serves: a small working replacement
 * written from its callers in this tree (com.fenvetro.tos.gui.web.NavigableWebBrowser).
 * A browser engine: makes the browser components.
 */
package org.jdesktop.jdic.browser;

public interface IBrowserEngine {

    IWebBrowser getWebBrowser();
}
