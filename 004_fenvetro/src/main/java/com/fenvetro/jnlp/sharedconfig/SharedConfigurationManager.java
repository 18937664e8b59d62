/*
 * Gathers link names into a first-in, first-out queue that other code drains with pop, or learns
 * of through LinkAddedListener callbacks. Only in the USERGUI module, the constructor starts a
 * thread that polls ActiveInstance.SHARED_FOLDER every 200 ms for files ending in "." plus the
 * current application id plus ".link", queues each base name and deletes the file. On Mac it also
 * queues values from TOSSC open-URI events. A shutdown listener on ActiveInstance interrupts the
 * polling thread, and the instance is a lazily created singleton.
 */
package com.fenvetro.jnlp.sharedconfig;

import com.fenvetro.jnlp.ApplicationLauncher;
import com.fenvetro.jnlp.activeinstance.ActiveInstance;
import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformProtocol;
import com.fenvetro.jnlp.platform.listener.PlatformOpenURIEventListener;
import com.fenvetro.jnlp.platform.listener.event.PlatformOpenURIEvent;
import com.fenvetro.jnlp.settings.Module;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SharedConfigurationManager implements PlatformOpenURIEventListener {
    private static SharedConfigurationManager instance;
    
    /**
     * Only the tail of the suffix; getLinkExt prefixes the application id, so for id "x" the file
     * "report.x.link" (13 chars) minus ".x.link" (7) yields link "report".
     */
    static final String LINK_FILE_EXT = ".link";
    /**
     * Milliseconds the observer sleeps between directory scans.
     */
    private static final int FILE_CHECK_INTERVAL = 200;
    
    /**
     * Guarded by this object's monitor; every access goes through a synchronized method.
     */
    private final LinkedList<String> links = new LinkedList<String>();
    // MUST be accessed only in single thread 
    private final Set<String> ignoredFiles = new HashSet<String>();
    /**
     * Copy-on-write lets fireLinkAdded iterate while listeners are added or removed from other
     * threads without locking.
     */
    private final List<LinkAddedListener> listeners = new CopyOnWriteArrayList<LinkAddedListener>();
    
    private Thread observerThread;

    private SharedConfigurationManager() {
        // In any other module no thread or URI listener is set up, and links arrive only through
        // direct addLink calls.
        if (ApplicationLauncher.getCurrentModule() == Module.USERGUI) {
            observerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.interrupted()) {
                        
                        // Until the active instance is initialized the scan is skipped, but the
                        // loop still sleeps so it does not spin.
                        if (ActiveInstance.getInstance().isInitalized()) {
                            try {
                                File[] linkFiles = new File(ActiveInstance.SHARED_FOLDER).listFiles(new FilenameFilter() {
                                    public boolean accept(File dir, String name) {
                                        return name.toLowerCase().endsWith(getLinkExt())
                                            && !ignoredFiles.contains(name); // Filter out links that we failed to delete 
                                    }
                                });
                            
                                // A null listing means the folder could not be read; the thread
                                // exits and is never restarted.
                                if (linkFiles == null) {
                                    Logger.getInstance().out("SharedConfigurationManager thread failed to list directory. Thread stopped.");
                                    return;
                                }
                            
                                for (File linkFile : linkFiles) {
                                    String name = linkFile.getName();
                                    String linkName = name.substring(0, name.length() - getLinkExt().length());
                                    addLink(linkName);
                                    Logger.getInstance().out("Found link " + linkName);
                                    // An undeletable file is remembered so later scans skip it
                                    // instead of queuing the same link every 200 ms.
                                    if (!linkFile.delete()) {
                                        ignoredFiles.add(name);
                                        linkFile.deleteOnExit();
                                    }
                                }
                            } catch (Throwable ex) {
                                Logger.getInstance().out("SharedConfigurationManager thread failed to list directory. Thread stopped. Exception: ", ex);
                                return; // No sense to continue
                            }
                        }

                        try {
                            Thread.sleep(FILE_CHECK_INTERVAL);
                        } catch (InterruptedException ex1) {
                            return;
                        }
                    }
                }
            }, getClass().getSimpleName());

            // Removes leftover link files before the thread starts, so stale requests are not
            // treated as new ones.
            clearLinkFiles();
            Logger.getInstance().out("Starting observer");
            observerThread.start();
            
            if (Platform.getInstance().getOsType() == OsType.MAC) {
                try {
                    // A failed registration is only logged; file polling keeps running.
                    Platform.getInstance().addOpenURIEventListener(SharedConfigurationManager.this);
                } catch (Throwable ex) {
                    Logger.getInstance().out("Failed to add OpenURIEventListener on Mac", ex);
                }
            }
            
            ActiveInstance.getInstance().addShutdownListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    observerThread.interrupt();
                }
            });
        }
    }

    /**
     * The class-level lock makes concurrent first calls build only one instance.
     */
    public static synchronized SharedConfigurationManager getInstance() {
        if (instance == null) {
            instance = new SharedConfigurationManager();
        }
        return instance;
    }

    /**
     * Returns true only for TOSSC URIs, after queuing their value; any other URI returns false.
     */
    public synchronized boolean platformOpenURIPerformed(PlatformOpenURIEvent eventArgs) {
        String url = eventArgs.getURI().toString();
        if (PlatformProtocol.TOSSC.accept(url)) {
            addLink(PlatformProtocol.TOSSC.getURLValue(url));
            return true;
        } else {
            return false;
        }
    }

    private synchronized void clearLinkFiles() {
        final String linkExt = getLinkExt();
        // listFiles is used only to visit each entry: the filter deletes matching files, ignores
        // failed deletes and accepts nothing, so the result is discarded.
        new File(ActiveInstance.SHARED_FOLDER).listFiles(new FileFilter() {
            public boolean accept(File file) {
                if (file.getName().toLowerCase().endsWith(linkExt)) {
                    file.delete();
                }
                return false;
            }
        });
    }

    /**
     * Read on each call because the suffix depends on the current application id.
     */
    private static String getLinkExt() {
        return "." + ActiveInstance.getInstance().getCurrentApplicationId() + LINK_FILE_EXT;
    }

    public synchronized boolean isEmpty() {
        return links.isEmpty();
    }

    /**
     * Returns null on an empty queue rather than throwing.
     */
    public synchronized String pop() {
        if (links.isEmpty()) {
            return null;
        } else {
            return links.removeFirst();
        }
    }

    /**
     * Listeners are notified on the caller's thread while this monitor is held, so the link is
     * already queued and a listener may pop it from that thread.
     */
    public synchronized void addLink(String link) {
        Logger.getInstance().out("Add link " + link);
        links.add(link);
        fireLinkAdded();
    }

    public void addLinkAddedListener(LinkAddedListener listener) {
        listeners.add(listener);
    }

    public void removeLinkAddedListener(LinkAddedListener listener) {
        listeners.remove(listener);
    }

    private void fireLinkAdded() {
        for (LinkAddedListener listener : listeners) {
            listener.newLinkAdded();
        }
    }
    
    public interface LinkAddedListener {
        /**
         * Carries no link; implementations call pop to retrieve it.
         */
        void newLinkAdded();
    }
}
