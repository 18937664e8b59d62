/*
 * Picks one platform object per JVM by operating system type during class initialization, and
 * subclasses supply the OS-specific command helper, hardware probes and JRE update policy.
 * Processes can be ended with halt, which runs registered halt hooks in reverse order and then
 * halts the JVM. Open-URI events that no listener accepts are queued and replayed to each listener
 * added later. The JRE update, rollback, cleanup and restart flows each build an argument array,
 * start a child Java process through CommandUtils and, when the launch succeeds, halt the current
 * process.
 */
package com.fenvetro.jnlp.platform;

import com.fenvetro.jnlp.activeinstance.ActiveInstance;
import com.fenvetro.jnlp.errorhandler.ErrorMessageProvider;
import com.fenvetro.jnlp.platform.command.CommandHelper;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.platform.command.PlatformNameBuilder;
import com.fenvetro.jnlp.platform.command.PrefJreCfgUpdater;
import com.fenvetro.jnlp.platform.impl.unix.linux.LinuxPlatform;
import com.fenvetro.jnlp.platform.impl.unix.mac.MacPlatform;
import com.fenvetro.jnlp.platform.impl.unknown.UnknownPlatform;
import com.fenvetro.jnlp.platform.impl.windows.WindowsPlatform;
import com.fenvetro.jnlp.platform.listener.PlatformOpenURIEventListener;
import com.fenvetro.jnlp.platform.listener.event.PlatformOpenURIEvent;
import com.fenvetro.jnlp.settings.AppInfo;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;

public abstract class Platform {

    /**
     * Built while the class initializes. Code reached from buildPlatform or a subclass constructor
     * on the same thread that calls getInstance() sees null, because the static initializer has
     * not finished.
     */
    private static final Platform instance = buildPlatform();

    /**
     * Name prefix for temporary JRE folders created beside the bundled JRE during a Mac update.
     * cleanup deletes every directory with this prefix in that parent folder.
     */
    private static final String TMP = "tmp.";

    /**
     * LinkedHashSet keeps registration order and ignores a second add of the same Runnable. Access
     * goes through the synchronized static methods, so the class lock guards it.
     */
    private static final Set<Runnable> HALT_HOOKS = new LinkedHashSet<>();

    public static final String JAVA_VERSION_PROPERTY_NAME = "java.version";

    private static final String OS_ARCH_PROPERTY_NAME = "os.arch";

    /**
     * System property that holds a debug port. When it is set and non-empty, the FileReplacer
     * child starts with a JDWP agent that has suspend=y, so the child waits for a debugger before
     * it runs.
     */
    private static final String JDWP_FILE_REPLACER_PORT = "jdwpFileReplacerPort";

    protected final OsType osType;

    @NotNull
    protected final PlatformArch osArch;

    @NotNull
    protected final PlatformArch jreArch;

    @NotNull
    protected final PlatformBitness osBitness;

    @NotNull
    protected final PlatformBitness jreBitness;

    // FIXME get rid of CommandHelper
    protected final CommandHelper commandHelper;

    /**
     * A copy-on-write list lets fireOpenURIEventListeners iterate without a snapshot, even while
     * addOpenURIEventListener appends.
     */
    private final List<PlatformOpenURIEventListener> openURIEventListeners = new CopyOnWriteArrayList<>();
    /**
     * Events that no listener accepted. The list is plain LinkedList, and it is touched only
     * inside synchronized instance methods.
     */
    private final List<PlatformOpenURIEvent> unprocessedPlatformOpenURIEvents = new LinkedList<>();

    protected Platform(OsType osType) {
        /*
         * Attention! Be very careful when change defaults and initialization order in this constructor and subclasses
         * constructors. It's calling from buildPlatform() method and any class methods will initialize class
         * (with static final instance = buildPlatform()) causing at least deadlock in static (-> or NPE anywhere) or
         * circular instance initializers call.
         */
        this.osType = osType;

        // This runs inside the superclass constructor, before subclass field initializers. The
        // override must not depend on subclass instance fields. It is assigned first, so the
        // determine* methods below may already use commandHelper.
        commandHelper = buildCommandHelper();

        // Each determine* result is computed once here and cached in a final field. The getters
        // never re-read the system properties.
        osArch = determineOsArch();
        jreArch = determineJREArch();
        osBitness = determineOSBitness();
        jreBitness = determineJREBitness();
    }

