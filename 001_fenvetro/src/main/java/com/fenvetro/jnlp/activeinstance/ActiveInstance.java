/*
 * Marks each running instance with a locked file named by a millisecond timestamp in a folder
 * under the user's home, so instances can see which others are alive and which one was updated
 * last. A static block creates the folder, and one shared object is handed out by getInstance.
 * Locking starts only after initialize: updateLock replaces the file, releaseLock deletes it, and
 * getActiveInstances removes files that no process holds and returns the remaining timestamps
 * sorted.
 */
package com.fenvetro.jnlp.activeinstance;

import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.SanitizeUtil;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks running application instances by means of lock files in a shared folder.
 * Each instance holds a lock file named after the time it was last updated.
 */
public class ActiveInstance {

    private static File sharedFolder;
    private static final String SHARED_FOLDER_NAME = ".thinkorswim";

    private static final String LOCK_EXT = ".lock";

    static void setSharedFolder() throws IllegalArgumentException {
        String sharedFolderPath = System.getProperty("user.home") + System.getProperty("file.separator") + SHARED_FOLDER_NAME;
        SanitizeUtil.ensureSafeFilePath(sharedFolderPath, System.getProperty("user.home"));
        createSharedFolder();
    }

    private static void createSharedFolder() {
        String sharedFolderPath = System.getProperty("user.home") + System.getProperty("file.separator") + SHARED_FOLDER_NAME;
        Logger.getInstance().out("ActiveInstance: SHARED_FOLDER is " + sharedFolderPath);
        sharedFolder = new File(sharedFolderPath);

        // mkdirs also returns false when the folder already exists, which is why the log reports
        // exists().
        if (!sharedFolder.mkdirs()) {
            Logger.getInstance().out("ActiveInstance: SHARED_FOLDER is not created. Is exist? " + sharedFolder.exists());
        } else {
            Logger.getInstance().out("ActiveInstance: SHARED_FOLDER is created.");
        }
    }

    static {
        try {
            setSharedFolder();
        } catch (Throwable e) {
            // When the path check fails with a message containing "valid path", the folder is
            // still created at the same location.
            if (e.getMessage().contains("valid path")) {
                createSharedFolder();
            } else {
                Logger.getInstance().out("ActiveInstance: SHARED_FOLDER is NOT created. Exception:", e);
            }
        }
    }

    /**
     * Timestamp in the current lock file's name, or -1 while no lock is held.
     */
    private long currentIdx = -1;
    private FileChannel channel;
    private FileLock lock;
    private File file;

    private static final ActiveInstance instance;

    static {
        instance = new ActiveInstance();
    }

    private boolean initialized;
    /**
     * Copy-on-write lets listeners be added while shutdown iterates over a snapshot.
     */
    private final List<ActionListener> shutdownListeners = new CopyOnWriteArrayList<ActionListener>();

    private ActiveInstance() {
    }

    public String getSharedFolderPath() {
        return sharedFolder.getPath() + System.getProperty("file.separator");
    }

    public static ActiveInstance getInstance() {
        return instance;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public void addShutdownListener(ActionListener listener) {
        shutdownListeners.add(listener);
    }

    public synchronized void shutdown() {
        for (ActionListener al : shutdownListeners) {
            // Listeners run before the lock file is released and receive a null event.
            al.actionPerformed(null);
        }
        releaseLock();
        initialized = false;
    }

    public synchronized void initialize() {
        // Repeated calls do nothing until shutdown clears the flag.
        if (initialized)
            return;
        initialized = true;
        updateLock();
    }

    /**
     * This method is called on each application window focus gained.
     */
    synchronized void updateLock() {
        if (!initialized) {
            return;
        }

        // Any lock still held is released and its file deleted before a new one is made.
        releaseLock();

        try {
            // A later update gives a larger name, e.g. 2500.lock after 1000.lock, which is what
            // makes the last sorted entry the most recent.
            currentIdx = System.currentTimeMillis();
            String pathName = getSharedFolderPath() + currentIdx + LOCK_EXT;
            file = new File(pathName);
            RandomAccessFile raf = new RandomAccessFile(file, "rw");

            channel = raf.getChannel();
            // tryLock returns null instead of blocking when another process already holds a lock
            // on the file.
            lock = channel.tryLock();
        } catch (IOException e) {
            e.printStackTrace();
            lock = null;
        }
    }

    public synchronized void releaseLock() {
        if (!initialized) {
            return;
        }
        if (lock != null) {
            // The fields are reset in finally even if releasing, closing or deleting fails.
            try {
                try {
                    lock.release();
                } catch (Throwable ignored) {
                }
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (Throwable ignored) {
                    }
                }
                if (file != null) {
                    file.delete();
                }
            } catch (Throwable ignored) {
            } finally {
                lock = null;
                channel = null;
                file = null;
                currentIdx = -1;
            }
        }
    }

    public synchronized long getCurrentApplicationId() {
        return currentIdx;
    }

    /**
     * Returns true if this instance is the most recent started active instance
     *
     * @return boolean true if this instance is the most recent started active instance
     */
    public boolean isActiveApplication() {
        synchronized (this) {
            if (!initialized) {
                return false;
            }
        }
        long[] apps = getActiveInstances();
        synchronized (this) {
            // After sorting the newest timestamp is last: with [1000, 2500] only the instance
            // whose currentIdx is 2500 is active, and an empty list gives false.
            return apps.length > 0 && apps[apps.length - 1] == currentIdx;
        }
    }

    private static boolean isLockedByOtherProcess(File lockFile) {
        // A null lock means another process holds the file; failing to open it counts as not
        // locked, so the caller may delete it.
        try (FileChannel fileChannel = FileChannel.open(lockFile.toPath(), StandardOpenOption.WRITE);
             FileLock fileLock = fileChannel.tryLock()) {
            return fileLock == null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the list of locks sorted by time from earliest to latest
     */
    public synchronized long[] getActiveInstances() {
        try {
            File[] files = new File(getSharedFolderPath()).listFiles(new FileFilter() {
                // The instance's own file is matched first because tryLock on a lock this JVM
                // already holds throws OverlappingFileLockException instead of returning null.
                public boolean accept(File file) {
                    // lock files that can be deleted are stale and get removed; the rest are kept
                    // (on Linux a held lock file can be deleted too: ours and those locked by another process are kept)
                    return file.getName().toLowerCase().endsWith(LOCK_EXT)
                            && (file.equals(ActiveInstance.this.file) || isLockedByOtherProcess(file) || !file.delete());
                }
            });
            if (files != null) {
                long[] locks = new long[files.length];

                for (int i = 0; i < files.length; i++) {
                    String fileName = files[i].getName();
                    // The name up to the first dot is parsed, so 1000.lock gives 1000; a name that
                    // is not a number throws, and the catch below leads to an empty array.
                    locks[i] = Long.parseLong(fileName.substring(0, fileName.indexOf('.')));
                }
                Arrays.sort(locks);
                return locks;
            }
        } catch (Throwable e) {
            Logger.getInstance().out("getActiveInstances() fails, listFiles throws exception", e);
        }
        // Reached both when listFiles returns null and after a caught exception.
        Logger.getInstance().debug("getActiveInstances() fails, listFiles returns null");
        return new long[0];
    }
}
