/*
 * Detects the current operating system once, builds the matching Platform subclass as a shared
 * singleton, and gives it OS-specific helpers plus hardware facts gathered at construction.
 * Subclasses supply a CommandHelper and hardware collectors; the base class uses that helper to
 * integrate with the desktop, update the bundled JRE, roll back, clean up and restart. Those
 * update, rollback and restart paths log a command, start a separate Java or executable process,
 * then halt this JVM at once. Open-URI events from the OS reach registered listeners, and events
 * no listener accepts are queued until one is added. Listener and icon methods synchronize on the
 * instance.
 */
package com.fenvetro.jnlp.platform;

import com.fenvetro.jnlp.activeinstance.ActiveInstance;
import com.fenvetro.jnlp.platform.command.CommandHelper;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.platform.impl.unix.linux.LinuxPlatform;
import com.fenvetro.jnlp.platform.impl.unix.mac.MacPlatform;
import com.fenvetro.jnlp.platform.impl.unknown.UnknownPlatform;
import com.fenvetro.jnlp.platform.impl.windows.WindowsPlatform;
import com.fenvetro.jnlp.platform.listener.PlatformOpenURIEventListener;
import com.fenvetro.jnlp.platform.listener.event.PlatformOpenURIEvent;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.OsTypeProvider;

import java.awt.Image;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;

/**
 * Platform class is a base class to provide platform dependent actions
 */
public abstract class Platform {
	/**
	 * Built during class initialization, so every getInstance call returns the same object and the
	 * OS is detected only once per JVM.
	 */
	private static final Platform instance = buildPlatform();

	/**
	 * Prefix shared by updateInstallation, which names its temporary JRE directory with it, and
	 * cleanup, which deletes sibling directories that start with it.
	 */
	private final static String TMP = "tmp."; //$NON-NLS-1$

	protected final OsType osType;
	protected final PlatformBitness osBitness;
	protected final CPUInfo cpuInfo;
	protected final GPUInfo gpuInfo;
	protected final NetworkInfo networkInfo;
	protected final RAMInfo ramInfo;
	protected final PlatformBitness jreBitness;
	protected final CommandHelper commandHelper;

	/**
	 * Copy-on-write lets fireOpenURIEventListeners iterate while addOpenURIEventListener appends.
	 */
	private final List<PlatformOpenURIEventListener> openURIEventListeners = new CopyOnWriteArrayList<>();
	/**
	 * Events that no listener accepted; a plain LinkedList because every access happens inside a
	 * method synchronized on this instance.
	 */
	private final List<PlatformOpenURIEvent> unprocessedPlatformOpenURIEvents = new LinkedList<>();

	/**
	 * Runs inside buildPlatform through the subclass constructor; bitness is resolved before
	 * hardware collection, and the command helper is built first so later steps can use it.
	 */
	protected Platform(final OsType osType) {
		this.osType = osType;
		this.commandHelper = buildCommandHelper();
		this.osBitness = determineOSBitness();
		this.jreBitness = determineJREBitness();
		// Start every hardware field at UNKNOWN so a failed collector leaves a usable value
		// instead of null.
		CPUInfo cpuTmp = CPUInfo.UNKNOWN;
		GPUInfo gpuTmp = GPUInfo.UNKNOWN;
		NetworkInfo networkTmp = NetworkInfo.UNKNOWN;
		RAMInfo ramTmp = RAMInfo.UNKNOWN;
		// Collectors run in order inside one try, so if one throws, the earlier results are kept
		// and the later ones stay UNKNOWN; for example a SocketException from collectNetworkInfo
		// keeps CPU and GPU data but leaves network and RAM unknown.
		try {
			cpuTmp = collectCPUInfo();
			gpuTmp = collectGPUInfo();
			networkTmp = collectNetworkInfo();
			ramTmp = collectRAMInfo();
		} catch (Exception ex) {
			Logger.getInstance().out("Cannot collect hardware info due to exception", ex);
		}
		this.cpuInfo = cpuTmp;
		this.gpuInfo = gpuTmp;
		this.networkInfo = networkTmp;
		this.ramInfo = ramTmp;
	}

	public static Platform getInstance() {
		return instance;
	}