    /**
     * The collectors run in a fixed order inside one try. If one throws, it and all later ones
     * keep UNKNOWN, while earlier results are kept. For example, a SocketException from
     * collectNetworkInfo leaves cpu and gpu filled in, with nw and ram set to UNKNOWN.
     */
    public PlatformInfo gatherPlatformInfo() {
        CPUInfo cpu = CPUInfo.UNKNOWN;
        GPUInfo gpu = GPUInfo.UNKNOWN;
        NetworkInfo nw = NetworkInfo.UNKNOWN;
        RAMInfo ram = RAMInfo.UNKNOWN;
        try {
            cpu = collectCPUInfo();
            gpu = collectGPUInfo();
            nw = collectNetworkInfo();
            ram = collectRAMInfo();
        } catch (Exception e) {
            Logger.getInstance().out("Cannot collect hardware info due to exception", e);
        }

        return new PlatformInfo(cpu, gpu, nw, ram);
    }

    public static Platform getInstance() {
        return instance;
    }

    /**
     * Snapshots and clears the hooks under the class lock, then runs them outside the lock so a
     * hook can register or remove others without deadlock. Every Throwable from a hook is logged
     * and the next hook still runs. The finally block always ends the JVM with status 0 through
     * Runtime.halt, which skips JVM shutdown hooks, so this method never returns.
     */
    public static void halt() {
        try {
            List<Runnable> hooks = getAndClearHaltHooks();
            // Last registered runs first. Hooks added as A, B, C run as C, B, A.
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
     * Runtime throws IllegalStateException once shutdown has begun. Such a late hook is dropped
     * rather than failing the caller.
     */
    public static void addShutdownHook(@NotNull Thread hook) {
        try {
            Runtime.getRuntime().addShutdownHook(hook);
        } catch (IllegalStateException ignored) {
            // Shutdown is already in progress, so adding hook is skipped
        }
    }

    public static boolean removeShutdownHook(@NotNull Thread hook) {
        try {
            return Runtime.getRuntime().removeShutdownHook(hook);
        } catch (IllegalStateException e) {
            return false; // Shutdown is already in progress, so removing hook is skipped
        }
    }

    public static synchronized void addHaltHook(@NotNull Runnable hook) {
        HALT_HOOKS.add(hook);
    }

    public static synchronized void removeHaltHook(@NotNull Runnable hook) {
        HALT_HOOKS.remove(hook);
    }

    @NotNull
    private static synchronized List<Runnable> getAndClearHaltHooks() {
        // Copying then clearing in one locked step means a second halt call, or a hook added while
        // halting, does not re-run hooks already taken.
        List<Runnable> hooks = new ArrayList<>(HALT_HOOKS);
        HALT_HOOKS.clear();
        return hooks;
    }

    /**
     * The logger is set to content-sensitive before the first line is logged. A null OS type, or
     * any type other than the three handled, falls through to UnknownPlatform, so the result is
     * never null.
     */
    private static synchronized Platform buildPlatform() {
        Platform platform = null;
        OsType os = OsTypeProvider.INSTANCE.getCurrentOsType();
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
                default:
                    // platform is null for OTHERS
                    break;
            }
        } else {
            Logger.getInstance().out("OS Type is null");
        }
        if (platform == null) {
            Logger.getInstance().out("OS Type is Unknown for Platform");
            platform = new UnknownPlatform();
        }
        // The platform's constructor has already filled the arch and bitness fields, so getLogInfo
        // can read them here.
        Logger.getInstance().out(platform.getLogInfo() +
            ", JRE vendor is " + System.getProperty("java.vendor") +
            ", JRE version is " + System.getProperty(JAVA_VERSION_PROPERTY_NAME));
        return platform;
    }

    /**
     * Joins the OS short name, OS arch and bitness, then the JRE arch and bitness, in the form
     * "OS: <name> <ARCH>-<bits>, JRE: <ARCH>-<bits>".
     */
    public String getLogInfo() {
        return "OS: " + osType.getShortOsName() + " " +
            osArch.name() + "-" + osBitness.getBitness() + // "ARM-32", "X86-64", "X86-32"
            ", JRE: " +
            jreArch.name() + "-" + jreBitness.getBitness();
    }

    public OsType getOsType() {
        return osType;
    }

    public CommandHelper getCommandHelper() {
        return commandHelper;
    }

    protected abstract CommandHelper buildCommandHelper();

    @NotNull
    public PlatformArch getOsArch() {
        return osArch;
    }

    @NotNull
    protected PlatformArch determineOsArch() {
        // Default for subclasses that do not override it: the OS is reported as X86 whatever the
        // real hardware is.
        return PlatformArch.X86;
    }

    @NotNull
    public PlatformArch getJREArch() {
        return jreArch;
    }

    @NotNull
    protected static PlatformArch determineJREArch() {
        // os.arch describes the running JVM. Values beginning with "aarch" or "arm" map to ARM and
        // all others to X86: "aarch64" gives ARM, "amd64" gives X86. This assumes the property is
        // present.
        String archValue = System.getProperty(OS_ARCH_PROPERTY_NAME);
        return archValue.startsWith("aarch") || archValue.startsWith("arm") ? PlatformArch.ARM : PlatformArch.X86;
    }

