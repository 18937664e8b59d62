package com.fenvetro.jnlp.platform;

import com.fenvetro.jnlp.activeinstance.ActiveInstance;
import com.fenvetro.jnlp.errorhandler.ErrorMessageProvider;
import com.fenvetro.jnlp.platform.command.CommandHelper;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.platform.command.PrefJreCfgUpdater;
import com.fenvetro.jnlp.platform.impl.unix.linux.LinuxPlatform;
import com.fenvetro.jnlp.platform.impl.unix.mac.MacPlatform;
import com.fenvetro.jnlp.platform.impl.unknown.UnknownPlatform;
import com.fenvetro.jnlp.platform.impl.windows.WindowsPlatform;
import com.fenvetro.jnlp.platform.listener.PlatformOpenURIEventListener;
import com.fenvetro.jnlp.platform.listener.event.PlatformOpenURIEvent;
import com.fenvetro.jnlp.settings.FilesLogManager;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.OsTypeProvider;
import com.fenvetro.jnlp.utils.Utils;
import com.fenvetro.suit.ui.UpdateFrame;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract base for OS-specific platform support, held as a single instance chosen by OS type when
 * the class loads. It combines several roles: halt hooks, open-URI event dispatch, and system
 * integration through a CommandHelper. It also runs multi-step JRE update, rollback and cleanup
 * flows. Most of those flows launch a separate Java process and then end this JVM with halt().
 */
public abstract class Platform {
    /**
     * Static fields are assigned in declaration order, so HALT_HOOKS is still null while
     * buildPlatform and the subclass constructors run. Code reached from those constructors must
     * not call addHaltHook or removeHaltHook.
     */
    private static final Platform instance = buildPlatform();
    private static final String TMP = "tmp.";
    private static final String JAR_EXT = ".jar";
    /**
     * A LinkedHashSet keeps registration order and ignores a second add of the same hook, so
     * halt() runs each distinct hook once. Access is guarded by the class lock through the
     * synchronized static methods.
     */
    private static final Set<Runnable> HALT_HOOKS = new LinkedHashSet<>();

    public static final String JAVA_VERSION_PROPERTY_NAME = "java.version";

    /**
     * If {@link Platform#updateInstallation(File)} executed for debugging purpose during update process,
     * this property must be set to allow debugger connecting to {@link com.fenvetro.jreupdater.FileReplacer} process
     */
    private static final String JDWP_FILE_REPLACER_PORT = "jdwpFileReplacerPort";

    /**
     * Set once in the constructor from the OsType the subclass passes up. updateInstallation
     * branches on it to choose where the new JRE is extracted.
     */
    protected final OsType osType;
    @NotNull
    protected final PlatformBitness osBitness;
    @NotNull
    protected final PlatformBitness jreBitness;

    /**
     * Built through the abstract buildCommandHelper() while the superclass constructor runs. At
     * that point the subclass's own field initializers have not yet executed.
     */
    protected final CommandHelper commandHelper;
    /**
     * Copy-on-write, so fireOpenURIEventListeners can iterate it while a listener adds another
     * listener without a ConcurrentModificationException.
     */
    private final List<PlatformOpenURIEventListener> openURIEventListeners = new CopyOnWriteArrayList<>();
    /**
     * Events that no listener accepted wait here. Each newly added listener is offered them, and
     * they are removed once accepted. Reads and writes only happen inside synchronized instance
     * methods.
     */
    private final List<PlatformOpenURIEvent> unprocessedPlatformOpenURIEvents = new LinkedList<>();

    /**
     * Order matters: commandHelper is built first, then the bitness values. determineOSBitness is
     * overridable, so a subclass override runs before that subclass's constructor body.
     */
    protected Platform(OsType osType) {
        this.osType = osType;
        commandHelper = buildCommandHelper();
        osBitness = determineOSBitness();
        jreBitness = determineJREBitness();
    }

    /**
     * All four collectors share one try block. A failure stops the remaining ones, and those keep
     * their UNKNOWN defaults. For example, if collectGPUInfo throws, the CPU result is kept while
     * GPU, network and RAM stay UNKNOWN.
     */
    public PlatformInfo gatherPlatformInfo() {
        CPUInfo cpuInfo = CPUInfo.UNKNOWN;
        GPUInfo gpuInfo = GPUInfo.UNKNOWN;
        NetworkInfo networkInfo = NetworkInfo.UNKNOWN;
        RAMInfo ramInfo = RAMInfo.UNKNOWN;

        try {
            cpuInfo = collectCPUInfo();
            gpuInfo = collectGPUInfo();
            networkInfo = collectNetworkInfo();
            ramInfo = collectRAMInfo();
        } catch (Exception e) {
            Logger.getInstance().out("Cannot collect hardware info due to exception", e);
        }

        return new PlatformInfo(cpuInfo, gpuInfo, networkInfo, ramInfo);
    }