	/**
	 * Chooses the subclass for WINDOWS, MAC or LINUX; a null type or any other OsType value leaves
	 * platform null and falls back to UnknownPlatform, so the result is never null.
	 */
	private static synchronized Platform buildPlatform() {
		Platform platform = null;
		final OsType os = OsTypeProvider.INSTANCE.getCurrentOsType();
		if (os != null) {
			Logger.getInstance().out("OS Type is " + os.name());
			switch (os) {
				case WINDOWS:
					platform = new WindowsPlatform();
					break;
				case MAC:
					platform = new MacPlatform();
					break;
				case LINUX:
					platform = new LinuxPlatform();
					break;
			}
		} else {
			Logger.getInstance().out("OS Type is null");
		}
		if (platform == null) {
			Logger.getInstance().out("OS Type is Unknown for Platform");
			platform = new UnknownPlatform();
		}
		Logger.getInstance().out("OS bitness is " + platform.getOSBitness().name() +
				", JRE bitness is " + platform.getJREBitness().name() +
				". JRE version is " + System.getProperty("java.version"));
		return platform;
	}

	public OsType getOsType() {
		return osType;
	}

	public CommandHelper getCommandHelper() {
		return commandHelper;
	}

	protected abstract CommandHelper buildCommandHelper();

	public PlatformBitness getOSBitness() {
		return osBitness;
	}

	public CPUInfo getCpuInfo() {
		return cpuInfo;
	}

	public GPUInfo getGPUInfo() {
		return gpuInfo;
	}

	public RAMInfo getRamInfo() {
		return ramInfo;
	}

	public NetworkInfo getNetworkInfo() {
		return networkInfo;
	}

	/**
	 * Defaults to the JRE's bitness; subclasses that can query the OS directly may override this.
	 */
	protected PlatformBitness determineOSBitness() {
		return determineJREBitness();
	}

	public PlatformBitness getJREBitness() {
		return jreBitness;
	}

	/**
	 * Uses os.arch as reported by the running JVM: "amd64" contains 64 and gives X64, while "x86"
	 * gives X32.
	 */
	protected PlatformBitness determineJREBitness() {
		if (System.getProperty("os.arch").contains("64")) {
			return PlatformBitness.X64;
		} else {
			return PlatformBitness.X32;
		}
	}

	/**
	 * Registers the listener, then replays every queued event to it alone, removing each one it
	 * returns true for; events it rejects stay queued for later listeners. A null listener is
	 * ignored.
	 */
	public synchronized void addOpenURIEventListener(final PlatformOpenURIEventListener listener) {
		if (listener != null) {
			openURIEventListeners.add(listener);
			if (!unprocessedPlatformOpenURIEvents.isEmpty()) {
				final Iterator<PlatformOpenURIEvent> iter = unprocessedPlatformOpenURIEvents.iterator();
				while (iter.hasNext()) {
					if (listener.platformOpenURIPerformed(iter.next())) {
						iter.remove();
					}
				}
			}
		}
	}

	public synchronized boolean isOpenURIEventListenerExist() {
		return !openURIEventListeners.isEmpty();
	}

	/**
	 * Set Icon for App in Dock;
	 * does nothing by default
	 *
	 * @param image
	 * - an icon
	 */
	public synchronized void setDockIcon(final Image image) {
	}

	/**
	 * Set Default Icon for App in Dock;
	 * does nothing by default
	 */
	public synchronized void setDefaultTosIcon() {
	}

	/**
	 * Return Icon for App previously set by setDockIcon;
	 * returns null by default
	 *
	 * @return Image or null
	 */
	public synchronized Image getDockIcon() {
		return null;
	}

	/**
	 * Request user attention; does nothing by default
	 *
	 * @param critical
	 * - std/highest attention
	 */
	public synchronized void requestUserAttention(final boolean critical) {
	}

	/**
	 * Registers the browser plugin, then URL protocols, then the real-time data server, in that
	 * order; a null helper only logs.
	 */
	public synchronized void integrate() {
		if (commandHelper != null) {
			Logger.getInstance().out("Calling registerBrowserPlugin");
			commandHelper.registerBrowserPlugin();
			Logger.getInstance().out("Calling registerProtocols");
			commandHelper.registerProtocols();
			Logger.getInstance().out("Registering RTD server");
			this.commandHelper.registerRealTimeDataServer();
		} else {
			Logger.getInstance().out("CommandHelper is null for " + OsTypeProvider.INSTANCE.getCurrentOsType());
		}
	}

