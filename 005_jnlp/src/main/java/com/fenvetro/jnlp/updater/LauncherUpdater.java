/*
 * Keeps launcher.jar in the working directory in step with the launcher.jar inside the current
 * suit version directory named by suit/index.xml. It uses launcher-tmp.jar as a staging copy and
 * launcher-bak.jar as a backup. update first restores missing files from backups. It then does one
 * of three things: stages a new jar and repoints launcher classpaths at it, swaps a differing
 * staged jar in through BackgroundUpdater, or cleans up when the two jars already match. The
 * shared mutex keeps recovery and the rename swap from interleaving.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.ApplicationLauncher;
import com.fenvetro.jnlp.settings.AppInfo;
import com.fenvetro.jnlp.settings.InfoPlistManager;
import com.fenvetro.jnlp.settings.LaxOptionsManager;
import com.fenvetro.jnlp.settings.VmOptionsManager;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.OsTypeProvider;
import com.fenvetro.jnlp.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * LauncherUpdater support for updating launcher.jar
 */
public class LauncherUpdater {

    private static final Logger log = Logger.getInstance();
    

    /**
     * Controls restarts in update. Above 0, a freshly staged jar triggers a restart. Above 1, the
     * swap also runs synchronously so its result can trigger a restart. At 0, update never
     * restarts.
     */
    int allowedRestartCount = 0;
    public int getAllowedRestartCount() {
        return allowedRestartCount;
    }

    public void setAllowedRestartCount(int allowedRestartCount) {
        this.allowedRestartCount = allowedRestartCount;
    }

    /**
     * Relative paths, so every file resolves against the process working directory.
     */
    private final File launcherJar = new File("launcher.jar");
    private final File launcherJarTmp = new File("launcher-tmp.jar");
    private final File launcherJarBak = new File("launcher-bak.jar");
    private final String suitModuleDir = "suit";
    private final File suitIndexFile = new File(suitModuleDir, "index.xml");
    private final File vmPropsFile = VmOptionsManager.VM_OPTIONS;
    private final File vmPropsFileBak = VmOptionsManager.VM_OPTIONS_BACKUP;
    private final File infoPlistFile = InfoPlistManager.INFO_PLIST;
    private final File infoPlistFileBak = InfoPlistManager.INFO_PLIST_BACKUP;
    private final File laxFile = LaxOptionsManager.LAX_OPTIONS;
    private final File laxFileBak = LaxOptionsManager.LAX_OPTIONS_BACKUP;
    

    /**
     * Guards recovery and the rename swap so launcher.jar cannot be restored from backup while
     * BackgroundUpdater is mid-rename.
     */
    private final Object mutex = new Object();

    /**
     * check launcher.jar
     * and if need recovery file from backups - do it
     */
    private void recoveryIfNeed() throws IOException {
        synchronized (mutex) {
            // Tries the backup first and then the staged jar; if neither copy succeeds the
            // launcher is lost and the caller gets an IOException.
            if (!launcherJar.isFile()) {
                if (IOUtils.safeCopyFile(launcherJarBak, launcherJar)) {
                    log.out(launcherJar.getName() + " recovered from backup");
                } else if (IOUtils.safeCopyFile(launcherJarTmp, launcherJar)) {
                    log.out(launcherJar.getName() + " recovered from " + launcherJarTmp.getName());
                } else
                    throw new IOException("Cannot recover " + launcherJar.getAbsolutePath());
            }

            // Unlike launcher.jar, a missing vmoptions file with no usable backup is tolerated
            // here; updateInstall4jClasspath later creates an empty one.
            if (!vmPropsFile.isFile()) {
                if (IOUtils.safeCopyFile(vmPropsFileBak, vmPropsFile)) {
                    log.out("vmoptoins file recovered from backup");
                }
            }
            
            // Info.plist is restored only on Mac and the lax file only when a lax module is
            // configured, the same conditions under which they are patched.
            if (OsType.MAC == OsTypeProvider.INSTANCE.getCurrentOsType()) {
                if (!infoPlistFile.isFile()) {
                    if (IOUtils.safeCopyFile(infoPlistFileBak, infoPlistFile)) {
                        log.out("Info.plist file recovered from backup");
                    } 
                }
            }
            
            if (AppInfo.LAX_MODULE != null) {
                if (!laxFile.isFile()) {
                    if (IOUtils.safeCopyFile(laxFileBak, laxFile)) {
                        log.out("lax file recovered from backup");
                    } 
                }
            }
        }
    }

