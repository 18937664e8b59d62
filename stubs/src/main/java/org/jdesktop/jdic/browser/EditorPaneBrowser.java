/*
 * Stand-in for JDIC (org.jdesktop.jdic), which no registry serves: a small working replacement
 * written from its callers in this tree (com.fenvetro.tos.gui.web.NavigableWebBrowser).
 * The browser of the replacement engine: a JEditorPane (HTML 3.2 and plain text) with a history.
 */
package org.jdesktop.jdic.browser;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLDocument;

class EditorPaneBrowser implements IWebBrowser {

    private final JEditorPane pane = new JEditorPane();
    private final JScrollPane scrollPane = new JScrollPane(pane);
    private final List<WebBrowserListener> listeners = new CopyOnWriteArrayList<>();
    private final List<URL> history = new ArrayList<>();
    private int index = -1; // the history entry shown
    private URL url;
    private int loadId; // a load shows its page only while it is the newest one
    private boolean loading;

    EditorPaneBrowser() {
        pane.setEditable(false);
        pane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null)
                setURL(e.getURL());
        });
    }

    public void addWebBrowserListener(WebBrowserListener listener) {
        listeners.add(listener);
    }

    public synchronized void setURL(URL url) {
        load(url, index + 1, true);
    }

    public synchronized URL getURL() {
        return url;
    }

    public void setContent(String htmlContent) {
        synchronized (this) {
            loadId++;
            loading = false;
            url = null;
        }
        SwingUtilities.invokeLater(() -> {
            pane.setContentType("text/html");
            pane.setText(htmlContent);
            fireDocumentShown(pane.getDocument(), "");
        });
    }

    public Component asComponent() {
        return scrollPane;
    }

    public synchronized void back() {
        if (isBackEnabled())
            load(history.get(index - 1), index - 1, false);
    }

    public synchronized void forward() {
        if (isForwardEnabled())
            load(history.get(index + 1), index + 1, false);
    }

    public synchronized void stop() {
        if (loading) {
            loading = false;
            loadId++;
            fire(WebBrowserListener::statusTextChange, "Stopped");
        }
    }

    public synchronized void refresh() {
        if (url != null)
            load(url, index, false);
    }

    public synchronized boolean isBackEnabled() {
        return index > 0;
    }

    public synchronized boolean isForwardEnabled() {
        return index >= 0 && index < history.size() - 1;
    }

    /**
     * Reads the page in a thread of its own, then shows it at the history entry newIndex
     * (a new entry after the ones before it when add is set).
     */
    private void load(URL page, int newIndex, boolean add) {
        int id = ++loadId;
        loading = true;
        fire(WebBrowserListener::downloadStarted, page.toExternalForm());
        fire(WebBrowserListener::statusTextChange, "Opening " + page.toExternalForm());
        new Thread(() -> {
            try {
                URLConnection connection = page.openConnection();
                String type = connection.getContentType();
                if (type == null || type.startsWith("content/unknown"))
                    type = page.getPath().matches(".*\\.html?") ? "text/html" : "text/plain";
                // Only content types with a registered Swing editor kit can be shown: by default
                // plain text, HTML and RTF. For any other type, such as an image, the kit is null
                // and the load ends in downloadError, where Internet Explorer would display the
                // content.
                EditorKit kit = JEditorPane.createEditorKitForContentType(type.split(";")[0].trim());
                if (kit == null)
                    throw new IOException("Cannot show content of type " + type);
                Document doc = kit.createDefaultDocument();
                doc.putProperty(Document.StreamDescriptionProperty, page);
                // A meta charset tag inside the page is ignored here, and only the charset of the
                // Content-Type header is used (UTF-8 when it has none). Internet Explorer honours
                // the meta tag.
                doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
                if (doc instanceof HTMLDocument)
                    ((HTMLDocument) doc).setBase(page);
                try (InputStream in = connection.getInputStream()) {
                    // HTMLEditorKit parses the page without running its scripts and supports
                    // little CSS. Content that a page builds with JavaScript, which Internet
                    // Explorer shows, does not appear here.
                    kit.read(new InputStreamReader(in, getCharset(type)), doc, 0);
                } catch (BadLocationException e) {
                    throw new IOException(e);
                }
                SwingUtilities.invokeLater(() -> show(id, page, kit, doc, newIndex, add));
            } catch (IOException e) {
                synchronized (this) {
                    if (id != loadId)
                        return;
                    loading = false;
                }
                fire(WebBrowserListener::downloadError, e.toString());
                fire(WebBrowserListener::statusTextChange, "Cannot open " + page.toExternalForm() + ": " + e);
            }
        }, "EditorPaneBrowser loader").start();
    }

    private void show(int id, URL page, EditorKit kit, Document doc, int newIndex, boolean add) {
        synchronized (this) {
            if (id != loadId)
                return; // stopped, or another page was asked for since
            loading = false;
            if (add) {
                history.subList(newIndex, history.size()).clear();
                history.add(page);
            }
            index = newIndex;
            url = page;
        }
        pane.setEditorKit(kit);
        pane.setDocument(doc);
        pane.setCaretPosition(0);
        fire(WebBrowserListener::downloadCompleted, page.toExternalForm());
        fireDocumentShown(doc, page.toExternalForm());
    }

    private void fireDocumentShown(Document doc, String location) {
        Object title = doc.getProperty(Document.TitleProperty);
        fire(WebBrowserListener::documentCompleted, location);
        fire(WebBrowserListener::titleChange, title != null ? title.toString() : location);
        fire(WebBrowserListener::statusTextChange, "Done");
    }

    private static Charset getCharset(String type) {
        int i = type.toLowerCase().indexOf("charset=");
        try {
            return i < 0 ? StandardCharsets.UTF_8 : Charset.forName(type.substring(i + 8).replace("\"", "").trim());
        } catch (IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }

    private interface Callback {
        void call(WebBrowserListener listener, WebBrowserEvent event);
    }

    private void fire(Callback callback, String data) {
        WebBrowserEvent event = new WebBrowserEvent(this, data);
        for (WebBrowserListener listener : listeners)
            callback.call(listener, event);
    }
}
