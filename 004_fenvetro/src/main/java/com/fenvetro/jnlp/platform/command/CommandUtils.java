/*
 * Stateless static helpers the launcher uses to build and run child Java processes and to maintain
 * its installation. They compose the java executable path, VM options and classpath; run external
 * commands with or without waiting, or while collecting output; locate the jar this code was
 * loaded from; correct the preferred-JRE record in the config folder under the application root;
 * and read JVM and OS facts through management beans. The config folder path depends on
 * PlatformAppInfo's root, so a null root makes it resolve against the working directory.
 */
package com.fenvetro.jnlp.platform.command;

import com.fenvetro.jnlp.LoggedLauncher;
import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.PlatformBitness;
import com.fenvetro.jnlp.settings.VmOptionsManager;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.Utils;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import sun.management.VMManagement;

public class CommandUtils {

    private static final String PROTOCOL_FILE = "file";
    private static final String ENC_UTF_8 = "UTF-8";

    public static final String JRE_FOLDER_NAME = "jre";
    public static final String INSTALL4J_CONFIG_FOLDER = ".install4j";
    public static final String PREF_JRE_CFG_FILE = "pref_jre.cfg";

    /**
     * Threshold compared with the leading number of a version string in
     * isRollbackJreAndInstall4JUpdateNeeded.
     */
    private static final int JAVA7_VERSION = 1854;
    private static final String LIB_JAVA_FX_JAR = "lib/jfxrt.jar";

    private CommandUtils() {
    }

    public static String createJavaCommand() {
        String javaHome = System.getProperty("java.home");
        String javaBin = javaHome + File.separator + "bin";
        String javaPath;
        // Uses the running JVM's own bin/java when java.home has a bin directory, and otherwise
        // plain "java", which the system path resolves.
        if (new File(javaBin).isDirectory()) {
            javaPath = javaBin + File.separator + "java";
        } else {
            javaPath = "java";
        }
        return javaPath;
    }

    public static Collection<String> loadDefaultVmOptions() {
        Collection<String> options = new ArrayList<String>();
        VmOptionsManager optionsManager = new VmOptionsManager();
        File f = optionsManager.getFile();
        // Without an options file the result is empty, so no -classpath pair is added either.
        if (f.isFile()) {
            try {
                // A failed load is ignored, and whatever lines the manager holds are still used.
                optionsManager.load();
            } catch (IOException ignored) {
            }
            for (String line : optionsManager.getLines()) {
                // Lines mentioning classpath are dropped because a single -classpath pair is
                // appended below. Every other line is split on each whitespace character, so
                // "-Xmx1g  -Dx=1" with two spaces yields "-Xmx1g", an empty string and "-Dx=1".
                if (!line.contains("classpath")) {
                    options.addAll(Arrays.asList(line.split("\\s")));
                }
            }
            options.addAll(getCPOption(optionsManager.getPrependedClasspath()));
        }
        return options;
    }



    public static Collection<String> getCPOption(String defaultCP) {
        final Collection<String> options = new ArrayList<String>();
        options.add("-classpath");

        // The code location of LoggedLauncher is turned into a file path through a URI, so
        // percent-escapes are decoded.
        String suitCP = new File(URI.create(LoggedLauncher.class.getProtectionDomain().getCodeSource().getLocation().toString())).getPath();

        // A non-blank default that lacks the suit path gets it appended: "a.jar" with "/opt/s.jar"
        // gives "a.jar:/opt/s.jar" on Unix. A blank default falls back to java.class.path (or
        // "launcher.jar"), appending the suit path if absent. A default that already contains it
        // is used as is. Containment is a substring test.
        if (Utils.isNotBlank(defaultCP) && !defaultCP.contains(suitCP)) {
            options.add(defaultCP + File.pathSeparatorChar + suitCP);
        } else if (!Utils.isNotBlank(defaultCP)) {
            String launcherCP = System.getProperty("java.class.path", "launcher.jar");
            if (!launcherCP.contains(suitCP)) {
                launcherCP = launcherCP + File.pathSeparatorChar + suitCP;
            }
            options.add(launcherCP);
        } else {
            options.add(defaultCP);
        }

        return options;
    }

    public static boolean executeProcess(final String... args) {
        return executeProcess(false, args);
    }

    public static boolean executeAndWaitProcess(final String... args) {
        return executeProcess(true, args);
    }