    public static Platform getInstance() {
        return instance;
    }

    /**
     * Hooks run in reverse registration order, so the last one added runs first. An exception in
     * one hook is logged and does not stop the rest. Runtime.halt(0) in the finally block ends the
     * JVM even if logging fails. It does not run JVM shutdown hooks, so hooks added through
     * addShutdownHook are skipped on this path.
     */
    public static void halt() {
        try {
            // Hooks are taken and cleared in one locked step, so a second halt call, or a hook
            // added while hooks are running, never reruns the hooks already taken.
            List<Runnable> hooks = getAndClearHaltHooks();
            Collections.reverse(hooks);
            Logger logger = Logger.getInstance();
            hooks.forEach(hook -> {
                try {
                    hook.run();
                } catch (Throwable t) {
                    logger.out("Cannot run halt hook", t);
                }
            });
        } finally {
            Runtime.getRuntime().halt(0);
        }
    }

    /**
     * Runtime throws IllegalStateException once the JVM has begun shutting down. It is ignored
     * here, so registering late is a silent no-op. IllegalArgumentException, which is raised for a
     * hook that is already registered or started, is not caught.
     */
    public static void addShutdownHook(@NotNull Thread hook) {
        try {
            Runtime.getRuntime().addShutdownHook(hook);
        } catch (IllegalStateException ignored) {
            // that is ok.
        }
    }

    /**
     * Returns false both when the hook was not registered and when shutdown is already in
     * progress.
     */
    public static boolean removeShutdownHook(@NotNull Thread hook) {
        try {
            return Runtime.getRuntime().removeShutdownHook(hook);
        } catch (IllegalStateException ignored) {
            // that is ok.
            return false;
        }
    }

    public synchronized static void addHaltHook(@NotNull Runnable hook) {
        HALT_HOOKS.add(hook);
    }

    public synchronized static void removeHaltHook(@NotNull Runnable hook) {
        HALT_HOOKS.remove(hook);
    }

    /**
     * Copies the set while holding the class lock, so halt() runs the hooks without holding the
     * lock.
     */
    @NotNull
    private synchronized static List<Runnable> getAndClearHaltHooks() {
        List<Runnable> hooks = new ArrayList<>(HALT_HOOKS);
        HALT_HOOKS.clear();
        return hooks;
    }

    /**
     * Falls back to UnknownPlatform whenever the OS type is null or is an enum value not listed in
     * the switch. The result is therefore never null.
     */
    private synchronized static Platform buildPlatform() {
        Platform platform = null;
        OsType os = OsTypeProvider.INSTANCE.getCurrentOsType();

        // setContentSensitive is called on the logger before anything else is logged.
        Logger.getInstance().setContentSensitive();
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

        // Runs after construction, so the logged bitness values are the ones the chosen subclass
        // computed.
        Logger.getInstance().out("OS bitness is " + platform.getOSBitness().name()
                + ", JRE bitness is " + platform.getJREBitness().name()
                + ", JRE vendor is " + System.getProperty("java.vendor")
                + ". JRE version is " + System.getProperty("java.version"));

        return platform;
    }

    public OsType getOsType() {
        return osType;
    }

    /**
     * @return command helper for current platform.
     */
    public CommandHelper getCommandHelper() {
        return commandHelper;
    }

    /**
     * @return command helper for current platform.
     */
    protected abstract CommandHelper buildCommandHelper();

    @NotNull
    public PlatformBitness getOSBitness() {
        return osBitness;
    }

    /**
     * The default reuses the JRE architecture. A 32-bit JRE on a 64-bit OS therefore reports X32
     * unless a subclass overrides this method.
     */
    @NotNull
    protected PlatformBitness determineOSBitness() {
        return determineJREBitness();
    }

    @NotNull
    public PlatformBitness getJREBitness() {
        return jreBitness;
    }

    /**
     * Private and static, so the constructor gets a result that no subclass can change. An os.arch
     * such as "amd64", "x86_64" or "aarch64" contains "64" and gives X64, while "x86" gives X32.
     */
    @NotNull
    private static PlatformBitness determineJREBitness() {
        if (System.getProperty("os.arch").contains("64")) {
            return PlatformBitness.X64;
        }
        return PlatformBitness.X32;
    }

