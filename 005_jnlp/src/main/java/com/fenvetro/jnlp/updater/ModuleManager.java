/*
 * Keeps a locally installed module up to date with its server, and launches the installed version.
 * An update runs on its own thread from startUpdate: doRun asks ApplicationVersionManager which
 * versions to fetch, loads each version's JNLP descriptor, and for each missing resource tries
 * local reuse, then a jardiff patch, then a full download, before finishUpdate writes the JNLP
 * file and, for the current version, index.xml. Progress and the result go to the ModuleRegistry.
 * launchModule reads the version named in index.xml, builds a class loader over that version's
 * resources and starts its main class on a LaunchThread. When a current-version manager launches,
 * it then polls for updates in the background with non-current managers.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.MemoryCachedOutputStream;
import com.fenvetro.jnlp.settings.Module;
import com.fenvetro.jnlp.utils.Cancelable;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.OsTypeProvider;
import com.fenvetro.jnlp.utils.URLManager;
import com.fenvetro.jnlp.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.jar.Pack200;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;

import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This class processes updating of modules.
 */

public class ModuleManager implements Runnable, Comparator<String>, Cancelable {

    /**
     * Both managers are static and shared by every instance; getResourceManager picks between them
     * with the descriptor's isExtension flag.
     */
    private static final ExtensionResourceManager EXTENSION_RESOURCE_MANAGER = new ExtensionResourceManager();

    private static final TosResourceManager TOS_RESOURCE_MANAGER = new TosResourceManager();

    // Default bandwidth ratio.
    private static final double BACKGROUND_BANDWIDTH = 0.5;
    // 1 day delta to keep inactive temp files.
    private static final int TEMP_FILES_KEEP = 86400000;
    // Initial period to start files downloading in background.
    private static final int INITIAL_BG_DOWNLOAD_PERIOD = 30 * 60 * 1000;
    // Maximum period between background download attempts (8 hours).
    private static final int MAX_BG_DOWNLOAD_PERIOD = 8 * 60 * 60 * 1000;
    // Acknowledgements file.
    private static final String LICENSE_ACK_FILE = "acknowledgements.txt";

    private static final Logger log = Logger.getInstance();

    /**
     * Filled from ApplicationVersionManager in doRun and handed to cleanOldResources; managers
     * created in downloadExtension never run doRun, so theirs stays empty.
     */
    private final Set<String> versionsToKeep = new HashSet<String>();

    /**
     * Count of resources finished for the descriptor being downloaded; reset at the start of
     * download and reported to the registry after each resource.
     */
    private long downloaded = 0;
    /**
     * Stays 0 until setBandwidthRatio is called; after that it is kept within 0.01 to 1.
     */
    private double bandwidthRatio;
    /**
     * A relative path, so it resolves against the process working directory; each version gets a
     * subdirectory holding the module's JNLP file.
     */
    private final File moduleDir;
    private final Module module;

    private File indexFile;
    /**
     * Set in doRun from ApplicationVersionManager; saveIndexFile moves it over index.xml.
     */
    private File indexTmpFile;

    private ModuleRegistry registry = ModuleRegistry.INSTANCE;
    private final URLManager urlManager;

    /**
     * Together with started this makes an instance single-use: startUpdate refuses to run once
     * either flag is set, and nothing clears them.
     */
    private boolean cancelled;
    private boolean started;
    /**
     * When true this manager owns index.xml and starts background polling after launch; background
     * managers use false, so they only fetch files and never switch the installed version.
     */
    private final boolean currentVersionOnly;
    /**
     * Set by background and extension managers before their update so extensions listed in the
     * JNLP are fetched too.
     */
    private volatile boolean downloadExtensions;

    /**
     * Per-instance suffix put into temp file names and the launch thread name, so patchResource
     * and applyPatch build the same temp name for one resource.
     */
    private long time;

    public ModuleManager(Module module, URLManager urlManager) {
        this(module, urlManager, true);
    }

    public ModuleManager(Module module, URLManager urlManager, boolean currentVersionOnly) {
        moduleDir = new File(module.getName());
        this.module = module;
        this.urlManager = urlManager;
        this.currentVersionOnly = currentVersionOnly;

	    // Taken once here so every temp name built by this instance shares the same suffix.
	    time = Utils.getTimeSuffix();
    }

    /**
     * Checks if module is installed locally and ready to run.
     * @return true if module is available locally.
     */
    public boolean isLocalModuleAvailable() {
        // Any failure, such as a missing or unreadable index.xml, counts as not installed.
        try {
            String version = Utils.getVersion(getIndexFile());
            return getJNLPFile(version).exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gets download directory for resource.
     *
     * @return File object for download directory.
     */
    private static File getDownloadDir(ResourceDescriptor resourceDescriptor, boolean createIfAbsent)
        throws IOException {

        // The download area is a "download" folder beside the mapped resource file, e.g.
        // .../lib/a.jar uses .../lib/download.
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

    private String getTempFileName(String fileName, String oldVersion, String newVersion) {
        // Example: "a.jar", old "1.0", new "1.1" and suffix T give "a.jar_1.0_1.1_T.tmp"; with no
        // old version it is "a.jar_1.1_T.tmp".
        return fileName + (oldVersion != null ? "_" + oldVersion : "") + "_" + newVersion + "_" + time + ".tmp";
    }

    /**
     * Launches module with specified arguments.
     *
     * @param args Module arguments.
     * @throws Throwable if any error occurs during module launching.
     */
    public void launchModule(String args[]) throws Throwable {
    	// The version info is read only for the log line; the launch itself uses the version
    	// string read next.
    	VersionInfo info = Utils.getVersionInfo(getIndexFile());
        log.out("Launch module " + module + "; " + info);
        // index.xml decides which installed version runs; the JNLP file is looked up in that
        // version's directory.
        String version = Utils.getVersion(getIndexFile());
        File jnlpFile = getJNLPFile(version);
        JNLPDescriptor moduleDescriptor = new JNLPDescriptor(module, jnlpFile);
        moduleDescriptor.setVersion(version);

        String mainClass = getModuleStartClass(moduleDescriptor);

        // use passed args or use jnlp-defined
        String argsToUse[] = args != null && args.length != 0
            ? args
            : moduleDescriptor.getStartArgs().toArray(new String[moduleDescriptor.getStartArgs().size()]);

        // Set additional properties
        for (Map.Entry<String, String> entry : moduleDescriptor.getProperties().entrySet()) {
            // JNLP properties are set system-wide before any module class loads, so the
            // application's static initializers can already see them.
            System.setProperty(entry.getKey(), entry.getValue());
        }

        final ClassLoader classLoader = getModuleResourcesLoader();
        // Swing code the module runs on the event thread loads classes through that thread's
        // context loader, so it must point at the module loader; invokeAndWait makes sure it is
        // set before launch.
        if (SwingUtilities.isEventDispatchThread()) {
            Thread.currentThread().setContextClassLoader(classLoader);
        } else {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    Thread.currentThread().setContextClassLoader(classLoader);
                }
            });
        }

        // Configure SUIT logger
        Logger.configureSuitLogger(module);

        // Launch
        LaunchThread launchThread = new LaunchThread(classLoader, mainClass, argsToUse, time);
        launchThread.start();
        // Blocks only until the main method is found, not until it returns; a load error is
        // rethrown to the caller here.
        Throwable t = launchThread.waitForLaunch();
        if (t != null) {
            throw t;
        }

        // Background downloading only when the current version is managed.
        if (currentVersionOnly) {
            // The main application is launched if class initialized OK
            downloadInBackground();
        }
    }

