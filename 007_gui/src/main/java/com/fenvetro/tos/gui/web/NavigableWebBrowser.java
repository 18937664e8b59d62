/*
 * Shows a web page inside a Swing panel using an embedded JDIC browser, with a toolbar of Back,
 * Forward, Stop, Refresh and Home buttons, a title label and a status line. Every call into the
 * browser goes through one background ThreadWorker queue that runs tasks in order, while changes
 * to Swing components are passed back to the event thread with SwingUtilities.invokeLater. In lazy
 * mode the browser is not created until the first paint or setContent call, and any URL set before
 * then is kept in lazy_url and loaded once creation is done. Before the engine starts, its native
 * resources are copied from the classpath to a directory on disk.
 */
package com.fenvetro.tos.gui.web;

import com.fenvetro.logging.Logging;
import com.fenvetro.tos.gui.util.IconFactory;
import com.fenvetro.tos.gui.util.UIUtil;
import com.fenvetro.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;

import org.jdesktop.jdic.browser.BrowserEngineManager;
import org.jdesktop.jdic.browser.IBrowserEngine;
import org.jdesktop.jdic.browser.IWebBrowser;
import org.jdesktop.jdic.browser.WebBrowserEvent;
import org.jdesktop.jdic.browser.WebBrowserListener;

public class NavigableWebBrowser extends JPanel {
    private static final Logging log = Logging.getLogging(NavigableWebBrowser.class);

    /**
     * Each name is looked up on the classpath as "/" + name and copied to the unpack directory
     * before the engine is created.
     */
    private static final String[] resources = new String[] {"jdic.dll", "IeEmbed.exe", "MozEmbed.exe"};

    /**
     * One adapter handles both browser events and button clicks, and it tells the buttons apart by
     * comparing object identity.
     */
    private WebBrowserAdapter listener = new WebBrowserAdapter();
    private JPanel navigator;

    private IWebBrowser browser = null;

    private JButton back_button;
    private JButton forward_button;
    private JButton stop_button;
    private JButton refresh_button;
    private JButton home_button;

    /**
     * True while the browser has not been requested yet. paint and setContent clear it before
     * calling init, so that path runs init once. The non-lazy constructor calls init itself and
     * leaves this false, so paint never calls init again.
     */
    private boolean lazy = true;
    private URL home_url = null;
    /**
     * Holds the most recent URL requested before the browser existed, and the task queued by paint
     * loads it.
     */
    private URL lazy_url = null;

    private JLabel title_field;
    private JLabel status_field;
    private Icon secure_icon;
    private Icon empty_icon;
    /**
     * A single thread whose tasks run in the order they were queued; the code depends on this so
     * that browser creation always runs before later setURL or setContent tasks.
     */
    private final ThreadWorker worker = new ThreadWorker();
    /**
     * When false, neither the navigator bar nor the status line is added to the panel.
     */
    private final boolean show_misc;

    public NavigableWebBrowser(boolean lazy) {
        this(lazy, true);
    }

    /**
     * The worker is started before init so the creation task queued by init can actually run.
     */
    public NavigableWebBrowser(boolean lazy, boolean show_status) {
        this.lazy = lazy;
        this.show_misc = show_status;
        worker.start();

        setBackground(UIManager.getColor("control"));

        if ( !lazy )
            init();
    }

    public void paint(Graphics g) {
        super.paint(g);

        // lazy mode: the browser is initialized on the first paint
        if ( lazy ) {
            lazy = false;
            init();
            // This task is queued after the one from init, so it runs after initBrowser has
            // assigned browser. If creation failed, browser is null and the stored URL is dropped.
            worker.execute(new Runnable() {
                public void run() {
                    if ( lazy_url != null && browser != null )
                        browser.setURL(lazy_url);
                }
            });
        }
    }

    /**
     * Rejects null at once, then makes every change on the worker. Example from main: setURL(a,
     * true) then setURL(b, false) while lazy leaves home_url = a and lazy_url = b, so b is shown
     * first and Home goes back to a.
     */
    public void setURL(final URL url, final boolean home) {
        if (url == null)
            throw new NullPointerException("url is null");

        worker.execute(new Runnable() {
            public void run() {
                // The home URL changes only when the caller marks this URL as home, or when no
                // home URL has been set yet.
                if (home || home_url == null)
                    home_url = url;

                // While the browser does not exist, the URL is only stored so the task queued by
                // paint can load it later.
                if ( lazy )
                    lazy_url = url;
                else if ( browser != null )
                    browser.setURL(url);
                else
                    lazy_url = url;
            }
        });
    }

