/*
 * Holds per-module update progress in concurrent maps shared by downloader threads and UI
 * listeners through the single INSTANCE: stage text, total and downloaded units, and whether the
 * download finished. Each setter stores the value first and then posts the change to the module's
 * listeners on the Swing event thread. addListener replays whatever is already known, so a
 * listener attached mid-download catches up. A successful finishDownload drops the module's
 * listeners, while reset clears only stored progress.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.settings.Module;
import com.fenvetro.jnlp.utils.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.SwingUtilities;

/**
 * Tracks the overall progress of each modules update.
 * Module states, download progress is saved in different maps.
 * Each module also has registered listener for its current process.
 * Registry checks module state during registration of listener
 * and notifies listener on the event dispatch thread when module state changed.
 *
 */
public class ModuleRegistry {
    public static final ModuleRegistry INSTANCE = new ModuleRegistry();

    private static final Logger log = Logger.getInstance();

    private final ConcurrentMap<Module, String> states = new ConcurrentHashMap<>();
    private final ConcurrentMap<Module, Long> totalDownloadUnits  = new ConcurrentHashMap<>();
    private final ConcurrentMap<Module, Long> downloadedUnits  = new ConcurrentHashMap<>();
    private final Set<Module> downloadedModules = new CopyOnWriteArraySet<>();
    private final ConcurrentMap<Module, Set<ModuleManagerListener>> listenersByModule  = new ConcurrentHashMap<>();

    public String getCurrentState(Module module) {
        String result = states.get(module);
        // Unknown modules read as an empty stage rather than null.
        return result == null ? "" : result;
    }

    public void setCurrentState(Module module, final String state) {
        log.out(String.format("%s: %s", module, state));
        states.put(module, state);
        // Listener sets are copy-on-write, so listeners may be added or removed during this loop.
        // Each callback is queued with the captured state value.
        for (final ModuleManagerListener listener : getListenersSnapshot(module)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    listener.setProgressStage(state);
                }
            });
        }
    }

    public long getTotalDownloadUnits(Module module) {
        Long result = totalDownloadUnits.get(module);
        // -1 means the total is not known yet, unlike downloaded units, which default to 0.
        return result == null ? -1 : result;
    }

    public void setTotalDownloadUnits(Module module, final long unitsNumber) {
        totalDownloadUnits.put(module, unitsNumber);
        for (final ModuleManagerListener listener : getListenersSnapshot(module)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    listener.setTargetProgress(unitsNumber);
                }
            });
        }
    }
    
    public long getDownloadedUnitsNumber(Module module) {
        Long result = downloadedUnits.get(module);
        return result == null ? 0 : result;
    }

    public void setDownloadedUnitsNumber(Module module, final long sizeInBytes) {
        downloadedUnits.put(module, sizeInBytes);
        for (final ModuleManagerListener listener : getListenersSnapshot(module)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    listener.setActualProgress(sizeInBytes);
                }
            });
        }
    }

    public boolean isDownloaded(Module moduleName) {
        return downloadedModules.contains(moduleName);
    }

    public void finishDownload(Module module, final Throwable e) {
        // Only the first successful finish marks the module downloaded and overwrites its stage. A
        // repeated finish or a failure leaves stored state alone but still notifies listeners.
        if (e == null && !isDownloaded(module)) {
            downloadedModules.add(module);
            String message = String.format("Module '%s' is up-to-date", module);
            states.put(module, message);
            log.out(message);
        }

        for (final ModuleManagerListener listener : getListenersSnapshot(module)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    listener.updateFinished(e);
                }
            });
        }
        // After a failure, listeners stay registered. After success they are dropped, and later
        // addListener calls get updateFinished at once through the downloaded flag.
        if(e == null) {
            listenersByModule.remove(module);
        }

    }

    /**
     * Listeners are not touched here, so existing ones keep receiving updates for the next run.
     */
    public void reset(Module module) {
        states.remove(module);
        totalDownloadUnits.remove(module);
        downloadedUnits.remove(module);
        downloadedModules.remove(module);
    }

    public boolean addListener(final Module module, final ModuleManagerListener listener) {
        // putIfAbsent settles the case of two threads registering a module's first listener
        // together, so both listeners land in the same set.
        if(!listenersByModule.containsKey(module)) {
            listenersByModule.putIfAbsent(module, new CopyOnWriteArraySet<ModuleManagerListener>());
        }
        boolean result = listenersByModule.get(module).add(listener);

        // For an already downloaded module, the listener is told immediately on the calling thread
        // rather than through invokeLater, and no progress is replayed.
        if (downloadedModules.contains(module)) {
            listener.updateFinished(null);
            return result;
        }

        // Init listener with old data if some has been established
        if(states.containsKey(module)) {
            // Replay reads the map again on the event thread, so it sends the latest value and
            // skips the call if reset removed the value meanwhile.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    String state = states.get(module);
                    if(state != null) {
                        listener.setProgressStage(state);
                    }
                }
            });
        }
        if(totalDownloadUnits.containsKey(module)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    Long total = totalDownloadUnits.get(module);
                    if(total != null) {
                        listener.setTargetProgress(total);
                    }
                }
            });
        }
        if(downloadedUnits.containsKey(module)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    Long downloaded = downloadedUnits.get(module);
                    if(downloaded != null) {
                        listener.setActualProgress(downloaded);
                    }
                }
            });
        }

        return result;
    }

    public boolean removeListener(Module module, ModuleManagerListener listener) {
        Set<ModuleManagerListener> listeners =
            listenersByModule.get(module);

        if(listeners == null) {
            return false;
        }
        // Returns false when the module has no listener set or the listener was not in it.
        return listeners.remove(listener);
    }

    private Set<ModuleManagerListener> getListenersSnapshot(Module module) {
        Set<ModuleManagerListener> listeners = listenersByModule.get(module);
        // Returns the live set, not a copy; copy-on-write iteration is what lets callers treat it
        // as a snapshot.
        return listeners != null ? listeners : Collections.<ModuleManagerListener>emptySet();
    }
}