    /**
     * Creates class loader for the module
     * @return class loader with all module jars
     */
    public ClassLoader getModuleResourcesLoader() throws Exception {
	    // Uses the same version lookup as launchModule, so the loader matches the JNLP file that
	    // launch read.
	    String version = Utils.getVersion(getIndexFile());
	    File jnlpFile = getJNLPFile(version);
	    JNLPDescriptor moduleDescriptor = new JNLPDescriptor(module, jnlpFile);
	    moduleDescriptor.setVersion(version);

        // Every resource in the descriptor gets a URL, without the OS and architecture filter that
        // getMissingResources applies; a file not yet on disk is only noted in the debug log.
        List<ResourceDescriptor> resources = moduleDescriptor.getResources();
        URL[] urls = new URL[resources.size()];
        for (int i = 0; i < resources.size(); i++) {
            ResourceDescriptor descriptor = resources.get(i);
            File f = getResourceManager(descriptor).map(descriptor);
            urls[i] = f.toURI().toURL();
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "Checking target resource ('%s' v. %s, file system location: %s). It %s",
                        descriptor.getName(), descriptor.getVersion(), f.getAbsolutePath(),
                        f.exists() ? "exists" : "doesn't exist"));
            }
        }

        DLLClassLoader result = new DLLClassLoader(urls, true);
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Using custom url class loader (%s) that knows about the following urls: %s", result,
                    Arrays.toString(urls)));
        }
        return result;
    }

    /**
     * Retrieves application start class of the JNLP-exposed module with the given JNLP descriptor.
     *
     * @param moduleDescriptor   target JNLP descriptor
     * @return                   application start class of the given JNLP-exposed module
     * @throws IOException       in case of unexpected I/O problems
     * @throws IllegalArgumentException
     *                           if the given module doesn't reference valid application start class
     */
    private static String getModuleStartClass(JNLPDescriptor moduleDescriptor) throws IllegalArgumentException,
                                                                                     IOException
    {
        // Check that start-up class is defined already and we can use it
        if (moduleDescriptor.getMainClass() != null) {
            // A main-class given in the JNLP takes priority over the main jar's manifest.
            return moduleDescriptor.getMainClass();
        }

        // Check if we can find start-up info inside the manifest
        ResourceDescriptor mainJarDescriptor = moduleDescriptor.getMainJarDescriptor();
        // With neither a JNLP main-class nor a main jar there is nowhere left to look, so launch
        // fails here.
        if (mainJarDescriptor == null) {
            throw new IllegalArgumentException(String.format("Can't find start class of the JNLP-exposed module '%s'. "
                + "Reason: it neither specifies start class at the 'main-class' attribute of the <application-desc> "
                + "element nor reference any jar file which manifest may be scanned for start class information ",
                moduleDescriptor.getModule()));
        }

        File jar = map(mainJarDescriptor);
        if (!jar.isFile()) {
            throw new IllegalArgumentException(String.format("Can't find start class of the JNLP-exposed module %s. "
                + "Reason: start class information is assumed to be defined at the manifest of the jar located"
                + " at the '%s'. However, no jar file is found at the target location", moduleDescriptor.getModule(),
                jar.getAbsolutePath()));
        }

        JarFile jarFile = new JarFile(jar);
        Manifest manifest = jarFile.getManifest();
        // The Main-Class attribute of the main jar's manifest is the last source for the start
        // class.
        String result = manifest.getMainAttributes().getValue("Main-Class");
        if (result == null) {
            throw new IllegalArgumentException(String.format("Can't find start class of the JNLP-exposed "
                + "module %s. Reason: start class information is assumed to be defined at the manifest of "
                + "the jar located at the '%s'. However, no value is specified for the key 'Main-Class'",
                moduleDescriptor.getModule(), jar.getAbsolutePath()));
        }
        return result;
    }

    /**
     * Starts module downloading in background. Delays for 30 min first then increases
     * backoff delta twice for each new update attempt. The delta is maximized to 8 hours.
     */
    private void downloadInBackground() {
        // Runs forever on its own thread until interrupted; each round starts a fresh single-use
        // manager, since startUpdate can't be called twice on one instance.
        log.out("Start background downloading(" + module + ")...");
        Thread thread = new Thread(new Runnable() {
            // Delay before the next attempt, doubled after every sleep: 30, 60, 120, 240, then 480
            // minutes, where MAX_BG_DOWNLOAD_PERIOD caps it.
            long sleepPeriod = INITIAL_BG_DOWNLOAD_PERIOD;
            // Keeps a new update from starting while the previous one is still running; the
            // listener clears it when that update ends.
            boolean updating = false;

            public void run() {
                while (true) {
                    if (!updating) {
                        final ModuleManager mm = new ModuleManager(module, urlManager, false);
                        // A new listener is registered on every attempt, and it removes itself
                        // only when the update fails.
                        registry.addListener(module, new ModuleManagerListenerAdapter() {
                            public void setProgressStage(String text) {
                            }

                            public void updateFinished(Throwable error) {
                                if (error != null) {
                                    // After a failed update the back-off starts over at 30
                                    // minutes.
                                    sleepPeriod = INITIAL_BG_DOWNLOAD_PERIOD;
                                    registry.removeListener(module, this);
                                }
                                updating = false;
                            }
                        });
                        // Background managers also fetch JNLP extensions and use half the
                        // bandwidth.
                        mm.downloadExtensions = true;
                        mm.setBandwidthRatio(BACKGROUND_BANDWIDTH);
                        // start
                        updating = true;
                        mm.startUpdate();
                    }

                    try {
                        Thread.sleep(sleepPeriod);
                        // The doubling happens on every pass, including passes skipped because an
                        // update is still running.
                        sleepPeriod = Math.min(2 * sleepPeriod, MAX_BG_DOWNLOAD_PERIOD);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and ends the polling loop; this is its only
                        // way out.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }, "BD-" + Thread.currentThread().getName());
  
        thread.start();
    }

    /**
     * Gets bandwidth ratio.
     */
    public double getBandwidthRatio() {
        return bandwidthRatio;
    }

    /**
     * Sets how much bandwidth module manager could use.
     */
    public void setBandwidthRatio(double bandwidth) {
        // Clamps to [0.01, 1]: 0.5 stays, 2 becomes 1, and 0 or a negative value becomes 0.01.
        bandwidthRatio = Math.max(0.01, Math.min(bandwidth, 1d));
    }

    /**
     * Replaces the default ModuleRegistry.INSTANCE; it must be called before startUpdate, since
     * the update thread reports to this field.
     */
    public void setRegistry(ModuleRegistry registry) {
        this.registry = registry;
    }

    /**
     * Starts module update.
     */
    public void startUpdate() {
        // Locked so two callers can't both pass the started check and start two update threads.
        synchronized (this) {
            if (cancelled) {
                throw new IllegalStateException("Already cancelled");
            }
            if (started) {
                throw new IllegalStateException("Already started");
            }
            cancelled = false;
            started = true;

	        long suffix = Utils.getTimeSuffix();
            log.out(module + " starts update, " + suffix);
            // The update runs in run() on a new thread, and its result reaches the caller only
            // through the registry.
            new Thread(this, "ModuleManager-" + suffix).start();
        }
    }

    /**
     * Cancels current module update.
     */
    public void cancelUpdate() {
        // Only sets the flag; the download loop, patchResource and finishUpdate check it between
        // steps and stop there.
        synchronized (this) {
            if (cancelled) {
                return;
            }
            cancelled = true;
        }
    }

    /**
     * Returns true if update is cancelled.
     *
     * @return true if update is cancelled.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Check if current module is up-to-date.
     */
    public boolean isUptodate() throws IOException {
        // Reads the version from the server's index.xml and checks that its JNLP file is installed
        // locally.
        try {
            String version = Utils.getVersion(urlManager, module + "/index.xml");
            return isVersionLoaded(version);
        } catch (Exception e) {
        	// Network and file errors reach the caller; any other failure, such as a parse error,
        	// is reported as not up to date.
        	if (e instanceof IOException) {
        		throw (IOException) e;
            }
            return false;
        }
    }

    /**
     * Runs module update.
     */
    public void run() {
        // Any exception marks the update cancelled and is passed to the registry as the download
        // error; a normal run reports itself inside doRun.
        try {
            doRun();
        } catch (Exception e) {
            cancelUpdate();
            registry.finishDownload(module, e);
        }
    }

    /**
     * Checks if specified version is installed locally.
     */
    private boolean isVersionLoaded(String version) {
        // Having that version's JNLP file as a regular file is what counts as installed.
        File f = getJNLPFile(version);
        return f.exists() && f.isFile();
    }

    /**
     * Gets JNLP file for specified version.
     */
    private File getJNLPFile(String version) {
        // Example: module "core" at version "2.1" maps to core/2.1/core.jnlp.
        return new File(getVersionDir(version), module + ".jnlp");
    }

    /**
     * Module update.
     */
    private void doRun() throws Exception {
        // An update cancelled before it starts still reports a finish, with no error.
        if (isCancelled()) {
            registry.finishDownload(module, null);
            return;
        }

        IOUtils.ensureDirectoryExists(moduleDir);
        if (log.isDebugEnabled()) {
            log.debug("Ensured that the following directory exists: " + moduleDir.getAbsolutePath());
        }

        String currentVersionNumber = null;
        // This first getIndexFile call also sets the indexFile field, which the log line below
        // reads directly.
        if (getIndexFile().isFile()) {
            VersionInfo currentModuleVersionInfo = Utils.getVersionInfo(getIndexFile());
            currentVersionNumber = currentModuleVersionInfo.getCurrentVersion();
        }
        log.out("Client side: " + module + "; " + (indexFile.isFile() ? currentVersionNumber : null));

        // The version manager decides which versions to download and which to keep, and provides
        // the new index file that finishUpdate installs.
        ApplicationVersionManager versionManager = new ApplicationVersionManager(urlManager, registry, module, currentVersionOnly);
        versionsToKeep.addAll(versionManager.getVersionsToKeep());
        indexTmpFile = versionManager.getApplicationIndexFile();

        for (String version : versionManager.getVersionsToDownload()) {
            registry.setCurrentState(module, "Loading JNLP file from " + urlManager.getCurrentURL());
            JNLPDescriptor moduleDescriptor;
            try {
                // Each version's JNLP is fetched from the server with a version-id query, e.g.
                // core/core.jnlp?version-id=2.1 for module "core".
                moduleDescriptor = new JNLPDescriptor(urlManager, module,
                        module + "/" + module + ".jnlp?version-id=" + version, false);
            } catch (Exception e) {
                if (e instanceof IOException) {
                    // Only I/O failures are reported to the URL manager; every exception is
                    // rethrown and ends the update through run().
                    urlManager.onError(e);
                }
                throw e;
            }
            // Only USERGUI gets a configuration backup, and only when an installed version exists
            // and the target version differs from it, ignoring case.
            if (module == Module.USERGUI
                && currentVersionNumber!= null
                && !version.equalsIgnoreCase(currentVersionNumber))
            {
                registry.setCurrentState(module, "Backup configuration");
                // If the backup dialog returns false, the update stops and is reported as finished
                // with no error.
                if (!backup(currentVersionNumber)) {
                    cancelUpdate();
                    registry.finishDownload(module, null);
                    return;
                }
            }
            registry.setCurrentState(module, String.format("Downloading %s v.%s ", module, version));
            download(moduleDescriptor);
            // Also runs when download already called finishUpdate itself for current-version
            // managers.
            finishUpdate(moduleDescriptor);
        }
        registry.finishDownload(module, null);
    }

    private boolean backup(String currentVersionNumber) {
        // The backup dialog gets the working directory as its root.
        File rootDir = new File("").getAbsoluteFile();
        BackupFileProvider backupFileProvider = new BackupFileProvider(currentVersionNumber);

        // The last argument is true for background managers, which run with currentVersionOnly
        // false.
        return ConfigurationBackupPanel.showDialog(rootDir, backupFileProvider, !currentVersionOnly);
    }

    /**
     * Downloads module resources and extensions.
     */
    private void download(JNLPDescriptor moduleDescriptor) throws IOException,
        InterruptedException
    {
        // Also used by extension managers, so the module is taken from the descriptor and not from
        // the manager's own field.
        Module targetModule = moduleDescriptor.getModule();
        downloaded = 0;
        
        registry.setCurrentState(targetModule,
                String.format("Estimating number of libraries to download for module '%s'....", targetModule));
        ResourceFileManager resourceFileManager = moduleDescriptor.isExtension()
                                                  ? EXTENSION_RESOURCE_MANAGER
                                                  : TOS_RESOURCE_MANAGER;
        // Old resource files are cleared before the missing list is built, keeping the versions in
        // versionsToKeep.
        resourceFileManager.cleanOldResources(moduleDescriptor, versionsToKeep);

        if (downloadExtensions) {
            // Extensions are fetched before this module's resources; a failure in one extension is
            // logged and doesn't stop this download.
            downloadExtensions(moduleDescriptor.getExtensions());
        }

        // Only resources that are absent and can't be reused from a previous version are left to
        // download.
        List<ResourceDescriptor> missedResources = getMissingResources(moduleDescriptor);
        
        if (!missedResources.isEmpty() && !isCancelled()) {
            // The registry gets the resource count as the total, matching the per-resource count
            // patchResource reports.
            registry.setTotalDownloadUnits(targetModule, missedResources.size());
            registry.setCurrentState(targetModule, String.format("%d resources to download", missedResources.size()));
            
            registry.setCurrentState(moduleDescriptor.getModule(), "Start patching resources");
            patchResources(moduleDescriptor.getModule(), missedResources);
            // Returns without finishing; the caller's finishUpdate saves the JNLP and index
            // afterwards.
            return;
        } else if (missedResources.isEmpty()) {
            // A cancelled update with missing resources skips both branches and reaches
            // finishUpdate, which throws because of the cancellation.
            log.out("All resources are up-to-date");
        }

        if (currentVersionOnly) {
            // With nothing to download this saves the JNLP file and index at once.
            finishUpdate(moduleDescriptor); // delete invalid indexes and save new
        }
    }
    
    // ----------------------------------- RESOURCES PROCESSING -----------------------------------------------------
    private static File map(ResourceDescriptor resourceDescriptor) {
        return getResourceManager(resourceDescriptor).map(resourceDescriptor);
    }

    private static ResourceFileManager getResourceManager(ResourceDescriptor resourceDescriptor) {
        return resourceDescriptor.isExtension() ? EXTENSION_RESOURCE_MANAGER : TOS_RESOURCE_MANAGER;
    }

    private static ResourceFileManager getResourceManager(JNLPDescriptor moduleDescriptor) {
        return moduleDescriptor.isExtension() ? EXTENSION_RESOURCE_MANAGER : TOS_RESOURCE_MANAGER;
    }
    
    /**
     * Find out what resources need to update.
     *
     * @return list of resources to download for specified module.
     */
    private static List<ResourceDescriptor> getMissingResources(JNLPDescriptor moduleDescriptor) {
        List<ResourceDescriptor> result = new ArrayList<ResourceDescriptor>();
        for (ResourceDescriptor resourceDescriptor : moduleDescriptor.getResources()) {
            if (!isAvailableForCurrentEnvironment(resourceDescriptor)) {
                continue;
            }
            // A resource whose mapped file already exists is treated as up to date without a
            // checksum check.
            File targetFile = map(resourceDescriptor);
            if (targetFile.isFile()) {
                continue;
            }
            
            String checksum = resourceDescriptor.getChecksum();
            // Without a checksum an older copy can't be checked, so the resource must be
            // downloaded.
            if (checksum == null) {
                result.add(resourceDescriptor);
                continue;
            }
            
            File latest = getResourceManager(resourceDescriptor).getLatestLocalFile(resourceDescriptor);
            // An older local file whose digest matches the expected checksum is copied into place
            // instead of downloaded.
            if (tryUsePreviousVersionResource(latest, checksum, targetFile)) {
                continue;
            }
            result.add(resourceDescriptor);
        }
        return result;
    }
    
    /**
     * Checks if target resource suites current OS and CPU architecture
     *
     * @param descriptor    target resource wrapper to analyze
     * @return              <code>true</code> if current os type and current cpu architecture type match corresponding
     *                      constraints of the given resource wrapper; <code>false</code> otherwise
     */
    private static boolean isAvailableForCurrentEnvironment(ResourceDescriptor descriptor) {
        String os = descriptor.getOs();
        if (os != null) {
            // The OS string is mapped to an OsType and must equal the current OS exactly.
            OsType osType = OsTypeProvider.getOsType(os);
            if (osType != OsTypeProvider.INSTANCE.getCurrentOsType()) {
                return false;
            }
        }
        
        String arch = descriptor.getArch();
        // Architecture matches by prefix: arch "x86" accepts an os.arch of "x86_64"; with no arch
        // or os attribute, every environment matches.
        return arch == null || System.getProperty("os.arch").startsWith(arch);
    }
    
    /**
     * Tries to reuse the resource file of a previous version. The algorithm is as follows:
     * <ol>
     *   <li>give up if the checksum is unknown or the previous resource file is not available;</li>
     *   <li>calculate check sum of the previous resource file;</li>
     *   <li>compare actual checksum with the given one;</li>
     *   <li>if checksums match, copy the previous file to the destination file.</li>
     * </ol> 
     *
     * @param resource          previous version resource file to check
     * @param checksum          expected resource file's checksum
     * @param destinationFile   target file for the resource to copy to
     * @return                  <code>true</code> if the previous resource file was copied to the destination file;
     *                          <code>false</code> otherwise
     */
    private static boolean tryUsePreviousVersionResource(File resource, String checksum, File destinationFile) {
        if (checksum == null || resource == null || !resource.isFile()) {
            return false;
        }
        
        try {
            // The expected checksum must equal the string Utils.createDigest returns for the older
            // file.
            if (!checksum.equals(Utils.createDigest(resource))) {
                return false;
            }
            
            // Copy to temporary file and then rename to prevent partially copied 'broken' files 
            File tmpFile = new File(destinationFile.getParentFile(), "tmp." + destinationFile.getName());
            IOUtils.ensureFileExists(tmpFile);
            IOUtils.copyFileThreadsafe(resource, tmpFile);
            // The result depends only on the rename; a failed rename leaves the tmp. file behind
            // and the resource is downloaded instead.
            return tmpFile.renameTo(destinationFile);
        } catch (IOException e) {
            // I/O failures are logged and count as "can't reuse", so the resource falls back to
            // downloading.
            log.out(String.format("Failed to use resource of the previous version (%s). Reason: %s",
                    resource.getAbsolutePath(), e.getMessage()));
        }
        return false;
    }
    
    /**
     * The method provides an entry point for patching all resources of the given module to the latest version.
     * It's expected that only resources that are missing at the local file system
     * should be passed as a <code>resourcesToPatch</code> argument here.
     *  
     * @param module           target module which resources require patching
     * @param resourcesToPatch target resources to patch to the latest version
     * @throws IOException     in case of unexpected I/O problems during the processing
     * @throws InterruptedException
     *                         if current thread is interrupted
     */
    private void patchResources(Module module, Collection<ResourceDescriptor> resourcesToPatch) throws IOException,
                                                                                 InterruptedException {
        for (ResourceDescriptor resourceDescriptor : resourcesToPatch) {
            // The newest locally installed version, if any, is the base a jardiff is requested
            // against.
            String latestVersion = getResourceManager(resourceDescriptor).getLatestLocalVersion(resourceDescriptor);
            try {
                boolean patchFailed = !patchResource(module, latestVersion, resourceDescriptor);
                // A patch that returned false, e.g. on a checksum mismatch in the result, is
                // retried as a full download when a base version was used.
                if (patchFailed && latestVersion != null) {
                    patchResource(module, null, resourceDescriptor);
                }
            } catch (IOException e) {
                // An I/O error against a base version also falls back to a full download; with no
                // base version there is no fallback, so it is rethrown.
                if (latestVersion != null) {
                    patchResource(module, null, resourceDescriptor);
                } else {
                    throw e;
                }
            }

            // patchResource leaves the finished file under its plain name in the download folder;
            // this moves it to its final mapped place.
            File downloadedFile = new File(getDownloadDir(resourceDescriptor, true), resourceDescriptor.getName());
            File targetFile = map(resourceDescriptor);
            if (!downloadedFile.renameTo(targetFile)) {
                throw new IOException("Cannot rename file to " + targetFile.getAbsolutePath());
            }
            
            // Only the main jar is searched for the acknowledgements file.
            if (resourceDescriptor.isMain()) {
                extractLicenseFiles(targetFile);
            }
        }
    }
    
    private static String getResourcePath(ResourceDescriptor descriptor, String currentVersion)
            throws UnsupportedEncodingException {
        // Example: path "lib/a.jar", version "1.1" and current "1.0" give
        // "lib/a.jar?version-id=1.1&current-version-id=1.0".
        StringBuilder result = new StringBuilder(descriptor.getPath());
        if (descriptor.getVersion() == null) {
            // Unversioned resources are requested by plain path, and the current version is
            // ignored.
            return result.toString();
        }
        String encoding = "UTF-8";
        result.append("?version-id=").append(URLEncoder.encode(descriptor.getVersion(), encoding));
        if (currentVersion != null) {
            result.append("&current-version-id=").append(URLEncoder.encode(currentVersion, encoding));
        }
        return result.toString();
    }
    
    /**
     * Finish update of module.
     */
    private void finishUpdate(JNLPDescriptor moduleDescriptor) throws IOException {
        // A cancelled update fails here before any JNLP file or index is written, so the installed
        // version is left as it was.
        if (isCancelled()) {
            throw new IOException("Update process was cancelled for " + moduleDescriptor.getModule() + "("
                    + moduleDescriptor.getVersion() + ")");
        }

        if (moduleDescriptor != null) {
            // Delete download folders
            for (ResourceDescriptor resourceDescriptor : moduleDescriptor.getResources()) {
                // Download folders are only looked for beside resources that match this
                // environment, the same set getMissingResources handles.
                if (!isAvailableForCurrentEnvironment(resourceDescriptor)) {
                    continue;
                }
                File tempDownloadDir = getDownloadDir(resourceDescriptor, false);
                if (tempDownloadDir.isDirectory()) {
                    IOUtils.deleteDirectory(tempDownloadDir);
                }
            }

            // Save new JNLP file
            File jnlpFile = getResourceManager(moduleDescriptor).map(moduleDescriptor);
            // The descriptor is written to a .tmp file first, then the old file is deleted and the
            // temp file renamed; failures in those two steps are only logged.
            File jnlpTmpFile = new File(jnlpFile.getAbsolutePath() + ".tmp");
            moduleDescriptor.saveDescriptor(jnlpTmpFile);

            if (jnlpFile.exists() && !jnlpFile.delete()) {
                log.out("Can't delete old jnlp file " + jnlpFile.getAbsolutePath());
            }

            if (!jnlpTmpFile.renameTo(jnlpFile)) {
                log.out("Can't save new jnlp file " + jnlpTmpFile.getAbsolutePath());
            }
        }

        // The index is replaced only by a current-version manager, for a non-extension descriptor,
        // and only when a new index file exists.
        if (currentVersionOnly && moduleDescriptor != null && !moduleDescriptor.isExtension() && indexTmpFile.isFile()) {
            saveIndexFile();
        }

        // Stale temp index files are purged on every finish, whatever was saved.
        deleteOldTempIndexFiles();
    }

    private void saveIndexFile() throws IOException {
        // Replace current index file with new one and save the backup
        File indexFile = getIndexFile();
        File indexBackup = new File(moduleDir, "index.xml.bak");
        boolean ok = true;
        try {
            // The current index is backed up only if a version can be read from it; an unreadable
            // index is replaced with no backup.
            Utils.getVersion(indexFile);
        } catch (Exception e) {
            ok = false;
        }
        if (ok) {
            // Installs indexTmpFile as index.xml, passing index.xml.bak as the backup target;
            // failure aborts the finish with an IOException.
            if (!IOUtils.safeRenameFile(indexFile, indexBackup, indexTmpFile)) {
                throw new IOException("Cannot save index file with backup.");
            }
        } else {
            if (!IOUtils.safeRenameFile(indexFile, null, indexTmpFile)) {
                throw new IOException("Cannot save index file without backup.");
            }
        }
    }

    private File getIndexFile() {
        // Created lazily and cached; doRun reads the field directly after its first getIndexFile
        // call.
        if (indexFile == null) {
            indexFile = new File(moduleDir, "index.xml");
        }
        return indexFile;
    }

    /**
     * Deletes old temp index files.
     */
    private void deleteOldTempIndexFiles() {
        long time = System.currentTimeMillis();
        // Matches names starting with index.xml.tmp, ignoring case.
        File[] indexes = moduleDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().startsWith("index.xml.tmp");
            }
        });
        // listFiles returns null when the module directory is missing or can't be read.
        if (indexes == null) {
            return;
        }
        for (File index : indexes) {
            // Only files last changed more than TEMP_FILES_KEEP (one day) ago are deleted.
            if (time - index.lastModified() > TEMP_FILES_KEEP) {
                if (!index.delete()) {
                    log.out("Can't delete old index file " + index.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Patches single resource.
     */
    private boolean patchResource(Module module, String oldVersion, ResourceDescriptor resourceDescriptor)
        throws IOException, InterruptedException
    {
        String resourceName = resourceDescriptor.getName();
        String newVersion = resourceDescriptor.getVersion();
    
        File downloadDir = getDownloadDir(resourceDescriptor, true);
        
        // The temp name includes both versions and this instance's suffix, so a patch and a full
        // download of one resource use different files.
        File destFile = new File(downloadDir, getTempFileName(resourceName, oldVersion, newVersion));
        // Clears any leftover file with this name so the new download starts empty.
        destFile.delete();
        MemoryCachedOutputStream outputStream = null;
        try {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            // The downloaded bytes go to the temp file, and bOut is also given to the stream;
            // applyPatch reads a jardiff from bOut and renames the temp file for whole archives.
            outputStream = new MemoryCachedOutputStream(new FileOutputStream(destFile), bOut);

            registry.setCurrentState(
                    module,
                    String.format(
                            "Downloading patch for '%s' from version '%s' to version '%s'",
                            resourceName, oldVersion, resourceDescriptor.getVersion()
                    )
            );
            // With a null oldVersion the request carries no current-version-id, which
            // patchResources uses to ask for the whole file.
            String contentType = downloadResourcePatch(getResourcePath(resourceDescriptor, oldVersion), outputStream);
            
            outputStream.flush();
            // The stream must be closed before applyPatch renames the temp file it wrote.
            IOUtils.close(outputStream);
            
            if (isCancelled()) {
                // Returns false on cancel; patchResources then retries with a full download only
                // if a base version was used.
                return false;
            }
            applyPatch(contentType, resourceDescriptor, bOut.toByteArray(), oldVersion);

            // applyPatch leaves the result under the plain resource name in the download folder,
            // which is checked here.
            destFile = new File(downloadDir, resourceName);
            String checksum = resourceDescriptor.getChecksum();
            // Without a checksum the result is accepted unchecked; a mismatch throws, which
            // patchResources turns into a full download when a base version was used.
            boolean patchFailed = checksum != null && !checksum.equals(Utils.createDigest(destFile));
            if (patchFailed) {
                throw new IOException("Bad resource file " + resourceName + " module version " + newVersion);
            }

            log.out(String.format("Resource '%s' is up-to-date (version '%s')", resourceName, newVersion));
            downloaded++;
            // Progress is the count of finished resources, reported against the total set in
            // download.
            registry.setDownloadedUnitsNumber(module, downloaded);
            
            return true;
        } finally {
            IOUtils.close(outputStream);
        }
    }

    private String downloadResourcePatch(String resourceUrlPath, MemoryCachedOutputStream out)
        throws IOException, InterruptedException
    {
        InputStream in = null;
        try {
            if (isCancelled()) {
                // Returns null when cancelled before the request is sent, leaving the output
                // empty.
                return null;
            }
            
            HttpRequest request = new HttpRequest(urlManager, resourceUrlPath);
            try {
                HttpResponse response = request.doGetRequest();
                String result = response.getContentType();
                // A pack200-gzip response is unpacked straight into a jar on the output, without
                // bandwidth throttling or cancellation checks.
                if ("pack200-gzip".equals(response.getContentEncoding())) {
                    JarOutputStream jOut = new JarOutputStream(out);
                    Pack200.Unpacker unpacker = Pack200.newUnpacker();
                    unpacker.unpack(new GZIPInputStream(new BufferedInputStream(response.getInputStream())), jOut);
                    jOut.close();
                    return result;
                }
                in = response.getInputStream();
                in = "gzip".equalsIgnoreCase(response.getContentEncoding()) ? new GZIPInputStream(in) : in;
                // Plain and gzip bodies are copied one buffer at a time, with RatioSleeper pacing
                // the copy to the bandwidth ratio.
                byte[] readBuffer = new byte[IOUtils.BUFFER_SIZE];
                RatioSleeper sleeper = new RatioSleeper(getBandwidthRatio());

                int read;
                // The loop stops early when cancelled; the caller checks the flag before applying
                // anything.
                while ((read = in.read(readBuffer)) != -1 && !isCancelled()) {
                    sleeper.sleepIfNeed();
                    out.write(readBuffer, 0, read);
                }

                return result;
            } catch (IOException e) {
                // Reports the I/O error to the URL manager, then rethrows so the caller can fall
                // back or fail.
                urlManager.onError(e);
                throw e;
            }
        } finally {
            IOUtils.close(in);
        }
    }

    private void applyPatch(String contentType, ResourceDescriptor resourceDescriptor,
            byte[] patch, String oldVersion) throws IOException {
        String resourceName = resourceDescriptor.getName();
        String newVersion = resourceDescriptor.getVersion();

        File downloadDir = getDownloadDir(resourceDescriptor, true);
        // Built the same way as in patchResource; the shared instance suffix makes it name the
        // file that was just downloaded.
        File tempFile = new File(downloadDir, getTempFileName(resourceName, oldVersion, newVersion));
        File destFile = new File(downloadDir, resourceName);

        String moduleVersion = resourceDescriptor.getModuleVersion();

        ResourceFileManager resourceFileManager = getResourceManager(resourceDescriptor);
        // The base file of the jardiff is the mapped file of the old version; with no old version
        // there is none.
        File oldResourceFile = oldVersion == null
                               ? null
                               : resourceFileManager.map(resourceDescriptor.getModule(), resourceName, oldVersion, moduleVersion);
        JarOutputStream out = null;
        ByteArrayInputStream baos = null;

        try {
            if ("application/x-java-archive-diff".equals(contentType)) {
                // Writes the patched jar to the plain resource name from the old file and the
                // jardiff bytes.
                JarDiffPatcher.applyPatch(oldResourceFile, patch, destFile);
                registry.setCurrentState(
                        resourceDescriptor.getModule(),
                        String.format("Applying jardiff for resource '%s' from '%s' to '%s'", resourceName,
                                oldVersion, resourceDescriptor.getVersion())
                );
            } else if ("application/x-java-archive".equals(contentType)
                || "application/java-archive".equals(contentType) || "application/zip".equals(contentType)
                || "application/unknown".equals(contentType) || "application/gzip".equals(contentType))
            {
                // For whole-file content types the downloaded temp file becomes the result; any
                // earlier result file is removed so the rename can succeed.
                if (destFile.exists()) {
                    destFile.delete();
                }
                if (!tempFile.renameTo(destFile)) {
                    throw new IOException(String.format("Can't make resource '%s' of module '%s' up-to-date. "
                            + "Reason: can't rename downloaded file (%s) to the target one (%s). "
                            + "Resource descriptor: {%s}, local version: %s", resourceName,
                            resourceDescriptor.getModule(), tempFile.getAbsolutePath(),
                            destFile.getAbsolutePath(), resourceDescriptor, oldVersion));
                }
                registry.setCurrentState(
                        resourceDescriptor.getModule(),
                        String.format("Downloaded resource '%s' v. '%s'", resourceName, resourceDescriptor
                                .getVersion())
                );
            } else {
                // Any other content type, including a missing one, fails the resource;
                // patchResources may retry it as a full download.
                throw new IOException(String.format("Can't make resource '%s' of module '%s' up-to-date. "
                        + "Reason: unknown content type is detected at the "
                        + "server response - '%s'. Used local version '%s' during server requesting", resourceName,
                        resourceDescriptor.getModule(), contentType, oldVersion));
            }
        } finally {
            IOUtils.close(out);
            IOUtils.close(baos);
            // The temp file is removed in every case; after a successful rename nothing is left
            // under that name.
            new File(downloadDir, getTempFileName(resourceName, oldVersion, newVersion)).delete();
        }
    }

    private void extractLicenseFiles(File destFile) {
        JarFile jarFile = null;
        BufferedInputStream is = null;
        BufferedOutputStream os = null;
        try {
            try {
                jarFile = new JarFile(destFile);
                // The acknowledgements file is looked up at the top level of the jar.
                ZipEntry entry = jarFile.getEntry(LICENSE_ACK_FILE);
                if (entry == null) {
                    log.out("No license file " + LICENSE_ACK_FILE + " found in main jar");
                    return;
                }
                is = new BufferedInputStream(jarFile.getInputStream(entry));
                // Written beside the installed jar, replacing any earlier copy.
                File outFile = new File(destFile.getParentFile(), LICENSE_ACK_FILE);
                os = new BufferedOutputStream(new FileOutputStream(outFile));
                byte buffer[] = new byte[1024];
                int read;
                while ((read = is.read(buffer)) > 0) {
                    os.write(buffer, 0, read);
                }
            } catch (IOException ex) {
                // Extraction is best effort: errors are logged and the update goes on.
                log.out("Can't extract license files from main jar", ex);
            }
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException ex) {
                    log.out("Closing jar file failed", ex);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    log.out("Closing stream failed", ex);
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    log.out("Closing stream failed", ex);
                }
            }
        }
    }

    /**
     * Compares two versions by the numbers extracted with {@link #parse(String)}.
     * @param o1 - first version
     * @param o2 - second version
     * @return compare result. Positive if o1 > o2, zero o1 == o2, negative o1 < o2.
     */
    public int compare(String o1, String o2) {
        // Compares the number lists field by field: "1.10" beats "1.9" because 10 > 9, and "1.2.0"
        // beats "1.2" because the longer list wins when the shared fields are equal.
        int nums1[] = parse(o1);
        int nums2[] = parse(o2);
        for (int i = 0; i < nums1.length; i++) {
            if (i > nums2.length - 1) {
                // o1 has more numbers and every shared number was equal, so o1 is greater.
                return 1;
            }
            if (nums1[i] != nums2[i]) {
                if (nums1[i] > nums2[i]) {
                    return 1;
                } else if (nums1[i] < nums2[i]) {
                    return -1;
                }
            }
        }
        // Reached when o1 is no longer than o2; it is 0 for equal lists and negative when o2 has
        // more numbers.
        return nums1.length - nums2.length;
    }

    /**
     * Extracts numbers from groups of digits of the string.
     * @param s - string to split
     * @return array of the extracted numbers.
     */
    private static int[] parse(String s) {
        List<Integer> list = new ArrayList<Integer>();

        // lastPos is where the current run starts; a separator that directly follows another
        // separator adds no number.
        int lastPos = 0;
        int num = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            boolean isDigit = Character.isDigit(ch);
            if (isDigit) {
                int digit;
                try {
                    digit = Integer.parseInt(String.valueOf(ch));
                } catch (NumberFormatException e) {
                    // A character that Character.isDigit accepts but parseInt rejects adds 0 as
                    // its digit.
                    digit = 0;
                }
                num = num * 10 + digit;
            }
            // A number ends at a non-digit or at the last character; e.g. "1.10.2" gives [1, 10,
            // 2], and "a1" gives [1].
            if (!isDigit || i == s.length() - 1) {
                // A separator right after another separator, or at the start, adds nothing, so
                // "1..2" gives [1, 2].
                if (i > lastPos || isDigit) {
                    list.add(num);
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

    // ---------------------------- EXTENSIONS -----------------------------------------------------------------------
    private void downloadExtensions(Collection<ExtensionDescriptor> extensions) {
        for (ExtensionDescriptor extensionDescriptor : extensions) {
            try {
                downloadExtension(extensionDescriptor);
            } catch (Exception e) {
                // A failed extension doesn't stop downloading of the others.
                log.out(String.format("Unexpectd exception occured at the attempt to download JNLP extension '%s'",
                    extensionDescriptor.getModule()), e);
                // Each failure is also reported to the registry under the extension's own module.
                registry.finishDownload(extensionDescriptor.getModule(), e);
            }
        }
    }

    private void downloadExtension(ExtensionDescriptor extensionDescriptor) throws IOException, SAXException,
                                                                                   ParserConfigurationException,
                                                                                   InterruptedException
    {
        Module extensionModule = extensionDescriptor.getModule();
        log.out(String.format("Downloading JNLP extension '%s'...", extensionModule));

        // Define JNLP file data
        URL extensionUrl = extensionDescriptor.getExtensionUrl();
        // The extension gets its own URL manager for the host and port of its URL, sharing this
        // manager's proxy.
        String serverUrl = String.format("%s:%d", extensionUrl.getHost(), extensionUrl.getPort());
        URLManager extensionUrlManager = new URLManager(serverUrl, urlManager.getProxyUrl(), extensionModule,
                Utils.getWhiteLabel());
        String encoding = "UTF-8";
        // Example: path "/ext/a.jnlp", arch "amd64", os "Linux", version "2" give
        // "/ext/a.jnlp?arch=amd64&os=Linux&known-platforms=1.5&version-id=2".
        String extnsionUrlPath = String.format("%s?arch=%s&os=%s&known-platforms=1.5%s", extensionUrl.getPath(),
                URLEncoder.encode(System.getProperty("os.arch"), encoding),
                URLEncoder.encode(System.getProperty("os.name"), encoding),
                extensionDescriptor.getVersion() == null ? "" : "&version-id=" + extensionDescriptor.getVersion());
        
        // The descriptor and the child manager both use the module name prefixed with
        // "extension-".
        JNLPDescriptor extensionModuleDescriptor = new JNLPDescriptor(extensionUrlManager, Module.map("extension-" + extensionModule),
                                                                      extnsionUrlPath, true);
        extensionModuleDescriptor.setVersion(extensionDescriptor.getVersion());

        // The child runs download and finishUpdate directly on this thread, without startUpdate or
        // doRun.
        ModuleManager moduleManager = new ModuleManager(Module.map("extension-" + extensionDescriptor.getModule().getName()),
                extensionUrlManager);
        // Extensions of the extension are fetched too, at full bandwidth.
        moduleManager.downloadExtensions = true;
        moduleManager.setBandwidthRatio(1d);
        moduleManager.download(extensionModuleDescriptor);
        moduleManager.finishUpdate(extensionModuleDescriptor);

        // Report that the extension download is finished
        registry.finishDownload(extensionModule, null);
    }

    // ----------------------------- INNER CLASSES -------------------------------------------------------------------
    private static class LaunchThread extends Thread {

        /**
         * Loader the main class is resolved through; it is also set as this thread's context
         * loader.
         */
        private final ClassLoader urlClassLoader;
        private final String mainClass;
        private final String args[];
        /**
         * Set, and waiters woken, once loading finishes with or without an error; launchError is
         * read after it under the same lock.
         */
        private volatile boolean launched;
        private Throwable launchError;

        LaunchThread(ClassLoader urlClassLoader, String mainClass, String[] args, long time) {
            super("LaunchThread(" + mainClass + "){" + time + "}" );
            this.urlClassLoader = urlClassLoader;
            this.mainClass = mainClass;
            this.args = args;
        }

        /**
         * Returns null when the main method was found, or the error that stopped loading.
         */
        public synchronized Throwable waitForLaunch() throws InterruptedException {
            while (!launched) {
                wait();
            }
            return launchError;
        }

        public void run() {
            Method mainMethod;
            try {
                // Set first so anything the main class loads by context loader resolves through
                // the module's jars.
                setContextClassLoader(urlClassLoader);
                Class<?> applicationClass = urlClassLoader.loadClass(mainClass);
                mainMethod = applicationClass.getMethod("main", new Class[] {String[].class});
                // getMethod only finds public methods, and a non-static main can't be run with a
                // null target, so both are required.
                if (!Modifier.isStatic(mainMethod.getModifiers()) || !Modifier.isPublic(mainMethod.getModifiers())) {
                    throw new NoSuchMethodException("Cannot find method \"main\".");
                }
            } catch (Throwable t) {
                // Any failure, including a class-loading Error, is handed to waitForLaunch instead
                // of ending the thread silently.
                launchError = t;
                return;
            } finally {
                synchronized (this) {
                    // Runs in finally so waitForLaunch is released on both success and failure.
                    launched = true;
                    notifyAll();
                }
            }
            try {
                // main runs only after the waiter is released, so launchModule returns while the
                // application keeps running on this thread.
                mainMethod.invoke(null, new Object[] {args});
            } catch (Throwable t) {
                // Catch only
		        t.printStackTrace();
            }
        }
    }
}