    @NotNull
    public PlatformBitness getOSBitness() {
        return osBitness;
    }

    @NotNull
    protected PlatformBitness determineOSBitness() {
        // By default the OS bitness copies the JRE bitness, so a 32-bit JRE reports a 32-bit OS
        // unless a subclass overrides this.
        return determineJREBitness();
    }

    @NotNull
    public PlatformBitness getJREBitness() {
        return jreBitness;
    }

    @NotNull
    private static PlatformBitness determineJREBitness() {
        // Any "64" in the arch string counts as 64-bit: "amd64", "x86_64" and "aarch64" give X64,
        // while "x86" and "arm" give X32.
        if (System.getProperty(OS_ARCH_PROPERTY_NAME).contains("64")) {
            return PlatformBitness.X64;
        }
        return PlatformBitness.X32;
    }

    /**
     * Null is ignored. After the new listener is appended, each queued event is offered to it and
     * removed if it returns true, so events that arrived before any listener are not lost.
     */
    public synchronized void addOpenURIEventListener(PlatformOpenURIEventListener listener) {
        if (listener != null) {
            openURIEventListeners.add(listener);
            unprocessedPlatformOpenURIEvents.removeIf(listener::platformOpenURIPerformed);
        }
    }

    public synchronized boolean isOpenURIEventListenerExist() {
        return !openURIEventListeners.isEmpty();
    }

    /**
     * Default no-op. Platforms with a dock or taskbar icon override this and the icon methods
     * below.
     */
    public synchronized void setDockIcon(Image image) {
        // nop
    }

    public synchronized void setDefaultTosIcon() {
        // nop
    }

    public synchronized Image getDockIcon() {
        return null;
    }

    /**
     * Requests the user's attention to the application.
     * The exact behavior is platform-dependent and may involve animating the icon in the Dock or taskbar,
     * showing the window on top of the windows belonging to other applications, and other similar modes of calling attention to the app.
     * The request may not result in any attention being drawn to the application.
     * If the application is already in focus or active state, the request is ignored.
     * If the request is accepted and the application gains the attention of the user,
     * the new state of the GUI will be delivered through corresponding window event.
     */
    public synchronized void requestUserAttention(boolean critical) {
        // nop
    }

    /**
     * Registration order is browser plugin, then protocols, then the real-time data server.
     * deintegrate removes them in the same order. With no command helper, nothing is registered
     * and only a log line is written.
     */
    public synchronized void integrate() {
        if (commandHelper != null) {
            Logger.getInstance().out("Calling registerBrowserPlugin");
            commandHelper.registerBrowserPlugin();
            Logger.getInstance().out("Calling registerProtocols");
            commandHelper.registerProtocols();

            // TODO move somewhere
            Logger.getInstance().out("Registering RTD server");
            commandHelper.registerRealTimeDataServer();
        } else {
            Logger.getInstance().out("CommandHelper is null for " + OsTypeProvider.INSTANCE.getCurrentOsType());
        }
    }

    public synchronized void deintegrate() {
        if (commandHelper != null) {
            Logger.getInstance().out("Calling removeBrowserPlugin");
            commandHelper.removeBrowserPlugin();
            Logger.getInstance().out("Calling removeProtocols");
            commandHelper.removeProtocols();

            // TODO move somewhere
            Logger.getInstance().out("Calling removeRealTimeDataServer");
            commandHelper.removeRealTimeDataServer();
        } else {
            Logger.getInstance().out("CommandHelper is null for " + OsTypeProvider.INSTANCE.getCurrentOsType());
        }
    }

    /**
     * Listeners are tried in order, and the first one that returns true consumes the event. If
     * none accepts it, including when no listener exists, the event is queued for
     * addOpenURIEventListener to replay.
     */
    protected synchronized void fireOpenURIEventListeners(PlatformOpenURIEvent event) {
        for (PlatformOpenURIEventListener listener : openURIEventListeners) {
            if (listener.platformOpenURIPerformed(event)) {
                return;
            }
        }
        unprocessedPlatformOpenURIEvents.add(event);
    }