    /**
     * Without wait, the method returns true as soon as the process starts, and a helper thread
     * only logs a non-zero exit. With wait, the result is whether the exit code was 0. Any
     * Throwable, including a failure to start, is logged and gives false.
     */
    private static boolean executeProcess(boolean wait, final String... args) {
        if (args == null || args.length == 0) {
            Logger.getInstance().out("executeProcess nothing to execute");
            return false;
        }
        boolean result;
        try {
            ProcessBuilder builder = new ProcessBuilder(args);
            final Process process = builder.start();
            if (!wait) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int code = process.waitFor();
                            if (code != 0) {
                                Logger.getInstance().out("executeProcess " + args[0] + " exit code " + code);
                            }
                        } catch (Throwable e) {
                            Logger.getInstance().out("executeProcess failed to wait for " + args[0], e);
                        }
                    }
                }, CommandUtils.class.getName()).start();
                return true;
            }
            int code = process.waitFor();
            result = code == 0;
            if (!result) {
                Logger.getInstance().out("executeProcess " + args[0] + " exit code " + code);
            }
        } catch (Throwable e) {
            Logger.getInstance().out("executeProcess failed to execute " + args[0], e);
            result = false;
        }
        return result;
    }

    /**
     * Executes process and return the output received from the process (std out).
     * Doesn't include error stream.
     *
     * @param cmd command to run with process to read output
     * @return list of trimmed output lines (possibly incomplete if executing failed) or <tt>null</tt> if there is
     * nothing to execute
     */
    public static List<String> executeProcessAndReadOutput(String... cmd) {
        if (cmd == null || cmd.length == 0) {
            Logger.getInstance().out("executeProcessAndReadOutput nothing to execute");
            return null;
        }
        // Lines read before a failure stay in this list, so an exception still yields a partial,
        // non-null result.
        List<String> out = new LinkedList<String>();
        try {
            final ProcessBuilder builder = new ProcessBuilder(cmd);
            final Process process = builder.start();
            String osName = System.getProperty("os.name");
            if ("Windows XP".equalsIgnoreCase(osName)) {
                // on Windows XP the process input is closed before reading its output
                process.getOutputStream().close();
            }
            final BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                // Blocks until the process closes its standard output, trimming each line.
                while ((line = input.readLine()) != null) {
                    out.add(line.trim());
                }
            } finally {
                input.close();
            }
        } catch (Throwable e) {
            Logger.getInstance().out("executeProcessAndReadOutput failed to execute " + cmd[0], e);
        }
        return out;
    }

    public static File getJarFile(Class<?> clazz) throws IOException {
        final URL url = clazz.getProtectionDomain().getCodeSource().getLocation();
        // Only file: locations are supported; a class loaded from any other protocol causes an
        // IOException.
        if (!PROTOCOL_FILE.equals(url.getProtocol())) {
            throw new IOException("Jar location is not a file: " + url);
        }
        // "+" is escaped to %2B first because URLDecoder turns a bare plus into a space, so
        // "a+b.jar" keeps its plus while "%20" still becomes a space.
        String location = URLDecoder.decode(url.toExternalForm().replace("+", "%2B"), ENC_UTF_8);
        // Strips "file:", five characters, so "file:/opt/x.jar" becomes "/opt/x.jar"; the
        // canonical file then resolves relative segments and links.
        location = location.substring(PROTOCOL_FILE.length() + 1);
        return new File(location).getCanonicalFile();
    }

    public static File getSuitJarFile() throws IOException {
        // This jar is the one PlatformAppInfo climbs three levels from to reach the application
        // root.
        return getJarFile(CommandUtils.class);
    }

    public static String getShortOsNameWithJreBitness() {
        return CommandUtils.getShortOsNameWithBitness(Platform.getInstance().getOsType(), Platform.getInstance().getJREBitness());
    }

    public static String getShortOsNameWithBitness(OsType os, PlatformBitness bitness) {
        // Plain concatenation of the OS short name and the bitness value.
        return os.getShortOsName() + bitness.getBitness();
    }

    public static void finishUpdatingJreUpdaterModule(File jreUpdaterModuleRoot) throws IOException {
        final File indexXml = new File(jreUpdaterModuleRoot, "index.xml");
        final File indexXmlReady = new File(jreUpdaterModuleRoot, "index.xml.ready");
        // A backup file is passed only when index.xml already exists, and null otherwise;
        // index.xml.ready is the source, and a false result becomes an IOException.
        final File indexXmlBak = indexXml.exists() ? new File(jreUpdaterModuleRoot, "index.xml.bak") : null;
        if (!IOUtils.safeRenameFile(indexXml, indexXmlBak, indexXmlReady)) {
            throw new IOException("Cannot save index file with backup.");
        }
    }

    public static void fixPreferredJre(String jreHome) {
        Logger logger = Logger.getInstance();
        File jrePrefCfgFile = new File(getInstall4JConfigFolder(), PREF_JRE_CFG_FILE);
        Scanner scanner = null;
        String oldPath = null;
        try {
            scanner = new Scanner(jrePrefCfgFile, "utf-8");
            // The \Z delimiter matches only at end of input, so next() returns the file's content
            // as one token. An empty file throws NoSuchElementException, which is logged like any
            // other read failure and leaves oldPath null.
            oldPath = scanner.useDelimiter("\\Z").next();
        } catch (Exception e) {
            if (e instanceof FileNotFoundException) {
                logger.out("fixPreferredJre: " + PREF_JRE_CFG_FILE + " is not found (" + jrePrefCfgFile.getAbsolutePath() + ')');
            } else {
                logger.out("fixPreferredJre: Failed to read " + PREF_JRE_CFG_FILE + " (" + (jrePrefCfgFile.getAbsolutePath() + ')'), e);
            }
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        // Rewrites the file when it was missing, unreadable or different from jreHome, ignoring
        // case.
        if (oldPath == null || !oldPath.equalsIgnoreCase(jreHome)) {
            logger.out("updateInstallation: " + PREF_JRE_CFG_FILE + " points to wrong jre: " + oldPath);
            FileWriter fw = null;
            try {
                // FileWriter truncates the file and writes the path with no trailing newline.
                fw = new FileWriter(jrePrefCfgFile);
                fw.write(jreHome);
            } catch (IOException e) {
                logger.out("updateInstallation: Filed to write " + PREF_JRE_CFG_FILE + " (" + jrePrefCfgFile.getAbsolutePath() + ')', e);
            } finally {
                try {
                    if (fw != null) {
                        fw.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static File getInstall4JConfigFolder() {
        return new File(PlatformAppInfo.getApplicationRoot(), INSTALL4J_CONFIG_FOLDER);
    }

    /**
     * Parses the part of the version before the first dot and compares it with JAVA7_VERSION.
     * @return true if that part is less than JAVA7_VERSION, false if it is not or the version can't be parsed
     */
    public static boolean isRollbackJreAndInstall4JUpdateNeeded(String version) {
        boolean rollback;
        Logger logger = Logger.getInstance();
        // Examples: "1853.0" gives true, "1854.1" gives false, and "abc.1", a dotless "7" and null
        // all give false.
        if (version != null) {
            int idx;
            // check for x.x format
            if ((idx = version.indexOf('.')) != -1) {
                String major = version.substring(0, idx);
                try {
                    // rollback is needed if major part is less than JAVA7_VERSION
                    int majorVersion = Integer.parseInt(major);
                    rollback = (majorVersion < JAVA7_VERSION);
                } catch (NumberFormatException e) {
                    logger.out("isRollbackJreAndInstall4JUpdateNeeded: Failed to parse version " + major + " (" + version + ')', e);
                    return false;
                }
                logger.out("isRollbackJreAndInstall4JUpdateNeeded: We need rollback: " + rollback);
                return rollback;
            }
        }
        logger.out("isRollbackJreAndInstall4JUpdateNeeded: Failed to parse version " + version);
        return false;
    }

    public static File getJavaFXJar() {
        // Only builds a path under java.home; whether the jar exists is not checked.
        return new File(System.getProperty("java.home"), LIB_JAVA_FX_JAR);
    }

    public static int getProcessId() throws Exception {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        // Reads the runtime bean's private jvm field by reflection and invokes its getProcessId.
        // This depends on the running JDK's internal classes having these members, and any
        // mismatch surfaces as a thrown exception.
        Field jvm = runtime.getClass().getDeclaredField("jvm");
        jvm.setAccessible(true);
        VMManagement mgmt = (VMManagement) jvm.get(runtime);
        Method pidMethod = mgmt.getClass().getDeclaredMethod("getProcessId");
        pidMethod.setAccessible(true);
        return (Integer) pidMethod.invoke(mgmt);
    }

    public static long getTotalPhysicalMemorySize() {
        // The cast to the com.sun.management bean exposes total physical memory in bytes; a JVM
        // whose bean is not of that type throws ClassCastException.
        OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return bean.getTotalPhysicalMemorySize();
    }
}