    /**
     * The listener is added first, then offered every queued event. Events it accepts, by
     * returning true, are dropped from the queue, and the rest stay for later listeners. A null
     * listener is ignored.
     */
    public synchronized void addOpenURIEventListener(PlatformOpenURIEventListener listener) {
        if (listener != null) {
            openURIEventListeners.add(listener);
            unprocessedPlatformOpenURIEvents.removeIf(listener::platformOpenURIPerformed);
        }
    }

    /**
     * True once any listener has been added. No listener is ever removed in this class.
     */
    public synchronized boolean isOpenURIEventListenerExist() {
        return !openURIEventListeners.isEmpty();
    }

    /**
     * Sets the dock icon. Does nothing by default.
     *
     * @param image dock image
     */
    public synchronized void setDockIcon(Image image) {
    }

    /**
     * Default no-op like the other dock and attention methods; platform subclasses override it.
     */
    public synchronized void setDefaultTosIcon() {
    }

    /**
     * Returns null by default, meaning no dock icon is available.
     */
    public synchronized Image getDockIcon() {
        return null;
    }

    /**
     * Requests user attention. Does nothing by default.
     *
     * @param critical {@code true} for critical alert
     */
    public synchronized void requestUserAttention(boolean critical) {
    }

    /**
     * This method registers browser plugin, protocols
     * and real-time data server.
     */
    public synchronized void integrate() {
        // Registers the browser plugin, the protocols and the RTD server in that order, one after
        // another with no error handling here. A null helper is only logged.
        if (commandHelper != null) {
            Logger.getInstance().out("Calling registerBrowserPlugin");
            commandHelper.registerBrowserPlugin();

            Logger.getInstance().out("Calling registerProtocols");
            commandHelper.registerProtocols();

            Logger.getInstance().out("Registering RTD server");
            commandHelper.registerRealTimeDataServer();
        } else {
            Logger.getInstance().out("CommandHelper is null for " + OsTypeProvider.INSTANCE.getCurrentOsType());
        }
    }