	/**
	 * Undoes integrate's three registrations in the same order; a null helper only logs.
	 */
	public synchronized void deintegrate() {
		if (commandHelper != null) {
			Logger.getInstance().out("Calling removeBrowserPlugin");
			commandHelper.removeBrowserPlugin();
			Logger.getInstance().out("Calling removeProtocols");
			commandHelper.removeProtocols();
			Logger.getInstance().out("Calling removeRealTimeDataServer");
			commandHelper.removeRealTimeDataServer();
		} else {
			Logger.getInstance().out("CommandHelper is null for " + OsTypeProvider.INSTANCE.getCurrentOsType());
		}
	}

	/**
	 * Offers the event to listeners in registration order and stops at the first one returning
	 * true; if none accept it, the event is queued and later handed to addOpenURIEventListener.
	 */
	protected synchronized void fireOpenURIEventListeners(final PlatformOpenURIEvent event) {
		for (final PlatformOpenURIEventListener listener : openURIEventListeners) {
			if (listener.platformOpenURIPerformed(event)) {
				return;
			}
		}
		unprocessedPlatformOpenURIEvents.add(event);
	}

	/**
	 * Updates the bundled JRE by extracting the OS- and bitness-specific jar into a temporary
	 * sibling directory and starting the external FileReplacer with that new JRE, then halting. If
	 * the platform reports JRE updating unavailable, it instead exits when the running Java is too
	 * old, otherwise finalizes the updater module and restarts.
	 */
	public void updateInstallation(final File installationUpdaterRoot) {
		final Logger logger = Logger.getInstance();
		if (checkJreUpdatingAvailable()) {
			// Only returns when at most one copy of the executable appears to run, or when
			// checking failed; otherwise the user is asked to close copies or quit.
			checkSingleInstance();
			final String jreName = CommandUtils.getShortOsNameWithBitness(getOsType(), getDesiredJreBitness()) + ".jar";
			final File jreJarFile = new File(installationUpdaterRoot, jreName);
			if (!jreJarFile.exists()) {
				logger.out("updateInstallation: JRE jar is not exist: " + jreJarFile.getAbsolutePath());
				return;
			}
			File newJreHome;
			final File jreHome = getCommandHelper().getBundledJreRoot();
			// Sibling of the current JRE, e.g. jre becomes tmp.<millis>.jre in the same parent, so
			// cleanup can find leftovers by the TMP prefix.
			newJreHome = new File(jreHome.getParentFile(), TMP + System.currentTimeMillis() + '.' + jreHome.getName());
			try {
				extractJre(jreJarFile, newJreHome);
				logger.out("updateInstallation: jre extracted to " + newJreHome.getAbsolutePath());
			} catch (IOException e) {
				logger.out("updateInstallation: Filed to extract jre", e);
				// Deletes a partly extracted directory so a failed attempt leaves nothing behind.
				IOUtils.deleteDirectory(newJreHome);
				return;
			}
			final String jreHomeString = jreHome.toString();
			CommandUtils.fixPreferredJre(jreHomeString);
			logger.out("updateInstallation: JRE is unpacked, temporary jre home is: " +
					newJreHome.getAbsolutePath());
			try {
				final File updaterJarFile = new File(installationUpdaterRoot, "jreupdater.jar");
				final File svgJarFile = new File(installationUpdaterRoot, "svgSalamander-tiny.jar");
				final File seahorseJarFile = new File(installationUpdaterRoot, "tos_seahorselaf.jar");
				final String classPath = CommandUtils.getSuitJarFile().getAbsolutePath() + File.pathSeparatorChar +
						updaterJarFile.getAbsolutePath() + File.pathSeparatorChar +
						svgJarFile.getAbsolutePath() + File.pathSeparatorChar +
						seahorseJarFile.getAbsolutePath();
				// The replacer runs on the newly extracted JRE, not the current one, and receives
				// the updater root and the current JRE home as its two arguments.
				final String javaExecutable = getCommandHelper().getJavaExecutable(newJreHome).getAbsolutePath();
				final String[] args = {
						javaExecutable,
						"-cp", classPath,
						"com.fenvetro.jreupdater.FileReplacer",
						installationUpdaterRoot.getAbsolutePath(),
						jreHomeString};
				final StringBuilder cmd = new StringBuilder();
				for (final String s : args) {
					cmd.append(s).append(' ');
				}
				logger.out("updateInstallation: Run: " + cmd);
				CommandUtils.executeProcess(args);
				// halt skips shutdown hooks and finalization so this JVM ends immediately after
				// the replacer starts; if process start throws IOException, the method logs and
				// returns and the application keeps running.
				Runtime.getRuntime().halt(0);
			} catch (IOException e) {
				logger.out("updateInstallation: Failed to run updater:", e);
			}
		} else {
			logger.out("updateInstallation: autoupdate does not work, Exit unless suitable JRE is available");
			// Exits with status 0 without restarting when the running Java fails the version
			// check, which also shows the platform's warning.
			if (!checkRequireJRE_OrLaterInstalled()) System.exit(0);
			try {
				CommandUtils.finishUpdatingJreUpdaterModule(installationUpdaterRoot.getParentFile());
			} catch (IOException e) {
				logger.out("updateInstallation: Error while renaming index.xml", e);
			}
			// Restarts through the shared singleton; if the restart fails it only logs and this
			// method returns.
			Platform.getInstance().restartApplication();
		}
	}

