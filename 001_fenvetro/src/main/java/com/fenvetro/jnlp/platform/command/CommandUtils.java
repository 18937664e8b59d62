/*
 * Static helpers for the launcher that locate the Java executable, start external processes and
 * read their output, find the jar a class was loaded from, and read basic system facts. Every
 * public executeProcess variant passes to the private executeProcess, which takes a ProcessWaiter
 * strategy: with none, the process is watched on a background thread; with one, its exit code
 * decides the result. The remaining methods are independent of each other.
 */
package com.fenvetro.jnlp.platform.command;

import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;


@NonNls
public class CommandUtils {

    /**
     * Used both to check the code source URL protocol and to strip the "file:" prefix, by its
     * length plus one for the colon, in getJarFile.
     */
    private static final String PROTOCOL_FILE = "file";
    private static final String ENC_UTF_8 = "UTF-8";

    public static final String JRE_FOLDER_NAME = "jre";
    public static final String INSTALL4J_CONFIG_FOLDER = ".install4j";

    public static final String PREF_JRE_CFG_FILE = "pref_jre.cfg";
    public static final String I4JPARAMS_CONF_FILE = "i4jparams.conf";
    public static final String INSTALL_PROP_FILE = "install.prop";
    public static final String RESPONSE_VARFILE_FILE = "response.varfile";

    /**
     * Relative paths, to be resolved against the application root, as getInstall4JConfigFolder
     * does for the folder itself.
     */
    public static final String I4JPARAMS_CONF_PATH = INSTALL4J_CONFIG_FOLDER + File.separator + I4JPARAMS_CONF_FILE;
    public static final String INSTALL_PROP_PATH = INSTALL4J_CONFIG_FOLDER + File.separator + INSTALL_PROP_FILE;
    public static final String PREF_JRE_CFG_PATH = INSTALL4J_CONFIG_FOLDER + File.separator + PREF_JRE_CFG_FILE;
    public static final String RESPONSE_VARFILE_PATH = INSTALL4J_CONFIG_FOLDER + File.separator + RESPONSE_VARFILE_FILE;

    /**
     * Threshold compared with the integer before the first dot of a version string in
     * isRollbackJreAndInstall4JUpdateNeeded; a smaller value means rollback is needed.
     */
    private static final int JAVA7_VERSION = 1854;

    private CommandUtils() {
    }

    /**
     * Uses java.home plus bin, e.g. "/opt/jre" gives "/opt/jre/bin/java", only when that bin
     * folder exists; otherwise returns the bare name "java", so the system path search decides
     * which binary runs.
     */
    public static String createJavaCommand() {
        final String javaHome = System.getProperty("java.home");
        final String javaBin = javaHome + File.separator + "bin";
        final String javaPath;
        if (new File(javaBin).isDirectory()) {
            javaPath = javaBin + File.separator + "java";
        } else {
            javaPath = "java";
        }

        return javaPath;
    }

    /**
     * Fire-and-forget: returns true as soon as the process starts, and a non-zero exit is only
     * logged later.
     */
    public static boolean executeProcess(String... cmdArray) {
        return executeProcess(null, cmdArray);
    }

    public static boolean executeAndWaitProcess(final String... cmdArray) {
        return executeProcess(Process::waitFor, cmdArray);
    }

    /**
     * On timeout the waiter reports 1, so the call returns false, but the process is not destroyed
     * and keeps running.
     */
    public static boolean executeAndWaitProcess(long timeout, @NotNull final TimeUnit unit,
                                                @NotNull final String... cmdArray) {
        return executeProcess(waiter -> {
            if (waiter.waitFor(timeout, unit)) {
                return waiter.exitValue();
            }
            return 1;
        }, cmdArray);
    }

    /**
     * @param waitCallback sync/async (waitCallback != null/null) execution invocation param
     * @return true - if successfully executed, false - otherwise
     */
    private static boolean executeProcess(@Nullable ProcessWaiter waitCallback, @Nullable String... cmdArray) {
        // An empty command returns false before any ProcessBuilder is built, so cmdArray[0] is
        // safe to use in the log lines below.
        if (cmdArray == null || cmdArray.length == 0) {
            Logger.getInstance().out("executeProcess nothing to execute");
            return false;
        }

        try {
            final ProcessBuilder processBuilder = new ProcessBuilder(cmdArray);

            final Process process = processBuilder.start();

            if (waitCallback == null) {
                // Wait for the process in a background thread so the caller is not blocked
                new Thread(() -> {
                    try {
                        final int code = process.waitFor();

                        if (code != 0) {
                            Logger.getInstance().out("executeProcess " + cmdArray[0] + " exit code " + code);
                        }
                    } catch (Throwable ex) {
                        Logger.getInstance().out("executeProcess failed to wait for " + cmdArray[0], ex);
                    }
                }, CommandUtils.class.getName()).start();
                // The exit code is not known yet, so success here only means the process was
                // started.
                return true;
            } else {
                // Blocks for as long as the given waiter decides, and any non-zero code becomes
                // false.
                final int code = waitCallback.waitFor(process);
                if (code != 0) {
                    Logger.getInstance().out("executeProcess " + cmdArray[0] + " exit code " + code);
                    return false;
                }
            }
        } catch (Throwable e) {
            // Failures while starting or waiting, including interruption, are logged and reported
            // as false instead of being thrown.
            Logger.getInstance().out("executeProcess failed to execute " + cmdArray[0], e);
            return false;
        }
        return true;
    }