    /**
     * return launcher.jar of the current suit version if exists
     */
    private File getNewLauncherJar() {
        // Any failure reading index.xml is logged and treated as no new launcher, so
        // isLauncherUptodate reports true and update does nothing.
        try {
            if (!suitIndexFile.isFile())
                return null;

            VersionInfo versionInfo = Utils.getVersionInfo(suitIndexFile);
            // For example, a current version of 1.4 resolves to suit/1.4/launcher.jar.
            File versionDir = new File(suitModuleDir, versionInfo.getCurrentVersion());
            if (!versionDir.isDirectory())
                return null;

            File newLauncher = new File(versionDir, launcherJar.getName());
            if (newLauncher.isFile())
                return newLauncher;
        } catch (Exception e) {
            log.out("LauncherUpdater.getNewLauncherJar exception", e);
        }
        return null;
    }

    /**
     * compare file contents
     */
    private boolean compareJars(File jar1, File jar2) throws IOException {
        // A missing file makes the result false rather than throwing; only existing files with
        // equal digests count as the same.
        return jar1.isFile() && jar2.isFile() && Utils.createDigest(jar1).equals(Utils.createDigest(jar2));
    }

    /**
     * Compare contents of current launcher and module version from index.xml
     */
    public boolean isLauncherUptodate() throws IOException {
        // Recovery runs first so the comparison sees a real launcher.jar; with no versioned
        // launcher there is nothing to update.
        recoveryIfNeed();
        File newLauncher = getNewLauncherJar();
        if (newLauncher == null) 
            return true;
        return compareJars(launcherJar, newLauncher) ; 
    }

    /**
     * Returns true when there is nothing to patch. A missing lax file aborts the update only under
     * the native launcher; otherwise it is logged and skipped.
     */
    private boolean updateLaxClasspath(File launcherJar) throws IOException {
        if (AppInfo.LAX_MODULE == null) {
            return true;
        }
        
        if (!laxFile.isFile()) {
            reportFileNotFound(laxFile);
            if (AppInfo.IS_NATIVE_LAUNCHER) {
                log.out("launcher.jar update canceled");
                return false;
            } 
            return true;
        }
        
        LaxOptionsManager laxManager = new LaxOptionsManager();
        boolean res = laxManager.patchClasspath(launcherJar);
        log.out("LauncherUpdater.updateLaxClasspath = " + res);
        return res;
    }  
    
    /**
     * Same decision rules as updateLaxClasspath, applied to Info.plist and only on Mac.
     */
    private boolean updateMacInstall4jClasspath(File launcherJar) throws IOException {
        if (OsType.MAC != OsTypeProvider.INSTANCE.getCurrentOsType()) {
            return true;
        }
        
        if (!infoPlistFile.isFile()) {
            reportFileNotFound(infoPlistFile);
            if (AppInfo.IS_NATIVE_LAUNCHER) {
                log.out("launcher.jar update canceled");
                return false;
            } 
            return true;
        }
        
        InfoPlistManager infoPlistManager = new InfoPlistManager();
        boolean res = infoPlistManager.patchClasspath(launcherJar);
        log.out("LauncherUpdater.updateMacInstall4jClasspath = " + res);
        return res;
    }

    /**
     * fix classpath in .lax, Info.plist and .vmoptions files
     */
    private boolean updateInstall4jClasspath(File launcherJar) throws IOException {
        // lax
        
        if (!updateLaxClasspath(launcherJar)) {
            return false;
        }

        // Info.plist
        if (!updateMacInstall4jClasspath(launcherJar)) {
            return false;
        }
        
        // vmoptions
        
        if (!vmPropsFile.isFile()) {
            // A missing vmoptions file is recreated empty so the manager can load and store it;
            // only a failed create stops the update.
            reportFileNotFound(vmPropsFile); 
            if (!vmPropsFile.createNewFile()) {
                return false;
            } 
        }
        
        // Info.plist and lax updates are switched off here because the two steps above already
        // patched those files.
        VmOptionsManager optionsManager = new VmOptionsManager();
        optionsManager.setUpdateInfoPlist(false);
        optionsManager.setUpdateLaxOptions(false);
        optionsManager.load();
        optionsManager.setClasspath(launcherJar.getName());
        // The method's result comes from the final store call.
        if (optionsManager.fix()) {
            optionsManager.store(true);
        }
        boolean res = optionsManager.store(true);
        log.out("LauncherUpdater.updateInstall4jClasspath = " + res);
        return res;
    }

    /**
     * remove temporary launcher jar
     */
    private void deleteLauncherTmp() throws IOException {
        log.out("LauncherUpdater.deleteLauncherTmp");
        // Classpaths are pointed back at launcher.jar before anything is deleted. The backups and
        // then the staged jar are removed only if each earlier step succeeded, so a failure leaves
        // launcher-tmp.jar available to recovery.
        if (updateInstall4jClasspath(launcherJar)) {
            if (IOUtils.deleteFiles(vmPropsFileBak, infoPlistFileBak, laxFileBak)) {
                boolean res = IOUtils.deleteFile(launcherJarTmp);
                log.out("launcherJarTmp.delete = " + res);
            }
        }
    }

