/*
 * Implements the Linux platform command helper: it builds launch commands, finds the executable
 * and Java runtime under the application root, and registers URL protocol handlers through GNOME
 * settings. Its largest part patches the installed start script. fixInstalledFilesIfNeeded calls
 * fixExecutableScript, which swaps a known block of lines for a replacement block, both read from
 * class resources. It then renames the backup and the patched script into place. Several
 * operations only log that they have no Linux implementation, and the two process methods throw.
 */
package com.fenvetro.jnlp.platform.impl.unix.linux;

import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.PlatformProtocol;
import com.fenvetro.jnlp.platform.command.CommandHelper;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.platform.impl.unix.UnixCommandLineUtil;
import com.fenvetro.jnlp.settings.AppInfo;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of {@link CommandHelper} for Linux specific commands.
 */
public class LinuxCommandHelper implements CommandHelper {
    /**
     * Resource names, relative to this class, of the block to find in the start script and of its
     * replacement.
     */
    private static final String RES_START_SCRIPT_CHANGE_FROM = "startScriptChangeFrom";
    private static final String RES_START_SCRIPT_CHANGE_TO = "startScriptChangeTo";

    /**
     * The resources are split on CRLF, while the start script is split and written with LF.
     */
    private static final String WINDOWS_LINE_BREAK = "\r\n";
    private static final String UNIX_LINE_BREAK = "\n";

    public LinuxCommandHelper() {
    }

    /**
     * Each call builds a new mutable list, so getExecutableCommand can append arguments to it.
     */
    private static Collection<String> prepareStartCommand() {
        List<String> command = new ArrayList<String>();
        // A native launcher is run through /bin/sh. For example, appDir "/opt/app" and launcher
        // "run" give "/bin/sh", "/opt/app/run". Without the appDir property, only the launcher
        // name is used.
        if (AppInfo.IS_NATIVE_LAUNCHER) {
            command.add("/bin/sh");
            String nativeLauncherName = AppInfo.getNativeLauncherName();
            String appDir = System.getProperty("install4j.appDir");
            if (appDir != null) {
                if (!appDir.endsWith(File.separator)) {
                    appDir += File.separator;
                }
                command.add(appDir + nativeLauncherName);
            } else {
                command.add(nativeLauncherName);
            }
        } else {
            // started by java: start the installed copy's launcher.jar again
            command.add(CommandUtils.createJavaCommand());
            command.add("-jar");
            command.add(new File(PlatformAppInfo.getApplicationRoot(), "launcher.jar").getPath());
        }
        return command;
    }

    @Override
    public void registerProtocols() {
        Logger logger = Logger.getInstance();
        try {
            for (PlatformProtocol protocol: PlatformProtocol.values()) {
                // For each protocol this sets three GNOME keys: the handler command with the URL
                // in place of %s, no terminal, and enabled. The processes are started but not
                // waited for.
                Runtime.getRuntime().exec(new String[]{"gconftool-2", "-t", "string", "-s", "/desktop/gnome/url-handlers/" + protocol.getPrefix() + "/command", AppInfo.getNativeLauncherFullName() + " " + protocol.getCommandlineParameter() + " %s"});
                Runtime.getRuntime().exec("gconftool-2 -s /desktop/gnome/url-handlers/" + protocol.getPrefix() + "/needs_terminal false -t bool");
                Runtime.getRuntime().exec("gconftool-2 -t bool -s /desktop/gnome/url-handlers/" + protocol.getPrefix() + "/enabled true");
            }
        } catch (Exception e) {
            logger.out("registerProtocols failed to execute gconftool-2", e);
        }
    }

    @Override
    public void registerBrowserPlugin() {
        // TODO implement
        Logger.getInstance().out("registerBrowserPlugin: we do not have plugin for linux at this time");
    }

    @Override
    public void removeBrowserPlugin() {
        // TODO implement
        Logger.getInstance().out("removeBrowserPlugin: we do not have plugin for linux at this time");
    }

    @Override
    public void registerRealTimeDataServer() {
        // TODO implement
        Logger.getInstance().out("registerRealTimeDataServer: we do not have RTD implementation for linux");
    }

    @Override
    public void removeRealTimeDataServer() {
        // TODO implement
        Logger.getInstance().out("removeRealTimeDataServer: we do not have RTD implementation for linux");
    }

    @Override
    public void removeProtocols() {
        // TODO implement
        Logger.getInstance().out("removeProtocols: we do not have remove protocols code now");
    }

    @Override
    public File getApplicationFile() {
        // Both methods return the same file, which is the start script that
        // fixInstalledFilesIfNeeded patches.
        return getExecutablePath();
    }

    @Override
    public File getExecutablePath() {
        return PlatformAppInfo.getApplicationFile(PlatformAppInfo.getApplicationRoot(), "");
    }

    @Override
    public Collection<String> getExecutableCommand(String... args) {
        // The given args follow the launcher or java -jar command.
        Collection<String> cmd = prepareStartCommand();
        Collections.addAll(cmd, args);
        return cmd;
    }

    @Override
    public File getBundledJreRoot() {
        return new File(PlatformAppInfo.getApplicationRoot(), CommandUtils.JRE_FOLDER_NAME);
    }

    @Override
    public String getJreFolderName() {
        return CommandUtils.JRE_FOLDER_NAME;
    }

    @Override
    public File getJavaExecutable(File jreRoot) {
        // the running java where there is no bundled jre
        File java = new File(jreRoot, "bin" + File.separator + "java");
        // Uses jreRoot/bin/java only when that file exists. Otherwise it falls back to the Java
        // command built by CommandUtils.
        return java.isFile() ? java : new File(CommandUtils.createJavaCommand());
    }

    @Override
    public String escapePath(String path) {
        return path;
    }

