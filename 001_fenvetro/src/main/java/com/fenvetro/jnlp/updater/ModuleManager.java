/*
 * Keeps a module's local copy in step with a server and starts the module from that copy.
 * startUpdate runs doRun on its own thread. doRun reads the installed version from the local
 * index, asks ApplicationVersionManager which versions to fetch, and loads each version's JNLP
 * descriptor from the server. It then downloads the missing resources, reusing earlier files whose
 * checksum matches and otherwise fetching a bin diff, a jar diff or the full file. finishUpdate
 * then writes the JNLP and swaps in the new index. Progress and the result go to the
 * ModuleRegistry, and cancelUpdate sets a flag that the worker checks between steps. launchModule
 * builds a class loader over the resources of the indexed version and runs the main class on a
 * separate thread.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.activeinstance.ActiveInstance;
import com.fenvetro.jnlp.autologin.AutologinRunHelper;
import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.settings.VmOptionsManager;
import com.fenvetro.jnlp.sharedconfig.SharedConfigurationManagerUtil;
import com.fenvetro.jnlp.utils.Cancelable;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.OsTypeProvider;
import com.fenvetro.jnlp.utils.URLManager;
import com.fenvetro.jnlp.utils.Utils;
import com.fenvetro.jnlp.utils.responselogger.ResponseLogger;
import com.fenvetro.updaterbase.OldVersionJarFinder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;

import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * Class responsible for application updating: downloading index files,
 * patching resources, and launching main module
 */
public class ModuleManager implements Cancelable, Runnable, Comparator<String> {
    /**
     * Shared by every instance; resources and descriptors marked as extensions map through this
     * manager, all others through TOS_RESOURCE_MANAGER.
     */
    private static final ExtensionResourceManager EXTENSION_RESOURCE_MANAGER = new ExtensionResourceManager();
    private static final TosResourceManager TOS_RESOURCE_MANAGER = new TosResourceManager();

    /**
     * Ratio handed to setBandwidthRatio for the periodic background download, as opposed to 1.0
     * for extension downloads.
     */
    private static final double BACKGROUND_BANDWIDTH = 0.5;
    /**
     * 24 hours in milliseconds; index temp files older than this are removed by
     * deleteOldTempIndexFiles.
     */
    private static final int TEMP_FILES_KEEP = 24 * 60 * 60 * 1000;
    /**
     * The background loop first sleeps 30 minutes and doubles the pause after each round up to
     * MAX_BG_DOWNLOAD_PERIOD (8 hours).
     */
    private static final int INITIAL_BG_DOWNLOAD_PERIOD = 30 * 60 * 1000;
    private static final int MAX_BG_DOWNLOAD_PERIOD = 8 * 60 * 60 * 1000;
    /**
     * Entries copied out of a module's main jar into the jar's directory once that jar is
     * installed.
     */
    private static final String[] LICENSE_FILENAMES = { "NOTICE.txt", "NOTICE2.txt" };
    private static final Logger log = Logger.getInstance();

    /**
     * Resources are patched the old way unless the {@link JNLPDescriptor}
     * requests the new patch method. Setting this vm prop to {@code true}
     * forces the new method regardless of the {@link JNLPDescriptor} mark
     */
    private static final String NEW_PATCH_METHOD_VM_PROP = "ModuleManager.newPatchMethod";

    /**
     * Content types the server may answer with; BIN_DIFF is also sent as the request's
     * Content-Type header when a bin diff is asked for.
     */
    public static final String JAR_DIFF = "application/x-java-archive-diff";
    public static final String BIN_DIFF = "application/x-java-archive-bin-diff";

    public static final String CONTENT_TYPE = "Content-Type";

    /**
     * Versions whose resources must survive cleanOldResources; filled by initVersionsToKeep before
     * any download starts.
     */
    private final Set<String> versionsToKeep = new HashSet<>();

    /**
     * Positional format strings fed with (name, old version, new version); the full-resource
     * message skips %2$s because there is no old version then.
     */
    private static final String DOWNLOADING_BIN_DIFF = "Downloading bin diff patch for '%1$s' from version '%2$s' to version '%3$s'";
    private static final String DOWNLOADING_JAR_DIFF = "Downloading jar diff patch for '%1$s' from version '%2$s' to version '%3$s'";
    private static final String DOWNLOADING_FULL_RESOURCE = "Downloading full resource '%1$s' of version '%3$s'";
    private static final String APPLY_DIFF_MESSAGE = "Applying %1$s for resource '%2$s' from '%3$s' to '%4$s'";

    /**
     * INDEX_XML is the active index; INDEX_XML_READY is where a fetched index is parked when the
     * update must not replace the active one yet.
     */
    public static final String INDEX_XML = "index.xml";
    public static final String INDEX_XML_READY = "index.xml.ready";

    /**
     * Receives progress text and the finishDownload result; replaceable through setRegistry.
     */
    private ModuleRegistry registry = ModuleRegistry.INSTANCE;
    /**
     * Together with started, these make startUpdate one-shot: once either is set, a second call
     * throws.
     */
    private boolean cancelled;
    private boolean started;
    /**
     * Stays 0.0 until setBandwidthRatio is called; it is passed to the RatioSleeper that paces
     * each download.
     */
    private double bandwidthRatio;
    /**
     * Number of resources patched in the current download call; reset at the start of download.
     */
    private long downloaded = 0;

    private final File moduleDir;
    private final UIModule module;

    /**
     * Cached by getIndexFile on first use, so the name chosen from updateIndex at that moment
     * sticks for this instance.
     */
    private File indexFile;
    /**
     * Fresh index supplied by the version manager in doRun; saveIndexFile moves it into place.
     */
    private File indexTmpFile;

    private final URLManager urlManager;

    /**
     * True for foreground updates, so finishUpdate may install the new index; the background loop
     * passes false.
     */
    private final boolean currentVersionOnly;
    /**
     * Volatile because the background loop and downloadExtension set it directly on a fresh
     * instance before its download runs.
     */
    private volatile boolean downloadExtensions;
    /**
     * Suffix put into temp file names and the launch thread name, so temp files of this instance
     * are told apart from those of other runs.
     */
    private long time;
    private boolean updateIndex = true;

    /**
     * Remote version found by isUptodate; also printed in patch error logs.
     */
    private String newVersion;
    private EnvironmentPreferences environmentPreferences = EnvironmentPreferences.getActual();
    private ResponseLogger responseLogger = ResponseLogger.VOID;
    private final VmOptionsManager vmOptionsManager;

    /**
     * Defaults to updating the current version only.
     */
    public ModuleManager(UIModule module, URLManager urlManager) {
        this(module, urlManager, true);
    }

    public ModuleManager(UIModule module, URLManager urlManager, boolean currentVersionOnly) {
        // Relative path, so the module directory lives under the working directory.
        moduleDir = new File(module.getName());
        this.module = module;
        this.urlManager = urlManager;
        this.currentVersionOnly = currentVersionOnly;
        this.time = Utils.getTimeSuffix();
        vmOptionsManager = new VmOptionsManager();
        // A load failure is only logged so the manager can still be built; the vm options are
        // later read through checkVmOptionsBooleanProperty.
        try {
            vmOptionsManager.load();
        } catch (IOException ioException) {
            log.out("VMOptionsManager cannot be loaded", ioException);
        }
    }

