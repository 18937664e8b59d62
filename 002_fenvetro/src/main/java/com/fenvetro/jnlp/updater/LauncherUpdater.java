/*
 * Installs a newer launcher jar found next to the suit jar. It copies that jar into the
 * application root under an alternating name and points the prepended classpath at the copy.
 * update first restores missing vmoptions and, on macOS, Info.plist from their backups. It then
 * reads the current prepended jar from vmoptions and decides by name and digest whether a copy is
 * needed. The copy goes to whichever fixed launcher name is not in use, and Info.plist and
 * vmoptions are patched to name it. cleanup later deletes launcher files that are neither
 * launcher.jar nor the jar vmoptions now names.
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
 * new launcher.jar ---> new launcher-*.jar
 * launcher-*.jar -> prepended to classpath in vmoptions
 */
public class LauncherUpdater {
    private static final Logger log = Logger.getInstance();

    public static final String EXT_JAR = ".jar";

    // if restartImmediately = false the update will take effect after next launching
    // else the actual launcher will be changed immediately in the actual application session
    private boolean restartImmediately;

    /**
     * Only update reads this flag: when true, LauncherReplacer.runLauncerReplacer is called with
     * the fresh copy and launcher.jar after the classpath step.
     */
    public void setRestartIfLauncherJarIsChanged(boolean restartImmediately) {
        this.restartImmediately = restartImmediately;
    }

    private static final String LAUNCHER_NAME = "launcher";
    public static final String LAUNCHER_JAR_NAME = LAUNCHER_NAME + EXT_JAR;
    /**
     * All three launcher files sit directly in the application root. launcher.jar is the fallback
     * when vmoptions names no existing jar, and the first/second pair is used in turn so the jar
     * currently named on the classpath is never the copy target.
     */
    private final File launcherJar = new File(PlatformAppInfo.getApplicationRoot(), LAUNCHER_JAR_NAME);
    private final File launcherJarFirst = new File(PlatformAppInfo.getApplicationRoot(), "launcher-first" + EXT_JAR);
    private final File launcherJarSecond = new File(PlatformAppInfo.getApplicationRoot(), "launcher-second" + EXT_JAR);

    private static final File VM_PROPS_FILE = VmOptionsManager.VM_OPTIONS;
    private static final File VM_PROPS_FILE_BAK = VmOptionsManager.VM_OPTIONS_BACKUP;
    private static final File INFO_PLIST_FILE = InfoPlistManager.INFO_PLIST;
    private static final File INFO_PLIST_FILE_BAK = InfoPlistManager.INFO_PLIST_BACKUP;

    /**
     * Restores a configuration file from its backup only when the file itself is missing; an
     * existing file is left as it is. The Info.plist check runs on macOS only.
     */
    private synchronized void recoveryIfNeed() throws IOException {
        if (!VM_PROPS_FILE.isFile()) {
            if (IOUtils.safeCopyFile(VM_PROPS_FILE_BAK, VM_PROPS_FILE)) {
                log.out("vmoptoins file recovered from backup");
            }
        }
        if (OsTypeProvider.INSTANCE.getCurrentOsType() == OsType.MAC) {
            if (!INFO_PLIST_FILE.isFile()) {
                if (IOUtils.safeCopyFile(INFO_PLIST_FILE_BAK, INFO_PLIST_FILE)) {
                    log.out("Info.plist file recovered from backup");
                }
            }
        }
    }

    /**
     * Looks for launcher.jar in the folder holding the suit jar. A missing file, or any exception
     * while locating it, yields null, which update treats as nothing to install.
     */
    private File getNewLauncherJar() {
        try {
            File newLauncher = new File(CommandUtils.getSuitJarFile().getParentFile(), launcherJar.getName());
            if (!newLauncher.isFile()) {
                return null;
            }
            return newLauncher;
        } catch (Exception e) {
            log.out("LauncherUpdater.getNewLauncherJar exception", e);
            return null;
        }
    }

    /**
     * True only when both files exist and their digests match, so a missing current jar makes the
     * pair count as different and leads to a copy.
     */
    private static boolean compareJars(File jar1, File jar2) throws IOException {
        return jar1.isFile() && jar2.isFile() && Utils.createDigest(jar1).equals(Utils.createDigest(jar2));
    }

    /**
     * On macOS only, rewrites the Info.plist classpath to the given jar; a missing Info.plist is
     * logged and skipped instead of failing the update.
     */
    private static void updateMacInstall4jClasspath(File launcherJar) throws IOException {
        if (OsTypeProvider.INSTANCE.getCurrentOsType() != OsType.MAC) {
            return;
        }
        if (!INFO_PLIST_FILE.isFile()) {
            reportFileNotFound(INFO_PLIST_FILE);
            return;
        }
        InfoPlistManager infoPlistManager = InfoPlistManager.getInstanceUsingAppRoot();
        boolean res = infoPlistManager.patchClasspath(launcherJar);
        log.out("LauncherUpdater.updateMacInstall4jClasspath = " + res);
    }

