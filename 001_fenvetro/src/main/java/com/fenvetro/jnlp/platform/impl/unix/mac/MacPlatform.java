/*
 * Implements the macOS platform layer. It detects the architecture and hardware details by running
 * system_profiler and other shell commands through /bin/sh. It passes dock icon, user-attention
 * and open-URI handling to a native application object that the constructor obtains by reflection,
 * and each such call is skipped while that object is null. Updating launcher files writes every
 * replacement to a sibling ".new" file first, then moves each original to its manual backup and
 * moves the new file into its place. revertInstall4JFiles copies "backup."-prefixed files back and
 * reverts the settings managers from their manual backups.
 */
package com.fenvetro.jnlp.platform.impl.unix.mac;

import com.fenvetro.jnlp.platform.CPUInfo;
import com.fenvetro.jnlp.platform.GPUInfo;
import com.fenvetro.jnlp.platform.NetworkInfo;
import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.PlatformArch;
import com.fenvetro.jnlp.platform.PlatformBitness;
import com.fenvetro.jnlp.platform.PlatformUtil;
import com.fenvetro.jnlp.platform.RAMInfo;
import com.fenvetro.jnlp.platform.command.CommandHelper;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.platform.impl.unix.UnixCommandLineUtil;
import com.fenvetro.jnlp.platform.listener.PlatformOpenURIEventListener;
import com.fenvetro.jnlp.platform.listener.event.PlatformOpenURIEvent;
import com.fenvetro.jnlp.settings.InfoPlistManager;
import com.fenvetro.jnlp.settings.SettingsManager;
import com.fenvetro.jnlp.settings.VmOptionsManager;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.Utils;
import com.fenvetro.tos.ui.user.LogoIconsLoaderUtil;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;

public class MacPlatform extends Platform {

    /**
     * Localized message with a built-in fallback text, shown by showIncompatibleJavaVersionWarning
     * in an error dialog.
     */
    private static final String THINKORSWIM_REQUIRES_AN_INTEL = Utils.getString_u(
        "suit.jnlp.platform.impl.unix.mac.MacPlatform.ThinkorswimRequiresAnIntel",
        "Now thinkorswim requires an Intel-based Mac running Mac OS X version 10.7.3 (Lion)\n" +
            "and above with 64-bit kernel and 64-bit java");

    private static final Logger logger = Logger.getInstance("MacPlatform");

    /**
     * System property read by isMacArmEnabled; when the property is absent,
     * DEFAULT_MAC_ARM_ENABLED applies.
     */
    public static final String MAC_ARM_ENABLED_KEY = "application.mac.arm.enabled";
    private static final boolean DEFAULT_MAC_ARM_ENABLED = true;

    private static final String INSTALL_4J_FILES_PREFIX = "i4j"; // zip entry for extracting replaces all files starting with prefix
    private static final String INSTALL_4J_FILES_USERJAR = "user.jar";

    private static final String ICONS = "Contents/Resources/app.icns";
    /**
     * Relative link target: it resolves against the link's own folder Contents/MacOS, so it
     * reaches Contents/Home/jre/lib/jli/libjli.dylib inside the same JRE bundle.
     */
    private static final String JRE_DYLIB_SRC = "../Home/jre/lib/jli/libjli.dylib";
    private static final String JRE_DYLIB_DST = "Contents/MacOS/libjli.dylib";

    /**
     * Each command below is a shell pipeline, so it must run through bash() (/bin/sh -c) rather
     * than as a plain argument list.
     */
    public static final String GPU_INFO_CMD =
        "system_profiler SPDisplaysDataType | grep 'Chipset Model' | sed 's/.*: //'";
    public static final String CPU_INFO_CMD =
        "system_profiler SPHardwareDataType | grep \"Processor Name\" | sed 's/.*://'";
    public static final String CPU_CHIP_INFO_CMD =
        "system_profiler SPHardwareDataType | grep 'Chip' | sed 's/.*: //'";
    public static final String RAM_INFO_CMD =
        "system_profiler SPHardwareDataType | egrep Memory | awk '/Memory: / {print $2}'";

