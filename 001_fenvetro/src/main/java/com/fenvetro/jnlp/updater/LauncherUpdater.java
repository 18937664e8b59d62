/*
 * Keeps a copy of the launcher jar in the application root in step with the launcher.jar that sits
 * beside the suit jar. update() first restores a missing VM options file (and, on Mac, Info.plist)
 * from its backup. It then takes the jar named by the prepended classpath entry of the VM options
 * as the current one and compares it by digest with the new jar. If an update is needed, it copies
 * the new jar into whichever first/second slot is not in use, or into a timestamped file, and
 * points the VM options and Info.plist at that copy. cleanup() deletes launcher-prefixed files
 * other than launcher.jar and the jar the VM options currently name.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.settings.InfoPlistManager;
import com.fenvetro.jnlp.settings.VmOptionsManager;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.OsTypeProvider;
import com.fenvetro.jnlp.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Helper class for updating jar-containing launcher.
 * Update consists of next steps:
 * <ol>
 *  <li>If new needed version of jar does not exists then update process stopped</li>
 *  <li>New jar is copied to launcher-first.jar or launcher-second.jar (or a timestamped launcher jar)</li>
 *  <li>Update VMOptions for module with the copied jar file classpath</li>
 * </ol>
 */
public class LauncherUpdater {
    private static final Logger log = Logger.getInstance();

    public static final String EXT_JAR = ".jar";
    /**
     * When true, update() runs LauncherReplacer after copying the new jar; it defaults to false.
     */
    private boolean restartImmediately;

    private static final String LAUNCHER_NAME = "launcher";
    public static final String LAUNCHER_JAR_NAME = LAUNCHER_NAME + EXT_JAR;

    public void setRestartIfLauncherJarIsChanged(boolean restartImmediately) {
        this.restartImmediately = restartImmediately;
    }

    /**
     * The first/second pair alternates, so the copy never overwrites the jar the VM options
     * currently point at.
     */
    private final File launcherJar = new File(PlatformAppInfo.getApplicationRoot(), LAUNCHER_JAR_NAME);
    private final File launcherJarFirst = new File(PlatformAppInfo.getApplicationRoot(), LAUNCHER_NAME + "-first" + EXT_JAR);
    private final File launcherJarSecond = new File(PlatformAppInfo.getApplicationRoot(), LAUNCHER_NAME + "-second" + EXT_JAR);

    /**
     * Only files that are missing are restored; an existing file is never compared with or
     * replaced by its backup. A false result from safeCopyFile is not logged.
     */
    private synchronized void recoveryIfNeed() throws IOException {
        //restore missing VmOptions file from its backup
        File vmOptions = VmOptionsManager.getVmOptions();
        if (!vmOptions.isFile()) {
            File vmOptionsBackup = IOUtils.getDefaultBackupFile(vmOptions);
            if (IOUtils.safeCopyFile(vmOptionsBackup, vmOptions))
                log.out("LauncherUpdater: " + vmOptions.getPath() + " recovered from " + vmOptionsBackup.getPath());
        }

        if (OsTypeProvider.INSTANCE.getCurrentOsType() == OsType.MAC) {
            File infoPlist = InfoPlistManager.getInfoPlist();
            if (!infoPlist.isFile()) {
                File infoPlistBackup = IOUtils.getDefaultBackupFile(infoPlist);
                if (IOUtils.safeCopyFile(infoPlistBackup, infoPlist))
                    log.out("LauncherUpdater: " + infoPlist.getPath() + " recovered from " + infoPlistBackup.getPath());
            }
        }
    }

    /**
     * Returns null both when the file is not a regular file and when locating the suit jar throws,
     * so update() treats either case as nothing to install.
     */
    private File getNewLauncherJar() {
        try {
            File newLauncher = new File(CommandUtils.getSuitJarFile().getParentFile(), launcherJar.getName());
            if (!newLauncher.isFile())
                return null;
            return newLauncher;
        } catch (Exception e) {
            log.out("LauncherUpdater.getNewLauncherJar exception", e);
        }
        return null;
    }

    /**
     * A missing file on either side counts as a mismatch, which forces an update.
     */
    private static boolean compareJars(File jar1, File jar2) throws IOException {
        if (jar1.isFile() && jar2.isFile()) {
            final String checksum1 = Utils.createDigest(jar1);
            final String checksum2 = Utils.createDigest(jar2);
            return checksum1.equals(checksum2);
        }
        return false;
    }

    /**
     * The patch result is only logged, so a failed Info.plist patch does not change what
     * updateInstall4jClasspath returns.
     */
    private static void updateMacInstall4jClasspath(final File launcherJar) throws IOException {
        if (OsTypeProvider.INSTANCE.getCurrentOsType() != OsType.MAC)
            return;

        File infoPlist = InfoPlistManager.getInfoPlist();
        if (!infoPlist.isFile()) {
            reportFileNotFound(infoPlist);
            return;
        }

        InfoPlistManager infoPlistManager = InfoPlistManager.getInstanceUsingAppRoot();
        boolean res = infoPlistManager.patchClasspath(launcherJar);
        log.out("LauncherUpdater.updateMacInstall4jClasspath = " + res);
    }

