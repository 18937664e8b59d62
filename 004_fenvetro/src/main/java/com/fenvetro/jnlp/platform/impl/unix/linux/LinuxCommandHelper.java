/*
 * Supplies the Linux behaviour for the platform command layer: building start commands, passing VM
 * options, registering URL protocols and patching the installed start script. Start commands and
 * VM options split on whether the app runs under the native launcher. With the launcher, the
 * script is run via /bin/sh and custom options travel in an environment variable. Without it, a
 * plain Java command is built and options are returned as arguments. fixExecutableScript builds a
 * patched temporary copy of the start script from two classpath resources, and
 * fixInstalledFilesIfNeeded swaps that copy in, keeping a backup. Several operations only log or
 * throw.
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LinuxCommandHelper implements CommandHelper {

    /**
     * Environment variable name under which custom VM options are handed to the native launcher
     * process.
     */
    private static final String UNIX_INSTALL4J_ADD_VM_OPTIONS_KEY = "INSTALL4J_ADD_VM_PARAMS";

    /**
     * Resource names resolved relative to this class's package; they hold the original
     * start-script block and its replacement.
     */
    private static final String RES_START_SCRIPT_CHANGE_FROM = "startScriptChangeFrom";
    private static final String RES_START_SCRIPT_CHANGE_TO = "startScriptChangeTo";
    /**
     * Resources are split on CRLF, while the script is split and rewritten with LF.
     */
    private static final String WINDOWS_LINE_BREAK = "\r\n";
    private static final String UNIX_LINE_BREAK = "\n";

    @Override
    public Collection<String> prepareStartCommand() {
        String command;
        // Returns a mutable ArrayList because getExecutableCommand appends arguments to it.
        List<String> command_list = new ArrayList<>();
        if (AppInfo.IS_NATIVE_LAUNCHER) {
            // The launcher script is passed to /bin/sh as an argument rather than executed
            // directly.
            command_list.add("/bin/sh");
            command = AppInfo.getNativeLauncherName();
            String appDir = System.getProperty("install4j.appDir");
            // A directory and launcher "run" of "/opt/app" give "/opt/app/run"; without the
            // property the bare name is resolved against the working directory.
            if (appDir != null) {
                if (!appDir.endsWith(File.separator)) appDir += File.separator;
                command_list.add(appDir + command);
            } else {
                command_list.add(command);
            }
        } else {
            command_list.add(CommandUtils.createJavaCommand());
        }
        return command_list;
    }

    @Override
    public Collection<String> applyDefaultVmOptions() {
        // Under the native launcher no defaults are returned here.
        if (!AppInfo.IS_NATIVE_LAUNCHER) {
            return CommandUtils.loadDefaultVmOptions();
        }
        return Collections.emptyList();
    }

    @Override
    public Collection<String> applyCustomVmOptions(Map<String, String> env, String[] customVmOptions) {
        if (!AppInfo.IS_NATIVE_LAUNCHER) {
            return Arrays.asList(customVmOptions);
        } else {
            // Each option is followed by a space, so {"-Xmx1g","-Da=1"} becomes "-Xmx1g -Da=1 ".
            // Any existing value under the key is overwritten, and nothing is returned for the
            // command line.
            StringBuilder b = new StringBuilder();
            for (String op : customVmOptions) {
                b.append(op).append(" ");
            }
            env.put(UNIX_INSTALL4J_ADD_VM_OPTIONS_KEY, b.toString());
        }
        return Collections.emptyList();
    }

    @Override
    public void registerProtocols() {
        Logger logger = Logger.getInstance();
        try {
            // Each protocol gets three separate gconftool-2 processes: handler command,
            // needs_terminal false and enabled true. exec does not wait for them to finish. An
            // exception stops the remaining protocols and is logged once.
            for (PlatformProtocol protocol : PlatformProtocol.values()) {
                // Handler command is passed as a single argument, so it is not split on spaces
                Runtime.getRuntime().exec(new String[] {"gconftool-2", "-t", "string", "-s",
                        "/desktop/gnome/url-handlers/" + protocol.getPrefix() + "/command",
                        AppInfo.getNativeLauncherFullName() + ' ' + protocol.getCommandlineParameter() + " %s"});
                // The single-string exec form splits the command on whitespace.
                Runtime.getRuntime().exec("gconftool-2 -s /desktop/gnome/url-handlers/" + protocol.getPrefix() + "/needs_terminal false -t bool");
                Runtime.getRuntime().exec("gconftool-2 -t bool -s /desktop/gnome/url-handlers/" + protocol.getPrefix() + "/enabled true");
            }
        } catch (Exception e) {
            logger.out("registerProtocols failed to execute gconftool-2", e);
        }
    }

    @Override
    public void registerBrowserPlugin() {
        Logger.getInstance().out("registerBrowserPlugin: we do not have plugin for linux at this time");
    }

    @Override
    public void removeBrowserPlugin() {
        Logger.getInstance().out("removeBrowserPlugin: we do not have plugin for linux at this time");
    }

    public void updateJre(File jresRoot) {
        Logger.getInstance().out("updateInstallation: is impossible for *nix");
    }

    @Override
    public void registerRealTimeDataServer() {
        Logger.getInstance().out("registerRealTimeDataServer: we do not have RTD implementation for linux");
    }

    @Override
    public void removeRealTimeDataServer() {
        Logger.getInstance().out("removeRealTimeDataServer: we do not have RTD implementation for linux");
    }

    @Override
    public void removeProtocols() {
        Logger.getInstance().out("removeProtocols: we do not have remove protocols code now");
    }

    @Override
    public File getApplicationFile() {
        return getExecutablePath();
    }

    @Override
    public File getExecutablePath() {
        // Both the application file and the executable resolve to the application root with an
        // empty name.
        return PlatformAppInfo.getApplicationFile(PlatformAppInfo.getApplicationRoot(), "");
    }

    @Override
    public Collection<String> getExecutableCommand(String... args) {
        // Relies on prepareStartCommand returning a modifiable collection.
        Collection<String> cmd = prepareStartCommand();
        Collections.addAll(cmd, args);
        return cmd;
    }

    @Override
    public File getBundledJreRoot() {
        // No bundled JRE on Linux; callers receive null.
        return null;
    }

    @Override
    public File getJavaExecutable(File jreRoot) {
        return null;
    }

    @Override
    public String escapePath(String path) {
        // TODO think what to do with spaces in path
        return path;
    }

    @Override
    public void fixInstalledFilesIfNeeded() {
        Logger logger = Logger.getInstance();
        try {
            // Any exception from patching, including an unrecognised script, is caught below and
            // logged, and the installed script is left untouched.
            File executable = getExecutablePath();
            File newLauncher = fixExecutableScript(executable);
            if (newLauncher != null) {
                // Permission is set before the swap so the file moved into place is already
                // runnable.
                UnixCommandLineUtil.setExecutionPermission(newLauncher);
                File backupFile = IOUtils.getManualBackupFile(executable);
                // The old script is moved to the backup first. If the new one then cannot take its
                // place, the backup is renamed back. After success the backup file stays.
                if (!executable.renameTo(backupFile)) {
                    logger.out("fixExecutableScript: Failed to move old executable");
                    return;
                }
                if (newLauncher.renameTo(executable)) {
                    logger.out("fixExecutableScript: Launcher succesfully updated");
                } else {
                    logger.out("fixExecutableScript: Failed to move new executable, revert old");
                    if (!backupFile.renameTo(executable)) {
                        logger.out("fixExecutableScript: Failed to revert executable");
                    } else {
                        logger.out("fixExecutableScript: Executable reverted");
                    }
                }
            } else {
                // A null result means the script already contains the replacement block.
                logger.out("fixExecutableScript: Start script is already modified");
            }
        } catch (Exception e) {
            logger.out("fixExecutableScript: Error while patching", e);
        }
    }

    /**
     * Patch start script by replacing the block read from resources with its new version
     * @param executable start script to fix
     * @return patched start script, null if start script is already patched
     * @throws Exception if start script cannot be patched. We assume it means it has different content
     */
    public static File fixExecutableScript(File executable) throws Exception {
        if (!executable.exists() || !executable.isFile()) {
            throw new Exception("Failed to locate start script at " + executable.getAbsolutePath());
        }
        // Lines before the block are later removed through this iterator, so the collection must
        // support removal.
        Collection<String> scriptLinesCollection = IOUtils.readLines(new FileInputStream(executable), UNIX_LINE_BREAK);
        Iterator<String> scriptLines = scriptLinesCollection.iterator();
        Iterator<String> changeFrom = IOUtils.readLines(LinuxCommandHelper.class.getResourceAsStream(RES_START_SCRIPT_CHANGE_FROM), WINDOWS_LINE_BREAK).iterator();
        Iterator<String> changeTo = IOUtils.readLines(LinuxCommandHelper.class.getResourceAsStream(RES_START_SCRIPT_CHANGE_TO), WINDOWS_LINE_BREAK).iterator();
        // An empty script is reported the same way as a missing one.
        if (!scriptLines.hasNext()) {
            throw new Exception("Failed to locate start script at " + executable.getAbsolutePath());
        }

        // Searching for fragment that should be replaced
        StringBuilder newLauncher = new StringBuilder();
        // The first from-line must match exactly, untrimmed. Each line before it is copied to the
        // output and removed from the collection, so the collection then starts at the block.
        String fromLine = changeFrom.next();
        String line;
        boolean found = false;
        while (scriptLines.hasNext()) {
            line = scriptLines.next();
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

        // Check that block is up to date
        boolean equalsFromFragment = true;
        // The remaining from-lines are compared trimmed, stopping at the first mismatch or when
        // either side runs out.
        while (scriptLines.hasNext() && changeFrom.hasNext()) {
            String toLine = changeFrom.next();
            if (!scriptLines.next().trim().equals(toLine.trim())) {
                equalsFromFragment = false;
                break;
            }
        }
        if (!equalsFromFragment) {
            // Maybe original content is already modified?
            scriptLines = scriptLinesCollection.iterator();
            equalsFromFragment = true;
            while (scriptLines.hasNext() && changeTo.hasNext()) {
                if (!scriptLines.next().trim().equals(changeTo.next().trim())) {
                    equalsFromFragment = false;
                    break;
                }
            }

            // A full to-block match means the script is already patched. A script that runs out
            // before the to-block does is rejected.
            if (!equalsFromFragment) {
                // Neither original nor modified, we cant do anything
                throw new Exception("Start script cannot be patched because has unknown state");
            } else if (!scriptLines.hasNext() && changeTo.hasNext()) {
                // Script has changed fragment, but it ends earlier
                throw new Exception("Start script cannot be patched because has unknown state. Script ends earlier than to block");
            } else {
                // Script is already modified
                return null;
            }
        } else if (!scriptLines.hasNext() && changeFrom.hasNext()) {
            // The script ended while from-lines remained, so the block is incomplete.
            throw new Exception("Script ends earlier than from block");
        }

        // At this moment we know that we have all script lines filled in
        while (changeTo.hasNext()) {
            newLauncher.append(changeTo.next()).append(UNIX_LINE_BREAK);
        }

        while (scriptLines.hasNext()) {
            newLauncher.append(scriptLines.next()).append(UNIX_LINE_BREAK);
        }

        // The temporary file is created in the executable's directory, so the later renameTo stays
        // within one directory.
        File patchedLauncher = File.createTempFile("thinkorswim", "tmp", executable.getAbsoluteFile().getParentFile());
        FileWriter writer = null;
        try {
            // FileWriter writes using the platform default charset.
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
        // Both process methods throw unconditionally on Linux.
        throw new RuntimeException("This method is not used in Linux, because jre updating is not implemented");
    }

    @Override
    public void killProcessById(int id) {
        throw new RuntimeException("This method is not used in Linux, because jre updating is not implemented");
    }
}
