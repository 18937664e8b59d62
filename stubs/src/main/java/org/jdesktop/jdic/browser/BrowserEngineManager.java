/*
 * Stand-in for JDIC (org.jdesktop.jdic), which no registry serves: a small working replacement
 * written from its callers in this tree (com.fenvetro.tos.gui.web.NavigableWebBrowser).
 * Chooses the browser engine. The replacement has one engine, the Swing one (EditorPaneBrowser), which stands
 * for the native Internet Explorer engine.
 */
package org.jdesktop.jdic.browser;

public class BrowserEngineManager {

    public static final String IE = "IE";

    private static final BrowserEngineManager INSTANCE = new BrowserEngineManager();

    private final IBrowserEngine swingEngine = new IBrowserEngine() {
        public IWebBrowser getWebBrowser() {
            return new EditorPaneBrowser();
        }
    };

    private IBrowserEngine activeEngine;

    private BrowserEngineManager() {}

    public static BrowserEngineManager instance() {
        return INSTANCE;
    }

    public synchronized void setActiveEngine(String name) {
        if (!IE.equals(name))
            throw new IllegalArgumentException("No browser engine " + name);
        activeEngine = swingEngine;
    }

    public synchronized IBrowserEngine getActiveEngine() {
        return activeEngine;
    }
}