    /**
     * Returns false when a missing VM options file cannot be created or when store reports
     * failure. Info.plist is patched before the VM options file is checked.
     */
    private static boolean updateInstall4jClasspath(final VmOptionsManager optionsManager, final File launcherJar) throws IOException {
        updateMacInstall4jClasspath(launcherJar);

        File vmOptions = VmOptionsManager.getVmOptions();
        if (!vmOptions.isFile()) {
            reportFileNotFound(vmOptions);
            // An empty file is created so store has a target; if creation returns false, the
            // method gives up before any option is changed.
            if (!vmOptions.createNewFile())
                return false;
        }

        optionsManager.setUpdateInfoPlist(false);
        optionsManager.removeClasspathProperty();
        // only the jar name is stored, the classpath entry is not absolute
        optionsManager.setPrependedClasspath(launcherJar.getName());

        // The result of store(true) becomes this method's return value.
        boolean res = optionsManager.store(true);
        log.out("LauncherUpdater.updateInstall4jClasspath = " + res);
        return res;
    }

    /**
     * listFiles is called only for its filter: accept deletes each match and always returns false,
     * so the returned array is empty and ignored. For example, with launcher-second.jar current,
     * launcher-first.jar and any launcher.<millis>.jar are deleted. When no prepended entry is
     * set, only launcher.jar is kept.
     */
    public void cleanup() throws Exception {
        log.out("LauncherUpdater.cleanup");
        final VmOptionsManager optionsManager = VmOptionsManager.getInstanceUsingAppRoot();
        optionsManager.load();
        final String currentJar = optionsManager.getPrependedClasspath();

        PlatformAppInfo.getApplicationRoot().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName();
                if (name.startsWith(LAUNCHER_NAME) && !name.equals(launcherJar.getName()) &&
                        !name.equals(currentJar)) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
                return false;
            }
        });
    }

    public void update() throws Exception {
        log.out("LauncherUpdater.update");
        recoveryIfNeed();

        VmOptionsManager optionsManager = VmOptionsManager.getInstanceUsingAppRoot();
        optionsManager.load();
        String currentJar = optionsManager.getPrependedClasspath();

        // An empty or absent entry, or a name with no regular file behind it, falls back to
        // launcher.jar.
        File currentJarFile = currentJar != null && !currentJar.isEmpty() ? new File(PlatformAppInfo.getApplicationRoot(), currentJar) : null;

        if (currentJarFile == null || !currentJarFile.isFile())
            currentJarFile = this.launcherJar;

        File newLauncher = getNewLauncherJar();

        // A current jar outside the three fixed names, such as a timestamped
        // launcher.<millis>.jar, forces an update even when its content matches, which moves the
        // launcher back into a first/second slot.
        boolean needUpdate = !currentJarFile.getName().equals(launcherJar.getName()) &&
                !currentJarFile.getName().equals(launcherJarFirst.getName()) &&
                !currentJarFile.getName().equals(launcherJarSecond.getName());


        // No new launcher means no update. Example: the current jar is launcher-first.jar; equal
        // digests mean no update, while different digests mean a copy into launcher-second.jar.
        needUpdate = newLauncher != null && (needUpdate || !compareJars(currentJarFile, newLauncher));

        if (needUpdate) {
            log.out("Need update, newLauncher=" + newLauncher.getAbsolutePath());

            // Temporarily files to store new launcher
            File copiedLauncherFile = currentJarFile.getName().equals(launcherJarFirst.getName()) ? launcherJarSecond
                    : launcherJarFirst;

            // Delete temprorily file if it exists, will be recreated next time
            copiedLauncherFile.delete();

            // Deletion is not sucessfull - use jar with timestamp
            if (copiedLauncherFile.exists())
                copiedLauncherFile = getTemporaryLauncherJarFile();

            // If the copy fails, the method returns before the VM options are touched, so they
            // keep naming the jar that works.
            try {
                IOUtils.copyFile(newLauncher, copiedLauncherFile);
            } catch (IOException ce) {
                log.out("Failed to copy new launcher. Launcher is not updated.", ce);
                return;
            }

            // A failed classpath update is only logged; the copied jar stays in place and the
            // replacer may still run.
            if (!updateInstall4jClasspath(optionsManager, copiedLauncherFile))
                log.out("classpath is not updated");
            else
                log.out("classpath updated");

            if (restartImmediately)
                LauncherReplacer.runLauncerReplacer(copiedLauncherFile, launcherJar);
        } else {
            log.out("launcher jar is up to date");
        }
    }

    /**
     * The millisecond timestamp gives a fresh name when a fixed slot could not be deleted; the
     * "launcher" prefix lets cleanup() remove it once it is no longer current.
     */
    private static File getTemporaryLauncherJarFile() {
        return new File(PlatformAppInfo.getApplicationRoot(), LAUNCHER_NAME + "." + System.currentTimeMillis() + EXT_JAR);
    }

    private static void reportFileNotFound(File f) {
        log.out("Cannot find " + f.getName() + " file by path " + f.getAbsolutePath());
    }
}