	/**
	 * Counts running copies of the application executable and interacts with the user until the
	 * count is acceptable; any exception, including interruption during the wait, is logged and
	 * the caller continues with the update.
	 */
	private void checkSingleInstance() {
		final Logger logger = Logger.getInstance();
		try {
			final String executable = getCommandHelper().getExecutablePath().getAbsolutePath();
			Collection<Integer> ids = getCommandHelper().getProcessIdsOfExecutable(executable);
			// An empty list means the OS query found nothing, so the count of ActiveInstance
			// entries is used instead; Retry (index 0) re-checks, Quit (index 1) exits, and
			// closing the dialog (-1) shows it again.
			if (ids.isEmpty()) {
				//if zero we may be unable to get list of process id
				while (ActiveInstance.getInstance().getActiveInstances().length > 1) {
					final Object[] options = {"Retry", "Quit"};
					final int result = JOptionPane.showOptionDialog(null,
							"It looks like you are running some instances of thinkorswim.\n"
									+ "Please close other copies manually and click Retry.\n"
									+ "If you do not see any windows try restart of your computer.",
							"thinkorswim updater",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE,
							null,
							options,
							options[0]);
					if (result == 1) {
						System.exit(0);
					}
				}
			} else {
				//Found some instances
				if (ids.size() > 1) {
					//check if there more the one
					while (true) {
						final Object[] options = {"Force Close", "Retry", "Quit"};
						//show dialog and ask what to do
						final int result = JOptionPane.showOptionDialog(null,
								"It looks like you are running some instances of thinkorswim.\n"
										+ "Please close other copies manually and click Retry or\n"
										+ "click Force Close to proceed with update.",
								"thinkorswim updater",
								JOptionPane.YES_NO_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE,
								null,
								options,
								options[1]);
						if (result == 0) {
							//selected Force Close
							final int ownId = CommandUtils.getProcessId();
							//skip own process id
							for (int id : ids) {
								// Skips this process and non-positive ids, so Force Close never
								// kills the updater itself.
								if (id > 0 && id != ownId) {
									//send terminate signal
									getCommandHelper().killProcessById(id);
								}
							}
							// Gives killed processes a second to end before the list is queried
							// again; more than one remaining id leads to an error dialog and exit.
							Thread.sleep(1000);
							//now look once again
							ids = getCommandHelper().getProcessIdsOfExecutable(executable);
							if (ids.size() > 1) {
								final Object[] optionsQuit = {"Quit"};
								JOptionPane.showOptionDialog(null,
										"Unfortunately other instances can't be closed by thinkorswim.\n"
												+ "Please close it manually and restart application.\n"
												+ "If you do not see any windows try restart of your computer.",
										"thinkorswim updater",
										JOptionPane.DEFAULT_OPTION,
										JOptionPane.ERROR_MESSAGE,
										null,
										optionsQuit,
										optionsQuit[0]);
								System.exit(0);
							} else {
								//this one ok - we assume update can go on and return to code
								return;
							}
						} else if (result == 1) {
							//selected retry
							ids = getCommandHelper().getProcessIdsOfExecutable(executable);
						} else {
							//selected quit or closed dialog - exit
							System.exit(0);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.out("updateInstallation: Failed to check single instance", e);
		}
	}

	public abstract boolean checkJreUpdatingAvailable();

	protected abstract PlatformBitness getDesiredJreBitness();

	protected abstract CPUInfo collectCPUInfo();

	protected abstract GPUInfo collectGPUInfo();

	/**
	 * Joins display names of interfaces that are up and not loopback; none found yields UNKNOWN. A
	 * SocketException propagates to the constructor, which then leaves network and RAM info
	 * unknown.
	 */
	protected NetworkInfo collectNetworkInfo() throws SocketException {
		final List<String> interfaces = new ArrayList<>();
		final Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
		for (final NetworkInterface netIf : Collections.list(nets)) {
			if (netIf.isUp() && !netIf.isLoopback()) {
				interfaces.add(netIf.getDisplayName());
			}
		}
		if (interfaces.isEmpty()) {
			return NetworkInfo.UNKNOWN;
		}
		return new NetworkInfo(listToString(interfaces));
	}

	protected abstract RAMInfo collectRAMInfo();

	/**
	 * Accepts versions in the 1.x.y_z form the regex describes, e.g. 1.8.0_11 matches, while a
	 * version with no underscore update part such as 11.0.2 does not; a failing check also shows
	 * the subclass's warning before returning false.
	 */
	public boolean checkRequireJRE_OrLaterInstalled() {
		final String javaVersion = System.getProperty("java.version");
		Logger.getInstance().out("checkRequireJRE_OrLaterInstalled: java version " + javaVersion);
		final String MIN_JRE_REGEX = "^1.(?:[8-]).\\d+_\\d+$";
		if (javaVersion.matches(MIN_JRE_REGEX)) {
			Logger.getInstance().out("checkRequireJRE_OrLaterInstalled: java version ok");
			return true;
		} else {
			Logger.getInstance().out("checkRequireJRE_OrLaterInstalled: java version nok, need update to JRE 8update 11 or later");
			showIncompatibleJavaVersionWarning();
			return false;
		}
	}

	protected abstract void showIncompatibleJavaVersionWarning();

	/**
	 * Unzips first, then applies the platform hook, so fixJre always sees the fully extracted
	 * tree.
	 */
	public void extractJre(File newJreFile, File targetJre) throws IOException {
		IOUtils.unzipFile(newJreFile, targetJre);
		fixJre(targetJre);
	}

	/**
	 * Hook for per-platform adjustments after a JRE is unpacked or restored; the base version
	 * leaves the files as they are.
	 */
	public void fixJre(final File targetJre) {
		// do nothing at this platform
	}

	public abstract void updateInstall4JFiles(File install4JRoot) throws Exception;

	public abstract void revertInstall4JFiles() throws Exception;

	/**
	 * Removes temporary JRE directories left by updateInstallation next to the bundled JRE, then
	 * starts the removal of temporary font-cache files.
	 */
	public void cleanup() {
		final Logger logger = Logger.getInstance();
		logger.out("Cleanup...");
		final File jreHome = getCommandHelper().getBundledJreRoot();
		if (jreHome != null) {
			final File jresRoot = jreHome.getParentFile();
			final File[] toRemove = jresRoot.listFiles(new FileFilter() {
				@Override
				public boolean accept(final File pathname) {
					return pathname.isDirectory() && pathname.getName().startsWith(TMP);
				}
			});
			// listFiles returns null when the parent is not a readable directory, which is treated
			// the same as no matches.
			if (toRemove == null || toRemove.length == 0) {
				logger.out("Cleanup: Nothing to cleanup.");
			} else {
				for (File file : toRemove) {
					final boolean success = IOUtils.deleteDirectory(file);
					logger.out("Cleanup: Removing " + file.getAbsolutePath() + ": " + success);
				}
			}
		} else {
			logger.out("Cleanup: failed to get bundled jre path");
		}
		logger.out("Cleanup: Removing temporary font cache.");
		PlatformUtil.startTaskRemoveTmpFiles();
	}

	/**
	 * Starts the InstallationRollback class from the suit jar and halts this JVM; false is
	 * returned only when the JRE path or suit jar cannot be resolved.
	 */
	public boolean executeRollback() {
		final Logger logger = Logger.getInstance();
		File suitFile;
		final File jreHome = getCommandHelper().getBundledJreRoot();
		if (jreHome == null) {
			logger.out("executeRollback: failed to get bundled jre path");
			return false;
		}
		// The backup JRE sits beside the bundled one with a "backup." prefix, e.g. jre and
		// backup.jre.
		final File backupJreHome = new File(jreHome.getParent(), "backup." + jreHome.getName());
		if (!backupJreHome.exists()) {
			logger.out("executeRollback: jre backup does not exist");
		}
		try {
			suitFile = CommandUtils.getSuitJarFile();
		} catch (IOException e) {
			logger.out("executeRollback: failed to suit jar path", e);
			return false;
		}
		final String classPath = suitFile.getAbsolutePath();
		// Without a backup JRE, the plain "java" command is used, so the OS resolves it from the
		// search path.
		String javaExecutable = "java";
		if (backupJreHome.exists()) {
			javaExecutable = getCommandHelper().getJavaExecutable(backupJreHome).getAbsolutePath();
		}
		final String[] args = {
				javaExecutable,
				"-cp", classPath,
				"com.fenvetro.suit.rollback.InstallationRollback"
		};
		final StringBuilder cmd = new StringBuilder();
		for (final String s : args) {
			cmd.append(s).append(' ');
		}
		logger.out("executeRollback: Run: " + cmd);
		CommandUtils.executeProcess(args);
		Runtime.getRuntime().halt(0);
		return true;
	}

	/**
	 * Replaces the bundled JRE with its backup copy, reverts install4j files and restarts with
	 * XskipRollback, then halts whatever happened.
	 */
	public void performRollbackJreAndInstall4JUpdate() {
		final Logger logger = Logger.getInstance();
		final File bundledJreRoot = getCommandHelper().getBundledJreRoot();
		final File backupJre = new File(bundledJreRoot.getParent(), "backup." + bundledJreRoot.getName());
		logger.out("performRollbackJreAndInstall4JUpdate: Removing main jre");
		// With no backup, deleted starts true, so the loop is skipped and the current JRE is kept
		// rather than removed with nothing to restore.
		boolean deleted = !backupJre.exists();
		// Up to 10 delete attempts one second apart; Thread.interrupted also clears the interrupt
		// flag and ends the loop early.
		for (int i = 0; !deleted && i < 10 && !Thread.interrupted(); i++) {
			if (IOUtils.deleteDirectory(bundledJreRoot)) {
				deleted = true;
				break;
			} else {
				try {
					logger.out("performRollbackJreAndInstall4JUpdate: Failed to delete main jre, retry");
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					//ignore exception
				}
			}
		}
		if (!deleted) {
			logger.out("performRollbackJreAndInstall4JUpdate: Error while removing main jre");
			return;
		}
		if (backupJre.exists()) {
			try {
				IOUtils.copyDirectory(backupJre, bundledJreRoot);
			} catch (IOException e) {
				logger.out("performRollbackJreAndInstall4JUpdate: Error while copying jre", e);
				return;
			}
			fixJre(bundledJreRoot);
			logger.out("performRollbackJreAndInstall4JUpdate: jre rolled back");
		} else {
			logger.out("performRollbackJreAndInstall4JUpdate: backup jre does not exist");
		}
		try {
			// Reverting install4j files runs even when no backup JRE existed; its failure is only
			// logged so the restart still happens.
			revertInstall4JFiles();
		} catch (Exception e) {
			logger.out("performRollbackJreAndInstall4JUpdate: failed to revert install4j files", e);
		}
		try {
			logger.out("Starting application");
			// The XskipRollback argument is passed to the restarted application; halt afterwards
			// ends this JVM even if the restart threw.
			Platform.getInstance().restartApplication("XskipRollback");
		} catch (Exception e) {
			logger.out("Starting application failed.", e);
		}
		Runtime.getRuntime().halt(0);
	}

	/**
	 * Asks the command helper for the full launch command with the given arguments, starts it and
	 * halts; on any exception it logs and returns to the caller, leaving this JVM running.
	 */
	public void restartApplication(final String... appArgs) {
		final Logger logger = Logger.getInstance();
		try {
			final Collection<String> executableCommand = getCommandHelper().getExecutableCommand(appArgs);
			final String[] args = executableCommand.toArray(new String[executableCommand.size()]);
			final StringBuilder fullArgs = new StringBuilder();
			for (final String arg : args) {
				fullArgs.append(arg).append(' ');
			}
			logger.out("Restarting application " + fullArgs);
			CommandUtils.executeProcess(args);
			Runtime.getRuntime().halt(0);
		} catch (Exception e) {
			logger.out("Restarting application failed.", e);
		}
	}

	/**
	 * Launches SuitCleanup with the current suit version directory and the canonical application
	 * root, then halts; any failing preparation step logs and returns without restarting.
	 */
	public void cleanupSuitAndRestartApplication(final String currentVersion) {
		final Logger logger = Logger.getInstance();
		File suitFile;
		try {
			suitFile = CommandUtils.getSuitJarFile();
		} catch (Exception e) {
			logger.out("cleanupSuitAndRestartApplication: failed to get suit jar", e);
			return;
		}
		File tmpSuit;
		try {
			// The cleanup process runs from a temporary copy of the suit jar rather than the
			// original file.
			tmpSuit = File.createTempFile("suit" + System.currentTimeMillis(), ".jar");
		} catch (Exception e) {
			logger.out("cleanupSuitAndRestartApplication: failed to get temp suit jar", e);
			return;
		}
		try {
			IOUtils.copyFile(suitFile, tmpSuit);
		} catch (Exception e) {
			logger.out("cleanupSuitAndRestartApplication: failed to copy suit jar", e);
			return;
		}
		File currentSuit;
		try {
			currentSuit = new File(new File(
					PlatformAppInfo.getApplicationRoot(),
					"suit"),
					currentVersion);
		} catch (Exception e) {
			logger.out("cleanupSuitAndRestartApplication: failed to get currentSuit folder", e);
			return;
		}
		try {
			File launcherJar = new File(PlatformAppInfo.getApplicationRoot(), "launcher.jar");
			File launcherJarBak = new File(PlatformAppInfo.getApplicationRoot(), "launcher-bak.jar");
			File launcherJarTmp = new File(PlatformAppInfo.getApplicationRoot(), "launcher-tmp.jar");
			// Creates launcher-bak.jar and launcher-tmp.jar from launcher.jar only when each is
			// missing, so existing copies are never overwritten.
			if (launcherJar.exists()) {
				if (!launcherJarBak.exists()) {
					IOUtils.copyFile(launcherJar, launcherJarBak);
				}
				if (!launcherJarTmp.exists()) {
					IOUtils.copyFile(launcherJar, launcherJarTmp);
				}
			}
		} catch (Exception e) {
			logger.out("cleanupSuitAndRestartApplication: failed to recover launcher*.jar", e);
			return;
		}
		final File jreHome = getCommandHelper().getBundledJreRoot();
		final String classPath = tmpSuit.getAbsolutePath();
		// Falls back to "java" from the search path when the bundled JRE directory does not exist.
		String javaExecutable = "java";
		if (jreHome.exists()) {
			javaExecutable = getCommandHelper().getJavaExecutable(jreHome).getAbsolutePath();
		}
		String[] args;
		try {
			args = new String[]{
					javaExecutable,
					"-cp", classPath,
					"com.fenvetro.suit.rollback.SuitCleanup",
					currentSuit.getAbsolutePath(),
					PlatformAppInfo.getApplicationRoot().getCanonicalPath()
			};
		} catch (Exception e) {
			logger.out("cleanupSuitAndRestartApplication: failed to get app executable path", e);
			return;
		}
		final StringBuilder cmd = new StringBuilder();
		for (final String s : args) {
			cmd.append(s).append(' ');
		}
		logger.out("cleanupSuitAndRestartApplication: Run: " + cmd);
		CommandUtils.executeProcess(args);
		Runtime.getRuntime().halt(0);
	}

	/**
	 * Returns the second dot-separated part of java.version, e.g. 1.8.0_11 gives 8; a version such
	 * as 11.0.2 throws because its first part is not 1.
	 */
	public int getMeaningfulJreVersion() {
		final String version = System.getProperty("java.version");
		final String[] versionItems = version.split("\\.");
		if (versionItems.length < 2) {
			throw new IllegalStateException(
					"Java version have incompatible format. Has less than 2 items.");
		}
		if (!"1".equals(versionItems[0])) {
			throw new IllegalStateException(
					"Java version have incompatible format. Major version is not 1.");
		}
		return Integer.parseInt(versionItems[1]);
	}


	/**
	 * Empty or null gives "", one item gives it alone, and more use List.toString, e.g. [eth0,
	 * wlan0].
	 */
	protected static String listToString(final List<String> val) {
		if (val == null || val.isEmpty()) {
			return "";
		}
		if (val.size() == 1) {
			return val.get(0);
		}
		return val.toString();
	}

}