    /**
     * Patches Info.plist before vmoptions, so a false return for a vmoptions file that could not
     * be created comes after Info.plist has already been changed. Only the file name is stored as
     * the prepended classpath, and update later resolves that name against the application root.
     */
    private static boolean updateInstall4jClasspath(VmOptionsManager optionsManager, File launcherJar) throws IOException {
        updateMacInstall4jClasspath(launcherJar);
        if (!VM_PROPS_FILE.isFile()) {
            reportFileNotFound(VM_PROPS_FILE);
            if (!VM_PROPS_FILE.createNewFile()) {
                return false;
            }
        }
        optionsManager.setUpdateInfoPlist(false);
        // The classpath property is removed in favour of the prepended entry, and the boolean from
        // store(true) becomes this method's result.
        optionsManager.removeClasspathProperty();
        optionsManager.setPrependedClasspath(launcherJar.getName());
        boolean res = optionsManager.store(true);
        log.out("LauncherUpdater.updateInstall4jClasspath = " + res);
        return res;
    }

    /**
     * Keeps the jar named by vmoptions, so it must run against the same vmoptions that update
     * wrote. Example: with vmoptions naming launcher-second.jar, launcher-first.jar and
     * launcher.1234.jar are deleted, while launcher.jar and launcher-second.jar stay.
     */
    public void cleanup() throws Exception {
        log.out("LauncherUpdater.cleanup");
        VmOptionsManager optionsManager = VmOptionsManager.getInstanceUsingAppRoot();
        optionsManager.load();
        final String currentJar = optionsManager.getPrependedClasspath();
        // listFiles is used only to visit every entry in the root. The filter deletes matching
        // files as a side effect and returns false, so the returned array is empty and ignored.
        // Any name starting with launcher matches, not only jars.
        PlatformAppInfo.getApplicationRoot().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName();
                if (name.startsWith(LAUNCHER_NAME) && !name.equals(launcherJar.getName()) && !name.equals(currentJar)) {
                    file.delete();
                }
                return false;
            }
        });
    }

    public void update() throws Exception {
        log.out("LauncherUpdater.update");
        // Recovery runs before load, so vmoptions is read from the restored copy when the main
        // file was missing.
        recoveryIfNeed();

        VmOptionsManager optionsManager = VmOptionsManager.getInstanceUsingAppRoot();
        optionsManager.load();
        String currentJar = optionsManager.getPrependedClasspath();
        // A null or empty prepended entry, or one naming a file that no longer exists, falls back
        // to launcher.jar as the jar in use.
        File currentJarFile = currentJar == null || currentJar.isEmpty() ? null : new File(PlatformAppInfo.getApplicationRoot(), currentJar);
        if (currentJarFile == null || !currentJarFile.isFile()) {
            currentJarFile = launcherJar;
        }

        File newLauncher = getNewLauncherJar();

        // compare digests of old/new launcher jars
        boolean needUpdate = !currentJarFile.getName().equals(launcherJar.getName()) && !currentJarFile.getName().equals(launcherJarFirst.getName()) && !currentJarFile.getName().equals(launcherJarSecond.getName());
        // A current jar outside the three fixed names, such as a timestamped copy, forces an
        // update whenever a new launcher exists. For the fixed names, a copy is made only when the
        // digests differ. Example: current launcher-first.jar and a new launcher.jar with another
        // digest gives true; no new launcher always gives false.
        needUpdate = newLauncher != null && (needUpdate || !compareJars(currentJarFile, newLauncher));

        if (needUpdate) {
            log.out("Need update, newLauncher=" + newLauncher.getAbsolutePath());

            // create new launcher jar
            File copiedLauncherFile;
            // The current launcher-first.jar leads to writing launcher-second.jar; any other
            // current jar leads to writing launcher-first.jar.
            if (currentJarFile.getName().equals(launcherJarFirst.getName())) {
                copiedLauncherFile = launcherJarSecond;
            } else {
                copiedLauncherFile = launcherJarFirst;
            }
            // The stale target is deleted first. If it still exists afterwards, a name built from
            // the current millisecond time is used, and such a name forces the next update because
            // it is not one of the fixed names.
            copiedLauncherFile.delete();
            if (copiedLauncherFile.exists()) {
                // the old file cannot be removed, use a unique name instead
                copiedLauncherFile = getTemporaryLauncherJarFile();
            }

            // A failed copy returns before any classpath change, so vmoptions keeps naming the old
            // jar.
            try {
                IOUtils.copyFile(newLauncher, copiedLauncherFile);
            } catch (IOException ex) {
                log.out("Failed to copy new launcher. Launcher is not updated.", ex);
                return;
            }

            // update classpath in vmoptions and Info.plist files
            if (!updateInstall4jClasspath(optionsManager, copiedLauncherFile)) {
                log.out("classpath is not updated");
            } else {
                log.out("classpath updated");
            }

            // This step runs even when the classpath update reported failure.
            if (restartImmediately) {
                LauncherReplacer.runLauncerReplacer(copiedLauncherFile, launcherJar);
            }
        } else {
            log.out("launcher jar is up to date");
        }
    }

    /**
     * Produces launcher.<millis>.jar in the application root; two calls within the same
     * millisecond give the same name.
     */
    private static File getTemporaryLauncherJarFile() {
        return new File(PlatformAppInfo.getApplicationRoot(), LAUNCHER_NAME + "." + System.currentTimeMillis() + EXT_JAR);
    }

    private static void reportFileNotFound(File f) {
        log.out("Cannot find " + f.getName() + " file by path " + f.getAbsolutePath());
    }
}
