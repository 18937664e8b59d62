/*
 * Keeps a first-in, first-out queue of shared-configuration links that callers drain with popLink
 * or popLinkAndName, telling registered listeners after each addition. In the USERGUI module the
 * single instance also deletes stale link files, then runs a background thread that polls the
 * shared folder and turns each matching link file into a queued link. On Mac it also queues links
 * that arrive as TOSSC open-URI events. The polling thread stops when the active instance reports
 * shutdown.
 */
package com.fenvetro.jnlp.sharedconfig;

import com.fenvetro.jnlp.CurrentModuleUtils;
import com.fenvetro.jnlp.activeinstance.ActiveInstance;
import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformProtocol;
import com.fenvetro.jnlp.platform.listener.PlatformOpenURIEventListener;
import com.fenvetro.jnlp.platform.listener.event.PlatformOpenURIEvent;
import com.fenvetro.jnlp.settings.UIModule;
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

    /**
     * Created lazily by getInstance under the class lock, so at most one manager exists.
     */
    private static SharedConfigurationManager instance;    
    
    static final String LINK_FILE_EXT = ".link";
    /**
     * Pause in milliseconds between two scans of the shared folder.
     */
    private static final int FILE_CHECK_INTERVAL = 200;

    /**
     * Pending links, oldest first; guarded by this manager's monitor through its synchronized
     * methods.
     */
    private final LinkedList<LinkAndSharedName> links = new LinkedList<LinkAndSharedName>();

    /**
     * Names of link files that could not be deleted; skipping them keeps one file from being
     * queued again on every scan. Read and written only by the observer thread.
     */
    private final Set<String> ignoredFiles = new HashSet<String>();

    // Listeners
    private final List<LinkAddedListener> listeners = new CopyOnWriteArrayList<LinkAddedListener>();

    /**
     * Polls the shared folder for link files
     */
    private Thread observerThread;
    
    /**
     * Outside the USERGUI module no thread or listener is set up, so the queue fills only through
     * direct addLink calls.
     */
    private SharedConfigurationManager() {
        if (CurrentModuleUtils.getCurrentModule() == UIModule.USERGUI) {
            observerThread = new Thread(new Runnable() {
                
                @Override
                public void run() {
                    while (!Thread.interrupted()) {
                        // Until the active instance is initialized, nothing is scanned and the
                        // loop only sleeps.
                        if (ActiveInstance.getInstance().isInitialized()) {
                            try {
                                File [] linkFiles = new File(ActiveInstance.getInstance().getSharedFolderPath()).listFiles(new FilenameFilter() {
                                    
                                    @Override
                                    public boolean accept(File dir, String name) {
                                        // Matches names ending in the per-application extension,
                                        // for example ".7.link" when the application id is 7.
                                        return name.toLowerCase().endsWith(getLinkExt()) && !ignoredFiles.contains(name);
                                    }
                                });
                                // listFiles returns null when the path is not a readable
                                // directory; the thread then ends for good and no more files are
                                // picked up.
                                if (linkFiles == null) {
                                    Logger.getInstance().out("SharedConfigurationManager thread failed to list directory. Thread stopped.");
                                    return;
                                }
                                for (File linkFile : linkFiles) {
                                    String name = linkFile.getName();
                                    // Strips the extension to get the link, for example
                                    // "foo.7.link" becomes "foo".
                                    String linkName = name.substring(0, name.length() - getLinkExt().length());
                                    addLink(linkName);
                                    Logger.getInstance().out("Found link " + linkName);

                                    // Deleting the file marks it as consumed; if that fails, the
                                    // name is ignored from now on and removal is retried when the
                                    // JVM exits.
                                    if (!linkFile.delete()) {
                                        ignoredFiles.add(name);
                                        linkFile.deleteOnExit();
                                    }
                                }
                            } catch (Throwable ex) {
                                // Any failure during a scan ends polling permanently rather than
                                // retrying.
                                Logger.getInstance().out("SharedConfigurationManager thread failed to list directory. Thread stopped. Exception: ", ex);
                                return;
                            }
                        }
                        try {
                            Thread.sleep(FILE_CHECK_INTERVAL);
                        } catch (InterruptedException ex) {
                            // Restore interrupt status so the polling loop ends
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }, getClass().getSimpleName());            
            // Start file poll thread
            clearLinkFiles();
            // Stale link files are removed before the thread starts, so only files written after
            // startup are queued.
            Logger.getInstance().out("Starting observer");
            observerThread.start();
            if (Platform.getInstance().getOsType() == OsType.MAC) {
                // Receive links from Sharing Center build
                try {
                    // Failure here is only logged, and file polling keeps working without URI
                    // events.
                    Platform.getInstance().addOpenURIEventListener(this);
                } catch (Throwable e) {
                    Logger.getInstance().out("Failed to add OpenURIEventListener on Mac", e);
                }
            }
            ActiveInstance.getInstance().addShutdownListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The loop's interrupted check, or the interrupt restored after sleep, then
                    // ends the polling thread.
                    observerThread.interrupt();
                }
            });
        }
    }

    /**
     * The first call in USERGUI reads the shared folder path at once, so ActiveInstance must be
     * able to provide it by then.
     */
    public static synchronized SharedConfigurationManager getInstance() {
        if (instance == null) {
            instance = new SharedConfigurationManager();
        }
        return instance;
    }
    
    @Override
    public synchronized boolean platformOpenURIPerformed(PlatformOpenURIEvent event) {
        String url = event.getURI().toString();
        if (PlatformProtocol.TOSSC.accept(url)) {
            addLinkFromSharingCenter(PlatformProtocol.TOSSC.getURLValue(url));
            return true;
        }
        return false;
    }
    
    private synchronized void clearLinkFiles() {
        final String linkExt = getLinkExt();
        // The filter is used only for its side effect: it deletes each matching file and always
        // returns false, so the returned array is empty and discarded.
        new File(ActiveInstance.getInstance().getSharedFolderPath()).listFiles(new FileFilter() {
            
            @Override
            public boolean accept(File file) {
                if (file.getName().toLowerCase().endsWith(linkExt)) {
                    file.delete();
                }
                return false;
            }
        });
    }
   
    /**
     * Rebuilt on every call from the current application id, so the id must be available whenever
     * files are scanned or cleared.
     */
    private static String getLinkExt() {
        return "." + ActiveInstance.getInstance().getCurrentApplicationId() + LINK_FILE_EXT;
    }
    
    public synchronized boolean isEmpty() {
        return links.isEmpty();
    }
    
    /**
     * Returns null when nothing is queued. Otherwise it removes the oldest entry and returns only
     * its link.
     */
    public synchronized String popLink() {
        LinkAndSharedName linkAndName = popLinkAndName();
        if (linkAndName != null) {
            return linkAndName.getLink();
        }
        return null;        
    }

    public synchronized LinkAndSharedName popLinkAndName() {
        if (links.isEmpty()) {
            return null;
        }
        return links.removeFirst();
    }
    
    private synchronized void addLinkFromSharingCenter(String arg) {
        addLink(arg, null, false, 0, true);
    }

    /**
     * overwrite must not be null, because it is unboxed to boolean when the entry is built.
     */
    public synchronized void addLink(String link, String name, Boolean overwrite, int scriptQuoteIndex) {
        addLink(link, name, overwrite, scriptQuoteIndex, false);
    }

    public synchronized void addLink(String arg) {
        addLink(arg, null, false, 0, false);
    }

    public synchronized void addLink(String link, String name, Boolean overwrite, int scriptQuoteIndex, boolean fromSharingCenter) {
        // Every caller's values are written to the log, including null name and overwrite values.
        Logger.getInstance().out("Add link:" + link + " name:" + name + " overwrite:" + overwrite +
            " scriptQuoteIndex " + scriptQuoteIndex + " fromSharingCenter:" + fromSharingCenter);
        
        links.add(new LinkAndSharedName(link, name, overwrite, scriptQuoteIndex, fromSharingCenter));
        // Listeners run on the adding thread while this manager's lock is held, so a listener may
        // safely call popLink right away.
        fireLinkAdded();
    }
    
    public void addLinkAddedListener(LinkAddedListener listener) {
        listeners.add(listener);
    }

    public void removeLinkAddedListener(LinkAddedListener listener) {
        listeners.remove(listener);
    }

    /**
     * The copy-on-write list lets listeners be added or removed while a notification is running.
     */
    private void fireLinkAdded() {
        for (LinkAddedListener listener : listeners) {
            listener.newLinkAdded();
        }        
    }
    
    public interface LinkAddedListener {
        void newLinkAdded();
    }
    
    /**
     * Immutable entry holding one queued link and the options it was added with.
     */
    public static class LinkAndSharedName {
        private final String link;
        private final String name;
        private final boolean overwrite;
        private final int scriptQuoteIndex;
        private final boolean fromSharingCenter;

        LinkAndSharedName(String link, String name, boolean overwrite, int scriptQuoteIndex, boolean fromSharingCenter) {
            this.link = link;
            this.name = name;
            this.overwrite = overwrite;
            this.scriptQuoteIndex = scriptQuoteIndex;
            this.fromSharingCenter = fromSharingCenter;
        }

        public String getLink() {
            return link;
        }

        public String getName() {
            return name;
        }
        
        public boolean getOverwrite() {
            return overwrite;
        }
        
        public int getScriptQuoteIndex() {
            return scriptQuoteIndex;
        }

        public boolean isFromSharingCenter() {
            return fromSharingCenter;
        }
    }
}