    /**
     * Two flows. When the platform supports JRE updating, it finds the JRE archive in the updater
     * folder, extracts it (Windows and Mac), launches FileReplacer from the updater folder and
     * halts. Otherwise it exits unless the running JRE is acceptable, finishes the updater module
     * and restarts the launcher.
     */
    public void updateInstallation(File installationUpdaterRoot) {
        Logger logger = Logger.getInstance();
        if (checkJreUpdatingAvailable()) {
            // Runs first, so that only one copy of the application is running before files are
            // replaced. This may end the process through System.exit.
            ensureSingleInstance();
            // The prefix combines the OS and the bitness the platform wants. findFileWithPrefix
            // returns the first entry in the updater folder whose name starts with it.
            String jreJarPrefix = PlatformNameBuilder.create()
                .os(getOsType())
                .bitness(getDesiredJreBitness())
                .build();
            // On an IOException the error dialog is shown and optionalFile stays empty, so control
            // falls to the "not exist" log branch below.
            Optional<Path> optionalFile = Optional.empty();
            try {
                optionalFile = findFileWithPrefix(installationUpdaterRoot, jreJarPrefix);
            } catch (IOException e) {
                logger.out("updateInstallation: IO Exception while searching for jar with JRE", e);
                ErrorMessageProvider.showJreUpdateError();
            }

            if (optionalFile.isPresent() && Files.exists(optionalFile.get())) {
                File jreJarFile = optionalFile.get().toFile();
                // Path of the currently bundled JRE, passed to FileReplacer as its second
                // argument. jreHome, by contrast, is where the new JRE was unpacked.
                String jreHomeString = getCommandHelper().getBundledJreRoot().getAbsolutePath();
                File jreHome = null;
                logger.out("updateInstallation: Starting update of JRE from: " + jreJarFile.getAbsolutePath());
                logger.out("updateInstallation: OS type is " + osType.getShortOsName());
                if (osType == OsType.WINDOWS) {
                    // unpack jre into the application root, in a folder named after the updater version
                    String version = installationUpdaterRoot.getName(); // launcher version == jre-updater version
                    File appRoot = PlatformAppInfo.getApplicationRoot();
                    // The folder name comes from the updater root. An updater folder named N
                    // yields <appRoot>/jre_N.
                    jreHome = new File(appRoot, "jre_" + version);
                    // Any leftover folder with that name is removed so extraction starts from an
                    // empty target. On extraction failure the partial folder is deleted again
                    // before returning.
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
                    // The preferred JRE config is pointed at the new folder, and the files are
                    // recorded in files.log, only after extraction succeeded.
                    PrefJreCfgUpdater.fixPreferredJre(jreHome.getAbsolutePath(), false);
                    updateFilesLog(jreHome.toPath());
                    logger.out("updateInstallation: JRE in pref_jre.cfg points to: " + jreHome.getAbsolutePath());
                } else if (osType == OsType.MAC) {
                    // unpack jre to temporary location, same level as original
                    // all tmp.* folders are removed on cleanup, so create temp folder with prefix tmp.
                    jreHome = new File(getCommandHelper().getBundledJreRoot().getParent(), TMP + System.currentTimeMillis() + "." + getCommandHelper().getJreFolderName());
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
                // else if Linux -> jreHome = null -> extract in the predefined place automatically

                // run FileReplacer from the updater folder
                try {
                    // create classpath from updater version folder
                    String classPath = Utils.getClasspathFromFolder(installationUpdaterRoot);
                    // On Linux and other platforms jreHome is still null here, and the choice of
                    // executable is left to getJavaExecutable.
                    String javaExecutable = getCommandHelper().getJavaExecutable(jreHome).getAbsolutePath();
                    List<String> args = new ArrayList<>();
                    args.add(javaExecutable);
                    String debugPort = System.getProperty(JDWP_FILE_REPLACER_PORT);
                    if (debugPort != null && !debugPort.isEmpty()) {
                        args.add(String.format("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=%s", debugPort));
                    }
                    if (AppInfo.INSTALL4J_MODULE != null) {
                        args.add("-Dexe4j.moduleName=" + AppInfo.INSTALL4J_MODULE);
                    }
                    args.add("-cp");
                    args.add(classPath);
                    args.add("com.fenvetro.jreupdater.FileReplacer");
                    args.add(installationUpdaterRoot.getAbsolutePath());
                    args.add(jreHomeString);
                    // The joined string is used only for the log. The process receives the args
                    // array, so an argument containing spaces is not split.
                    StringBuilder cmd = new StringBuilder();
                    for (String s : args) {
                        cmd.append(s).append(' ');
                    }
                    logger.out("updateInstallation: Run: " + cmd);
                    // After the child is started, Platform.halt ends this JVM, so a successful
                    // launch never returns from this method. Only an IOException leads to the
                    // error dialog.
                    CommandUtils.executeProcess(args.toArray(new String[0]));
                    // then shut down the current process
                    Platform.halt();
                } catch (IOException e) {
                    logger.out("updateInstallation: Failed to run updater:", e);
                    ErrorMessageProvider.showJreUpdateError();
                }
            } else {
                logger.out("updateInstallation: JRE jar is not exist: " + optionalFile.orElse(null));
            }

        } else {
            logger.out("updateInstallation: autoupdate does not work, Exit unless suitable JRE is available");
            // If the running JRE does not pass, checkRequireJreOrLaterInstalled has already shown
            // its warning, and the process then exits with status 0.
            boolean isJreBetterThanCurrentOne = checkRequireJreOrLaterInstalled();
            if (!isJreBetterThanCurrentOne) {
                System.exit(0); // finish suit because old suit is not able to perform further work
            }
            // finish updating of the jre updater module (renames index.xml), only if the current jre is suitable
            try {
                // The updater folder's parent is passed. A failure here is only logged and the
                // restart still happens.
                CommandUtils.finishUpdatingJreUpdaterModule(installationUpdaterRoot.getParentFile());
            } catch (IOException e) {
                logger.out("updateInstallation: Error while renaming index.xml", e);
                // ignore
            }

            // now restart launcher to use currently available better suit
            Platform.getInstance().restartApplication();
        }
    }

    /**
     * With maxDepth 1, Files.find visits the directory itself and its direct children. With
     * several matches, the one returned follows the file system's listing order. The stream is
     * closed by try-with-resources.
     */
    public static Optional<Path> findFileWithPrefix(File dir, String prefix) throws IOException {
        try (Stream<Path> fileStream = Files.find(dir.toPath(), 1,
            (path, attributes) -> path.getFileName().toString().startsWith(prefix))) {
            return fileStream.findFirst();
        }
    }

    /**
     * Records every file and folder under the new JRE in the installer's files.log. Paths are made
     * relative to the JRE's parent: <appRoot>/jre_N/bin/java becomes "jre_N/bin/java", and the
     * root itself becomes "jre_N". If the walk or the load fails, files.log is left unchanged.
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

    /**
     * Ensures that only one instance of suit is running, either as service or as user apps by different users.
     * If several copies are running then asks user via gui to retry, close automatically, or cancel.
     */
    public void ensureSingleInstance() {
        // If the command helper finds process ids for the executable, those ids decide whether
        // copies exist. If it finds none, the ActiveInstance count is used instead. Any exception
        // is logged and the method returns normally, so the update continues.
        try {
            Collection<Integer> ids;
            String executable = getCommandHelper().getExecutablePath().getAbsolutePath();
            // The dialog loop runs only while more than one matching process exists. A single id,
            // meaning this process, skips it.
            if (!(ids = getCommandHelper().getProcessIdsOfExecutable(executable)).isEmpty()) {
                while (ids.size() > 1) {
                    // there is script or running as administrator
                    Object[] options = {PlatformUtil.OPTION_RETRY,
                        PlatformUtil.OPTION_CLOSE_AUTOMATICALLY,
                        PlatformUtil.OPTION_CANCEL};
                    int result = JOptionPane.showOptionDialog(null,
                        PlatformUtil.FEW_COPIES_UNDER_ADMIN_MESSAGE,
                        UpdateFrame.FRAME_TITLE,
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null, // don't use a custom Icon
                        options, // the titles of buttons
                        options[0]); // default button title
                    // showOptionDialog returns the index of the chosen option: 0 retry, 1 close
                    // automatically, 2 cancel. If the dialog is closed it returns -1, which falls
                    // into the final else and exits.
                    if (result == 0) {
                        ids = getCommandHelper().getProcessIdsOfExecutable(executable);
                    } else if (result == 1) { // automatically kill all processes except this
                        // The own id and non-positive ids are skipped, so only the other copies
                        // are killed.
                        int ownId = CommandUtils.getProcessId();
                        for (int id : ids) {
                            if (id > 0 && id != ownId) {
                                getCommandHelper().killProcessById(id);
                            }
                        }
                        // Killed processes may not have disappeared at once. The one-second pause
                        // comes before the ids are read again.
                        Thread.sleep(1000); // wait for system state
                        // check again
                        ids = getCommandHelper().getProcessIdsOfExecutable(executable);
                        // If more than one copy remains, an error dialog is shown and the process
                        // exits. Otherwise the method returns with this process as the only copy.
                        if (ids.size() > 1) {
                            // still copies found
                            Object[] optionsQuit = {PlatformUtil.OPTION_CANCEL};
                            JOptionPane.showOptionDialog(null,
                                PlatformUtil.FEW_COPIES_CLOSE_FAIL_MESSAGE,
                                UpdateFrame.FRAME_TITLE,
                                JOptionPane.DEFAULT_OPTION,
                                JOptionPane.ERROR_MESSAGE,
                                null, // don't use a custom Icon
                                optionsQuit, // the titles of buttons
                                optionsQuit[0]); // default button title
                            System.exit(0);
                        } else {
                            return;
                        }
                    } else {
                        System.exit(0); // canceled
                    }
                }
            } else {
                // Same idea through ActiveInstance, but only retry or exit are offered. Any result
                // other than 0, including closing the dialog, ends the process.
                while (ActiveInstance.getInstance().getActiveInstances().length > 1) {
                    // there is script or running as user
                    Object[] options = {PlatformUtil.OPTION_RETRY,
                        PlatformUtil.OPTION_CANCEL};
                    int result = JOptionPane.showOptionDialog(null,
                        PlatformUtil.FEW_COPIES_UNDER_USER_MESSAGE,
                        UpdateFrame.FRAME_TITLE,
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null, // don't use a custom Icon
                        options, // the titles of buttons
                        options[0]); // default button title
                    if (result != 0) {
                        System.exit(0); // do not continue with multiple copies
                    }
                }
            }
        } catch (Exception e) {
            Logger.getInstance().out("checkSingleInstance: Failed to check single instance", e);
        }
    }

    /**
     * When true, updateInstallation takes the extract-and-FileReplacer path. When false, it takes
     * the check-and-restart path.
     */
    public abstract boolean checkJreUpdatingAvailable();

    /**
     * Used only to build the archive name prefix that updateInstallation looks for.
     */
    protected abstract PlatformBitness getDesiredJreBitness();

    protected abstract CPUInfo collectCPUInfo();

    protected abstract GPUInfo collectGPUInfo();

    /**
     * Keeps only interfaces that are up and not loopback, by display name. None gives UNKNOWN, one
     * gives its bare name, and several give the list form "[a, b]" from listToString.
     */
    protected NetworkInfo collectNetworkInfo() throws SocketException {
        List<String> interfaces = new ArrayList<>();
        Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
        for (NetworkInterface netIf : Collections.list(nets)) {
            if (netIf.isUp() && !netIf.isLoopback()) {
                interfaces.add(netIf.getDisplayName());
            }
        }
        if (interfaces.isEmpty()) {
            return NetworkInfo.UNKNOWN;
        } else {
            return new NetworkInfo(listToString(interfaces));
        }
    }

    protected abstract RAMInfo collectRAMInfo();

    /**
     * Defines is current OS can start on any java version but 11 in crash protect mode, e.g. Mac OS
     */
    protected abstract boolean canRunOnAnyJavaVersion();

    /**
     * Only an exact match of the major version with JAVA_MIN_VERSION_FOR_CLIENTS passes, unless
     * canRunOnAnyJavaVersion returns true. A higher major version is rejected and the warning is
     * shown.
     */
    public boolean checkRequireJreOrLaterInstalled() {
        final String javaVersion = System.getProperty(JAVA_VERSION_PROPERTY_NAME);
        Logger.getInstance().out("checkRequireJreOrLaterInstalled: java version " + javaVersion);
        int meaningfulJreVersion = getMajorVersion();
        // Allow the client java version, or any version where the OS allows it
        if (meaningfulJreVersion == PlatformUtil.JAVA_MIN_VERSION_FOR_CLIENTS || canRunOnAnyJavaVersion()) {
            Logger.getInstance().out("checkRequireJreOrLaterInstalled: java version ok");
            return true;
        } else {
            Logger.getInstance().out("checkRequireJreOrLaterInstalled: java version nok, need update to JRE 11.0.10 or later");
            showIncompatibleJavaVersionWarning();
            return false;
        }
    }

    /**
     * Called from checkRequireJreOrLaterInstalled just before it returns false.
     */
    protected abstract void showIncompatibleJavaVersionWarning();

    /**
     * Extracts jre from zip.
     *
     * @param newJreFile zip file with jre
     * @param targetJre  if null , jre is extracted to directory which depends on platform
     * @throws IOException if copying fails
     */
    public void extractJre(File newJreFile, File targetJre) throws IOException {
        // Unzips first, then gives the platform a chance to adjust the unpacked JRE through
        // fixJre.
        IOUtils.unzipFile(newJreFile, targetJre);
        fixJre(targetJre);
    }

    /**
     * Default does nothing. It is called after extraction and after a rollback copy, so overrides
     * must handle both a fresh and a restored JRE.
     */
    public void fixJre(File targetJre) {
        // nop
    }

    public abstract void updateInstall4JFiles(File installation) throws Exception;

    /**
     * Called by performRollbackJreAndInstall4JUpdate after the JRE has been restored. Its
     * exceptions are logged there and do not stop the restart.
     */
    public abstract void revertInstall4JFiles() throws Exception;

    /**
     * Deletes each tmp.* directory beside the bundled JRE and logs whether each delete succeeded.
     * The font cache task is started even when the JRE path is unknown.
     */
    public void cleanup() {
        Logger logger = Logger.getInstance();
        logger.out("Cleanup...");
        File jreHome = getCommandHelper().getBundledJreRoot();
        if (jreHome != null) {
            File jresRoot = jreHome.getParentFile();
            // find and remove tmp.* folders
            File[] toRemove = jresRoot.listFiles(pathname -> pathname.isDirectory() && pathname.getName().startsWith(TMP));
            if (toRemove != null && toRemove.length != 0) {
                for (File file : toRemove) {
                    boolean success = IOUtils.deleteDirectory(file);
                    logger.out("Cleanup: Removing " + file.getAbsolutePath() + ": " + success);
                }
            } else {
                logger.out("Cleanup: Nothing to cleanup.");
            }
        } else {
            logger.out("Cleanup: failed to get bundled jre path");
        }
        logger.out("Cleanup: Removing temporary font cache.");
        PlatformUtil.startTaskRemoveTmpFiles();
    }

    /**
     * Returns false if the JRE path or the classpath cannot be found. Otherwise it launches
     * InstallationRollback and halts. halt does not return, so callers only ever see false.
     */
    public boolean executeRollback() {
        Logger logger = Logger.getInstance();
        File jreHome = getCommandHelper().getBundledJreRoot();
        if (jreHome == null) {
            logger.out("executeRollback: failed to get bundled jre path");
            return false;
        }
        File backupJreHome = new File(jreHome.getParent(), "backup." + getCommandHelper().getJreFolderName());
        // A missing backup is only logged. The command below then falls back to plain "java",
        // resolved from the system path.
        if (!backupJreHome.exists()) {
            logger.out("executeRollback: jre backup does not exist");
        }

        // create classpath from suit folder
        String classPath;
        try {
            File suitJar = CommandUtils.getSuitJarFile();
            logger.out(String.format("executeRollback: suitJar is %s", suitJar.getAbsolutePath()));
            // The classpath covers every jar in the folder that holds the suit jar.
            classPath = Utils.getClasspathFromFolder(suitJar.getParentFile());  // suit folder -> all jars from suit folder
        } catch (IOException e) {
            logger.out("executeRollback: failed to create classpath", e);
            return false;
        }
        // run java from current backup folder because current one can be invalid
        String javaExecutable;
        if (backupJreHome.exists()) {
            javaExecutable = getCommandHelper()
                .getJavaExecutable(backupJreHome)
                .getAbsolutePath();
        } else {
            javaExecutable = "java";
        }
        String[] args = new String[]{javaExecutable, "-cp", classPath,
            "com.fenvetro.suit.rollback.InstallationRollback"};
        StringBuilder cmd = new StringBuilder();
        for (String s : args) {
            cmd.append(s).append(' ');
        }
        logger.out("executeRollback: Run: " + cmd);
        CommandUtils.executeProcess(args);
        Platform.halt(); // need to shut down current suit to launch rollback or repair installation
        return true;
    }

    /**
     * Replace JRE with bak copy and then revert files.log.
     */
    public void performRollbackJreAndInstall4JUpdate() {
        Logger logger = Logger.getInstance();
        File bundledJreRoot = getCommandHelper().getBundledJreRoot();
        File backupJre = new File(bundledJreRoot.getParent(), "backup." + getCommandHelper().getJreFolderName());
        logger.out("performRollbackJreAndInstall4JUpdate: Removing main jre");
        boolean deleted = !backupJre.exists();
        // Up to 10 attempts one second apart, checking the thread's interrupted status before each
        // attempt. If the directory stays locked, roughly ten seconds pass and the method returns
        // without restarting or halting.
        for (int i = 0; !deleted && i < 10 && !Thread.interrupted(); i++) {
            if (IOUtils.deleteDirectory(bundledJreRoot)) {
                deleted = true;
                break;
            }
            try {
                logger.out("performRollbackJreAndInstall4JUpdate: Failed to delete main jre, retry");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // nop
            }
        }
        if (!deleted) {
            logger.out("performRollbackJreAndInstall4JUpdate: Error while removing main jre");
            return;
        }
        if (backupJre.exists()) {
            try {
                // A failed copy returns at once, leaving the main JRE deleted and skipping the
                // restart.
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
            revertInstall4JFiles();
        } catch (Exception e) {
            logger.out("performRollbackJreAndInstall4JUpdate: failed to revert install4j files", e);
        }
        try {
            logger.out("Starting application");
            // The XskipRollback argument goes to the restarted application. On success
            // restartApplication halts, and the halt below covers a failed restart.
            getInstance().restartApplication("XskipRollback");
        } catch (Exception e) {
            logger.out("Starting application failed.", e);
        }
        Platform.halt();
    }

    // FIXME Put it into command helper
    public void restartApplication(String... appArgs) {
        // The command comes from the command helper. The caller's stack trace is logged by
        // creating a Throwable, so the log shows who asked for the restart. On success the JVM
        // halts. On failure the exception is only logged and the method returns, so the caller
        // keeps running.
        Logger logger = Logger.getInstance();
        try {
            Collection<String> executableCommand = getCommandHelper().getExecutableCommand(appArgs);
            String[] args = executableCommand.toArray(new String[executableCommand.size()]);
            logger.out("Restarting application: args=[" + String.join(" ", args) + "] with method stack trace: \n" +
                Arrays.stream(new Throwable().getStackTrace())
                    .map(Object::toString)
                    .collect(Collectors.joining("\n")));
            CommandUtils.executeProcess(args);
            Platform.halt();
        } catch (Exception e) {
            logger.out("Restarting application failed.", e);
        }
    }

    /**
     * Copies the current suit folder to <tmpdir>/suit<millis> and builds the child's classpath
     * from that copy. SuitCleanup then runs from jars outside the application's suit folder. Any
     * failure before the launch logs and returns without halting.
     */
    public void cleanupSuitAndRestartApplication(String currentVersion) {
        Logger logger = Logger.getInstance();
        String classPath;
        try {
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
            // Target handed to SuitCleanup: <appRoot>/suit/<currentVersion>.
            currentSuit = new File(new File(PlatformAppInfo.getApplicationRoot(), "suit"), currentVersion);
        } catch (Exception e) {
            logger.out("cleanupSuitAndRestartApplication: failed to get currentSuit folder", e);
            return;
        }

        try {
            File launcherJar = new File(PlatformAppInfo.getApplicationRoot(), "launcher.jar");
            File launcherJarBak = new File(PlatformAppInfo.getApplicationRoot(), "launcher-bak.jar");
            File launcherJarTmp = new File(PlatformAppInfo.getApplicationRoot(), "launcher-tmp.jar");
            // If launcher.jar exists, backup and temp copies are made only when they are missing.
            // Existing launcher-bak.jar or launcher-tmp.jar files are never overwritten.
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
        // Uses the bundled JRE's java when its folder exists. Otherwise plain "java" is used.
        if (jreHome.exists()) {
            javaExecutable = getCommandHelper()
                .getJavaExecutable(jreHome)
                .getAbsolutePath();
        } else {
            javaExecutable = "java";
        }

        String[] args;
        try {
            // SuitCleanup receives the suit version folder and the canonical application root.
            // getCanonicalPath may throw, which is why the array is built inside try.
            args = new String[]{
                javaExecutable,
                "-cp", classPath,
                "com.fenvetro.suit.rollback.SuitCleanup",
                currentSuit.getAbsolutePath(),
                PlatformAppInfo.getApplicationRoot().getCanonicalPath(),
            };
        } catch (Exception e) {
            logger.out("cleanupSuitAndRestartApplication: failed to get app executable path", e);
            return;
        }
        StringBuilder cmd = new StringBuilder();
        for (String s : args) {
            cmd.append(s).append(' ');
        }
        logger.out("cleanupSuitAndRestartApplication: Run: " + cmd);
        CommandUtils.executeProcess(args);
        Platform.halt();
    }

    public int getMajorVersion() {
        return getMajorVersion(System.getProperty(JAVA_VERSION_PROPERTY_NAME));
    }

    /**
     * Handles both numbering schemes. "1.8.0_292" gives 8, "11.0.10" gives 11, "17" gives 17, and
     * a bare "1" throws IllegalStateException. A first part that is not an integer, such as
     * "17-ea", makes parseInt throw NumberFormatException.
     */
    public static int getMajorVersion(String version) {
        String[] versionItems = version.split("\\.");
        int firstPart = Integer.parseInt(versionItems[0]);
        if (firstPart == 1) {
            //Java has version between 1.6 and 1.8. Check second digit for proper result
            if (versionItems.length < 2) {
                throw new IllegalStateException("Java version have incompatible format. Has less than 2 items: " + versionItems);
            }
            return Integer.parseInt(versionItems[1]);
        }
        return firstPart;
    }

    /**
     * Null or empty gives "", one element gives that element unchanged, and more elements give
     * List.toString, for example "[eth0, wlan0]".
     */
    protected static String listToString(List<String> val) {
        if (val == null) {
            return "";
        }
        if (val.isEmpty()) {
            return "";
        }
        if (val.size() == 1) {
            return val.get(0);
        }
        return val.toString();
    }
}