    /**
     * egrep -o keeps only lines indented by four whitespace characters and ending in a colon;
     * collectNetworkInfo later strips those colons.
     */
    public static final String ETHERNET_INFO_CMD = "system_profiler SPEthernetDataType | egrep -o '\\s{4}\\w.*:$'";
    public static final String AIRPORT_INFO_CMD = "system_profiler SPAirPortDataType | grep \"Card Type:\" | sed -e 's/.*://'";

    /**
     * Set by initNativeApplication; null when loading the native classes failed, which turns every
     * dock and URI call into a no-op.
     */
    private Object nativeApplication;
    private Class nativeOpenURIHandlerClass;
    /**
     * Proxy implementing java.awt.desktop.OpenURIHandler, registered with the native application
     * on the first listener added.
     */
    private Object nativeOpenURIHandler;

    /**
     * Native objects are initialized here, so every later dock-icon and URI call sees the final
     * state of these fields.
     */
    public MacPlatform() {
        super(OsType.MAC);
        initNativeApplication();
    }

    @Override
    protected CommandHelper buildCommandHelper() {
        return new MacCommandHelper();
    }

    @Override
    @NotNull
    protected PlatformArch determineOsArch() {
        /*
         * Changing the JRE, we use for launching, doesn't impact the JAVA_HOME.
         * So we need to check if mac is running on ARM by ARM bundled JRE */
        if (determineJREArch() == PlatformArch.ARM) {
            logger.out("determineOsArch: jreArch=arm. Return arm");
            return PlatformArch.ARM;
        }

        File jreDir = commandHelper.getBundledJreRoot();
        Path javaArmPath = jreDir.toPath().resolve("Contents/Home/jre/bin").resolve("java-arm");
        if (Files.notExists(javaArmPath)) {
            logger.out("determineOsArch: not found " + javaArmPath + ". Return x86");
            return PlatformArch.X86;
        }

        // The path is quoted because the shell command would otherwise split a path that contains
        // spaces.
        String cmd = "\"" + javaArmPath + "\" --version";
        List<String> lines = bash(cmd);
        logger.out("determineOsArch: cmd=" + cmd + "; result=" + lines);
        if (lines == null || lines.isEmpty()) {
            return PlatformArch.X86;
        }
        if (lines.get(0).toLowerCase().contains("openjdk")) {
            /* only arm java returns line `openjdk version {version}` */
            return PlatformArch.ARM;
        }
        return PlatformArch.X86;
    }

    @Override
    public synchronized void addOpenURIEventListener(PlatformOpenURIEventListener listener) {
        // Checked before super adds the listener, so setOpenURIHandler runs only when no listener
        // existed before this call and the proxy is not registered again.
        boolean listenerExist = isOpenURIEventListenerExist();
        super.addOpenURIEventListener(listener);
        if (!listenerExist) {
            setOpenURIHandler();
        }
    }

    @Override
    public synchronized Image getDockIcon() {
        if (nativeApplication != null) {
            return (Image) callNativeMethod(nativeApplication, "getDockIconImage", new Class[]{}, new Object[]{});
        }
        return null;
    }

    @Override
    @NotNull
    protected PlatformBitness determineOSBitness() {
        // we consider both 32 as 64 bits
        return PlatformBitness.X64;
    }

    @Override
    public boolean checkJreUpdatingAvailable() {
        return getOSBitness() == PlatformBitness.X64;
    }

    @Override
    protected PlatformBitness getDesiredJreBitness() {
        return PlatformBitness.X64;
    }


    @Override
    protected boolean canRunOnAnyJavaVersion() {
        return false;
    }

