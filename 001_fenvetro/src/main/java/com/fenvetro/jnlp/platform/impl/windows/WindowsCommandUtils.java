package com.fenvetro.jnlp.platform.impl.windows;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.PlatformArch;
import com.fenvetro.jnlp.platform.PlatformBitness;
import com.fenvetro.jnlp.platform.PlatformProtocol;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.VersionComparator;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

public class WindowsCommandUtils {

    private static final String EXTENSION_EXE = ".exe";
    private static final String EXTENSION_DLL = ".dll";
    private static final String PLUGIN_PREFIX = "np";
    private static final String ENV_PROPERTY_WINDIR = "WINDIR";
    private static final String PATH_SYSNATIVE = "\\sysnative\\";
    private static final String PATH_SYS_WOW64 = "\\SysWOW64\\";
    private static final String UTIL_REG = "reg.exe";

    private static final String APP_WINDOWS_RESOURCE_PATH = "com/fenvetro/tos/app/windows/";

    //installs with a version below this one get their thinkorswim.exe replaced
    private static final String THRESHOLD_APP_VERSION = "1979.2.0";

    private WindowsCommandUtils() {
    }

    /**
     * Returns file to execute Application from its JNLP-account dir
     */
    public static File getExeFileForWhitelabel(File appRoot) throws Exception {
        return PlatformAppInfo.getApplicationFile(appRoot, EXTENSION_EXE);
    }

    static String getJavaHome() throws Exception {
        return new File(PlatformAppInfo.getApplicationRoot(), "jre").getAbsolutePath();
    }

    /**
     * Removes a key from the registry for both x32 and for x64 JRE.
     * @param key the key name to remove
     */
    static boolean removeRegKeyX32X64(String key) {
        if (removeRegKey(false, key)) {
            return Platform.getInstance().getOSBitness() != PlatformBitness.X64 || removeRegKey(true, key);
        }
        return false;
    }

    /**
     * Removes a key from the registry.
     *
     * @param x64mode <code>true</code> if command should be executed in x64 mode
     * @param key     name of the Windows registry key.
     */
    static boolean removeRegKey(boolean x64mode, String key) {
        return removeRegKey(x64mode, key, (String) null);
    }

    /**
     * Removes a key or one of its named properties from the registry for both x32 and for x64 JRE.
     * @param key the key name to remove
     */
    static boolean removeRegKeyX32X64(String key, String prop) {
        if (removeRegKey(false, key, prop)) {
            return Platform.getInstance().getOSBitness() != PlatformBitness.X64 || removeRegKey(true, key, prop);
        }
        return false;
    }

    /**
    * Removes a key from the registry.
    *
    * @param x64mode <code>true</code> if command should be executed in x64 mode
    * @param key name of the Windows registry key.
    */
    static boolean removeRegKey(boolean x64mode, String key, String prop) {
        WindowsRegistryCommandBuilder builder = WindowsRegistryCommandBuilder.remove(getRegPath(x64mode))
            .withKey(key)
            .withName(prop);

        return CommandUtils.executeProcess(builder.buildAsArray());
    }

    /**
     * Returns path of given system utility on system file system
     *
     * @param utilName      name of system utility
     * @param x64bitVersion <code>true</code> if 64bit version of util required
     */
    public static String getPathOfSystemUtil(String utilName, boolean x64bitVersion) {
        Platform platform = Platform.getInstance();

        if (platform.getOSBitness() == PlatformBitness.X64 && platform.getJREBitness() == PlatformBitness.X32 &&
                platform.getOsType() == OsType.WINDOWS && x64bitVersion) {
            //In WOW64 system folder path redirection:
            // 1. path to real system folder: C:\WINDOWS\system32\
            // 2. when 32bit process want to run 32bit native utility: C:\WINDOWS\SysWOW64\
            // 3. when 32bit process want to run 64bit native utility: C:\WINDOWS\sysnative\
            return System.getenv(ENV_PROPERTY_WINDIR) + PATH_SYSNATIVE + utilName;
        } else if (platform.getOSBitness() == PlatformBitness.X64 && platform.getOsType() == OsType.WINDOWS &&
                !x64bitVersion) {
            return System.getenv(ENV_PROPERTY_WINDIR) + PATH_SYS_WOW64 + utilName;
        } else {
            return utilName;
        }
    }

    public static String getRegPath(boolean x64mode) {
        return getPathOfSystemUtil(UTIL_REG, x64mode);
    }

    /**
     * Adds or overwrites a Key in the registry for both x32 and for x64 JRE
     * @param key the key name to add
     * @param prop the named property
     * @param value the string that needs to be added
     */
    static boolean addRegKeyX32X64(String key, String prop, String value) {
        if (addRegKey(false, key, prop, value)) {
            return Platform.getInstance().getOSBitness() != PlatformBitness.X64 || addRegKey(true, key, prop, value);
        }
        return false;
    }

    /**
     * Adds or overwrites a Key in the registry.
     *
     * @param x64mode <code>true</code> if command should be executed in x64 mode
     * @param key Name of the Windows registry key
     * @param prop Name of the Windows registry property
     * @param value String value added to the registry
     */
    static boolean addRegKey(boolean x64mode, String key, String prop, String value) {
        return addRegKey(x64mode, key, prop, value, false);
    }

    /**
     * Adds or overwrites a Key in the registry.
     *
     * @param x64mode <code>true</code> if command should be executed in x64 mode
     * @param key Name of the Windows registry key
     * @param prop Name of the Windows registry property
     * @param value String value added to the registry
     * @param wait whether to wait for the process to finish
     */
    static boolean addRegKey(boolean x64mode, String key, String prop, String value, boolean wait) {
        WindowsRegistryCommandBuilder builder = WindowsRegistryCommandBuilder.add(getRegPath(x64mode))
            .withKey(key)
            .withName(prop)
            .withValue(value);
        String[] args = builder.buildAsArray();

        return wait ? CommandUtils.executeAndWaitProcess(args) : CommandUtils.executeProcess(args);
    }

