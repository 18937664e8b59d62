/*
 * Contract for platform-specific operations. It covers building the start command and VM options,
 * registering and removing OS integrations, locating the application, executables and bundled JRE,
 * and finding and killing processes by executable name.
 */
package com.fenvetro.jnlp.platform.command;

import com.fenvetro.jnlp.platform.PlatformProtocol;

import java.io.File;
import java.util.Collection;
import java.util.Map;

public interface CommandHelper {

    /**
     * Ends with a slash so that a file name can be appended directly.
     */
    String RESOURCES_BROWSER_PLUGINS_PATH = "/resources/browser/plugins/";

    /**
     * Both thinkorswim protocols, TOSSC and THINKORSWIM, are grouped here for browser-plugin
     * handling.
     */
    PlatformProtocol[] PROTOCOLS_WITH_PLUGINS = {PlatformProtocol.TOSSC, PlatformProtocol.THINKORSWIM};

    Collection<String> prepareStartCommand();

    Collection<String> applyDefaultVmOptions();
    Collection<String> applyCustomVmOptions(Map<String, String> customOptions, String[] protectedOptionsArray);

    void registerProtocols();

    void registerBrowserPlugin();

    void removeBrowserPlugin();

    void registerRealTimeDataServer();

    void removeRealTimeDataServer();

    void removeProtocols();

    File getApplicationFile() throws Exception;

    File getExecutablePath() throws Exception;

    Collection<String> getExecutableCommand(String... params) throws Exception;

    File getBundledJreRoot();

    File getJavaExecutable(File jreHomeRoot);

    String escapePath(String s);

    void fixInstalledFilesIfNeeded();

    /**
     * @param executableName name of the executable
     * @return Collection of pids of the process with executableName
     */
    Collection<Integer> getProcessIdsOfExecutable(String executableName);

    /**
     * @param pid process id
     */
    void killProcessById(int pid);
}