    @Override
    protected void showIncompatibleJavaVersionWarning() {
        JOptionPane.showMessageDialog(null, THINKORSWIM_REQUIRES_AN_INTEL, PlatformUtil.TITLE_INCOMPATIBLE_JAVA_VERSION, JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void fixJre(File targetJre) {
        File dylibLink = new File(targetJre, JRE_DYLIB_DST);
        if (dylibLink.exists()) {
            dylibLink.delete();
        }
        UnixCommandLineUtil.createSymbolicLink(JRE_DYLIB_SRC, dylibLink.getAbsolutePath());
        UnixCommandLineUtil.setExecutionPermission(targetJre);
    }

    @Override
    public void updateInstall4JFiles(File i4jFilesJar) throws Exception {
        ZipFile zipFile = null;
        File appRoot = PlatformAppInfo.getApplicationRoot();
        Map<File, File> fileReplacements = new HashMap<>();
        try {
            zipFile = new ZipFile(i4jFilesJar);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if (entryName == null || entryName.isEmpty()) {
                    continue;
                }
                File destFile;
                List<File> destFiles = new LinkedList<>();
                boolean setExecutableFlag = false;
                // The stub goes to two destinations, the main executable and the uninstaller's
                // stub. Each copy opens its own stream from the entry and is made executable.
                if ("JavaApplicationStub".equals(entryName)) {
                    setExecutableFlag = true;
                    destFiles.add(getCommandHelper().getExecutablePath());
                    destFiles.add(new File(MacCommandUtils.getUninstallerAppFile(appRoot), MacCommandHelper.JAVA_STUB_PATH));
                } else if ("app.icns".equals(entryName)) {
                    destFiles.add(new File(MacCommandUtils.getAppFile(appRoot), ICONS));
                } else if (entryName.startsWith(INSTALL_4J_FILES_PREFIX) || INSTALL_4J_FILES_USERJAR.equals(entryName)) {
                    destFiles.add(new File(CommandUtils.getInstall4JConfigFolder(), entryName));
                } else {
                    logger.out("updateInstall4JFiles: Unknown zip entry: " + entry.getName());
                    continue;
                }

                for (File dest : destFiles) {
                    destFile = dest;
                    // A null destination is skipped, which lets getExecutablePath return null
                    // without failing the update.
                    if (destFile != null) {
                        logger.out("updateInstall4JFiles: Replacing " + entry.getName() + " in location " + destFile.getAbsolutePath());
                        File newFile = getFileForUpdate(destFile);
                        IOUtils.copyStreamToFile(zipFile.getInputStream(entry), newFile);
                        if (setExecutableFlag) {
                            UnixCommandLineUtil.setExecutionPermission(newFile);
                        }
                        // The map is keyed by the original file, so a second entry targeting the
                        // same destination overwrites the earlier replacement.
                        fileReplacements.put(destFile, newFile);
                    }
                }
            }
        } catch (Exception e) {
            logger.out("updateInstall4JFiles: Failed to extract entry: " + e);
            throw e;
        } finally {
            IOUtils.close(zipFile);
        }

        File oldLauncherJar;
        File newLauncherJar;
        File newTmpLauncherJar;
        try {
            oldLauncherJar = new File(appRoot, "launcher.jar");
            logger.out("updateInstall4JFiles: Old launcher: " + oldLauncherJar.getAbsolutePath());
            newLauncherJar = new File(CommandUtils.getSuitJarFile().getParent(), "launcher.jar");
            logger.out("updateInstall4JFiles: New launcher: " + newLauncherJar.getAbsolutePath());
            // The temp copy sits in appRoot, so the final rename stays within the same folder as
            // the launcher.jar it replaces.
            newTmpLauncherJar = File.createTempFile("launcher.jar", null, appRoot);
            IOUtils.copyFile(newLauncherJar, newTmpLauncherJar);
            fileReplacements.put(oldLauncherJar, newTmpLauncherJar);
        } catch (Exception e) {
            logger.out("updateInstall4JFiles: Failed to replace launcher.jar: " + e);
            //never mind here
        }

        InfoPlistManager infoPlistManager = InfoPlistManager.getInstanceUsingAppRoot();
        InfoPlistManager uninstallInfoPlistManager = InfoPlistManager.getUninstallInstanceUsingAppRoot(logger);
        VmOptionsManager vmOptionsManager = VmOptionsManager.getInstanceUsingAppRoot();

        // Manual backups are taken before any manager is loaded or redirected, so they hold the
        // settings as they were before this update.
        vmOptionsManager.createManualBackup();
        infoPlistManager.createManualBackup();
        uninstallInfoPlistManager.createManualBackup();

        //VM options and Info.plist
        infoPlistManager.load();
        File infoPlistManagerFile = infoPlistManager.getFile();
        File newInfoPlistManagerFile = prepareSettingsManageForUpdate(infoPlistManager);
        fileReplacements.put(infoPlistManagerFile, newInfoPlistManagerFile);
        infoPlistManager.updateInstall4JProperties(false);
        infoPlistManager.store(false);

        // Must precede load, so the VM options manager works against the Info.plist manager
        // already loaded and updated above.
        vmOptionsManager.setInfoPlistManager(infoPlistManager);
        vmOptionsManager.load();

        File vmOptionsFile = vmOptionsManager.getFile();
        File newVmOptionsFile = prepareSettingsManageForUpdate(vmOptionsManager);
        fileReplacements.put(vmOptionsFile, newVmOptionsFile);

        vmOptionsManager.removeClasspathProperty();
        vmOptionsManager.store(false);

        //Uninstaller
        uninstallInfoPlistManager.load();
        File uninstallInfoPlistManagerFile = uninstallInfoPlistManager.getFile();
        File newUninstallInfoPlistManagerFile = prepareSettingsManageForUpdate(uninstallInfoPlistManager);
        // The uninstaller plist is still stored to its ".new" file, but it replaces the original
        // only when that original already exists.
        if (uninstallInfoPlistManagerFile.exists()) {
            fileReplacements.put(uninstallInfoPlistManagerFile, newUninstallInfoPlistManagerFile);
        }
        uninstallInfoPlistManager.updateInstall4JProperties(true);
        uninstallInfoPlistManager.store(false);

        try {
            // For each pair, the original moves to its manual backup name and then the ".new" file
            // takes the original name. The boolean results are only logged, and the loop continues
            // either way.
            for (Map.Entry<File, File> entry : fileReplacements.entrySet()) {
                File srcFile = entry.getKey();
                File newFile = entry.getValue();
                File backupFile = IOUtils.getManualBackupFile(srcFile);
                boolean ok = srcFile.renameTo(backupFile);
                logger.out("updateInstall4JFiles: renaming " + srcFile.getAbsolutePath() + " to " + backupFile + ": " + ok);
                ok = newFile.renameTo(srcFile);
                logger.out("updateInstall4JFiles: renaming " + newFile.getAbsolutePath() + " to " + srcFile + ": " + ok);
            }
        } catch (Exception e) {
            logger.out("updateInstall4JFiles: Failed to replace file: " + e);
            throw e;
        }
    }

    private static File prepareSettingsManageForUpdate(SettingsManager sm) {
        File newFile = getFileForUpdate(sm.getFile());
        sm.setCreateNew(true);
        sm.setRecoverFromBackup(false);
        sm.setStoreSafely(false);
        sm.setFile(newFile);
        return newFile;
    }

    /**
     * Sibling of the given file with ".new" appended to its name, e.g. launcher.jar becomes
     * launcher.jar.new in the same folder.
     */
    private static File getFileForUpdate(File file) {
        return new File(file.getParentFile(), file.getName() + ".new");
    }

    @Override
    public void revertInstall4JFiles() throws Exception {
        List<File> backupRoots = new ArrayList<>();
        backupRoots.add(getCommandHelper().getExecutablePath().getParentFile());
        backupRoots.add(new File(MacCommandUtils.getUninstallerAppFile(PlatformAppInfo.getApplicationRoot()), MacCommandHelper.JAVA_STUB_PATH).getParentFile());
        backupRoots.add(CommandUtils.getInstall4JConfigFolder());

        for (File root : backupRoots) {
            File[] toResore = root.listFiles((dir, name) -> name.startsWith("backup."));
            // listFiles returns null when a root is not a readable directory; an empty array is
            // used so that root is skipped.
            for (File backupFile : toResore != null ? toResore : new File[0]) {
                logger.out("revertInstall4JFiles: Recover from: " + backupFile.getAbsolutePath());
                IOUtils.copyFile(backupFile, IOUtils.getOriginalFileForManualBackupFile(backupFile));
            }
        }
        logger.out("revertInstall4JFiles: Recover VMOptions");
        VmOptionsManager vmOptionsManager = VmOptionsManager.getInstanceUsingAppRoot();
        vmOptionsManager.revertFromManualBackup();

        logger.out("revertInstall4JFiles: Recover infoPlistManager");
        InfoPlistManager infoPlistManager = InfoPlistManager.getInstanceUsingAppRoot();
        infoPlistManager.revertFromManualBackup();

        logger.out("revertInstall4JFiles: Recover uninstaller infoPlistManager");
        InfoPlistManager uninstallerInfoPlistManager = InfoPlistManager.getUninstallInstanceUsingAppRoot(logger);
        uninstallerInfoPlistManager.revertFromManualBackup();
    }

    @Override
    public synchronized void setDockIcon(Image image) {
        if (nativeApplication != null) {
            callNativeMethod(nativeApplication, "setDockIconImage", new Class[]{Image.class}, new Object[]{image});
        }
    }

    @Override
    public synchronized void setDefaultTosIcon() {
        // Uses the last image in the list returned for that icon type; an empty list would make
        // get throw IndexOutOfBoundsException.
        List<BufferedImage> icons = LogoIconsLoaderUtil.getIcons(LogoIconsLoaderUtil.Type.SCHWAB_BLUE);
        setDockIcon(icons.get(icons.size() - 1));
    }

    @Override
    public synchronized void requestUserAttention(boolean critical) {
        if (nativeApplication != null) {
            callNativeMethod(nativeApplication, "requestUserAttention", new Class[]{boolean.class}, new Object[]{critical});
        }
    }

    @Override
    protected GPUInfo collectGPUInfo() {
        // Each matching line contributes one chipset model; the vendor is not parsed and is passed
        // as "Unknown".
        List<String> lines = bash(GPU_INFO_CMD);
        if (lines != null && !lines.isEmpty()) {
            return new GPUInfo(listToString(lines), "Unknown");
        }
        return GPUInfo.UNKNOWN;
    }

    @Override
    protected CPUInfo collectCPUInfo() {
        List<String> lines = bash(CPU_INFO_CMD);
        if (lines != null && !lines.isEmpty()) {
            return new CPUInfo(listToString(lines));
        }

        //no processor name reported, fall back to the chip name
        List<String> chipLines = bash(CPU_CHIP_INFO_CMD);
        if (chipLines != null && !chipLines.isEmpty()) {
            return new CPUInfo(listToString(chipLines));
        }

        return CPUInfo.UNKNOWN;
    }

    @Override
    protected NetworkInfo collectNetworkInfo() throws SocketException {
        List<String> lines = bash(ETHERNET_INFO_CMD);
        if (lines == null) {
            lines = new ArrayList<>();
        }

        // Ethernet headings keep their trailing colon from the egrep match, so each colon becomes
        // a space before trimming, e.g. "    Ethernet:" becomes "Ethernet".
        lines.replaceAll(l -> l.replace(':', ' ').trim());
        List<String> airportInfo = bash(AIRPORT_INFO_CMD);
        if (airportInfo != null) {
            airportInfo.replaceAll(String::trim);
            lines.addAll(airportInfo);
        }

        if (!lines.isEmpty()) {
            return new NetworkInfo(listToString(lines));
        }

        // Reached only when neither command produced a line.
        return super.collectNetworkInfo();
    }

    @Override
    protected RAMInfo collectRAMInfo() {
        List<String> lines = bash(RAM_INFO_CMD);
        if (lines != null && !lines.isEmpty()) {
            // Only the first line is used; for "Memory: 16 GB", awk prints 16 and 16 * 1024 =
            // 16384 is passed on. A non-numeric value makes parseInt throw NumberFormatException.
            return new RAMInfo(Integer.parseInt(lines.get(0)) * 1024, "");
        }
        return RAMInfo.UNKNOWN;
    }

    private void initNativeApplication() {
        try {
            // When the folder exists and the system class loader is a URLClassLoader, the folder
            // is appended to its search path through the protected addURL method, opened by
            // reflection.
            File file = new File("/System/Library/Java");
            if (file.exists()) {
                //inject MacOS jar on the fly
                ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
                Class systemClassLoaderClass = systemClassLoader.getClass();
                if (URLClassLoader.class.isAssignableFrom(systemClassLoaderClass)) {
                    Method addUrl = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
                    addUrl.setAccessible(true);
                    logger.out("Loading Mac classes...");
                    addUrl.invoke(systemClassLoader, file.toURI().toURL());
                }
            }

            // Loaded by name because these classes are not available at compile time on every
            // platform.
            Class nativeApplicationClass = Class.forName("com.apple.eawt.Application");
            logger.out("Instantiating...");
            nativeApplication = nativeApplicationClass.getMethod("getApplication").invoke(null);
            logger.out("nativeApplication = " + nativeApplication);

            nativeOpenURIHandlerClass = Class.forName("java.awt.desktop.OpenURIHandler");
            logger.out("nativeOpenURIHandlerClass = " + nativeOpenURIHandlerClass);

            // The proxy forwards handler calls through BaseMacInvocationHandler to this listener,
            // together with the event class PlatformOpenURIEvent.
            NativeInterfaceListener nativeInterfaceListener = new NativeInterfaceListener();
            nativeOpenURIHandler = Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[]{nativeOpenURIHandlerClass},
                    new BaseMacInvocationHandler(nativeInterfaceListener, PlatformOpenURIEvent.class)
            );
        } catch (Throwable e) {
            Logger.getInstance().out("initNativeApplication problem.", e);
            nativeApplication = null;
            nativeOpenURIHandlerClass = null;
        }
    }