    /**
     * Creates the browser immediately, even if the panel has not been painted yet; the content
     * task is queued after the creation task and so sees the assigned browser.
     */
    public void setContent(final String content) {
        if ( lazy ) {
            lazy = false;
            init();
        }

        worker.execute(new Runnable() {
            public void run() {
                if ( browser != null )
                    browser.setContent(content);
            }
        });
    }

    /**
     * Returns null until the worker's creation task has finished, and also when creation failed.
     */
    public Component getBrowserComponent() {
        return (browser == null) ? null : browser.asComponent();
    }

    /**
     * Works in two phases: the worker creates the native browser off the event thread, then
     * invokeLater builds the layout on the event thread, then a state refresh goes back to the
     * worker because it has to query the browser.
     */
    private void init() {
        worker.execute(new Runnable() {
            public void run() {
                initBrowser();
                Runnable runnable = new Runnable() {
                    public void run() {
                        initNavigatorPanel();

                        setLayout(new BorderLayout());
                        // If creation failed, only a message label is shown. The navigator is
                        // built but not added, and status_field stays null.
                        if ( browser == null ) {
                            add(new JLabel("Web-browser cannot be displayed", SwingConstants.CENTER));
                            return;
                        }

                        if (show_misc) add(navigator, BorderLayout.NORTH);

                        // A 1x1 GridLayout makes the browser component fill the whole center area.
                        JPanel wrapper = new JPanel(new GridLayout(1, 1));
                        wrapper.add(browser.asComponent());

                        add(wrapper, BorderLayout.CENTER);
                        status_field = new JLabel("");
                        status_field.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 0));

                        secure_icon = getIcon("security");
                        // The blank icon copies secure_icon's size, so the status text stays in
                        // place when the icon switches between secure and blank.
                        empty_icon = new Icon() {
                            public void paintIcon(Component c, Graphics g, int x, int y) {}
                            public int getIconWidth() { return secure_icon.getIconWidth(); }
                            public int getIconHeight() { return secure_icon.getIconHeight(); }
                        };

                        if (show_misc) add(status_field, BorderLayout.SOUTH);
                        UIUtil.trueLayout(NavigableWebBrowser.this);
                        // Queued only after the buttons and status_field exist, because
                        // updateBrowserState's event-thread step writes to them.
                        worker.execute(new Runnable() {
                            public void run() {
                                updateBrowserState();
                            }
                        });
                    }
                };
                SwingUtilities.invokeLater(runnable);
            }
        });
    }

    private void initNavigatorPanel() {
        navigator = new JPanel(new BorderLayout());

        // The five buttons sit in a single-row grid on the west side, and the title label takes
        // the rest of the bar.
        JPanel buttonPanel = new JPanel(new GridLayout(1, 5));

        buttonPanel.add(back_button = new NavigationButton("Back", "back"));
        buttonPanel.add(forward_button = new NavigationButton("Forward", "forward"));
        buttonPanel.add(stop_button = new NavigationButton("Stop", "stop"));
        buttonPanel.add(refresh_button = new NavigationButton("Refresh", "refresh"));
        buttonPanel.add(home_button = new NavigationButton("Home", "home"));
        buttonPanel.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        back_button.addActionListener(listener);
        forward_button.addActionListener(listener);
        stop_button.addActionListener(listener);
        refresh_button.addActionListener(listener);
        home_button.addActionListener(listener);

        title_field = new JLabel("", SwingConstants.LEFT);
        title_field.setBorder(new CompoundBorder(UIManager.getBorder("TableHeader.cellBorder"), BorderFactory.createEmptyBorder(0, 3, 0, 0)));
        title_field.setFont(title_field.getFont().deriveFont(Font.BOLD));
        // The height is at least 24 pixels: a preferred height of 16 becomes 24, while 30 stays
        // 30. The maximum width lets the label stretch as far as the layout allows.
        title_field.setPreferredSize(new Dimension(Integer.MAX_VALUE, Math.max((title_field.getPreferredSize() != null) ? title_field.getPreferredSize().height : 24, 24)));
        navigator.add(buttonPanel, BorderLayout.WEST);
        navigator.add(title_field, BorderLayout.CENTER);
    }

    /**
     * Selects the BrowserEngineManager.IE engine. Any Throwable, including native linkage errors,
     * is logged and leaves browser null, and the rest of the class treats that as "cannot
     * display".
     */
    private void initBrowser() {
        unpackResourcesIfNeed();
        try {
            BrowserEngineManager manager = BrowserEngineManager.instance();
            manager.setActiveEngine(BrowserEngineManager.IE);
            IBrowserEngine engine = manager.getActiveEngine();
            browser = engine.getWebBrowser();
            // Without this listener, title and status changes would never reach the labels.
            browser.addWebBrowserListener(listener);
        } catch (Throwable t) {
            log.error("JDIC cannot init web-browser", t);
        }
    }

    /**
     * Reads the browser on the calling thread, which is the worker, then applies the snapshot on
     * the event thread. The Stop button is never disabled here.
     */
    private void updateBrowserState() {
        final BrowserState state = getBrowserState();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                back_button.setEnabled(state.isBackEnabled());
                forward_button.setEnabled(state.isForwardEnabled());
                refresh_button.setEnabled(state.isRefreshEnabled());
                home_button.setEnabled(state.isHomeEnabled());
                status_field.setIcon(state.isSecured() ? secure_icon : empty_icon);
            }
        });
    }

    /**
     * Loads "icons/<name>.png" relative to this class and returns null when IconFactory finds no
     * bytes.
     */
    private Icon getIcon(String name) {
        byte[] bytes = IconFactory.makeBytes(getClass(), "icons/" + name + ".png");
        return (bytes == null) ? null : IconFactory.makeIcon(bytes);
    }

    private class NavigationButton extends JButton {
        /**
         * The disabled and rollover variants, "<name>_disabled" and "<name>_over", are optional
         * and used only when present. The button cannot take focus, so clicking it does not move
         * keyboard focus.
         */
        public NavigationButton(String text, String icon_name) {
            super(text);
            setIcon(NavigableWebBrowser.this.getIcon(icon_name));
            Icon disabled_icon = NavigableWebBrowser.this.getIcon(icon_name + "_disabled");
            if (disabled_icon != null)
                setDisabledIcon(disabled_icon);
            Icon over_icon = NavigableWebBrowser.this.getIcon(icon_name + "_over");
            if (over_icon != null)
                setRolloverIcon(over_icon);
            setFocusPainted(false);
            setFocusable(false);
            setBorder(null);
        }
    }

    /**
     * A resource missing from the classpath is logged and skipped. A file that already exists at
     * the target is left untouched and is not copied again.
     */
    private void unpackResourcesIfNeed() {
        for (String resource : resources) {
            URL url = getClass().getResource("/" + resource);
            if (url == null) {
                log.warn("Resource " + resource + " was not found");
                continue;
            }
            File unpack_dir = getUnpackDir(url);
            File result_file = new File(unpack_dir, resource);
            if (!result_file.exists()) {
                InputStream is = null;
                OutputStream os = null;
                try {
                    is = url.openStream();
                    os = new FileOutputStream(result_file);
                    byte[] b = new byte[16*1024];
                    int n;
                    // Copies in 16 KB chunks until read returns -1 at end of stream.
                    while ( (n = is.read(b)) > 0 )
                        os.write(b, 0, n);
                } catch (IOException e) {
                    log.error("Error during unpacking JDIC resource", e);
                } finally {
                    Utilities.close(is);
                    Utilities.close(os);
                }
            }
        }
    }

    /**
     * Checks in this order: the jdic.native.library.path property if it names a directory, then
     * the directory holding the jar, then ".". Example: file "file:/opt/app/lib/x.jar!/jdic.dll"
     * is cut at the last "!/" to give "file:/opt/app/lib/x.jar", and the result is /opt/app/lib.
     */
    private static File getUnpackDir(URL resource) {
        String jdic_path = System.getProperty("jdic.native.library.path");
        File dir;
        if (jdic_path != null && ((dir = new File(jdic_path)).isDirectory()))
            return dir;
        if ("jar".equals(resource.getProtocol()) && resource.getFile().contains("!/")) {
            String jar_file = resource.getFile().substring(0, resource.getFile().lastIndexOf("!/"));
            try {
                // If the URL or URI cannot be parsed, the exception is swallowed and the "."
                // fallback below is used.
                URL url = new URL(jar_file);
                dir = new File(url.toURI()).getParentFile();
                if (dir != null)
                    return dir;
            } catch (Exception e) { //NOSONAR
            }
        }
        log.error("Can't find directory to unpack resource " + resource);
        return new File(".");
    }

    /**
     * Null-safe equality check: two nulls count as equal, and null never equals a non-null string.
     */
    private static boolean areEquals(String s1, String s2) {
        return (s1 == null) ? (s2 == null) : s1.equals(s2);
    }

    /**
     * Only the title and status events are handled; every other browser event is deliberately a
     * no-op.
     */
    private class WebBrowserAdapter implements WebBrowserListener, ActionListener {
        public void downloadStarted(WebBrowserEvent webBrowserEvent) {
        }

        public void downloadCompleted(WebBrowserEvent webBrowserEvent) {
        }

        public void downloadProgress(WebBrowserEvent webBrowserEvent) {
        }

        public void downloadError(WebBrowserEvent webBrowserEvent) {
        }

        public void documentCompleted(WebBrowserEvent webBrowserEvent) {
        }

        public void initializationCompleted(WebBrowserEvent wbe) {
        }

        public void windowClose(WebBrowserEvent wbe) {
        }

        public void titleChange(final WebBrowserEvent webBrowserEvent) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Skips the update when the text has not changed, which avoids a needless
                    // repaint.
                    if ( areEquals(title_field.getText(), webBrowserEvent.getData()) )
                        return;
                    title_field.setText(webBrowserEvent.getData());
                }
            });
        }

        public void statusTextChange(final WebBrowserEvent webBrowserEvent) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if ( areEquals(status_field.getText(), webBrowserEvent.getData()) )
                        return;
                    status_field.setText(webBrowserEvent.getData());
                    // A status change is the only browser event that refreshes the button and
                    // security state, so the state is re-read after each new status text.
                    worker.execute(new Runnable() {
                        public void run() {
                            updateBrowserState();
                        }
                    });
                }
            });
        }

        /**
         * Each button queues its browser call on the worker, keeping native calls off the event
         * thread and in order with the other tasks.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == back_button) {
                worker.execute(new Runnable() {
                    public void run() {
                        browser.back();
                    }
                });
            }
            if (e.getSource() == forward_button) {
                worker.execute(new Runnable() {
                    public void run() {
                        browser.forward();
                    }
                });
            }
            if (e.getSource() == stop_button) {
                worker.execute(new Runnable() {
                    public void run() {
                        browser.stop();
                    }
                });
            }
            if (e.getSource() == refresh_button) {
                worker.execute(new Runnable() {
                    public void run() {
                        browser.refresh();
                    }
                });
            }
            if (e.getSource() == home_button) {
                worker.execute(new Runnable() {
                    public void run() {
                        browser.setURL(home_url);
                    }
                });
            }
        }
    }

    private BrowserState getBrowserState() {
        boolean not_empty_url = browser.getURL() != null;
        return new BrowserState(
                browser.isBackEnabled(),
                browser.isForwardEnabled(),
                not_empty_url,
                home_url != null,
                not_empty_url && browser.getURL().toExternalForm().startsWith("https://"));
    }

    /**
     * An immutable snapshot taken on the worker and read on the event thread, so the buttons are
     * updated from one consistent set of values.
     */
    private static class BrowserState {
        private final boolean back_enabled;
        private final boolean forward_enabled;
        private final boolean refresh_enabled;
        private final boolean home_enabled;
        private final boolean secured;

        public BrowserState(boolean back_enabled, boolean forward_enabled, boolean refresh_enabled, boolean home_enabled, boolean secured) {
            this.back_enabled = back_enabled;
            this.forward_enabled = forward_enabled;
            this.refresh_enabled = refresh_enabled;
            this.home_enabled = home_enabled;
            this.secured = secured;
        }

        public boolean isBackEnabled() {
            return back_enabled;
        }

        public boolean isForwardEnabled() {
            return forward_enabled;
        }

        public boolean isRefreshEnabled() {
            return refresh_enabled;
        }

        public boolean isHomeEnabled() {
            return home_enabled;
        }

        public boolean isSecured() {
            return secured;
        }
    }

    private static class ThreadWorker extends Thread {
        /**
         * Guarded by its own monitor. execute appends a task and wakes the waiting thread, and run
         * removes tasks from the front.
         */
        private final LinkedList queue = new LinkedList();

        private ThreadWorker() {
            super("NavigableWebBrowser$ThreadWorker");
        }

        public void execute(Runnable r) {
            synchronized(queue) {
                queue.addLast(r);
                queue.notify();
            }
        }

        public void run() {
            while(!interrupted()) {
                Runnable r;
                synchronized(queue) {
                    while(queue.isEmpty()) {
                        try {
                            queue.wait();
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    // The list is a raw LinkedList, so each task has to be cast back to Runnable.
                    r = (Runnable) queue.removeFirst();
                }
                // An Exception thrown by a task is logged and the loop carries on with the next
                // one; an Error is not caught here.
                try {
                    r.run();
                }catch(Exception e) {
                    log.error("Exception", e); // IgnoreSonarLint
                }            }
        }
    }

    /**
     * Demo entry point: the first argument, or a default, becomes the home URL, and the second is
     * shown once the lazy browser is created on first paint.
     */
    public static void main(String[] args) throws Exception {
        JFrame f = new JFrame("WEB BROWSER");
        NavigableWebBrowser browser = new NavigableWebBrowser(true);
        browser.setURL(new URL(args.length > 0 ? args[0] : "http://www.google.com/"), true);
        browser.setURL(new URL(args.length > 1 ? args[1] : "http://www.yandex.ru/"), false);

        f.getContentPane().setLayout(new BorderLayout());
        f.getContentPane().add(browser);

        f.setExtendedState(JFrame.MAXIMIZED_BOTH);
        f.setVisible(true);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
}
