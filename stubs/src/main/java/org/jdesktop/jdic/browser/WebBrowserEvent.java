/*
 * Stand-in for JDIC (org.jdesktop.jdic), which no registry serves: a small working replacement
 * written from its callers in this tree (com.fenvetro.tos.gui.web.NavigableWebBrowser).
 * An event of an IWebBrowser; its data is the new title, the status text or the error text.
 */
package org.jdesktop.jdic.browser;

import java.util.EventObject;

public class WebBrowserEvent extends EventObject {

    private final String data;

    public WebBrowserEvent(IWebBrowser source, String data) {
        super(source);
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