    /**
     * Returns null only for an empty command; if starting or reading fails, it returns the lines
     * read so far, possibly none. Only standard output is read, each line trimmed, and the method
     * returns at end of stream without waiting for the exit code.
     */
    public static List<String> executeProcessAndReadOutput(String... cmdArray) {
        if (cmdArray == null || cmdArray.length == 0) {
            Logger.getInstance().out("executeProcessAndReadOutput nothing to execute");
            return null;
        }

        List<String> out = new LinkedList<>();
        try {
            final ProcessBuilder processBuilder = new ProcessBuilder(cmdArray);

            final Process process = processBuilder.start();

            final String osName = System.getProperty("os.name");

            if ("Windows XP".equalsIgnoreCase(osName)) {
                // On Windows XP the process input is closed before reading its output
                process.getOutputStream().close();
            }

            BufferedReader input = null;
            try {
                input = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = input.readLine()) != null) {
                    out.add(line.trim());
                }
            } finally {
                if (input != null) {
                    input.close();
                }
            }
        } catch (Throwable e) {
            Logger.getInstance().out("executeProcessAndReadOutput failed to execute " + cmdArray[0], e);
        }
        return out;
    }

    /**
     * Example: the location "file:/opt/app/a%20b+c.jar" has "+" turned into "%2B" first, so
     * URLDecoder keeps it as a literal plus instead of a space. Decoding gives "file:/opt/app/a
     * b+c.jar", and dropping "file:" leaves "/opt/app/a b+c.jar", which is then made canonical.
     * Non-file locations throw IOException.
     */
    public static File getJarFile(final Class<?> clazz) throws IOException {
        URL url = clazz.getProtectionDomain().getCodeSource().getLocation();
        if (!PROTOCOL_FILE.equals(url.getProtocol())) {
            throw new IOException("Jar location is not a file: " + url);
        }
        String location = URLDecoder.decode(url.toExternalForm().replace("+", "%2B"), ENC_UTF_8);
        location = location.substring(PROTOCOL_FILE.length() + 1);

        return new File(location).getCanonicalFile();
    }

    /**
     * The jar that holds the launcher classes themselves.
     */
    public static File getSuitJarFile() throws IOException {
        return getJarFile(CommandUtils.class);
    }


    /**
     * This method commits index modification to actual "index.xml" file
     *
     * @param jreUpdaterModuleRoot File
     */
    public static void finishUpdatingJreUpdaterModule(final File jreUpdaterModuleRoot)
            throws IOException {
        // Passes the current index.xml, a backup target (null when there is no current index.xml)
        // and index.xml.ready to IOUtils.safeRenameFile, and turns a false result into an
        // IOException.
        final File indexXml = new File(jreUpdaterModuleRoot, "index.xml");
        final File indexXmlReady = new File(jreUpdaterModuleRoot, "index.xml.ready");

        final File indexXmlBak;
        if (indexXml.exists()) {
            indexXmlBak = new File(jreUpdaterModuleRoot, "index.xml.bak");
        } else {
            indexXmlBak = null;
        }

        if (!IOUtils.safeRenameFile(indexXml, indexXmlBak, indexXmlReady)) {
            throw new IOException("Cannot save index file with backup.");
        }
    }

    public static File getInstall4JConfigFolder() {
        return new File(PlatformAppInfo.getApplicationRoot(), INSTALL4J_CONFIG_FOLDER);
    }

    /**
     * Checks if the major part of the specified version is below {@link #JAVA7_VERSION}
     *
     * @param mainVersion
     * @return true - if rollback is needed, false - otherwise
     */
    public static boolean isRollbackJreAndInstall4JUpdateNeeded(final String mainVersion) {
        // Examples: "1853.2" gives major 1853, below the threshold, so true; "1854.0" gives false.
        // Null, a version with no dot, or a non-numeric major such as "x.1" is logged and gives
        // false.
        Logger logger = Logger.getInstance();
        if (mainVersion != null) {
            final int idx = mainVersion.indexOf('.');
            if (idx != -1) {
                final String major = mainVersion.substring(0, idx);
                final boolean rollbackNeeded;
                try {
                    final int majorVersion = Integer.parseInt(major);
                    rollbackNeeded = majorVersion < JAVA7_VERSION;
                } catch (NumberFormatException nfe) {
                    logger.out("isRollbackJreAndInstall4JUpdateNeeded: Failed to parse version " + major + " (" + mainVersion + ")", nfe);
                    return false;
                }
                boolean rollback = rollbackNeeded;
                logger.out("isRollbackJreAndInstall4JUpdateNeeded: We need rollback: " + rollback);
                return rollback;
            }
        }
        logger.out("isRollbackJreAndInstall4JUpdateNeeded: Failed to parse version " + mainVersion);
        return false;
    }


    public static int getProcessId()
            throws Exception {
        // The pid from ProcessHandle is a long and is narrowed to int.
        return (int) ProcessHandle.current().pid();
    }

    public static long getTotalPhysicalMemorySize() {
        // The cast to the com.sun.management bean is needed to reach the total physical memory
        // size, in bytes.
        OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return bean.getTotalPhysicalMemorySize();
    }

    /**
     * @param systemProperties java props to check if arm
     * @return true if OS architecture is arm, false otherwise
     */
    public static boolean isArm(Properties systemProperties) {
        // The check ignores case and surrounding spaces, e.g. " AArch64" gives true and "x86_64"
        // gives false; a missing property also gives false.
        String osArch = systemProperties.getProperty("os.arch");
        if (osArch == null) {
            return false;
        }
        osArch = osArch.toLowerCase().trim();
        return osArch.startsWith("arm") || osArch.startsWith("aarch");
    }

    /**
     * Blocks on a started process and returns the exit code that executeProcess treats as the
     * result, where 0 means success.
     */
    @FunctionalInterface
    private interface ProcessWaiter {
        int waitFor(@NotNull Process process) throws InterruptedException;
    }

}
