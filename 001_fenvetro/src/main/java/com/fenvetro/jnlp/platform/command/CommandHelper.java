package com.fenvetro.jnlp.platform.command;

import com.fenvetro.jnlp.platform.PlatformProtocol;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collection;

public interface CommandHelper {
    String RESOURCES_BROWSER_PLUGINS_PATH = "/resources/browser/plugins/";
    PlatformProtocol[] PROTOCOLS_WITH_PLUGINS = {PlatformProtocol.TOSSC, PlatformProtocol.THINKORSWIM};

    void registerProtocols();

    /**
     * Installs the browser plugin.
     */
    void registerBrowserPlugin();

    /**
     * Removes the browser plugin.
     */
    void removeBrowserPlugin();

    /**
     * Registers the real time data server.
     */
    void registerRealTimeDataServer();

    /**
     * Removes the real time data server.
     */
    void removeRealTimeDataServer();

    void removeProtocols();

    File getApplicationFile() throws Exception;

    /**
     * Returns path to main executable file
     */
    File getExecutablePath() throws Exception;

    Collection<String> getExecutableCommand(final String... commandArgs) throws Exception;

    /**
     * Returns java root folder (bundled jre root) for the launcher
     *
     * @return java root folder
     */
    File getBundledJreRoot();

    /**
     * Returns the name of the jre folder
     *
     * @return jre folder name
     */
    String getJreFolderName();

    File getJavaExecutable(final File javaRoot);

    String escapePath(final String path);

    void fixInstalledFilesIfNeeded();

    /**
     * @param executableName - name of the executable, which process ids should be returned
     * @return the list of process ids of executable with {@param executableName}. <<empty list>> if no processes found
     */
    Collection<Integer> getProcessIdsOfExecutable(final String executableName);

    /**
     * Kills the OS process with the specific processId.
     */
    void killProcessById(final int processId);

    /**
     * Replaces the executable file specified by the path {@code currentExePath} with the {@code replacementStream}.
     */
    default void replaceExecutable(Path currentExePath, InputStream replacementStream) throws Exception {
        // No-op
    }
}