    /**
     * Checks if module's resources are available locally (i.e. to run the module we don't need to go over network)
     *
     * @return {@code true} if module's resources are available locally
     */
    public boolean isLocalModuleAvailable() {
        // The module counts as local when the index names a version and that version's JNLP file
        // exists; any failure, such as a missing or unreadable index, yields false.
        log.out("isLocalModuleAvailable:");
        try {
            String version = Utils.getVersion(getIndexFile());
            return getJNLPFile(version).exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The download folder is a sibling named "download" next to the resource's mapped target file;
     * finishUpdate passes false so it only looks for the folder without creating it.
     */
    private static File getDownloadDir(ResourceDescriptor resourceDescriptor, boolean createIfAbsent) throws IOException {
        File targetDir = getResourceManager(resourceDescriptor).map(resourceDescriptor).getParentFile();
        File result = new File(targetDir, "download");
        if (createIfAbsent) {
            IOUtils.ensureDirectoryExists(result);
        }
        return result;
    }

    private File getVersionDir(String version) {
        return new File(moduleDir, version);
    }

    /**
     * Example: name "a.jar", old "1.0", new "2.0", time 123 gives "a.jar_1.0_2.0_123.tmp", and a
     * full download (old null) gives "a.jar_2.0_123.tmp", so diff and full attempts never share a
     * file.
     */
    private String getTempFileName(String fileName, String oldVersion, String newVersion) {
        return fileName +
                (oldVersion != null ? "_" + oldVersion : "") +
                "_" + newVersion +
                "_" + time +
                ".tmp";
    }

    /**
     * Reads the indexed version, loads its JNLP from disk, picks the start class, publishes JNLP
     * properties and hands control to LaunchThread. It returns once main has been found, not when
     * main ends, and rethrows any error from loading the class or finding main.
     */
    public void launchModule(String[] args) throws Throwable {
        log.out("ModuleManager.launchModule - getVersionInfo:");
        // Version info is fetched only for the log line.
        VersionInfo info = Utils.getVersionInfo(getIndexFile());

        log.out("Launch module " + module + "; " + info);
        String version = Utils.getVersion(getIndexFile());
        File jnlpFile = getJNLPFile(version);
        JNLPDescriptor moduleDescriptor = new JNLPDescriptor(module, jnlpFile);
        moduleDescriptor.setVersion(version);

        final String startClass = getModuleStartClass(moduleDescriptor);
        String[] argsToUse;
        // Arguments given by the caller replace the JNLP arguments entirely; the two lists are
        // never merged.
        if (args == null || args.length == 0) {
            List<String> jnlpArgs = moduleDescriptor.getStartArgs();
            argsToUse = jnlpArgs.toArray(new String[jnlpArgs.size()]);
        } else {
            argsToUse = args;
        }

        // The JNLP properties become system properties before the loader is built and main is
        // invoked, so module code sees them at startup.
        for (Map.Entry<String, String> entry : moduleDescriptor.getProperties().entrySet()) {
            System.setProperty(entry.getKey(), entry.getValue());
        }

        final ClassLoader classLoader = getModuleResourcesLoader();
        // The Swing event thread also gets the module loader as its context loader; invokeAndWait
        // blocks until that is done, so it is in place before the module starts.
        if (SwingUtilities.isEventDispatchThread()) {
            Thread.currentThread().setContextClassLoader(classLoader);
        } else {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    Thread.currentThread().setContextClassLoader(classLoader);
                }
            });
        }

        Logger.configureSuitLogger(module);

        LaunchThread launchThread = new LaunchThread(classLoader, startClass, argsToUse, time);
        launchThread.start();