    /**
     * This method removes browser plugin, protocols
     * and real-time data server.
     */
    public synchronized void deintegrate() {
        // Removes the same three items in the same order as integrate(). With a null helper only a
        // log line is written.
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
     * Passes openURI event to listeners; keeps it for later listeners if none of them handled it.
     *
     * @param event openURI event
     */
    protected synchronized void fireOpenURIEventListeners(PlatformOpenURIEvent event) {
        // Listeners are asked in the order they were added. The first one that returns true
        // consumes the event, and later listeners never see it. If none accepts it, the event is
        // queued for listeners added later.
        for (PlatformOpenURIEventListener listener : openURIEventListeners) {
            if (listener.platformOpenURIPerformed(event)) {
                return;
            }
        }
        unprocessedPlatformOpenURIEvents.add(event);
    }

    /**
     * Executes update JRE operation on current OS.
     *
     * @param installationUpdaterRoot updater module root folder. FileReplacer will be launched from this module.
     */
    public void updateInstallation(File installationUpdaterRoot) {
        // Two outcomes. When auto-update is available, the new JRE is extracted and a FileReplacer
        // process is launched, then this JVM halts. Otherwise the Java version is checked, the
        // updater module is finished and the app restarts. Both paths can end this process.
        Logger logger = Logger.getInstance();
        if (checkJreUpdatingAvailable()) {
            // May show dialogs and call System.exit(0) when other copies of the application are
            // running.
            ensureSingleInstance();
            // The prefix combines the short OS name and the desired bitness. Files.find with depth
            // 1 looks only at the root and its direct children and takes the first match in
            // filesystem order.
            String jreJarPrefix = CommandUtils.getShortOsNameWithBitness(getOsType(), getDesiredJreBitness());
            Optional<Path> optionalFile = Optional.empty();
            try {
                optionalFile = Files.find(installationUpdaterRoot.toPath(), 1, (candidate, attributes) ->
                    candidate.getFileName().toString().startsWith(jreJarPrefix)).findFirst();
            } catch (IOException e) {
                logger.out("updateInstallation: IO Exception while searching for jar with JRE", e);
                ErrorMessageProvider.showJreUpdateError();
            }
            // After an IOException optionalFile is still empty, so this branch also runs after the
            // error dialog and nothing more happens.
            if (!optionalFile.isPresent() || !Files.exists(optionalFile.get())) {
                logger.out("updateInstallation: JRE jar is not exist: " + optionalFile.orElse(null));
            } else {
                File jreJarFile = optionalFile.get().toFile();
                // Captured before any extraction: the path of the current bundled JRE, passed to
                // FileReplacer as its last argument.
                String jreHomeString = getCommandHelper().getBundledJreRoot().getAbsolutePath();

                // For OS types other than Windows and Mac, jreHome stays null when it is handed to
                // getJavaExecutable below.
                File jreHome = null;
                logger.out("updateInstallation: Starting update of JRE from: " + jreJarFile.getAbsolutePath());
                logger.out("updateInstallation: OS type is " + osType.getShortOsName());
                // On Windows the JRE goes to "<appRoot>/jre_<name of updater root folder>", for
                // example updater root ".../1.2.3" gives "jre_1.2.3". Any directory already there
                // is deleted first. After extraction, pref_jre.cfg and files.log are updated to
                // point at it.
                if (osType == OsType.WINDOWS) {
                    String version = installationUpdaterRoot.getName();
                    File appRoot = PlatformAppInfo.getApplicationRoot();
                    jreHome = new File(appRoot, "jre_" + version);
                    IOUtils.deleteDirectory(jreHome);
                    try {
                        extractJre(jreJarFile, jreHome);
                        logger.out("updateInstallation: jre extracted to " + jreHome.getAbsolutePath());
                    } catch (IOException e) {
                        logger.out("updateInstallation: Filed to extract jre", e);
                        IOUtils.deleteDirectory(jreHome);
                        ErrorMessageProvider.showJreUpdateError();
                        return;
                    }
                    PrefJreCfgUpdater.fixPreferredJre(jreHome.getAbsolutePath(), false);
                    updateFilesLog(jreHome.toPath());
                    logger.out("updateInstallation: JRE in pref_jre.cfg points to: " + jreHome.getAbsolutePath());
                } else if (osType == OsType.MAC) {
                    // On Mac the JRE goes to a sibling of the bundled JRE named "tmp.<millis>.<jre
                    // folder name>". cleanup() later deletes any directory whose name starts with
                    // "tmp.".
                    jreHome = new File(getCommandHelper().getBundledJreRoot().getParent(),
                            (TMP + System.currentTimeMillis()) + '.' + getCommandHelper().getJreFolderName());
                    try {
                        extractJre(jreJarFile, jreHome);
                        logger.out("updateInstallation: jre extracted to " + jreHome.getAbsolutePath());
                    } catch (IOException e) {
                        logger.out("updateInstallation: Filed to extract jre", e);
                        IOUtils.deleteDirectory(jreHome);
                        ErrorMessageProvider.showJreUpdateError();
                        return;
                    }
                    logger.out("updateInstallation: JRE is unpacked, temporary jre home is: " + jreHome.getAbsolutePath());
                }

                // Builds "java [jdwp agent] -cp <updater classpath> FileReplacer <updater root>
                // <current jre home>". The java binary comes from the freshly extracted JRE. Once
                // the process is launched, this JVM halts at once.
                try {
                    String classPath = Utils.getClasspathFromFolder(installationUpdaterRoot);
                    String javaExecutable = getCommandHelper().getJavaExecutable(jreHome).getAbsolutePath();
                    List<String> args = new ArrayList<>();
                    args.add(javaExecutable);
                    String debugPort = System.getProperty(JDWP_FILE_REPLACER_PORT);
                    if (debugPort != null && !debugPort.isEmpty()) {
                        args.add(String.format("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=%s", debugPort));
                    }
                    args.add("-cp");
                    args.add(classPath);
                    args.add("com.fenvetro.jreupdater.FileReplacer");
                    args.add(installationUpdaterRoot.getAbsolutePath());
                    args.add(jreHomeString);

                    // The joined string is only used for the log line. The process receives the
                    // argument array itself.
                    StringBuilder cmd = new StringBuilder();
                    for (String s : args) {
                        cmd.append(s).append(' ');
                    }
                    logger.out("updateInstallation: Run: " + cmd);
                    CommandUtils.executeProcess(args.toArray(new String[0]));
                    halt();
                } catch (IOException e) {
                    logger.out("updateInstallation: Failed to run updater:", e);
                    ErrorMessageProvider.showJreUpdateError();
                }
            }
        } else {
            // Without auto-update, a Java major version that fails the check exits the process at
            // once. Otherwise the updater module is finished and the application restarts.
            logger.out("updateInstallation: autoupdate does not work, Exit unless suitable JRE is available");

            if (!checkRequireJreOrLaterInstalled()) {
                System.exit(0);
            }

            // Rename index.xml of the updater module
            try {
                CommandUtils.finishUpdatingJreUpdaterModule(installationUpdaterRoot.getParentFile());
            } catch (IOException e) {
                logger.out("updateInstallation: Error while renaming index.xml", e);
            }

            // restartApplication halts on success. If it fails, it only logs and this method
            // returns normally.
            getInstance().restartApplication();
        }
    }

    /**
     * Records every path under the new JRE, the JRE root included, relative to the JRE's parent
     * folder. For example, "/app/jre_1.2/bin/java" becomes file entry "jre_1.2/bin/java", and the
     * root itself becomes folder entry "jre_1.2". A walk or load failure logs the problem and
     * writes nothing.
     */
    private static void updateFilesLog(Path jreRoot) {
        Logger logger = Logger.getInstance();

        Path appRoot = jreRoot.getParent();
        List<String> files = new ArrayList<>();
        List<String> folders = new ArrayList<>();
        try {
            Files.walk(jreRoot).forEach(path -> {
                String entry = appRoot.relativize(path).toString();
                if (Files.isDirectory(path)) {
                    folders.add(entry);
                } else {
                    files.add(entry);
                }
            });
        } catch (IOException e) {
            logger.out(String.format("updateFilesLog: exception while iterating in %s", jreRoot.toString()), e);
            return;
        }

        FilesLogManager manager = new FilesLogManager(logger);
        if (!manager.load()) {
            logger.out("updateFilesLog: Couldn't read install4j's files.log!");
            return;
        }
        manager.insertEntries(files, folders, true);
        manager.save();
    }

    public void ensureSingleInstance() {
        try {
            // The process list is looked up by the launcher executable's absolute path. An empty
            // result switches to the ActiveInstance count instead.
            String executable = getCommandHelper().getExecutablePath().getAbsolutePath();
            Collection<Integer> ids = getCommandHelper().getProcessIdsOfExecutable(executable);
            if (!ids.isEmpty()) {
                // A single matching process, presumably this one, skips the loop. Each pass shows
                // Retry (0), Close automatically (1) or Cancel. Any other result, including
                // closing the dialog (-1), exits.
                while (ids.size() > 1) {
                    Object[] options = {PlatformUtil.OPTION_RETRY, PlatformUtil.OPTION_CLOSE_AUTOMATICALLY, PlatformUtil.OPTION_CANCEL};
                    int result = JOptionPane.showOptionDialog(null,
                            PlatformUtil.FEW_COPIES_UNDER_ADMIN_MESSAGE,
                            UpdateFrame.FRAME_TITLE,
                            JOptionPane.YES_NO_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            null,
                            options,
                            options[0]);

                    if (result == 0) {
                        ids = getCommandHelper().getProcessIdsOfExecutable(executable);
                    } else if (result == 1) {
                        // Every listed id is killed except this process's own id and ids of zero
                        // or less. After one second the list is checked again: if more than one
                        // process remains, an error dialog is shown and the JVM exits; otherwise
                        // the loop ends.
                        int ownId = CommandUtils.getProcessId();
                        for (int id : ids) {
                            if (id > 0 && id != ownId) {
                                getCommandHelper().killProcessById(id);
                            }
                        }
                        Thread.sleep(1000);
                        ids = getCommandHelper().getProcessIdsOfExecutable(executable);
                        if (ids.size() > 1) {
                            Object[] optionsQuit = {PlatformUtil.OPTION_CANCEL};
                            JOptionPane.showOptionDialog(null,
                                    PlatformUtil.FEW_COPIES_CLOSE_FAIL_MESSAGE,
                                    UpdateFrame.FRAME_TITLE,
                                    JOptionPane.DEFAULT_OPTION,
                                    JOptionPane.ERROR_MESSAGE,
                                    null,
                                    optionsQuit,
                                    optionsQuit[0]);
                            System.exit(0);
                        } else {
                            break;
                        }
                    } else {
                        System.exit(0);
                    }
                }
            } else {
                // Fallback when no ids were found: Retry only re-checks the ActiveInstance count,
                // and any other choice exits.
                while (ActiveInstance.getInstance().getActiveInstances().length > 1) {
                    Object[] options = {PlatformUtil.OPTION_RETRY, PlatformUtil.OPTION_CANCEL};
                    int result = JOptionPane.showOptionDialog(null,
                            PlatformUtil.FEW_COPIES_UNDER_USER_MESSAGE,
                            UpdateFrame.FRAME_TITLE,
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            null,
                            options,
                            options[0]);

                    if (result != 0) {
                        System.exit(0);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while checking is logged and the caller continues as though only one
            // instance were running.
            Logger.getInstance().out("checkSingleInstance: Failed to check single instance", e);
        }
    }

    public abstract boolean checkJreUpdatingAvailable();

    /**
     * Returns bitness of jre that is desired to be installed.
     *
     * @see PlatformBitness
     */
    protected abstract PlatformBitness getDesiredJreBitness();

    protected abstract CPUInfo collectCPUInfo();

    protected abstract GPUInfo collectGPUInfo();

    /**
     * Keeps only interfaces that are up and not loopback, by display name. No match gives
     * NetworkInfo.UNKNOWN, one name is used as is, and several become "[a, b]" through
     * listToString. A SocketException propagates to gatherPlatformInfo.
     */
    protected NetworkInfo collectNetworkInfo() throws SocketException {
        List<String> interfaces = new ArrayList<>();
        Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
        for (NetworkInterface netIf : Collections.list(nets)) {
            if (!netIf.isUp() || netIf.isLoopback()) {
                continue;
            }
            interfaces.add(netIf.getDisplayName());
        }

        if (interfaces.isEmpty()) {
            return NetworkInfo.UNKNOWN;
        }
        return new NetworkInfo(listToString(interfaces));
    }

    protected abstract RAMInfo collectRAMInfo();

    /**
     * @return {@code true} if the platform can run on any version of Java
     */
    protected abstract boolean canRunOnAnyJavaVersion();

    /**
     * Check if JRE probably may be installed.
     *
     * @return {@code true} if JRE version is OK
     */
    public boolean checkRequireJreOrLaterInstalled() {
        // Only the major version is compared. For example, "11.0.2" gives 11 and passes, while
        // "1.8.0_292" gives 8 and "17.0.1" gives 17, and both fail unless canRunOnAnyJavaVersion()
        // returns true. Failing also shows the platform's warning.
        String javaVersion = System.getProperty(JAVA_VERSION_PROPERTY_NAME);
        Logger.getInstance().out("checkRequireJreOrLaterInstalled: java version " + javaVersion);

        int meaningfulJreVersion = getMeaningfulJreVersion();
        if (meaningfulJreVersion != 11 && !canRunOnAnyJavaVersion()) {
            Logger.getInstance().out("checkRequireJreOrLaterInstalled: java version nok, need update to " +
                    "JRE 11.0.10 or later");
            showIncompatibleJavaVersionWarning();
            return false;
        }
        Logger.getInstance().out("checkRequireJreOrLaterInstalled: java version ok");
        return true;
    }

    /**
     * Some platforms should report about incompatible Java version.
     * If they do, they show corresponding warnings here.
     */
    protected abstract void showIncompatibleJavaVersionWarning();

    public void extractJre(File newJreFile, File targetJre) throws IOException {
        // Unzips and then calls the fixJre hook. Callers delete targetJre when this throws.
        IOUtils.unzipFile(newJreFile, targetJre);
        fixJre(targetJre);
    }

    /**
     * Check downloaded JRE and fix it if needed.
     */
    public void fixJre(File targetJre) {
    }

    /**
     * Updates install4j files log to be able to properly update application.
     *
     * @param install4JFiles - new install4j files.log file
     */
    public abstract void updateInstall4JFiles(File install4JFiles) throws Exception;

    /**
     * Reverts install4j files
     */
    public abstract void revertInstall4JFiles() throws Exception;

    /**
     * Remove all temporary folders
     */
    public void cleanup() {
        // Deletes every directory whose name starts with "tmp." next to the bundled JRE, such as
        // temporary Mac update JREs, and logs the result of each deletion. It then starts the
        // font-cache removal task.
        Logger logger = Logger.getInstance();
        logger.out("Cleanup...");

        File jreHome = getCommandHelper().getBundledJreRoot();
        if (jreHome != null) {
            File jresRoot = jreHome.getParentFile();
            // listFiles returns null when the parent is not a readable directory, and that case is
            // handled the same way as an empty result.
            File[] toRemove = jresRoot.listFiles(pathname -> pathname.isDirectory()
                    && pathname.getName().startsWith(TMP));
            if (toRemove == null || toRemove.length == 0) {
                logger.out("Cleanup: Nothing to cleanup.");
            } else {
                for (File file : toRemove) {
                    boolean success = IOUtils.deleteDirectory(file);
                    logger.out("Cleanup: Removing " + file.getAbsolutePath() + ": " + success);
                }
            }
        } else {
            logger.out("Cleanup: failed to get bundled jre path");
        }

        logger.out("Cleanup: Removing temporary font cache.");
        PlatformUtil.startTaskRemoveTmpFiles();
    }

    public boolean executeRollback() {
        Logger logger = Logger.getInstance();
        // A null bundled JRE root or a classpath failure returns false without launching anything.
        File jreHome = getCommandHelper().getBundledJreRoot();
        if (jreHome == null) {
            logger.out("executeRollback: failed to get bundled jre path");
            return false;
        }
        // The backup JRE is the sibling "backup.<jre folder name>". If it is missing, the command
        // falls back to "java" resolved from PATH.
        File backupJreHome = new File(jreHome.getParent(), "backup." + getCommandHelper().getJreFolderName());
        if (!backupJreHome.exists()) {
            logger.out("executeRollback: jre backup does not exist");
        }

        String classPath;
        try {
            File suitJar = CommandUtils.getSuitJarFile();
            logger.out(String.format("executeRollback: suitJar is %s", suitJar.getAbsolutePath()));
            File suitRoot = suitJar.getParentFile();
            classPath = Utils.getClasspathFromFolder(suitRoot);
        } catch (IOException e) {
            logger.out("executeRollback: failed to create classpath", e);
            return false;
        }

        String javaExecutable;
        if (backupJreHome.exists()) {
            javaExecutable = getCommandHelper().getJavaExecutable(backupJreHome).getAbsolutePath();
        } else {
            javaExecutable = "java";
        }

        // Launches InstallationRollback with the classpath of the folder holding the suit jar,
        // then halts this JVM.
        String[] args = new String[]{javaExecutable, "-cp", classPath, "com.fenvetro.suit.rollback.InstallationRollback"};

        StringBuilder cmd = new StringBuilder();
        for (String s : args) {
            cmd.append(s).append(' ');
        }
        logger.out("executeRollback: Run: " + cmd);
        CommandUtils.executeProcess(args);
        halt();
        return true;
    }

    /**
     * Executes JRE roll back operation that was performed during updating,
     * then restarts the application.
     */
    public void performRollbackJreAndInstall4JUpdate() {
        Logger logger = Logger.getInstance();
        File bundledJreRoot = getCommandHelper().getBundledJreRoot();
        // Uses the same "backup.<jre folder name>" sibling as executeRollback.
        File backupJre = new File(bundledJreRoot.getParent(), "backup." + getCommandHelper().getJreFolderName());

        logger.out("performRollbackJreAndInstall4JUpdate: Removing main jre");
        // When no backup exists, the main JRE counts as already handled and is not deleted, so a
        // usable JRE remains. Otherwise deletion is tried up to 10 times, one second apart,
        // stopping early if the thread's interrupt flag is found set.
        boolean deleted = !backupJre.exists();
        for (int i = 0; !deleted && i < 10 && !Thread.interrupted(); i++) {
            if (IOUtils.deleteDirectory(bundledJreRoot)) {
                deleted = true;
                break;
            }
            try {
                logger.out("performRollbackJreAndInstall4JUpdate: Failed to delete main jre, retry");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        // If the main JRE could not be removed, the method returns without restoring, reverting or
        // halting.
        if (!deleted) {
            logger.out("performRollbackJreAndInstall4JUpdate: Error while removing main jre");
            return;
        }

        if (backupJre.exists()) {
            try {
                // The backup is copied rather than moved, so it stays available. fixJre is applied
                // to the restored copy.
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
            // A failed install4j revert is only logged. The restart still happens.
            revertInstall4JFiles();
        } catch (Exception e) {
            logger.out("performRollbackJreAndInstall4JUpdate: failed to revert install4j files", e);
        }

        try {
            logger.out("Starting application");
            // Passes "XskipRollback" to the restarted application. restartApplication halts when
            // the launch succeeds; the halt below ends the process if the launch failed.
            getInstance().restartApplication("XskipRollback");
        } catch (Exception e) {
            logger.out("Starting application failed.", e);
        }
        halt();
    }

    public void restartApplication(String... appArgs) {
        Logger logger = Logger.getInstance();
        try {
            // The helper builds the full command line from appArgs. Any exception, including one
            // from launching, is logged and this process keeps running.
            Collection<String> executableCommand = getCommandHelper().getExecutableCommand(appArgs);
            String[] args = executableCommand.toArray(new String[executableCommand.size()]);
            StringBuilder fullArgs = new StringBuilder();
            for (String arg : args) {
                fullArgs.append(arg).append(' ');
            }
            logger.out("Restarting application " + fullArgs);
            CommandUtils.executeProcess(args);
            halt();
        } catch (Exception e) {
            logger.out("Restarting application failed.", e);
        }
    }

    /**
     * Launches cleanup of the current suit copy in a separate process and halts this one.
     *
     * @param currentVersion current suit version
     *
     */
    public void cleanupSuitAndRestartApplication(String currentVersion) {
        Logger logger = Logger.getInstance();

        String classPath;
        try {
            // use copy of the suit folder
            File currentSuitFolder = CommandUtils.getSuitJarFile().getParentFile();
            logger.out(String.format("cleanupSuitAndRestartApplication: current suit folder: %s", currentSuitFolder.getAbsolutePath()));
            File tmpSuitFolder = new File(System.getProperty("java.io.tmpdir"), "suit" + System.currentTimeMillis());
            logger.out(String.format("cleanupSuitAndRestartApplication: temp suit folder: %s", tmpSuitFolder.getAbsolutePath()));
            IOUtils.copyDirectory(currentSuitFolder, tmpSuitFolder);
            classPath = Utils.getClasspathFromFolder(tmpSuitFolder);
        } catch (Exception e) {
            logger.out("cleanupSuitAndRestartApplication: failed to copy suit folder to temp folder and create classpath", e);
            return;
        }

        File currentSuit;
        try {
            // The folder to clean is "<appRoot>/suit/<currentVersion>", passed to SuitCleanup as
            // its first argument.
            currentSuit = new File(new File(PlatformAppInfo.getApplicationRoot(), "suit"), currentVersion);
        } catch (Exception e) {
            logger.out("cleanupSuitAndRestartApplication: failed to get currentSuit folder", e);
            return;
        }

        // make sure launcher-bak.jar & launcher-tmp.jar exist as copies of launcher.jar
        try {
            File launcherJar = new File(PlatformAppInfo.getApplicationRoot(), "launcher.jar");
            File launcherJarBak = new File(PlatformAppInfo.getApplicationRoot(), "launcher-bak.jar");
            File launcherJarTmp = new File(PlatformAppInfo.getApplicationRoot(), "launcher-tmp.jar");
            // Each backup copy is created only when missing, and existing copies are never
            // overwritten. Nothing is copied if launcher.jar itself is absent.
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

        File jreHome = getCommandHelper().getBundledJreRoot();
        String javaExecutable;
        // Uses the bundled JRE's java when that folder exists, otherwise "java" from PATH.
        if (jreHome.exists()) {
            javaExecutable = getCommandHelper().getJavaExecutable(jreHome).getAbsolutePath();
        } else {
            // fallback case
            javaExecutable = "java";
        }

        String[] args;
        try {
            // SuitCleanup receives the suit version folder and the canonical application root.
            // Each failure before this point logs and returns without launching anything.
            args = new String[]{javaExecutable, "-cp", classPath, "com.fenvetro.suit.rollback.SuitCleanup",
                    currentSuit.getAbsolutePath(), PlatformAppInfo.getApplicationRoot().getCanonicalPath()};
        } catch (Exception e) {
            logger.out("cleanupSuitAndRestartApplication: failed to get app executable path", e);
            return;
        }

        StringBuilder cmd = new StringBuilder();
        for (String s : args) {
            cmd.append(s).append(' ');
        }

        logger.out("cleanupSuitAndRestartApplication: Run: " + cmd);

        // The cleanup process is launched, and this JVM halts right after.
        CommandUtils.executeProcess(args);
        halt();
    }

    /**
     * Returns meaningful JRE version: 8 for "1.8.x", 11 for "11.x" and so on.
     *
     * @return meaningful JRE version for current java.
     */
    public int getMeaningfulJreVersion() {
        // Reads the running JVM's java.version and applies the static parser below.
        return getMeaningfulJreVersion(System.getProperty(JAVA_VERSION_PROPERTY_NAME));
    }

    /**
     * Returns meaningful JRE version: 8 for "1.8.x", 11 for "11.x" and so on.
     *
     * @param version real java version
     * @return meaningful JRE version for the given java version.
     * @throws IllegalStateException If java version have incompatible format
     */
    public static int getMeaningfulJreVersion(String version) {
        // Splits on dots: "1.8.0_292" gives 8 because the first part is 1, while "11.0.10" gives
        // 11 and "17" gives 17. A bare "1" throws IllegalStateException. A first part that is not
        // a plain number, such as "17-ea", throws NumberFormatException, and a null version throws
        // NullPointerException.
        String[] versionItems = version.split("\\.");
        int firstPart = Integer.parseInt(versionItems[0]);

        if (firstPart == 1) {
            if (versionItems.length < 2) {
                throw new IllegalStateException("Java version have incompatible format. Has less than 2 items.");
            }
            return Integer.parseInt(versionItems[1]);
        } else {
            return firstPart;
        }
    }

    /**
     * Null and empty lists both give "". A single element is returned as is, and more give
     * List.toString, for example "[eth0, wlan0]".
     */
    protected static String listToString(List<String> val) {
        if (val == null) {
            return "";
        } else if (val.isEmpty()) {
            return "";
        } else if (val.size() == 1) {
            return val.get(0);
        } else {
            return val.toString();
        }
    }
}