    private synchronized void setOpenURIHandler() {
        if (nativeApplication != null) {
            callNativeMethod(nativeApplication,
                    "setOpenURIHandler",
                    new Class[]{nativeOpenURIHandlerClass},
                    new Object[]{nativeOpenURIHandler}
            );
        }
    }

    /**
     * Looks the method up on the runtime class of the object, so only public methods match. Any
     * reflection or invocation error is logged and rethrown unchecked.
     */
    private static Object callNativeMethod(Object object, String methodName, Class[] classes, Object[] arguments) {
        try {
            Method method = object.getClass().getMethod(methodName, classes);
            return method.invoke(object, arguments);
        } catch (Exception e) {
            Logger.getInstance().out("callNativeMethod problem. methodName=" + methodName, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Inner class, so openURI can reach this platform's fireOpenURIEventListeners.
     */
    public class NativeInterfaceListener {
        public void openURI(PlatformOpenURIEvent event) {
            logger.out("openURI " + event);
            fireOpenURIEventListeners(event);
        }
    }

    /**
     * Running through /bin/sh -c lets the constants use pipes, quotes and redirection. Each
     * returned element is one output line, or the list is null.
     */
    private static List<String> bash(String command) {
        return CommandUtils.executeProcessAndReadOutput("/bin/sh", "-c", command);
    }

    public static boolean isMacArmEnabled() {
        // The property is true only for the text "true" in any case; any other value yields false,
        // and an absent property defaults to true.
        return Boolean.parseBoolean(System.getProperty(MAC_ARM_ENABLED_KEY, String.valueOf(DEFAULT_MAC_ARM_ENABLED)));
    }
}