    /**
     * Do cleanup - remove temporary jar
     */
    public void cleanUp() throws IOException {
        log.out("LauncherUpdater.cleanUp");
        // The staged jar is discarded only once launcher.jar has the same content, meaning a swap
        // has completed.
        if (compareJars(launcherJar, launcherJarTmp)) {
            deleteLauncherTmp();
        }
    }

    /**
     * update launcher.jar if need and fix classpath
     * @return true if need restart
     * @see com.fenvetro.jnlp.ApplicationLauncher#restartCurrentModule()
     */
    public boolean update() throws IOException {
        log.out("LauncherUpdater.update");
        recoveryIfNeed();
        boolean restart = false;

        // With no staged jar, the versioned launcher is copied to launcher-tmp.jar and classpaths
        // are repointed to it, so the next start can run from the staged jar.
        if (!launcherJarTmp.isFile()) {
            File newLauncher = getNewLauncherJar();
            log.out("newLauncher=" + newLauncher);
            if (newLauncher == null)
                return false;

            if (!IOUtils.safeCopyFile(newLauncher, launcherJarTmp))
                return false;
            log.out(launcherJarTmp + " created");

            if (!updateInstall4jClasspath(launcherJarTmp))
                return false;
            log.out("classpath updated");
            

            // For example, with allowedRestartCount 1 a staging run restarts, while a later swap
            // run works on a background thread and returns false.
            restart = allowedRestartCount > 0;

        } else if (!compareJars(launcherJar, launcherJarTmp)) {

            // A staged jar that differs from launcher.jar means a swap is pending. Classpaths stay
            // on the staged jar until BackgroundUpdater succeeds and repoints them to
            // launcher.jar.
            if (!updateInstall4jClasspath(launcherJarTmp))
                return false;
            log.out("classpath updated");
            
            BackgroundUpdater bu = new BackgroundUpdater();
            // Above 1, the swap runs on this thread so its outcome decides the restart; otherwise
            // it runs on a new thread and update returns false.
            if (allowedRestartCount > 1) {
                restart = bu.call();
            } else {
                new Thread(bu).start();
            }
        } else {
            // Staged and live jars already match, so only cleanup remains.
            cleanUp();
        }

        if (restart)
            ApplicationLauncher.restartCurrentModule();

        return restart;
    }

    /**
     * Repeatedly trying to replace the file launcher.jar
     */
    private class BackgroundUpdater implements Runnable {

        /**
         * The defaults give five attempts one second apart, with up to five seconds of sleeping
         * before giving up.
         */
        int attemptCount = 5;
        int attemptDelay = 1000;

        BackgroundUpdater() {
        }

        BackgroundUpdater(int attemptCount, int attemptDelay) {
            this.attemptCount = attemptCount;
            this.attemptDelay = attemptDelay;
        }

        public void run() {
            try {
                call();
            } catch (IOException e) {
                log.out("BackgroundUpdater exception", e);
            }
        }

        public Boolean call() throws IOException {
            // The swap works from a copy of the staged jar, which leaves launcher-tmp.jar itself
            // untouched.
            File ftmp = IOUtils.createTmpFile(launcherJar);
            IOUtils.copyFile(launcherJarTmp, ftmp);

            // The post-decrement test runs exactly attemptCount attempts for a positive count.
            // Each attempt holds the mutex so recovery cannot observe launcher.jar halfway through
            // the rename.
            while (attemptCount-- != 0) {
                synchronized (mutex) {
                    if (IOUtils.safeRenameFile(launcherJar, launcherJarBak, ftmp)) {
                        log.out(launcherJar + " updated");
                        // After a successful swap, classpaths move from the staged jar back to
                        // launcher.jar.
                        updateInstall4jClasspath(launcherJar);
                        return true;
                    }
                }
                
                try {
                    Thread.sleep(attemptDelay);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and stops retrying, falling through to the
                    // failure handling below.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            IOUtils.deleteFile(ftmp);

            // After a failed swap outside the native launcher, classpaths are repointed to
            // launcher.jar and the staged jar is dropped. Under the native launcher the staged jar
            // is kept, so the next update takes the swap branch again.
            if (!AppInfo.IS_NATIVE_LAUNCHER) {
                deleteLauncherTmp();
            }

            return false;
        }
    }
    
    private void reportFileNotFound(File f) {
        log.out("Cannot find " + f.getName() + " file by path " + f.getAbsolutePath());
    }

}
