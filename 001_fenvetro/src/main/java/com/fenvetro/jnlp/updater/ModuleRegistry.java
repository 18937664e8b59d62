/*
 * Tracks per-module download status in a process-wide singleton and passes state changes to
 * listeners registered for each module. setCurrentState records a progress message and forwards it
 * to each listener through listenerHandler, which by default queues the call on the Swing event
 * thread. finishDownload marks a module downloaded on success, notifies listeners with the
 * outcome, and drops the module's listener set only when there was no error. The maps and sets are
 * concurrent collections, so they can be read and written from several threads.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.utils.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

public class ModuleRegistry {

    public static final ModuleRegistry INSTANCE = new ModuleRegistry();
    private static final Logger log = Logger.getInstance();

    private final ConcurrentMap<UIModule, String> states = new ConcurrentHashMap<>();
    private final ConcurrentMap<UIModule, Long> totalDownloadUnits = new ConcurrentHashMap<>();
    private final ConcurrentMap<UIModule, Long> downloadedUnits = new ConcurrentHashMap<>();

    private final Set<UIModule> downloadedModules = new CopyOnWriteArraySet<>();

    private final ConcurrentMap<UIModule, Set<ModuleManagerListener>> listenersByModule = new ConcurrentHashMap<>();
    /**
     * Runs each queued listener callback; setListenerHandler can swap it, for example for a runner
     * that calls directly.
     */
    private Consumer<Runnable> listenerHandler = SwingUtilities::invokeLater;

    public String getCurrentState(UIModule module) {
        String result = states.get(module);
        // A module with no recorded state yields an empty string rather than null.
        return result == null ? "" : result;
    }

    public void setCurrentState(UIModule module, String state) {
        log.out(String.format("%s: %s", module, state));
        states.put(module, state);
        for (ModuleManagerListener listener : getListenersSnapshot(module))
            listenerHandler.accept(() -> listener.setProgressStage(state));
    }

    public boolean isDownloaded(UIModule moduleName) {
        return downloadedModules.contains(moduleName);
    }

    public void finishDownload(UIModule module, Throwable e) {
        // Only the first successful finish records the up-to-date message; a repeated success or
        // any failure leaves the state as it was.
        if (e == null && !isDownloaded(module)) {
            downloadedModules.add(module);

            String message = String.format("Module '%s' is up-to-date", module);
            states.put(module, message);
            log.out(message);
        }
        for (ModuleManagerListener listener : getListenersSnapshot(module))
            listenerHandler.accept(() -> listener.updateFinished(e));
        // After a failure the listeners stay registered, so they also receive events from a later
        // attempt on the same module.
        if (e == null)
            listenersByModule.remove(module);
    }

    /**
     * Forgets all progress and the downloaded flag, but listeners stay registered.
     */
    public void reset(UIModule module) {
        states.remove(module);
        totalDownloadUnits.remove(module);
        downloadedUnits.remove(module);
        downloadedModules.remove(module);
    }

    /**
     * Adds listener for the module. If the module is already downloaded, the listener is notified at once.
     *
     * @param listener listener object
     * @return true if this object wasn't added before, false otherwise
     */
    public boolean addListener(UIModule module, ModuleManagerListener listener) {
        listenersByModule.computeIfAbsent(module,
                module1 -> new CopyOnWriteArraySet<>());
        boolean result = listenersByModule.get(module).add(listener);

        boolean upToDate = downloadedModules.contains(module);
        // The listener of an already downloaded module is told at once on the calling thread, not
        // through listenerHandler, and gets no state message.
        if (upToDate) {
            listener.updateFinished(null);
            return result;
        }
        if (states.containsKey(module))
            listenerHandler.accept(() -> {
                String state = states.get(module);
                if (state != null)
                    listener.setProgressStage(state);
            });
        return result;
    }

    public boolean removeListener(UIModule module, ModuleManagerListener listener) {
        Set<ModuleManagerListener> listeners = listenersByModule.get(module);
        if (listeners == null)
            return false;
        return listeners.remove(listener);
    }

    /**
     * Returns the live copy-on-write set, whose iteration is not disturbed by concurrent adds or
     * removes, or an empty set when none is registered.
     */
    private Set<ModuleManagerListener> getListenersSnapshot(UIModule module) {
        Set<ModuleManagerListener> listeners = listenersByModule.get(module);
        return listeners != null ?
                listeners :
                Collections.emptySet();
    }

    public void setListenerHandler(Consumer<Runnable> handler) {
        listenerHandler = handler;
    }
}