    @Override
    public void fixInstalledFilesIfNeeded() {
        Logger logger = Logger.getInstance();
        try {
            // get location of executable
            File executable = getExecutablePath();

            // A null result means the script already contains the replacement block. An exception,
            // such as an unknown script layout, is caught below and only logged.
            File newLauncher = fixExecutableScript(executable);
            if (newLauncher != null) {
                // Permission is set on the temp file before the swap, so the script is executable
                // once it takes the old name.
                UnixCommandLineUtil.setExecutionPermission(newLauncher);

                File backupFile = IOUtils.getManualBackupFile(executable);
                // The old script is moved to the backup name first, so the patched file can take
                // its path. If that final move fails, the backup is renamed back.
                if (!executable.renameTo(backupFile)) {
                    logger.out("fixExecutableScript: Failed to move old executable");
                    return;
                }

                if (newLauncher.renameTo(executable)) {
                    logger.out("fixExecutableScript: Launcher successfully updated");
                } else {
                    logger.out("fixExecutableScript: Failed to move new executable, revert old");
                    if (!backupFile.renameTo(executable)) {
                        logger.out("fixExecutableScript: Failed to revert executable");
                    } else {
                        logger.out("fixExecutableScript: Executable reverted");
                    }
                }
            } else {
                logger.out("fixExecutableScript: Start script is already modified");
            }
        } catch (Exception e) {
            logger.out("fixExecutableScript: Error while patching", e);
        }
    }

    /**
     * Returns a new temp file beside the executable holding the patched script, or null if the
     * script already has the replacement block. It throws if the script is missing or empty, or if
     * neither block fits. Example: script a, b, F1, F2, c with from-block F1, F2 and to-block T1,
     * T2 gives a, b, T1, T2, c.
     */
    public static File fixExecutableScript(File executable) throws Exception {
        if (!executable.exists() || !executable.isFile()) {
            throw new Exception("Failed to locate start script at " + executable.getAbsolutePath());
        }

        Collection<String> scriptLinesCollection =
                IOUtils.readLines(new FileInputStream(executable), UNIX_LINE_BREAK);
        Iterator<String> scriptLines = scriptLinesCollection.iterator();
        Iterator<String> changeFrom =
                IOUtils.readLines(LinuxCommandHelper.class.getResourceAsStream(RES_START_SCRIPT_CHANGE_FROM),
                        WINDOWS_LINE_BREAK).iterator();
        Iterator<String> changeTo =
                IOUtils.readLines(LinuxCommandHelper.class.getResourceAsStream(RES_START_SCRIPT_CHANGE_TO),
                        WINDOWS_LINE_BREAK).iterator();

        StringBuilder newLauncher;
        if (scriptLines.hasNext()) {
            newLauncher = new StringBuilder();
        } else {
            throw new Exception("Failed to locate start script at " + executable.getAbsolutePath());
        }

        // Enqueue code before section changeFrom to front
        String fromLine = changeFrom.next();
        boolean found = false;
        while (scriptLines.hasNext()) {
            String line = scriptLines.next();
            if (line.equals(fromLine)) {
                found = true;
                break;
            }
            newLauncher.append(line).append(UNIX_LINE_BREAK);
            scriptLines.remove();
        }
        if (!found) {
            throw new Exception("Not found start of block to change");
        }

        // check if from block exists
        boolean equalsFromFragment = true;
        // The remaining from-lines are compared after trimming whitespace. The script iterator
        // ends up just past the block.
        while (scriptLines.hasNext() && changeFrom.hasNext()) {
            String toLine = changeFrom.next();
            if (!scriptLines.next().trim().equals(toLine.trim())) {
                equalsFromFragment = false;
                break;
            }
        }
        if (!equalsFromFragment) {
            // Test if script already patched
            scriptLines = scriptLinesCollection.iterator();
            equalsFromFragment = true;
            while (scriptLines.hasNext() && changeTo.hasNext()) {
                if (!scriptLines.next().trim().equals(changeTo.next().trim())) {
                    equalsFromFragment = false;
                    break;
                }
            }
            if (equalsFromFragment) {
                // Every script line matched but the to-block still has lines, so the script is
                // shorter than the patched form.
                if (!scriptLines.hasNext() && changeTo.hasNext()) {
                    throw new Exception(
                            "Start script cannot be patched because has unknown state. Script ends earlier than to block");
                }
                // do nothing, script is already patched
                return null;
            } else {
                throw new Exception("Start script cannot be patched because has unknown state");
            }
        } else if (!scriptLines.hasNext() && changeFrom.hasNext()) {
            throw new Exception("Script ends earlier than from block");
        }

        // Write changing lines
        while (changeTo.hasNext()) {
            newLauncher.append(changeTo.next()).append(UNIX_LINE_BREAK);
        }

        // Write rest of script
        while (scriptLines.hasNext()) {
            newLauncher.append(scriptLines.next()).append(UNIX_LINE_BREAK);
        }

        // The temp file is created in the executable's directory, so the later renameTo calls stay
        // on one file system.
        File patchedLauncher = File.createTempFile("thinkorswim", "tmp", executable.getAbsoluteFile().getParentFile());
        FileWriter writer = null;
        try {
            writer = new FileWriter(patchedLauncher);
            writer.write(newLauncher.toString());
        } catch (IOException e) {
            throw new Exception("Failed to write start script", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    throw new Exception("Failed to write start script", e);
                }
            }
        }
        return patchedLauncher;
    }


    @Override
    public Collection<Integer> getProcessIdsOfExecutable(String executable) {
        throw new RuntimeException(
                "This method is not used in Linux, because jre updating is not implemented");
    }

    @Override
    public void killProcessById(int id) {
        throw new RuntimeException(
                "This method is not used in Linux, because jre updating is not implemented");
    }
}
