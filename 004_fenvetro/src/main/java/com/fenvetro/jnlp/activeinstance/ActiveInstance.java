/*
 * Coordinates several running copies of the application through lock files in a shared folder
 * under the user's home directory. initalize turns tracking on and creates a lock file named by
 * the current millisecond time, holding an exclusive file lock on it. releaseLock unlocks and
 * deletes that file, and shutdown runs the listeners before doing so. getActiveInstances scans the
 * folder, deletes lock files no process holds, and returns the sorted ids, from which
 * isActiveApplication decides whether this copy's id is the newest. Mutable state is guarded by
 * the object's monitor.
 */
package com.fenvetro.jnlp.activeinstance;

import com.fenvetro.jnlp.utils.Logger;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActiveInstance {
	public static final String SHARED_FOLDER;
	private static final String LOCK_EXT = ".lock";
	private static final ActiveInstance instance;

	private File file;
	private FileLock lock;
    /**
     * -1 means no lock file is held; releaseLock resets it to this value.
     */
    private long currentIdx = -1;
    
	private FileChannel channel;
	private boolean initalized;
	private final List<ActionListener> shutdownListeners = new CopyOnWriteArrayList<ActionListener>();

	static {
		// The trailing separator lets updateLock append a file name directly.
		SHARED_FOLDER = System.getProperty("user.home") + System.getProperty("file.separator") + ".thinkorswim" + System.getProperty("file.separator");
		
		try {
			Logger.getInstance().out("ActiveInstance: SHARED_FOLDER is " + SHARED_FOLDER);
			File file = new File(SHARED_FOLDER);
			
			// mkdirs also returns false when the folder already exists, so false is only logged,
			// never treated as an error.
			boolean created = file.mkdirs();
			if(!created) {
				Logger.getInstance().out("ActiveInstance: SHARED_FOLDER is not created. Is exist? " + file.exists());
			} else {
				Logger.getInstance().out("ActiveInstance: SHARED_FOLDER is created.");
			}
		} catch(Throwable t) {
			Logger.getInstance().out("ActiveInstance: SHARED_FOLDER is NOT created. Exception:", t);
		}

		// Created last so SHARED_FOLDER is already assigned.
		instance = new ActiveInstance();
	}

	public static ActiveInstance getInstance() {
		return instance;
	}

	private ActiveInstance() {
	}

    public synchronized boolean isInitalized() {
        return initalized;
    }
    
	public void addShutdownListener(ActionListener listener) {
		shutdownListeners.add(listener);
	}
	
	public synchronized void shutdown() {
		for(ActionListener al : shutdownListeners) {
			al.actionPerformed(null);
		}
		releaseLock();
		initalized = false;	
	}
	
    public synchronized void initalize() {
        if(initalized) {
            return;
        }
        // Set before updateLock, which returns early while the flag is false.
        initalized = true;
        updateLock();
    }
    
	synchronized void updateLock() {
	    if(!initalized) {
	        return;
	    }
	    // Dropping the previous file first keeps at most one lock file per process.
	    releaseLock();
		try {
		    currentIdx = System.currentTimeMillis();
			// For example, id 12345 gives the file "12345.lock" in the shared folder.
			file = new File(SHARED_FOLDER + currentIdx  + LOCK_EXT);
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			channel = raf.getChannel();
			// tryLock returns null rather than waiting when another program holds the lock.
			lock = channel.tryLock();
		} catch (IOException e) {
			e.printStackTrace();
			lock = null;
		}
	}

	public synchronized void releaseLock() {
        if(!initalized) {
            return;
        }
	    // The finally block clears every field even if a cleanup step throws, so a later
	    // updateLock starts fresh.
	    if (lock != null) {
	    	try {
	        	try {
	        		lock.release();
	        	} catch(Throwable t) {
	        		
	        	}
	    		if(channel != null) {
	    			try {
	    				channel.close();
	    			} catch(Throwable t) {
	    				
	    			}
	    		}
	    		// Deleted only after unlocking and closing, so no open handle remains on the file.
	    		if(file != null) {
	    			file.delete();
	    		}
	    	} catch(Throwable t) {
	    		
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
	 * Checks whether this application holds the most recent lock
	 * among the active applications.
	 */
	public boolean isActiveApplication() {
        synchronized(this) {
            if(!initalized) {
                return false;
            }
        }
        // Scanned outside this object's own block, although getActiveInstances takes the same
        // monitor itself.
        long[] apps = getActiveInstances();
        synchronized(this) {
            // The largest id is the newest lock, so an empty list or an older id yields false.
            return apps.length > 0 && apps[apps.length-1] == currentIdx;
        }
	}

	/**
	 * Returns sorted array of ids of currently active applications.
	 * Lock files that can be deleted are stale and are skipped.
	 */
    public synchronized long[] getActiveInstances() {
        try {
            File[] files = new File(SHARED_FOLDER).listFiles(new FileFilter() {
			    @Override
			    public boolean accept(File file) {
			        if (!file.getName().toLowerCase().endsWith(LOCK_EXT)) {
			            return false;
			        }
			        // Our own file is kept without a stale check, which would otherwise try to
			        // lock it again.
			        if (ActiveInstance.this.file != null && file.getName().equals(ActiveInstance.this.file.getName())) {
			            return true;
			        }
			        // A file is dropped only when it is stale and the delete succeeds; a stale
			        // file that cannot be deleted still counts.
			        return !(isStaleLock(file) && file.delete());
			    }
			});
	        if (files != null) {
	            long[] locks = new long[files.length];
	            for (int i = 0; i < files.length; i++) {
	                String fileName = files[i].getName();
	                // The id is the name before the first dot; a non-numeric name throws, is
	                // caught below, and the result is empty.
	                locks[i] = Long.parseLong(fileName.substring(0, fileName.indexOf('.')));
	            }
	            // Ascending order puts the newest id last.
	            Arrays.sort(locks);
	            return locks;
	        }
        } catch(Throwable t) {
        	Logger.getInstance().out("getActiveInstances() fails, listFiles throws exception", t);
        }
        // Reached both when listFiles returns null and after an exception.
        Logger.getInstance().debug("getActiveInstances() fails, listFiles returns null");
        return new long[]{};
    }

    /**
     * A file is stale when an exclusive lock can be taken, so no process holds it; the test lock
     * is released at once, and an overlap within this JVM or an I/O error counts as held.
     */
    private static boolean isStaleLock(File f) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "rw");
            FileLock l = raf.getChannel().tryLock();
            if (l == null) {
                return false;
            }
            l.release();
            return true;
        } catch (OverlappingFileLockException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