        // Blocks until LaunchThread has either located a public static main or failed to.
        Throwable t = launchThread.waitForLaunch();
        if (t != null) {
            throw t;
        }
    }

    /**
     * Returns {@link URLClassLoader} that exposes module's resources. This loader can be used to load module's classes
     * @return an instance of {@link URLClassLoader} with url's pointing to module's resources
     * @throws Exception
     */
    public ClassLoader getModuleResourcesLoader() throws Exception {
        // Builds a loader over the files of every resource listed in the indexed JNLP. Resources
        // whose mapped file is absent, for example files for another platform, are only logged at
        // debug level and left out of the URL list.
        String version = Utils.getVersion(getIndexFile());
        File jnlpFile = getJNLPFile(version);
        JNLPDescriptor moduleDescriptor = new JNLPDescriptor(module, jnlpFile);
        moduleDescriptor.setVersion(version);

        List<ResourceDescriptor> resources = moduleDescriptor.getResources();
        List<URL> urls = new LinkedList<URL>();
        for (int i = 0; i < resources.size(); i++) {
            ResourceDescriptor descriptor = resources.get(i);
            File file = getResourceManager(descriptor).map(descriptor);
            if (file.exists()) {
                urls.add(file.toURI().toURL());
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Checking target resource ('%s' v. %s, file system location: %s). It %s", descriptor.getName(), descriptor.getVersion(), file.getAbsolutePath(), "exists"));
                }
            } else {
                log.debug(String.format("Checking target resource ('%s' v. %s, file system location: %s). It %s", descriptor.getName(), descriptor.getVersion(), file.getAbsolutePath(), "doesn't exist"));
            }
        }

        // The URLs keep the JNLP resource order.
        final DLLClassLoader result = new DLLClassLoader(urls.toArray(new URL[urls.size()]), true);
        if (log.isDebugEnabled()) {
            log.debug(String.format("Using custom url class loader (%s) that knows about the following urls: %s", result, urls.toString()));
        }
        return result;
    }

    private static String getModuleStartClass(JNLPDescriptor moduleDescriptor) throws IllegalArgumentException, IOException {
        // The main-class attribute of the JNLP wins; only without it is the Main-Class entry of
        // the main jar's manifest used.
        if (moduleDescriptor.getMainClass() != null) {
            return moduleDescriptor.getMainClass();
        }

        ResourceDescriptor mainJarDescriptor = moduleDescriptor.getMainJarDescriptor();
        // Without a main-class attribute and without a main jar there is nothing to scan, so the
        // launch fails with IllegalArgumentException.
        if (mainJarDescriptor == null) {
            throw new IllegalArgumentException(String.format(
                "Can't find start class of the JNLP-exposed module '%s'. Reason: it neither specifies start class at the 'main-class' attribute " +
                "of the <application-desc> element nor reference any jar file which manifest may be scanned for start class information ", moduleDescriptor.getModule()));
        }

        File jar = map(mainJarDescriptor);
        if (!jar.isFile()) {
            throw new IllegalArgumentException(String.format(
                "Can't find start class of the JNLP-exposed module %s. Reason: start class information is assumed to be defined at the manifest of the jar located at the '%s'. " +
                "However, no jar file is found at the target location", moduleDescriptor.getModule(), jar.getAbsolutePath()));
        }

        // try-with-resources closes the jar whether or not the Main-Class lookup succeeds.
        try (JarFile jarFile = new JarFile(jar)) {
            Manifest manifest = jarFile.getManifest();
            String result = manifest.getMainAttributes().getValue("Main-Class");
            if (result == null) {
                throw new IllegalArgumentException(String.format(
                    "Can't find start class of the JNLP-exposed module %s. Reason: start class information is assumed to be defined at the manifest of the jar located at the '%s'. " +
                    "However, no value is specified for the key 'Main-Class'", moduleDescriptor.getModule(), jar.getAbsolutePath()));
            }

            return result;
        }
    }

    private void downloadInBackground() {
        // Starts a loop that runs a background update, waits, and repeats until the thread is
        // interrupted. A new round starts only when the listener has reported that the previous
        // one finished.
        log.out("Start background downloading(" + module + ")...");
        new Thread(new Runnable() {
            long sleepPeriod = INITIAL_BG_DOWNLOAD_PERIOD;
            boolean updating = false;

            public void run() {
                for (;;) {
                    if (!updating) {
                        // A new instance is needed for each round because startUpdate is one-shot;
                        // currentVersionOnly false keeps the fetched index from replacing the
                        // active one through finishUpdate.
                        ModuleManager mm = new ModuleManager(module, urlManager, false);
                        registry.addListener(module, new ModuleManagerListenerAdapter() {
                            @Override
                            public void updateFinished(Throwable exception) {
                                if (exception != null) {
                                    // On failure the pause drops back to 30 minutes and this
                                    // listener is removed; on success the listener stays
                                    // registered and the doubled pause is kept.
                                    sleepPeriod = INITIAL_BG_DOWNLOAD_PERIOD; // reset sleep period on error
                                    registry.removeListener(module, this);
                                }
                                updating = false;
                            }

                            public void setProgressStage(String stage) {}
                        });
                        mm.downloadExtensions = true;
                        mm.setBandwidthRatio(BACKGROUND_BANDWIDTH);
                        // The flag is raised before startUpdate so the next iteration cannot start
                        // a second run while this one is still going.
                        updating = true;
                        mm.startUpdate(true);
                    }
                    try {
                        Thread.sleep(sleepPeriod);
                        // The pause doubles on each wake-up: 30, 60, 120 and 240 minutes, then it
                        // stays at 480 minutes (8 hours).
                        sleepPeriod = Math.min(sleepPeriod * 2, MAX_BG_DOWNLOAD_PERIOD);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and ends the loop; interruption is the only
                        // way out.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }, "BD-" + Thread.currentThread().getName()).start();
    }

    public double getBandwidthRatio() {
        return bandwidthRatio;
    }

    public void setBandwidthRatio(double bandwidth) {
        // Clamped to [0.01, 1]: 2.0 becomes 1, 0 becomes 0.01 and 0.5 stays 0.5.
        bandwidthRatio = Math.max(0.01, Math.min(bandwidth, 1));
    }

    public void setRegistry(ModuleRegistry registry) {
        this.registry = registry;
    }

    public void setEnvironmentPreferences(EnvironmentPreferences environmentPreferences) {
        this.environmentPreferences = environmentPreferences;
    }

    public void setResponseLogger(ResponseLogger responseLogger) {
        this.responseLogger = responseLogger;
    }

    public synchronized void startUpdate(boolean updateIndex) {
        // Runs run() on a new thread. updateIndex only decides the index file name if getIndexFile
        // has not been called on this instance yet, because its result is cached.
        log.out("ModuleManager.startUpdate - module=" + module + "; updateIndex=" + updateIndex);
        if (cancelled) {
            throw new IllegalStateException("Already cancelled");
        }
        if (started) {
            throw new IllegalStateException("Already started");
        }
        cancelled = false;
        started = true;
        this.updateIndex = updateIndex;
        String threadName = "ModuleManager-" + Utils.getTimeSuffix();
        log.out("ModuleManager.startUpdate - starting thread " + threadName);
        new Thread(this, threadName).start();
    }

    public synchronized void cancelUpdate() {
        // Only sets the flag; the worker notices it at its next check, such as between download
        // chunks or before finishUpdate.
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isUptodate() throws IOException {
        // Fetches the server's version from <module>/index.xml, stores it in newVersion and
        // compares it with the local index by exact string match. A missing local index or a null
        // remote version gives false. IOExceptions are rethrown so callers can tell network
        // trouble apart, and other exceptions give false.
        log.out("isUptodate:");
        try {
            newVersion = Utils.getVersion(urlManager, module + "/" + INDEX_XML);
            File indexFile = getIndexFile();
            VersionInfo info;
            try {
                log.out("ModuleManager.isUptodate - getVersionInfo:");
                info = Utils.getVersionInfo(indexFile);
            } catch (FileNotFoundException ignored) {
                Logger.getInstance().out("isUptodate-getVersionInfo: no local file for " + indexFile.getAbsolutePath());
                return false;
            }
            log.out("info.getCurrentVersion() =" + info.getCurrentVersion());
            log.out("isUptodate: newVersion =" + newVersion);
            boolean result = newVersion != null && newVersion.equals(info.getCurrentVersion());
            log.out("isUptodate: result =" + result);
            return result;
        } catch (Exception e) {
            log.out("isUptodate exception:" + e);
            if (e instanceof IOException) {
                throw (IOException)e;
            }
            return false;
        }
    }

    public String getCurrentVersion() {
        try {
            // Any failure, including a missing index, yields null rather than an exception.
            log.out("ModuleManager.getCurrentVersion - getVersionInfo:");
            return Utils.getVersionInfo(getIndexFile()).getCurrentVersion();
        } catch (Exception ignored) {
            return null;
        }
    }

    public String getNewVersion() {
        return newVersion;
    }

    public boolean isUpdateIndex() {
        return updateIndex;
    }

    public void run() {
        // Any exception cancels this manager and is reported to the registry as the update result;
        // a normal run reports its own completion inside doRun.
        try {
            doRun();
        } catch (Exception e) {
            cancelUpdate();
            registry.finishDownload(module, e);
        }
    }

    private File getJNLPFile(String version) {
        // The descriptor sits at <module dir>/<version>/<module>.jnlp, one folder per version.
        return new File(getVersionDir(version), module + ".jnlp");
    }

    private void doRun() throws Exception {

        // Cancelling before the thread starts still reports completion, with no error.
        if (isCancelled()) {
            registry.finishDownload(module, null);
            return;
        }

        IOUtils.ensureDirectoryExists(moduleDir);

        if(log.isDebugEnabled()) {
            log.debug("Ensured that the following directory exists: " + moduleDir.getAbsolutePath());
        }

        // Null on a first install, when no index holds a version.
        String currentVersionNumber = readCurrentVersion();
        log.out("Client side: " + module + "; " + currentVersionNumber);

        ApplicationVersionManager versionManager = new ApplicationVersionManager(urlManager, registry, module, currentVersionOnly);
        // Must run before download, since cleanOldResources deletes resources of any version not
        // in versionsToKeep.
        initVersionsToKeep(versionManager, currentVersionNumber);
        indexTmpFile = versionManager.getApplicationIndexFile();

        // Each version the manager wants goes through these steps: load its descriptor from the
        // server, back up USERGUI configuration on a version change, download, then finishUpdate.
        for (String version : versionManager.getVersionsToDownload()) {
            registry.setCurrentState(module,"Loading JNLP file from " + urlManager.getCurrentURL());
            JNLPDescriptor moduleDescriptor;
            try {
                moduleDescriptor = new JNLPDescriptor(urlManager, module, getModulePath(module.getName(), version), false);
            } catch (Exception e) {
                // Network failures are reported to the URL manager before the exception travels up
                // to run(), which then reports it to the registry.
                if (e instanceof IOException) {
                    urlManager.onError((IOException)e);
                }
                throw e;
            }

            // Backup happens only for USERGUI when it is already installed and the incoming
            // version differs from it (compared ignoring case).
            if (module == UIModule.USERGUI && currentVersionNumber != null &&
                !version.equalsIgnoreCase(currentVersionNumber))
            {
                registry.setCurrentState(module, "Backup configuration");
                // A false result cancels the update and reports it as finished without an error.
                if (!backup(currentVersionNumber)) {
                    cancelUpdate();
                    registry.finishDownload(module, null);
                    return;
                }
            }

            registry.setCurrentState(module, String.format("Downloading %s v.%s ", module, version));
            download(moduleDescriptor);
            finishUpdate(moduleDescriptor);
        }

        registry.finishDownload(module, null);
    }

    public static String getModulePath(String moduleName, String version) {
        // Example: ("gui", "3.1") gives "gui/gui.jnlp?version-id=3.1".
        return moduleName + "/" + moduleName + ".jnlp?version-id=" + version;
    }

    private @Nullable String readCurrentVersion() throws Exception {
        // Reads the version from the cached index file. If that file is index.xml.ready and gives
        // no version, it falls back to index.xml in the module directory.
        String currentVersion = null;
        File indexFile = getIndexFile();
        if (indexFile.isFile()) {
            log.out("ModuleManager.getCurrentVersion - from " + indexFile.getPath());
            currentVersion = Utils.getVersion(indexFile);
        }
        if (currentVersion == null && !INDEX_XML.equals(indexFile.getName())) {
            File file = new File(moduleDir, INDEX_XML);
            log.out("ModuleManager.getCurrentVersion - retry from " + file.getPath());
            currentVersion = Utils.getVersion(file);
        }
        return currentVersion;
    }

    private void initVersionsToKeep(ApplicationVersionManager versionManager, @Nullable final String currentVersion) throws Exception {
        // The kept set is the version manager's list plus the installed version, when there is
        // one.
        versionsToKeep.addAll(versionManager.getVersionsToKeep());
        if (currentVersion != null) {
            versionsToKeep.add(currentVersion);
        }
    }

    private static boolean backup(String currentVersionNumber) {
        // The working directory's last-modified time is passed to BackupFileProvider together with
        // the installed version.
        File rootDir = new File("").getAbsoluteFile();
        BackupFileProvider backupFileProvider = new BackupFileProvider(currentVersionNumber, rootDir.lastModified());
        List<File> filesToBackup = backupFileProvider.getFilesToBackup(rootDir);

        if(!filesToBackup.isEmpty()) {
            backupFileProvider.backUpFiles(rootDir, filesToBackup);
        }

        return true;
    }

    private void download(JNLPDescriptor moduleDescriptor) throws IOException, InterruptedException {
        UIModule module = moduleDescriptor.getModule();
        // Fills in the missing resources of one descriptor. It resets the counter, removes stale
        // resources, fetches extensions when asked, reuses previous-version files and patches the
        // rest. When nothing is missing, or the update was cancelled, it calls finishUpdate
        // directly for current-version updates, and that call throws if the update was cancelled.
        downloaded = 0;
        registry.setCurrentState(module, String.format("Estimating number of libraries to download for module '%s'....", module));

        ResourceFileManager resourceFileManager = moduleDescriptor.isExtension() ? EXTENSION_RESOURCE_MANAGER : TOS_RESOURCE_MANAGER;
        // Cleaning runs before the missing list is built, so only resources of kept versions are
        // available for reuse.
        resourceFileManager.cleanOldResources(moduleDescriptor, versionsToKeep);

        if (downloadExtensions) {
            downloadExtensions(moduleDescriptor.getExtensions());
        }
        // real=true means reusable previous-version files are copied into place here, so only
        // truly absent resources are returned.
        List<ResourceDescriptor> missedResources = getMissingResources(moduleDescriptor, true);
        if (!missedResources.isEmpty() && !isCancelled()) {
            registry.setCurrentState(module, String.format("%d resources to download", missedResources.size()));
            registry.setCurrentState(moduleDescriptor.getModule(), "Start patching resources");

            // The new patch chain is used when the descriptor asks for it or the VM option
            // ModuleManager.newPatchMethod is true; otherwise the old diff-or-full path runs.
            if (moduleDescriptor.isNewPatchMethod() || checkVmOptionsBooleanProperty(NEW_PATCH_METHOD_VM_PROP)) {
                patchResources(moduleDescriptor.getModule(), missedResources);
                log.out("New patching method applied");
            } else {
                patchResourcesOldWay(moduleDescriptor.getModule(), missedResources);
                log.out("Old patching method applied");
            }
        } else {
            if (missedResources.isEmpty()) {
                log.out("All resources are up-to-date");
            }
            if (currentVersionOnly) {
                finishUpdate(moduleDescriptor);
            }
        }
    }

    private static File map(ResourceDescriptor resourceDescriptor) {
        return getResourceManager(resourceDescriptor).map(resourceDescriptor);
    }

    /**
     * Extension resources map through the extension manager, everything else through the TOS
     * manager; the descriptor overload below applies the same rule.
     */
    public static ResourceFileManager getResourceManager(ResourceDescriptor resourceDescriptor) {
        return resourceDescriptor.isExtension() ? EXTENSION_RESOURCE_MANAGER : TOS_RESOURCE_MANAGER;
    }

    private static ResourceFileManager getResourceManager(JNLPDescriptor moduleDescriptor) {
        return moduleDescriptor.isExtension() ? EXTENSION_RESOURCE_MANAGER : TOS_RESOURCE_MANAGER;
    }

    private List<ResourceDescriptor> getMissingResources(JNLPDescriptor moduleDescriptor, boolean real) {
        // Checksums of earlier files are looked up through this version's JNLP files, located by
        // getJNLPFile.
        ResourceChecksumProvider checksumProvider = new ResourceChecksumProvider(module, this::getJNLPFile);
        return getMissingResources(moduleDescriptor, checksumProvider, real, environmentPreferences);
    }

    public static List<ResourceDescriptor> getMissingResources(JNLPDescriptor moduleDescriptor, ResourceChecksumProvider checksumProvider, boolean real, EnvironmentPreferences environmentPreferences) {
        // Returns the resources that still need downloading. It skips resources not meant for this
        // environment or whose target file exists. A resource with no checksum is always missing.
        // Otherwise it is missing unless the latest local copy of an earlier version has the
        // expected checksum. With a null checksumProvider any existing latest copy counts as
        // matching. With real=false nothing on disk changes and a match is only reported.
        List<ResourceDescriptor> result = new ArrayList<>();
        for (ResourceDescriptor resourceDescriptor : moduleDescriptor.getResources()) {
            if (!isAvailableForCurrentEnvironment(resourceDescriptor, environmentPreferences)) {
                continue;
            }
            File targetFile = map(resourceDescriptor);
            if (targetFile.isFile()) {
                continue;
            }
            String checksum = resourceDescriptor.getChecksum();
            if (null == checksum) {
                result.add(resourceDescriptor);
                continue;
            }
            File latest = getResourceManager(resourceDescriptor).getLatestLocalFile(resourceDescriptor);
            String previousChecksum = checksumProvider != null ? checksumProvider.getChecksum(latest) : checksum;
            if (tryUsePreviousVersionResource(latest, checksum, previousChecksum, targetFile, real)) {
                continue;
            }
            result.add(resourceDescriptor);
        }
        return result;
    }

    private static boolean isAvailableForCurrentEnvironment(ResourceDescriptor descriptor, EnvironmentPreferences environmentPreferences) {
        // Each of os, arch, OS bitness, JRE arch and JRE bitness that the descriptor sets must
        // equal the environment's value; a null attribute matches any environment. Example:
        // osBitness "64" passes only when the environment's OS bitness is 64.
        String os = descriptor.getOs();
        if (null != os) {
            OsType osType = OsTypeProvider.getOsType(os);
            if (osType != environmentPreferences.getOsType()) {
                return false;
            }
        }
        String arch = descriptor.getArch();
        if (null != arch) {
            if (!environmentPreferences.getArch().getResourceAttr().equals(arch)) {
                return false;
            }
        }
        String osBitness = descriptor.getOsBitness();
        if (null != osBitness) {
            if (!String.valueOf(environmentPreferences.getOsBitness().getBitness()).equals(osBitness)) {
                return false;
            }
        }
        String jreArch = descriptor.getJreArch();
        if (null != jreArch) {
            if (!environmentPreferences.getJreArch().getResourceAttr().equals(jreArch)) {
                return false;
            }
        }
        String jreBitness = descriptor.getJreBitness();
        if (null != jreBitness) {
            if (!String.valueOf(environmentPreferences.getJreBitness().getBitness()).equals(jreBitness)) {
                return false;
            }
        }
        return true;
    }

    private static boolean tryUsePreviousVersionResource(File resource, String checksum, String resourceChecksum, File targetFile, boolean real) {
        // Reuse needs an existing earlier file whose checksum equals the expected one. With
        // real=false, a match is only reported.
        if (checksum != null &&
            resource != null && resource.isFile() &&
            checksum.equals(resourceChecksum)) {
            if (!real) {
                return true;
            }
            // we will copy instead of renaming
            try {
                // The earlier file is copied to "tmp.<name>" in the target folder and then
                // renamed, so the earlier version keeps its own file. The result is that of
                // renameTo, and a false result sends the resource to the download list.
                File tmpFile = new File(targetFile.getParentFile(), "tmp." + targetFile.getName());
                IOUtils.ensureFileExists(tmpFile);
                IOUtils.copyFileThreadsafe(resource, tmpFile);
                return tmpFile.renameTo(targetFile);
            } catch (IOException e) {
                // An I/O failure during the copy returns false, so the resource is downloaded
                // instead.
                log.out(String.format("Failed to use resource of the previous version (%s). Reason: %s", resource.getAbsolutePath(), e.getMessage()));
                return false;
            }
        }
        return false;
    }

    private void patchResourcesOldWay(UIModule module, Collection<ResourceDescriptor> resourcesToPatch) throws IOException, InterruptedException {
        // For each resource, the old method first requests a diff from the newest local version.
        // If that attempt returns false because of cancellation, it retries as a full download. On
        // failure, an InterruptedException or HTTP 503 aborts the remaining resources. Any other
        // error falls back to a full download, but only if a diff was tried. The result in the
        // download folder is then moved to the target.
        for (ResourceDescriptor resourceDescriptor : resourcesToPatch) {
            String latestVersion = getResourceManager(resourceDescriptor).getLatestLocalVersion(resourceDescriptor);
            try {
                if (!patchResourceOldWay(module, latestVersion, resourceDescriptor) && latestVersion != null) {
                    patchResourceOldWay(module, null, resourceDescriptor);
                }
            } catch (Exception e) {
                log.out(String.format("Exception occurred: '%1$s', version '%2$s'", resourceDescriptor, newVersion), e);
                if (e instanceof InterruptedException) {
                    throw e;
                } else if (e instanceof HttpResponseException) {
                    HttpResponseException he = (HttpResponseException)e;
                    if (he.getStatusCode() == 503) {
                        // HTTP error 503 stops patching of all remaining resources
                        log.out("HTTP error " + he.getStatusCode() + ". The resource patching is stopped.");
                        throw e;
                    }
                }
                if (latestVersion != null) {
                    patchResourceOldWay(module, null, resourceDescriptor);
                } else {
                    throw e; // the full file failed too: it is not installed
                }
            }
            File downloadedFile = new File(getDownloadDir(resourceDescriptor, true), resourceDescriptor.getName());
            File targetFile = map(resourceDescriptor);
            // A failed move aborts the remaining resources with an IOException.
            if (!downloadedFile.renameTo(targetFile)) {
                throw new IOException("Cannot rename file from " + downloadedFile.getAbsolutePath() + " to " + targetFile.getAbsolutePath());
            }
            // Only the main jar gets its license files extracted next to it.
            if (resourceDescriptor.isMain()) {
                extractLicenseFiles(targetFile);
            }
        }
    }

    private boolean patchResourceOldWay(UIModule module, String oldVersion, ResourceDescriptor resourceDescriptor) throws IOException, InterruptedException {
        // Downloads one response into a temp file and applies it. The patched file download/<name>
        // is then checked against the descriptor's checksum. A false result means the update was
        // cancelled after the download. No bin diff is requested on this path.
        String resourceName = resourceDescriptor.getName();
        String newVersion = resourceDescriptor.getVersion();
        File downloadDir = getDownloadDir(resourceDescriptor, true);

        File destFile = new File(downloadDir, getTempFileName(resourceName, oldVersion, newVersion));

        // Clears a leftover temp file from an earlier attempt with the same name.
        destFile.delete();
        OutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(destFile));
            registry.setCurrentState(module, String.format("Downloading patch for '%s' from version '%s' to version '%s'", resourceName, oldVersion, resourceDescriptor.getVersion()));
            String contentType = downloadResourcePatch(getResourcePath(resourceDescriptor, oldVersion), outputStream, false);
            outputStream.flush();
            // Closed before applying so all bytes are on disk; the finally close is only for the
            // error paths.
            IOUtils.close(outputStream);

            if (isCancelled()) {
                return false;
            }

            applyPatchOldWay(contentType, resourceDescriptor, destFile, oldVersion);

            destFile = new File(downloadDir, resourceName);

            String checksum = resourceDescriptor.getChecksum();
            // A resource without a checksum is accepted without verification.
            boolean patchFailed = checksum != null && !checksum.equals(Utils.createDigest(destFile));
            if (patchFailed) {
                throw new IOException("Bad resource file " + resourceName + " module version " + newVersion);
            }
            log.out(String.format("Resource '%s' is up-to-date (version '%s')", resourceName, newVersion));
            ++downloaded;

            return true;
        } finally {
            IOUtils.close(outputStream);
        }
    }

    private void applyPatchOldWay(String contentType, ResourceDescriptor resourceDescriptor, File patchFile, String oldVersion) throws IOException {
        // Turns a downloaded response into download/<name> according to its content type. A jar
        // diff is applied to the old file, an archive type means the response is the full file and
        // is renamed, and any other type fails. If the resource manager has no file for the old
        // version, OldVersionJarFinder searches the module directory for it.
        String resourceName = resourceDescriptor.getName();
        String newVersion = resourceDescriptor.getVersion();
        File downloadDir = getDownloadDir(resourceDescriptor, true);

        // Same name as the file written by patchResourceOldWay, because the arguments and time
        // suffix are identical.
        File tempFile = new File(downloadDir, getTempFileName(resourceName, oldVersion, newVersion));
        File destFile = new File(downloadDir, resourceName);
        String moduleVersion = resourceDescriptor.getModuleVersion();
        ResourceFileManager resourceFileManager = getResourceManager(resourceDescriptor);
        File oldResourceFile = oldVersion == null ? null : resourceFileManager.map(resourceDescriptor.getModule(), resourceName, oldVersion, moduleVersion);
        if (oldResourceFile != null) {
            if (!oldResourceFile.isFile()) {
                oldResourceFile = new OldVersionJarFinder(log::out).find(new File(module.getName()), resourceName, newVersion, oldVersion);
            }
        }
        try {
            if (JAR_DIFF.equals(contentType)) {
                new JarDiffPatcherOld(oldResourceFile, patchFile, destFile).applyPatch();
                registry.setCurrentState(resourceDescriptor.getModule(), String.format(APPLY_DIFF_MESSAGE, "jardiff", resourceName, oldVersion, resourceDescriptor.getVersion()));
            } else if ("application/x-java-archive".equals(contentType)
                    || "application/java-archive".equals(contentType)
                    || "application/zip".equals(contentType)
                    || "application/unknown".equals(contentType)
                    || "application/gzip".equals(contentType)
                    ) {
                // The target is removed first because renameTo onto an existing file can fail on
                // some platforms.
                if (destFile.exists()) {
                    destFile.delete();
                }
                if (!tempFile.renameTo(destFile)) {
                    throw new IOException(String.format("Can't make resource '%s' of module '%s' up-to-date. " +
                            "Reason: can't rename downloaded file (%s) to the target one (%s). " +
                            "Resource descriptor: {%s}, local version: %s", resourceName, resourceDescriptor.getModule(),
                        tempFile.getAbsolutePath(), destFile.getAbsolutePath(), resourceDescriptor, oldVersion));
                }
                registry.setCurrentState(resourceDescriptor.getModule(), String.format("Downloaded resource '%s' v. '%s'", resourceName, resourceDescriptor.getVersion()));
            } else {
                throw new IOException(String.format("Can't make resource '%s' of module '%s' up-to-date. " +
                        "Reason: unknown content type is detected at the server response - '%s'. " +
                        "Used local version '%s' during server requesting", resourceName, resourceDescriptor.getModule(),
                    contentType, oldVersion));
            }
        } finally {
            // The temp file is removed on success and failure alike; after a successful rename it
            // is already gone.
            new File(downloadDir, getTempFileName(resourceName, oldVersion, newVersion)).delete();
        }
    }

    private void patchResources(UIModule module, Collection<ResourceDescriptor> resourcesToPatch) throws IOException, InterruptedException {
        // For each resource, the new method tries bin diff, then jar diff, then the full file when
        // a local version exists, and only the full file otherwise. A link returning false, which
        // happens only on cancellation, moves to the next link. An exception moves on too, except
        // HTTP 503, which stops all patching. A failure of the last link ends the whole update.
        for (ResourceDescriptor resourceDescriptor : resourcesToPatch) {
            String latestVersion = getResourceManager(resourceDescriptor).getLatestLocalVersion(resourceDescriptor);
            // Lambdas capture latestVersion and the descriptor so each link retries the same
            // resource.
            PatchLinkedChain tryGetBinDiff = () -> this.patchResource(module, latestVersion, resourceDescriptor, true);
            PatchLinkedChain tryGetJarDiff = () -> this.patchResource(module, latestVersion, resourceDescriptor, false);
            PatchLinkedChain tryGetFullFile = () -> this.patchResource(module, null, resourceDescriptor, false);
            List<PatchLinkedChain> chain;
            if (latestVersion == null) {
                chain = Collections.singletonList(tryGetFullFile);
            } else {
                chain = Arrays.asList(tryGetBinDiff, tryGetJarDiff, tryGetFullFile);
            }
            for (PatchLinkedChain link: chain) {
                try {
                    if (!link.patch()) {
                        continue;
                    }
                } catch (Exception e) {
                    handlePatchException(resourceDescriptor, e);
                    // Identity check against the final link; for a one-link chain its first
                    // failure is already the last.
                    if (link == chain.get(chain.size() - 1)) {
                        // if the last shaft in our chain fails too we will throw an exception
                        throw new IOException("Exception while processing full file: ", e);
                    }
                    continue;
                }
                break;
            }
            File downloadedFile = new File(getDownloadDir(resourceDescriptor, true), resourceDescriptor.getName());
            File targetFile = map(resourceDescriptor);
            // After the chain, the patched file is moved into place; a failed move aborts the
            // remaining resources.
            if (!downloadedFile.renameTo(targetFile)) {
                throw new IOException("Cannot rename file from " + downloadedFile.getAbsolutePath() + " to " + targetFile.getAbsolutePath());
            }
            if (resourceDescriptor.isMain()) {
                extractLicenseFiles(targetFile);
            }
        }
    }

    /**
     * the property is considered to be {@code false} if {@link #vmOptionsManager}
     * has no vm-args props file or doesn't contain the specified available
     * boolean property or property has any value but {@code true}.
     * Otherwise property is {@code true}.
     * @param booleanProperty boolean property string
     * @return true, if specified available boolean property is {@code true}, false otherwise
     */
    private boolean checkVmOptionsBooleanProperty(String booleanProperty) {
        // A missing property, reported as null, counts as false.
        return Optional.ofNullable(vmOptionsManager.getBooleanProperty(booleanProperty)).orElse(false);
    }

    private void handlePatchException(ResourceDescriptor resourceDescriptor, Exception e) throws HttpResponseException {
        // Every error is logged, and only HTTP 503 is rethrown, so the chain tries its next link
        // for any other error.
        log.out(String.format("Exception occurred: '%1$s', version '%2$s'", resourceDescriptor, newVersion), e);
        if (e instanceof HttpResponseException) {
            HttpResponseException he = (HttpResponseException) e;
            if (he.getStatusCode() == 503) {
                // HTTP error 503 stops patching of all remaining resources
                log.out("HTTP error " + he.getStatusCode() + ". The resource patching is stopped.");
                throw he;
            }
        }

    }

    public static String getResourcePath(ResourceDescriptor descriptor, String currentVersion) throws UnsupportedEncodingException {
        // Example: path "lib/a.jar", version "2.0", current "1.0" gives
        // "lib/a.jar?version-id=2.0&current-version-id=1.0". Without a current version only
        // version-id is added, and without a descriptor version the bare path is returned. Both
        // values are URL-encoded as UTF-8.
        StringBuilder result = new StringBuilder(descriptor.getPath());
        if (null == descriptor.getVersion()) {
            return result.toString();
        }
        String encoding = "UTF-8";
        result.append("?version-id=").append(URLEncoder.encode(descriptor.getVersion(), encoding));
        if (currentVersion != null) {
            result.append("&current-version-id=").append(URLEncoder.encode(currentVersion, encoding));
        }
        return result.toString();
    }

    private void finishUpdate(JNLPDescriptor moduleDescriptor) throws IOException {
        // A cancelled update fails here, so neither the descriptor nor the index is installed for
        // it.
        if (isCancelled()) {
            throw new IOException(
                "Update process was cancelled for " + moduleDescriptor.getModule() + "(" + moduleDescriptor.getVersion() + ")");
        }
        if (moduleDescriptor != null) {
            // Only download folders of resources meant for this environment are removed, matching
            // those getMissingResources could have filled.
            for (ResourceDescriptor resourceDescriptor : moduleDescriptor.getResources()) {
                if (!isAvailableForCurrentEnvironment(resourceDescriptor, environmentPreferences)) {
                    continue;
                }
                File tempDownloadDir = getDownloadDir(resourceDescriptor, false);
                if (tempDownloadDir.isDirectory()) {
                    IOUtils.deleteDirectory(tempDownloadDir);
                }
            }

            File jnlpFile = getResourceManager(moduleDescriptor).map(moduleDescriptor);
            File jnlpTmpFile = new File(jnlpFile.getAbsolutePath() + ".tmp");
            // The descriptor is written to a .tmp file first so a failed write leaves the existing
            // JNLP untouched; delete and rename failures are only logged.
            moduleDescriptor.saveDescriptor(jnlpTmpFile);
            if (jnlpFile.exists() && !jnlpFile.delete()) {
                log.out("Can't delete old jnlp file " + jnlpFile.getAbsolutePath());
            }
            if (!jnlpTmpFile.renameTo(jnlpFile)) {
                log.out("Can't save new jnlp file " + jnlpTmpFile.getAbsolutePath());
            }
        }

        // The fresh index is installed only for current-version updates of non-extension modules
        // and only when the manager produced an index file.
        if (currentVersionOnly && moduleDescriptor != null && !moduleDescriptor.isExtension() && indexTmpFile.isFile()) {
            saveIndexFile();
        }
        deleteOldTempIndexFiles();
    }

    private void saveIndexFile() throws IOException {
        // With updateIndex, index.xml is replaced through IOUtils.safeRenameFile, and a readable
        // old index is kept as index.xml.bak. Without it, the new index is parked as
        // index.xml.ready, and a failed rename there is only logged.
        if (updateIndex) {
            File indexFile = getIndexFile();
            File indexBackup = new File(moduleDir, INDEX_XML + ".bak");
            boolean doBackup = true;
            try {
                // Reading a version is the test for whether the current index is worth backing up;
                // a missing or unreadable index skips the backup.
                Utils.getVersion(indexFile);
            } catch (Exception e) {
                doBackup = false;
            }
            log.out("saveIndexFile: safeRenameFile - doBackup = " + doBackup);
            if (doBackup) {
                if (!IOUtils.safeRenameFile(indexFile, indexBackup, indexTmpFile)) {
                    log.out("Cannot save index file with backup: " + indexTmpFile);
                    throw new IOException("Cannot save index file with backup.");
                }
            } else if (!IOUtils.safeRenameFile(indexFile, null, indexTmpFile)) {
                log.out("Cannot save index file without backup: " + indexTmpFile);
                throw new IOException("Cannot save index file without backup.");
            }
        } else {
            chackAndDeleteOldReadyFile();
            boolean renameResult = indexTmpFile.renameTo(new File(indexTmpFile.getParent(), INDEX_XML_READY));
            log.out("saveIndexFile: indexTmpFile.renameTo(.., INDEX_XML_READY). renameResult = " + renameResult);
        }
    }

    private void chackAndDeleteOldReadyFile() {
        // Deletes an existing index.xml.ready in the temp index's folder so the following renameTo
        // has no existing target.
        String oldReadyFileName = indexTmpFile.getParent() + File.separator + INDEX_XML_READY;
        log.out("saveIndexFile: checking old " + INDEX_XML_READY + ": " + oldReadyFileName);
        File oldReadyFile = new File(oldReadyFileName);
        if (oldReadyFile.exists()) {
            log.out("saveIndexFile: deleting old " + INDEX_XML_READY + ": " + oldReadyFileName);
            boolean deleteResult = oldReadyFile.delete();
            log.out("saveIndexFile: deleting old " + INDEX_XML_READY + ": deleteResult = "  + deleteResult);
        }
    }

    private File getIndexFile() {
        log.out("getIndexFile: updateIndex= " + updateIndex);
        if (indexFile == null) {
            // The name is fixed on the first call: index.xml when updateIndex is set, otherwise
            // index.xml.ready.
            indexFile = new File(moduleDir, updateIndex ? INDEX_XML : INDEX_XML_READY);
        }
        return indexFile;
    }

    private void deleteOldTempIndexFiles() {
        long time = System.currentTimeMillis();
        File[] indexes = moduleDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Matches names starting with "index.xml.tmp" ignoring case; files modified more
                // than 24 hours ago are deleted, for example one 25 hours old goes and one 23
                // hours old stays.
                return name.toLowerCase().startsWith((INDEX_XML + ".tmp"));
            }
        });
        if (indexes == null) {
            return;
        }
        for (File index : indexes) {
            if (time - index.lastModified() > TEMP_FILES_KEEP && !index.delete()) {
                log.out("Can't delete old index file " + index.getAbsolutePath());
            }
        }
    }

    private boolean patchResource(UIModule module, String oldVersion, ResourceDescriptor resourceDescriptor, boolean binDiffRequested) throws IOException, InterruptedException {
        // Works like patchResourceOldWay but can request a bin diff and passes each response to
        // the response logger. The progress message is the full-resource one when oldVersion is
        // null, otherwise the bin-diff or jar-diff one per the flag.
        String resourceName = resourceDescriptor.getName();
        String newVersion = resourceDescriptor.getVersion();
        File downloadDir = getDownloadDir(resourceDescriptor, true);

        File destFile = new File(downloadDir, getTempFileName(resourceName, oldVersion, newVersion));

        destFile.delete();
        OutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(destFile));
            String state;
            if (oldVersion == null) {
                state = DOWNLOADING_FULL_RESOURCE;
            } else if (binDiffRequested) {
                state = DOWNLOADING_BIN_DIFF;
            } else {
                state = DOWNLOADING_JAR_DIFF;
            }
            registry.setCurrentState(module, String.format(state, resourceName, oldVersion, resourceDescriptor.getVersion()));
            String resourcePath = getResourcePath(resourceDescriptor, oldVersion);
            String contentType = downloadResourcePatch(resourcePath, outputStream, binDiffRequested);
            outputStream.flush();
            IOUtils.close(outputStream);

            // Logging is a no-op unless a ResponseLogger was set through setResponseLogger.
            responseLogger.log(destFile, resourceDescriptor, contentType);

            // A cancelled download may have stopped part way or returned a null type, so it is
            // dropped before applying.
            if (isCancelled()) {
                return false;
            }

            // applyPatch produces download/<name>, which is then checksum-verified.
            applyPatch(contentType, resourceDescriptor, destFile, oldVersion);

            destFile = new File(downloadDir, resourceName);

            String checksum = resourceDescriptor.getChecksum();
            boolean patchFailed = checksum != null && !checksum.equals(Utils.createDigest(destFile));
            if (patchFailed) {
                throw new IOException("Bad resource file " + resourceName + " module version " + newVersion);
            }
            log.out(String.format("Resource '%s' is up-to-date (version '%s')", resourceName, newVersion));
            ++downloaded;

            return true;
        } finally {
            IOUtils.close(outputStream);
        }
    }

    private String downloadResourcePatch(String resourceUrlPath, OutputStream out, boolean binDiffRequested) throws IOException, InterruptedException {
        // Streams a server response into out and returns its Content-Type. It returns null without
        // any request when already cancelled. Bodies with gzip Content-Encoding are unzipped on
        // the fly. Network errors are reported to urlManager.onError and rethrown.
        InputStream in = null;
        String contentType;
        try {
            if (isCancelled()) {
                return null;
            }

            HttpRequest request = new HttpRequest(urlManager, resourceUrlPath);
            // Asking for a bin diff is done by setting Content-Type on the request; the answer's
            // own Content-Type then tells what was sent.
            if (binDiffRequested) {
                request.setRequestProperty(CONTENT_TYPE, BIN_DIFF);
            }

            HttpResponse response;
            try {
                response = request.doGetRequest();

                Optional<String> requestedContentType = Optional.ofNullable(request.getRequestProperty(CONTENT_TYPE));
                // The log shows the URL with the requested type appended when one was set.
                String requestedUrl = requestedContentType.map(type -> String.format("%1$s (%2$s: %3$s)", resourceUrlPath, CONTENT_TYPE, type)).orElse(resourceUrlPath);
                log.out(String.format(Locale.US, "Response header received for '%1$s' with type '%2$s' and length %3$,d bytes", requestedUrl, response.getContentType(), response.getContentLength()));

                in = response.getInputStream();
                in  = "gzip".equalsIgnoreCase(response.getContentEncoding()) ?
                        new GZIPInputStream(in) : in;

                byte[] readBuffer = new byte[IOUtils.BUFFER_SIZE];
                int read;
                RatioSleeper sleeper = new RatioSleeper(getBandwidthRatio());
                // Cancellation is checked after each chunk, so a cancelled download stops early
                // and leaves a partial file; the RatioSleeper paces the copy by the bandwidth
                // ratio.
                while ((read = in.read(readBuffer)) != -1 && !isCancelled()) {
                    sleeper.sleepIfNeed();
                    out.write(readBuffer, 0, read);
                }
                contentType = response.getContentType();
            } catch (IOException e) {
                urlManager.onError(e);
                throw e;
            }
        } finally {
            IOUtils.close(in);
        }
        return contentType;
    }

    private void applyPatch(String contentType, ResourceDescriptor resourceDescriptor, File patchFile, String oldVersion)
            throws IOException
    {
        // Same dispatch as applyPatchOldWay plus bin-diff support: BIN_DIFF goes to
        // BinDiffPatcher, JAR_DIFF to JarDiffPatcher, archive types are renamed as the full file
        // and anything else fails.
        String resourceName = resourceDescriptor.getName();
        String newVersion = resourceDescriptor.getVersion();
        File downloadDir = getDownloadDir(resourceDescriptor, true);

        String tempFilename = getTempFileName(resourceName, oldVersion, newVersion);
        File tempFile = new File(downloadDir, tempFilename);

        File destFile = new File(downloadDir, resourceName);
        String moduleVersion = resourceDescriptor.getModuleVersion();
        ResourceFileManager resourceFileManager = getResourceManager(resourceDescriptor);
        File oldResourceFile = oldVersion == null ? null : resourceFileManager.map(resourceDescriptor.getModule(), resourceName, oldVersion, moduleVersion);
        if (oldResourceFile != null) {
            if (!oldResourceFile.isFile()) {
                oldResourceFile = new OldVersionJarFinder(log::out).find(new File(module.getName()), resourceName, newVersion, oldVersion);
            }
        }

        try {
            if (BIN_DIFF.equals(contentType)) {
                new BinDiffPatcher(oldResourceFile, patchFile, destFile).applyPatch();
                registry.setCurrentState(resourceDescriptor.getModule(), String.format(APPLY_DIFF_MESSAGE, "bindiff", resourceName, oldVersion, resourceDescriptor.getVersion()));
            } else if (JAR_DIFF.equals(contentType)) {
                new JarDiffPatcher(oldResourceFile, patchFile, destFile).applyPatch();
                registry.setCurrentState(resourceDescriptor.getModule(), String.format(APPLY_DIFF_MESSAGE, "jardiff", resourceName, oldVersion, resourceDescriptor.getVersion()));
            } else if ("application/x-java-archive".equals(contentType)
                    || "application/java-archive".equals(contentType)
                    || "application/zip".equals(contentType)
                    || "application/unknown".equals(contentType)
                    || "application/gzip".equals(contentType)
                    ) {
                // The target is removed first because renameTo onto an existing file can fail on
                // some platforms.
                if (destFile.exists()) {
                    destFile.delete();
                }
                if (!tempFile.renameTo(destFile)) {
                    throw new IOException(String.format("Can't make resource '%s' of module '%s' up-to-date. " +
                            "Reason: can't rename downloaded file (%s) to the target one (%s). " +
                            "Resource descriptor: {%s}, local version: %s", resourceName, resourceDescriptor.getModule(),
                        tempFile.getAbsolutePath(), destFile.getAbsolutePath(), resourceDescriptor, oldVersion));
                }
                registry.setCurrentState(resourceDescriptor.getModule(), String.format("Downloaded resource '%s' v. '%s'", resourceName, resourceDescriptor.getVersion()));
            } else {
                throw new IOException(String.format("Can't make resource '%s' of module '%s' up-to-date. " +
                        "Reason: unknown content type is detected at the server response - '%s'. " +
                        "Used local version '%s' during server requesting", resourceName, resourceDescriptor.getModule(),
                    contentType, oldVersion));
            }
        } finally {
            // The temp file is removed whatever the outcome; after a successful rename it no
            // longer exists.
            new File(downloadDir, tempFilename).delete();
        }
    }

    private static void extractLicenseFiles(File destFile) {
        // Copies each license entry found in the jar into the jar's folder, overwriting any
        // earlier copy. A missing entry is logged and skipped, and I/O errors are logged and never
        // thrown, so license extraction cannot fail an update.
        try (JarFile jarFile = new JarFile(destFile)) {
            for (String licenseFilename : LICENSE_FILENAMES) {
                ZipEntry entry = jarFile.getEntry(licenseFilename);
                if (entry == null) {
                    log.out("No license file " + licenseFilename + " found in main jar");
                    continue;
                }
                File outFile = new File(destFile.getParentFile(), licenseFilename);
                try (BufferedInputStream is = new BufferedInputStream(jarFile.getInputStream(entry));
                        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile)) ) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = is.read(buffer)) > 0) {
                        os.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            log.out("Can't extract license files from main jar", e);
        }
    }

    /**
     * Compares two version strings by the numbers they contain
     * @param o1 first version string
     * @param o2 second version string
     * @return as integer comparation
     */
    public int compare(String o1, String o2) {
        int[] ints1 = parse(o1);
        int[] ints2 = parse(o2);
        for (int i = 0; i < ints1.length; i++) {
            // o1 still has numbers where o2 has run out, so o1 is greater.
            if (i > ints2.length - 1) {
                return 1;
            }
            if (ints1[i] != ints2[i]) {
                if (ints1[i] > ints2[i]) {
                    return 1;
                }
                if (ints1[i] < ints2[i]) {
                    return -1;
                }
            }
        }
        return ints1.length - ints2.length;
    }

    private static int[] parse(String s) {
        // Collects each run of digits as one number; any other character ends a run. Runs of
        // separators collapse and letters never form a number. Examples: "1.10" gives [1,10],
        // "1..2" gives [1,2], "1-beta" gives [1] and ".5" gives [5].
        List<Integer> list= new ArrayList<>();
        int lastPos = 0;
        int num = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            boolean isDigit = Character.isDigit(ch);
            if (isDigit) {
                int d;
                try {
                    d = Integer.parseInt(String.valueOf(ch));
                } catch(NumberFormatException e) {
                    d = 0;
                }
                num = num * 10 + d;
            }
            // A run ends at a non-digit or at the last character; the last-character case catches
            // a number that ends the string.
            if (!isDigit || (i == (s.length() - 1))) {
                // A separator right after another separator or at the start adds nothing, because
                // i is not past lastPos then.
                if (isDigit || i > lastPos) {
                    list.add(Integer.valueOf(num));
                }
                lastPos = i + 1;
                num = 0;
            }
        }
        int[] result = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    private void downloadExtensions(Collection<ExtensionDescriptor> extensions) {
        // Each extension is tried on its own; a failure is logged and reported to the registry for
        // that extension's module, and the remaining extensions still run.
        for (ExtensionDescriptor extensionDescriptor : extensions) {
            try {
                downloadExtension(extensionDescriptor);
            } catch (Exception e) {
                log.out(String.format("Unexpectd exception occured at the attempt to download JNLP extension '%s'", extensionDescriptor.getModule()), e);
                registry.finishDownload(extensionDescriptor.getModule(), e);
            }
        }
    }

    private void downloadExtension(ExtensionDescriptor extensionDescriptor) throws IOException, SAXException, ParserConfigurationException, InterruptedException {
        // Fetches one extension from its own host: a URLManager is built for its host and port
        // with the parent's proxy. The JNLP is requested with this machine's os.arch and os.name
        // and with the version when given. A nested manager with full bandwidth then downloads and
        // finishes it.
        UIModule extensionModule = extensionDescriptor.getModule();
        log.out(String.format("Downloading JNLP extension '%s'...", extensionModule));
        URL extensionUrl = extensionDescriptor.getExtensionUrl();
        // URL.getPort gives -1 when the URL has no explicit port, and that value is used as is.
        String serverUrl = String.format("%s:%d", extensionUrl.getHost(), extensionUrl.getPort());
        URLManager extensionUrlManager = new URLManager(serverUrl, urlManager.getProxyUrl(), extensionModule, Utils.getWhiteLabel());
        String encoding = "UTF-8";
        String extnsionUrlPath = String.format("%s?arch=%s&os=%s&known-platforms=1.5%s",
                extensionUrl.getPath(),
                URLEncoder.encode(System.getProperty("os.arch"), encoding),
                URLEncoder.encode(System.getProperty("os.name"), encoding),
                extensionDescriptor.getVersion() == null ? "" : "&version-id=" + extensionDescriptor.getVersion());

        // The descriptor is loaded under the module name "extension-<module>" with the extension
        // flag true.
        JNLPDescriptor extensionModuleDescriptor = new JNLPDescriptor(extensionUrlManager, UIModule.map("extension-" + extensionModule), extnsionUrlPath, true);
        extensionModuleDescriptor.setVersion(extensionDescriptor.getVersion());
        ModuleManager moduleManager = new ModuleManager(UIModule.map("extension-" + extensionDescriptor.getModule().getName()), extensionUrlManager);
        // The nested manager fetches extensions too, so extensions of extensions are handled by
        // recursion.
        moduleManager.downloadExtensions = true;
        moduleManager.setBandwidthRatio(1.0d);
        // download and finishUpdate are called directly on the nested manager, without startUpdate
        // or a worker thread.
        moduleManager.download(extensionModuleDescriptor);
        moduleManager.finishUpdate(extensionModuleDescriptor);
        registry.finishDownload(extensionModule, null);
    }

    /**
     * One attempt in the patch chain: true means patched, false means the attempt stopped on
     * cancellation without a result, and an exception means it failed.
     */
    private interface PatchLinkedChain {
        boolean patch() throws Exception;
    }

    /**
     * Loads the start class through the module loader and checks for a public static main. It
     * wakes the waiting launcher in both the success and failure cases, then prepares arguments
     * and invokes main on this thread.
     */
    private static class LaunchThread extends Thread {
        private final ClassLoader urlClassLoader;
        private final String mainClass;
        private String[] args;

        /**
         * Volatile and also written under this object's monitor, which is the monitor
         * waitForLaunch waits on.
         */
        private volatile boolean launched;
        private Throwable launchError;

        LaunchThread(ClassLoader urlClassLoader, String mainClass, String[] args, long time) {
            super("LaunchThread(" + mainClass + "){" + time + "}");
            this.urlClassLoader = urlClassLoader;
            this.mainClass = mainClass;
            this.args = args;
        }

        public synchronized Throwable waitForLaunch() throws InterruptedException {
            // Looping guards against spurious wake-ups; only the finally block in run sets
            // launched.
            while (!launched) {
                wait();
            }
            return launchError;
        }

        public void run() {
            final Method mainMethod;
            try {
                setContextClassLoader(urlClassLoader);

                Class<?> applicationClass = urlClassLoader.loadClass(mainClass);
                mainMethod = applicationClass.getMethod("main", String[].class);
                if (!Modifier.isStatic(mainMethod.getModifiers()) ||
                        !Modifier.isPublic(mainMethod.getModifiers())) {
                    throw new NoSuchMethodException("Cannot find method \"main\".");
                }
            } catch (Throwable t) {
                launchError = t;
                return;
            } finally {
                // Signalling from finally releases waitForLaunch both when main was found and when
                // lookup failed, with launchError set in the latter case.
                synchronized (this) {
                    launched = true;
                    notifyAll();
                }
            }

            try {
                // Runs after the launcher has been released. A failure is only logged and main
                // still runs with the arguments prepared so far.
                ActiveInstance.getInstance().shutdown();
                args = AutologinRunHelper.prepareArgs(args);
                args = SharedConfigurationManagerUtil.prepareArgs(args);
            } catch (Throwable t) {
                Logger.getInstance().out("Failed to shutdown ActiveInstance and fill arguments", t);
            }
            try {
                // Static method, so the receiver is null; the args array is wrapped in Object[] so
                // it arrives as the single String[] parameter and is not spread as varargs. Errors
                // thrown by main are only printed.
                mainMethod.invoke(null,  new Object[] { args });
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

    }
}
