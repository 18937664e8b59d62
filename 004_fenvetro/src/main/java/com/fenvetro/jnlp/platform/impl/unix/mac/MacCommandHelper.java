/*
 * Carries out the platform commands on macOS for an application installed as a ".app" bundle. When
 * the native launcher is on, VM options go into the bundle's Info.plist through VmOptionsManager
 * and InfoPlistManager instead of the command line; every Info.plist change follows load, then
 * update, then store. Protocols are registered as URL types in Info.plist. Browser plugins are
 * copied out of classpath resources, unzipped into the application root and symlinked into the
 * user's Internet Plug-Ins folder. Processes are found by parsing "ps" output and ended with "kill
 * -9".
 */
package com.fenvetro.jnlp.platform.impl.unix.mac;

import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.PlatformProtocol;
import com.fenvetro.jnlp.platform.command.CommandHelper;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.platform.impl.unix.UnixProcessOutputParser;
import com.fenvetro.jnlp.settings.AppInfo;
import com.fenvetro.jnlp.settings.InfoPlistManager;
import com.fenvetro.jnlp.settings.VmOptionsManager;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MacCommandHelper implements CommandHelper {

    private static final String BROWSER_PLUGIN_ZIP =
        "mac.zip";
    private static final String PLUGINS_PATH =
        "/Library/Internet Plug-Ins/";

    // Constants for working with JAVA_APP_STUB
    public static final String JAVA_STUB_PATH =
        File.separator + "Contents" + File.separator + "MacOS" + File.separator + "JavaApplicationStub";

    private static final Object MAC_JRE_FOLDER_NAME =
        "jre.bundle";
    private static final String MAC_JRE_JAVA_LOCATION =
        "Contents/Home/jre/bin/java";
    private static final String COMMAND_OPEN =
        "open";
    private static final String PARAM_ARGS =
        "--args";
    private static final String PARAM_NEW =
        "-n";

    private static final String COMMAND_PS =
        "ps";
    private static final String COMMAND_PS_AX =
        "-ax";
    private static final String COMMAND_PS_O =
        "-o";
    private static final String COMMAND_PS_DETAILS =
        "pid,command";

    @Override
    public Collection<String> prepareStartCommand() {
        List<String> command = new ArrayList<String>();
        String nativeLauncherName = AppInfo.getNativeLauncherName();
        String launchName = nativeLauncherName + JAVA_STUB_PATH;
        // The stub is used only when the native launcher flag is set and the stub exists as a
        // regular file; otherwise the command falls back to a plain java command. A missing stub
        // therefore never fails the launch.
        if (AppInfo.IS_NATIVE_LAUNCHER && checkNativeLauncher(launchName)) {
            command.add(launchName);
        } else {
            command.add(CommandUtils.createJavaCommand());
        }
        return command;
    }

    @Override
    public Collection<String> applyDefaultVmOptions() {
        // Without the native launcher the defaults go on the command line; with it they are
        // written into Info.plist, so an empty list is returned and a failed sync is only logged.
        if (!AppInfo.IS_NATIVE_LAUNCHER)
            return CommandUtils.loadDefaultVmOptions();
        Logger logger = Logger.getInstance();
        VmOptionsManager vmOptionsManager = new VmOptionsManager();
        try {
            vmOptionsManager.load();
            vmOptionsManager.synchronizeVmOptions();
        } catch (IOException e) {
            logger.out("Failed synchronize default VmOptions from .vmoptions to Info.plist.");
        }
        return Collections.emptyList();
    }

    @Override
    public Collection<String> applyCustomVmOptions(Map<String, String> env, String[] customVmOptions) {
        // Without the native launcher the custom options are handed back unchanged for the command
        // line.
        if (!AppInfo.IS_NATIVE_LAUNCHER)
            return Arrays.asList(customVmOptions);

        // store vm options to info.plist
        Logger logger = Logger.getInstance();
        InfoPlistManager infoPlistManager;
        VmOptionsManager vmOptionsManager = new VmOptionsManager();
        try {
            vmOptionsManager.load();
            // The manager is taken only after load(), so it sees the loaded state; if loading
            // fails, nothing is written and no options are returned.
            infoPlistManager = vmOptionsManager.getInfoPlistManager();
        } catch (IOException e) {
            logger.out(
                "Failed to load common VmOptions." +
                    " Applying custom VMOptions canceled.", e);
            return Collections.emptyList();
        }
        StringBuilder builder = new StringBuilder();
        for (String op : customVmOptions)
            builder.append(op).append(" ");
        logger.out(String.format("Custom VmOptions property for Info.plist : %s", builder));
        infoPlistManager.updateVmOptions(Arrays.asList(customVmOptions));
        // The options now travel through Info.plist, so none are added to the command line.
        return Collections.emptyList();
    }

    @Override
    public void registerProtocols() {
        Logger logger = Logger.getInstance();
        InfoPlistManager infoPlistManager;
        // Each stage has its own catch and returns early, so store() runs only after creation,
        // load and the URL type update have all succeeded.
        try {
            infoPlistManager = InfoPlistManager.getInstanceUsingAppRoot();
        } catch (Exception e) {
            logger.out("registerProtocols: Failed to create InfoPlistManager. " +
                "registerProtocols canceled.", e);
            return;
        }
        try {
            infoPlistManager.load();
        } catch (Exception e) {
            logger.out("registerProtocols: Failed to load InfoPlistManager." +
                " registerProtocols canceled.", e);
            return;
        }
        try {
            if (infoPlistManager.updateURLTypes()) {
                logger.out("registerProtocols: Info.plist updated");
            } else {
                logger.out("registerProtocols: Info.plist is up to date");
            }
            // The bundle's modification time is touched whether or not updateURLTypes reported a
            // change.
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

    /* Unpacks each browser plugin into the application directory and links it
     * into the user's Internet Plug-Ins folder. */
    @Override
    public void registerBrowserPlugin() {
        Logger logger = Logger.getInstance();
        // An exception for one protocol is logged and the loop goes on. If "ln" reports failure,
        // the whole method returns and later protocols are skipped, though the finally block still
        // deletes the temp zip.
        for (PlatformProtocol protocol : PROTOCOLS_WITH_PLUGINS) {
            File browserPluginZipFile = null;
            try {
                InputStream fis = null;
                FileOutputStream fos = null;
                String pluginDirectoryName = MacCommandUtils.getPluginDirectoryName(protocol);
                // Getting plugin zip from resources and write it to temporary file
                try {
                    fis = getClass().getResourceAsStream(
                        "/resources/browser/plugins/" +
                            protocol.getPrefix() + '/' + BROWSER_PLUGIN_ZIP);
                    // The temp file name is built from the prefix "mac.zip" and the suffix ".zip",
                    // plus a random part in between.
                    browserPluginZipFile = File.createTempFile(
                        BROWSER_PLUGIN_ZIP, ".zip");
                    fos = new FileOutputStream(browserPluginZipFile);
                    IOUtils.copyStream(fis, fos);
                } finally {
                    // Both streams are closed even if copying throws, before the zip is read back
                    // for unzipping.
                    IOUtils.close(fis);
                    IOUtils.close(fos);
                }
                // Name of plugin directory in ".app" structure
                File appRoot = PlatformAppInfo.getApplicationRoot();
                // For a protocol prefix "jnlp1", this is "<appRoot>/jnlp1 plugin_x86_64.plugin".
                File pluginDirectory = new File(appRoot, pluginDirectoryName);
                // Unpack browser plugin to Application Directory
                IOUtils.unzipFile(browserPluginZipFile, pluginDirectory);

                // "ln (create link) -s (symbolic link)
                //   /.jnlp/demo.app/jnlp1/JNLPSupport.plugin /Library/Internet Plug-Ins/"
                String userHome = System.getProperty("user.home");
                // The user's own plug-ins folder, for example "/Users/x/Library/Internet
                // Plug-Ins/", not the system-wide one.
                String internetPlugins = userHome + PLUGINS_PATH;
                // Remove old symbolic link first.
                new File(internetPlugins + pluginDirectoryName).delete();
                // The destination is the folder, so the link is named after the plugin directory;
                // this is the same path deleted just above and in removeBrowserPlugin.
                boolean successful = CommandUtils.executeProcess(
                    "ln", "-s", pluginDirectory.getAbsolutePath(),
                    internetPlugins);
                if (successful) {
                    logger.out("registerBrowserPlugin: Ok for " + protocol.getPrefix());
                } else {
                    return;
                }
            } catch (Throwable e) {
                logger.out("registerBrowserPlugin: Failed for " + protocol.getPrefix(), e);
            } finally {
                // Removing temp zip
                if (browserPluginZipFile != null) {
                    // The temp zip is removed on success, on failure and on the early return
                    // alike.
                    browserPluginZipFile.delete();
                }
            }
        }

    }

    @Override
    public void removeBrowserPlugin() {
        // Only the symlinks are deleted; the unpacked plugin directories in the application root
        // stay.
        String userHome = System.getProperty("user.home");
        String internetPlugins = userHome + PLUGINS_PATH;
        for (PlatformProtocol protocol : PROTOCOLS_WITH_PLUGINS) {
            new File(internetPlugins + MacCommandUtils.getPluginDirectoryName(protocol)).delete();
        }
    }
    
    @Override
	public void registerRealTimeDataServer() {
    	Logger.getInstance().out("registerRealTimeDataServer: we do not have RTD implementation for mac");
	}
    
    @Override
	public void removeRealTimeDataServer() {
    	Logger.getInstance().out("removeRealTimeDataServer: we do not have RTD implementation for mac");
	}

    // ---------- Methods that do nothing on Mac OS.

    @Override
    public void removeProtocols() {
        // Nothing should be done here.
    }

    // ---------- Info methods

    @Override
    public File getApplicationFile() {
        return MacCommandUtils.getAppFile(PlatformAppInfo.getApplicationRoot());
    }

    @Override
    public File getExecutablePath() throws IOException {
        // For example, "<appRoot>/Demo.app/Contents/MacOS/JavaApplicationStub".
        return new File(getApplicationFile(), JAVA_STUB_PATH);
    }

    @Override
    public Collection<String> getExecutableCommand(String... args) throws IOException {
        // "open -n ~/.jnlp/Name.app --args a b c"
        List<String> appArgs = new LinkedList<String>();
        appArgs.add(COMMAND_OPEN);
        // "-n" makes "open" start a new instance even when the app is already running.
        appArgs.add(PARAM_NEW);
        appArgs.add(getApplicationFile().getCanonicalPath());
        // "--args" is added only when there are arguments, so "a", "b" give "open -n /abs/Demo.app
        // --args a b". Null or empty args give just the first three tokens.
        if (args != null && args.length > 0) {
            appArgs.add(PARAM_ARGS);
            Collections.addAll(appArgs, args);
        }
        return appArgs;
    }

    @Override
    public File getBundledJreRoot() {
        // The bundled JRE is expected at "<appRoot>/.install4j/jre.bundle", and getJavaExecutable
        // resolves "Contents/Home/jre/bin/java" inside it.
        return new File(PlatformAppInfo.getApplicationRoot(),
            ".install4j" + File.separator + MAC_JRE_FOLDER_NAME);
    }

    @Override
    public File getJavaExecutable(File jreRoot) {
        return new File(jreRoot, MAC_JRE_JAVA_LOCATION);
    }

    @Override
    public String escapePath(String path) {
        // The replacement string is backslash plus space, so "My App" becomes "My\ App". No other
        // shell characters are escaped.
        return path.replaceAll(" ", "\\\\ ");
    }

    @Override
    public void fixInstalledFilesIfNeeded() {
        // The two fixes each load and store Info.plist on their own, so a failure in the first
        // does not stop the second.
        fixBundleId();
        fixJreVersionInPlist();
    }

    public void fixJreVersionInPlist() {
        try {
            InfoPlistManager manager = InfoPlistManager.getInstanceUsingAppRoot();
            manager.load();
            manager.fixJVMVersion();
            Logger.getInstance().out("fixJreVersionInPlist: updated " + manager.isChanged());
            // Stored even when isChanged() is false; any exception is logged, not thrown.
            manager.store(false);
        } catch (Exception e) {
            Logger.getInstance().out("fixJreVersionInPlist: exception " + e);
        }
    }

    @Override
    public Collection<Integer> getProcessIdsOfExecutable(String executable) {
        // "-ax" lists all processes, including those without a terminal, and "-o pid,command"
        // gives one pid and full command line per row for the parser to match against the
        // executable.
        List<String> lines = CommandUtils.executeProcessAndReadOutput(
            COMMAND_PS, COMMAND_PS_AX, COMMAND_PS_O, COMMAND_PS_DETAILS);
        return new UnixProcessOutputParser(executable, lines).parse();
    }

    @Override
    public void killProcessById(int id) {
        // SIGKILL cannot be caught, so the process gets no chance to clean up; the call waits for
        // "kill" to finish.
        CommandUtils.executeAndWaitProcess("kill", "-9", String.valueOf(id));
    }

    public void fixBundleId() {
        Logger logger = Logger.getInstance();
        logger.out("fixBundleId start");
        // Built with the no-argument constructor, unlike registerProtocols, which uses
        // getInstanceUsingAppRoot.
        InfoPlistManager infoPlistManager = new InfoPlistManager();
        try {
            infoPlistManager.load();
        } catch (IOException e) {
            logger.out("fixBundleId: Failed to load InfoPlistManager." +
                " fixBundleId canceled.", e);
            return;
        }
        try {
            if (infoPlistManager.updateBundleId()) {
                logger.out("fixBundleId: Info.plist updated");
                // Unlike registerProtocols, the bundle's modification time is touched only when
                // the bundle id actually changed.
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

    private static void updateAppLastModificationDate() throws Exception{
        Logger logger = Logger.getInstance();
        File app = MacCommandUtils.getAppFile(PlatformAppInfo.getApplicationRoot());
        if (app.exists() && app.isDirectory()) {
            // Runs only for an existing directory, and the setLastModified result is not checked.
            // A missing bundle is logged, not thrown.
            app.setLastModified(System.currentTimeMillis());
            logger.out("updateAppLastModificationDate: app last modified time is updated");
        } else {
            logger.out("updateAppLastModificationDate: app last modified time is NOT updated");
        }
    }

    private boolean checkNativeLauncher(String nativeLauncherName) {
        File launcherFile = new File(nativeLauncherName);
        // isFile() is false both for a missing path and for a directory, so neither counts as a
        // launcher.
        if (!launcherFile.isFile())
            return false;
        return true;
    }
}
