/*
 * Tracks each module's loading state as a string, the set of modules whose download finished
 * without error, and a listener set per module, all in concurrent collections that worker threads
 * can update. State changes and completions reach each module's listeners through
 * SwingUtilities.invokeLater, so most listener callbacks run on the Swing event thread. One shared
 * registry is exposed as INSTANCE.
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
 * Contains information about status of modules loading (download and extraction). Also
 * provides possibility to add listeners to module state changes.
 */
public class ModuleRegistry {

	public static final ModuleRegistry INSTANCE = new ModuleRegistry();

	private static final Logger log = Logger.getInstance();

	// thread safe maps
	private final ConcurrentMap<Module, String> states = new ConcurrentHashMap<Module, String>();
	private final ConcurrentMap<Module, Long> totalDownloadUnits = new ConcurrentHashMap<Module, Long>();
	private final ConcurrentMap<Module, Long> downloadedUnits = new ConcurrentHashMap<Module, Long>();

	private final Set<Module> downloadedModules = new CopyOnWriteArraySet<Module>();
	private final ConcurrentMap<Module, Set<ModuleManagerListener>> listenersByModule = new ConcurrentHashMap<Module, Set<ModuleManagerListener>>();

	public String getCurrentState(Module module) {
		String result = states.get(module);

		// Unknown or reset modules yield an empty string rather than null.
		return result == null ? "" : result;
	}

	public void setCurrentState(final Module module, final String state) {
		log.out(String.format("%s: %s", module, state));
		states.put(module, state);
		// Each listener receives the state captured by this call, not whatever the map holds when
		// the event thread later runs the task.
		for (final ModuleManagerListener listener : getListenersSnapshot(module))
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					listener.setProgressStage(state);
				}
			});
	}

	public boolean isDownloaded(Module moduleName) {
		return downloadedModules.contains(moduleName);
	}

	public void finishDownload(final Module module, final Throwable e) {
		// Only the first successful finish marks the module and overwrites its state. A repeated
		// finish, or one with an error, leaves both as they are, but listeners are still notified
		// below.
		if (e == null && !isDownloaded(module)) {
			downloadedModules.add(module);
			String message = String.format("Module '%s' is up-to-date", module);
			states.put(module, message);
			log.out(message);
		}
		for (final ModuleManagerListener listener : getListenersSnapshot(module))
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					listener.updateFinished(e);
				}
			});
		// After a success the listener set is dropped, so listeners must be added again after
		// reset. After a failure they stay registered.
		if (e == null)
			listenersByModule.remove(module);
	}

	public void reset(Module module) {
		states.remove(module);
		totalDownloadUnits.remove(module);
		downloadedUnits.remove(module);
		downloadedModules.remove(module);
	}

	public boolean addListener(final Module module, final ModuleManagerListener listener) {
		// The containsKey check is only a shortcut. putIfAbsent decides between racing callers,
		// and get then returns whichever set won.
		if (!listenersByModule.containsKey(module))
			listenersByModule.putIfAbsent(module, new CopyOnWriteArraySet<ModuleManagerListener>());
		// A late listener is brought up to date. For a finished module, updateFinished(null) is
		// called at once on the caller's thread. Otherwise the current state, if there is one, is
		// read again when the event thread runs.
		boolean result = listenersByModule.get(module).add(listener);
		// invoke actual for new listener
		if (downloadedModules.contains(module))
			listener.updateFinished(null);
		else if (states.containsKey(module))
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					String state = states.get(module);
					if (state != null)
						listener.setProgressStage(state);
				}
			});
		return result;
	}

	public boolean removeListener(Module module, final ModuleManagerListener listener) {
		Set<ModuleManagerListener> listeners = listenersByModule.get(module);
		if (listeners == null)
			return false;
		else
			return listeners.remove(listener);
	}

	private Set<ModuleManagerListener> getListenersSnapshot(Module module) {
		Set<ModuleManagerListener> listeners = listenersByModule.get(module);
		// Modules without listeners yield an empty set, so the notification loops do nothing.
		return listeners != null ? listeners : Collections.<ModuleManagerListener>emptySet();
	}
}