    static List<String> readRegKey(boolean x64mode, String key, String prop) {
        WindowsRegistryCommandBuilder builder = WindowsRegistryCommandBuilder.query(getRegPath(x64mode))
            .withKey(key)
            .withName(prop);

        return CommandUtils.executeProcessAndReadOutput(builder.buildAsArray());
    }

    static String getDllNameForProtocol(PlatformProtocol protocol) {
        return PLUGIN_PREFIX + protocol.getPrefix() + EXTENSION_DLL;
    }

    public static boolean isExeReplaceable(String currentVersion, String thresholdVersion) {
        boolean replaceExeByVersion = isExeReplaceableByVersion(currentVersion, thresholdVersion);
        Platform platform = Platform.getInstance();
        boolean isReplaceableByPlatform = platform.getOSBitness() == PlatformBitness.X64 &&
            platform.getJREArch() == PlatformArch.X86;

        return replaceExeByVersion && isReplaceableByPlatform;
    }

    private static boolean isExeReplaceableByVersion(String currentVersion, String thresholdVersion) {
        Logger logger = Logger.getInstance();

        Comparator<String> comparator = VersionComparator.getComparator(String.class);
        try {
            //return true if currentVersionCode < thresholdVersionCode, false otherwise
            int result = comparator.compare(currentVersion, thresholdVersion);

            return result < 0;
        } catch (Exception ex) {
            logger.out(String.format("Cannot compare current version:%s with threshold version:%s", currentVersion,
                thresholdVersion));
        }

        return false;
    }

    private static File getThinkorswimExe() {
        Logger logger = Logger.getInstance();

        try {
            File appRoot = PlatformAppInfo.getApplicationRoot();
            File thinkorswimFile = new File(appRoot, "thinkorswim" + EXTENSION_EXE);
            if (thinkorswimFile.isFile()) {
                return thinkorswimFile;
            } else {
                logger.out("thinkorswim.exe is not available.");
                return null;
            }
        } catch (Exception ex) {
            logger.out("Cannot locate thinkorswim.exe", ex);
        }

        return null;
    }

    /**
     * Replaces thinkorswim.exe with the one bundled in resources if the current version is below the threshold
     * version and a 32bit JRE runs on a 64bit OS.
     * @param platform represents abstraction to be used for control of ThinkorSwim.exe
     * @param currentVersion the current version of the application to be compared with the threshold
     */
    public static void replaceThinkorswimExecutable(Platform platform, String currentVersion) {
        Logger logger = Logger.getInstance();

        if (currentVersion == null || !isExeReplaceable(currentVersion, THRESHOLD_APP_VERSION)) {
            logger.out(String.format("thinkorswim.exe is not replaceable - currentVersion = %s, thresholdVersion = %s",
                currentVersion, THRESHOLD_APP_VERSION));
            return;
        }

        logger.out(String.format("thinkorswim.exe is replaceable - currentVersion = %s, thresholdVersion = %s",
            currentVersion, THRESHOLD_APP_VERSION));
        File thinkorswimExe = getThinkorswimExe();
        if (thinkorswimExe == null) {
            logger.out("thinkorswim.exe is null - cannot replace");
            return;
        }

        replaceWindowsExe(platform, thinkorswimExe);
    }

    private static void replaceWindowsExe(Platform platform, File thinkorswimExe) {
        Logger logger = Logger.getInstance();

        File thinkorswimExeBackup = IOUtils.getDefaultBackupFile(thinkorswimExe);
        if (!thinkorswimExeBackup.isFile()) {
            String exeResourcePath = buildThinkorswimExeResourcePath();
            try (InputStream resourceExeAsStream = WindowsCommandUtils.class.getClassLoader().
                getResourceAsStream(exeResourcePath)) {
                if (resourceExeAsStream != null) {
                    boolean isExeRenamed = IOUtils.safeRenameFile(thinkorswimExeBackup, null, thinkorswimExe, true);
                    if (isExeRenamed) {
                        Path thinkorswimExePath = thinkorswimExe.toPath();
                        platform.getCommandHelper().replaceExecutable(thinkorswimExePath, resourceExeAsStream);

                        logger.out("thinkorswim.exe was replaced");
                    } else {
                        logger.out("Cannot rename thinkorswim.exe to thinkorswim.exe.bak. No file was changed");
                    }
                } else {
                    logger.out("Cannot find thinkorswim.exe in suit resources. No file was replaced");
                }
            } catch (Exception ex) {
                logger.out("thinkorswim.exe replacement failed. Trying to recover", ex);
                try {
                    if (thinkorswimExeBackup.isFile()) {
                        //suppose thinkorswimExe doesn't exist, just rename thinkorswimExeBackup_file to thinkorswimExe
                        IOUtils.safeRenameFile(thinkorswimExe, null, thinkorswimExeBackup, false);
                        logger.out("thinkorswim.exe was recovered successfully");
                    }
                } catch (Exception e) {
                    logger.out("Failed to recover thinkorswim.exe from backup", e);
                }
            }
        } else {
            logger.out("thinkorswim.exe is already replaced. No file was replaced");
        }
    }

    private static String buildThinkorswimExeResourcePath() {
        return APP_WINDOWS_RESOURCE_PATH + "thinkorswim" + EXTENSION_EXE;
    }
}
