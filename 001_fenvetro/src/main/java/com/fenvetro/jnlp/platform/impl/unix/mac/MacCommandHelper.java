/*
 * Implements the macOS side of the platform command interface. It edits the bundle's Info.plist
 * for URL protocols, bundle id and JVM version, and installs browser plug-ins by unpacking
 * classpath zips into the application root and symlinking them per user. It also builds the paths
 * and commands used to launch the app, find the bundled JRE, and list or kill processes.
 * registerProtocols and fixBundleId both load, change and then store the plist, and either one
 * stops at the first failing stage.
 */
package com.fenvetro.jnlp.platform.impl.unix.mac;

import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.PlatformProtocol;
import com.fenvetro.jnlp.platform.command.CommandHelper;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.platform.impl.unix.UnixProcessOutputParser;
import com.fenvetro.jnlp.settings.InfoPlistManager;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MacCommandHelper implements CommandHelper {

    /** zip file name for browser plugins */
    private static final String BROWSER_PLUGIN_ZIP = "mac.zip";

    /**
     * Appended to the user.home property, so plug-ins are linked per user; the trailing separator
     * lets directory names be concatenated directly.
     */
    private static final String PLUGINS_PATH = "/Library/Internet Plug-Ins/";
    
    /**
     * Relative to the .app bundle returned by getApplicationFile(), as used in getExecutablePath.
     */
    public static final String JAVA_STUB_PATH = File.separator + "Contents" + File.separator + "MacOS" + File.separator + "JavaApplicationStub";

    private static final String MAC_JRE_FOLDER_NAME = "jre.bundle";
    public static final String MAC_JRE_BIN_PATH = "Contents/Home/jre/bin";
    public static final String JAVA_ARM_EXECUTABLE = "java-arm";
    private static final String MAC_JRE_JAVA_LOCATION = MAC_JRE_BIN_PATH + "/java";

    private static final String COMMAND_OPEN = "open";
    private static final String PARAM_ARGS = "--args";
    private static final String PARAM_NEW = "-n";
    
    private static final String COMMAND_PS = "ps";
    private static final String COMMAND_PS_AX = "-ax";
    private static final String COMMAND_PS_O = "-o";
    /**
     * With -ax and -o, ps lists every process, including those without a terminal, as a pid and
     * full command line for UnixProcessOutputParser to match.
     */
    private static final String COMMAND_PS_DETAILS = "pid,command";

    /**
     * Each stage (create manager, load, update URL types, store) logs and returns on failure, so a
     * plist that failed to load is never written. The bundle's modification time is touched
     * whether or not anything changed, and before store.
     */
    @Override
    public void registerProtocols() {
        final Logger logger = Logger.getInstance();
        InfoPlistManager infoPlistManager;
        try {
            infoPlistManager = InfoPlistManager.getInstanceUsingAppRoot();
        } catch (Exception e) {
            logger.out("registerProtocols: Failed to create InfoPlistManager. registerProtocols canceled.", e);
            return;
        }

        try {
            infoPlistManager.load();
        } catch (Exception e) {
            logger.out("registerProtocols: Failed to load InfoPlistManager. registerProtocols canceled.", e);
            return;
        }

        try {
            if (infoPlistManager.updateURLTypes()) {
                logger.out("registerProtocols: Info.plist updated");
            } else {
                logger.out("registerProtocols: Info.plist is up to date");
            }
            updateAppLastModificationDate();
        } catch (Exception e) {
            logger.out("registerProtocols: Failed to updateURLTypes in InfoPlistManager.", e);
            return;
        }

        try {
            infoPlistManager.store(false);
        } catch (IOException e) {
            logger.out("registerProtocols: Failed to load InfoPlistManager.", e);
            return;
        }

        logger.out("registerProtocols ok");
    }

    /**
     * For each protocol, the bundled zip is copied to a temp file, unpacked to a temp directory,
     * and its plug-in directory is copied into the application root. Errors are caught per
     * protocol, so the next one is still tried; only the temp zip is deleted.
     */
    @Override
    public void registerBrowserPlugin() {
        final Logger logger = Logger.getInstance();

        for (final PlatformProtocol protocol : CommandHelper.PROTOCOLS_WITH_PLUGINS) {
            File tmp = null;
            try {
                InputStream zipStream = null;
                FileOutputStream outputStream = null;
                final String pluginDirName = MacCommandUtils.getPluginDirectoryName(protocol);
                try {
                    zipStream = getClass().getResourceAsStream("/resources/browser/plugins/" + protocol.getPrefix() + '/' + BROWSER_PLUGIN_ZIP);
                    tmp = File.createTempFile(BROWSER_PLUGIN_ZIP, ".zip");
                    outputStream = new FileOutputStream(tmp);
                    IOUtils.copyStream(zipStream, outputStream);
                } finally {
                    IOUtils.close(zipStream);
                    IOUtils.close(outputStream);
                }

                final Path unzipDir = Files.createTempDirectory(null);
                IOUtils.unzipFile(tmp, unzipDir.toFile());

                // copy the plugin into the application root and link it from the user's plug-ins folder
                final File appRoot = PlatformAppInfo.getApplicationRoot();
                final File dest = new File(appRoot, pluginDirName);
                IOUtils.copyDirectory(new File(unzipDir.toFile(), pluginDirName), dest);

                String link = System.getProperty("user.home") + PLUGINS_PATH;
                // Clears an earlier link of the same name; the boolean result is ignored.
                new File(link + pluginDirName).delete();

                // With the plug-ins directory as last argument, ln -s creates the link inside it
                // under the basename of dest, which equals pluginDirName. A false result returns
                // from the whole method, so later protocols are skipped.
                if (!CommandUtils.executeProcess("ln", "-s", dest.getAbsolutePath(), link))
                    return;

                logger.out("registerBrowserPlugin: Ok for " + protocol.getPrefix());
            } catch (final Throwable e) {
                logger.out("registerBrowserPlugin: Failed for " + protocol.getPrefix(), e);
            } finally {
                if (tmp != null)
                    tmp.delete();
            }
        }
    }

    /**
     * Deletes only the per-user links; the plug-in copies under the application root stay.
     */
    @Override
    public void removeBrowserPlugin() {
        String link = System.getProperty("user.home") + PLUGINS_PATH;
        for (final PlatformProtocol protocol : CommandHelper.PROTOCOLS_WITH_PLUGINS) {
            new File(link + MacCommandUtils.getPluginDirectoryName(protocol)).delete();
        }        
    }

    @Override
    public void registerRealTimeDataServer() {
        final Logger logger = Logger.getInstance();
        logger.out("registerRealTimeDataServer: we do not have RTD implementation for mac");
    }

    @Override
    public void removeRealTimeDataServer() {
        final Logger logger = Logger.getInstance();
        logger.out("removeRealTimeDataServer: we do not have RTD implementation for mac");
    }

    @Override
    public void removeProtocols() {
        // Info.plist is left unchanged on uninstall
    }

    @Override
    public File getApplicationFile() {
        return MacCommandUtils.getAppFile(PlatformAppInfo.getApplicationRoot());
    }

    @Override
    public File getExecutablePath() throws IOException {
        return new File(getApplicationFile(), JAVA_STUB_PATH);
    }

    /**
     * Builds a command for the macOS open tool: -n starts a new instance and --args hands the rest
     * to the app. Example: args {"-a","x"} gives open -n <bundle path> --args -a x; null or empty
     * args add no --args.
     */
    @Override
    public Collection<String> getExecutableCommand(String... args) throws IOException {
        List<String> appArgs = new LinkedList<String>();
        appArgs.add(COMMAND_OPEN);
        appArgs.add(PARAM_NEW);
        appArgs.add(getApplicationFile().getCanonicalPath());
        if (args != null && args.length > 0) {
            appArgs.add(PARAM_ARGS);
            Collections.addAll(appArgs, args);
        }

        return appArgs;
    }

    @Override
    public File getBundledJreRoot() {
        return new File(PlatformAppInfo.getApplicationRoot(), ".install4j" + File.separator + MAC_JRE_FOLDER_NAME);
    }

    @Override
    public File getJavaExecutable(File jreRoot) {
        return new File(jreRoot, MAC_JRE_JAVA_LOCATION);
    }

    @Override
    public String getJreFolderName() {
        return MAC_JRE_FOLDER_NAME;
    }

    /**
     * Escapes only spaces: "/Users/a b" becomes "/Users/a\ b". The argument is a regex
     * replacement, so four source backslashes yield one output backslash.
     */
    @Override
    public String escapePath(String path) {
        return path.replaceAll(" ", "\\\\ ");
    }

    /**
     * Each fix loads and stores Info.plist on its own, so the JVM fix reads what the bundle id fix
     * wrote.
     */
    @Override
    public void fixInstalledFilesIfNeeded() {
        fixBundleId();
        fixJreVersionInPlist();
    }

    /**
     * Stores the plist even when isChanged reports no change; any exception is only logged.
     */
    public void fixJreVersionInPlist() {
        try {
            InfoPlistManager manager = InfoPlistManager.getInstanceUsingAppRoot();
            manager.load();
            manager.fixJVMVersion();

            Logger.getInstance().out("fixJreVersionInPlist: updated " + manager.isChanged());
            manager.store(false);
        } catch (Exception e) {
            Logger.getInstance().out("fixJreVersionInPlist: exception " + e);
        }
    }
    
    @Override
    public Collection<Integer> getProcessIdsOfExecutable(String executable) {
        List<String> outputLines = CommandUtils.executeProcessAndReadOutput(COMMAND_PS, COMMAND_PS_AX, COMMAND_PS_O, COMMAND_PS_DETAILS);
        return new UnixProcessOutputParser(executable, outputLines).parse();
    }

    /**
     * Signal 9 cannot be caught or ignored by the target process.
     */
    @Override
    public void killProcessById(int id) {
        CommandUtils.executeAndWaitProcess("kill", "-9", String.valueOf(id));
    }
    
    /**
     * Same load, update, store sequence as registerProtocols, but the manager comes from the
     * no-argument constructor and the modification time is touched only when updateBundleId
     * reports a change.
     */
    public void fixBundleId() {
        final Logger logger = Logger.getInstance();
        logger.out("fixBundleId start");

        InfoPlistManager infoPlistManager = new InfoPlistManager();
        try {
            infoPlistManager.load();
        } catch (IOException e) {
            logger.out("fixBundleId: Failed to load InfoPlistManager. fixBundleId canceled.", e);
            return;
        }

        try {
            if (infoPlistManager.updateBundleId()) {
                logger.out("fixBundleId: Info.plist updated");
                updateAppLastModificationDate();
            } else {
                logger.out("fixBundleId: Info.plist is up to date");
            }
        } catch (Exception e) {
            logger.out("fixBundleId: Failed to fixBundleId in InfoPlistManager.", e);
            return;
        }

        try {
            infoPlistManager.store(false);
        } catch (IOException e) {
            logger.out("fixBundleId: Failed to load InfoPlistManager.", e);
            return;
        }

        logger.out("fixBundleId ok");        
    }
    
    /**
     * Only an existing .app directory is touched; the result of setLastModified is not checked.
     */
    private static void updateAppLastModificationDate() throws Exception {
        final Logger logger = Logger.getInstance();
        final File app = MacCommandUtils.getAppFile(PlatformAppInfo.getApplicationRoot());
        if (app.exists() && app.isDirectory()) {
            app.setLastModified(System.currentTimeMillis());
            logger.out("updateAppLastModificationDate: app last modified time is updated");
        } else {
            logger.out("updateAppLastModificationDate: app last modified time is NOT updated");
        }
    }
}
