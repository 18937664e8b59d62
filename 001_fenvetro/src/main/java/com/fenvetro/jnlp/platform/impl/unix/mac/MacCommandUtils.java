/*
 * Static helpers for macOS bundle and plug-in names and a one-time app icon replacement.
 * replaceAppIcon(Platform, String) proceeds only when the current version ranks below a fixed
 * threshold and an icon file exists whose length differs from an expected constant. It then swaps
 * in a classpath icon after keeping a backup, and re-creates the desktop symlink. The backup file
 * marks the replacement as done, so later calls change nothing.
 */
package com.fenvetro.jnlp.platform.impl.unix.mac;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.PlatformProtocol;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.VersionComparator;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;

public class MacCommandUtils {
    /**
     * Prefix "x" gives "x plugin_x86_64.plugin", the name used in the zip, the application root
     * and the link.
     */
    private static final String PLUGIN_DIRECTORY_NAME_TAIL = " plugin_x86_64.plugin";
    private static final String EXTENSION_APP = ".app";
    private static final String UNINSTALLER_POSTFIX = " Uninstaller";
    private static final String THINKORSWIM_APP_DIR = "thinkorswim" + EXTENSION_APP;
    private static final String DESKTOP_LINK_NAME = "thinkorswim";
    private static final String CLIENT_ICON_FILE_PATH = THINKORSWIM_APP_DIR + "/Contents/Resources/app.icns";
    private static final String CLIENT_ICON_RESOURCE_PATH = "com/fenvetro/tos/app/mac/client.icns";
    /**
     * An icon file of exactly this many bytes counts as already replaced.
     */
    private static final int CLIENT_ICON_FILE_LENGTH = 71143;
    private static final String THRESHOLD_APP_VERSION = "1979.2.0";    
    
    private MacCommandUtils() {}

    static String getPluginDirectoryName(PlatformProtocol protocol) {
        return protocol.getPrefix() + PLUGIN_DIRECTORY_NAME_TAIL;
    }

    public static File getAppFile(File appRoot) {
        return PlatformAppInfo.getApplicationFile(appRoot, EXTENSION_APP);
    }

    public static File getUninstallerAppFile(File appRoot) {
        return new File(appRoot, DESKTOP_LINK_NAME + UNINSTALLER_POSTFIX + EXTENSION_APP);
    }
    
    /**
     * True only when currentVersion ranks strictly before thresholdVersion; a comparison that
     * throws is logged and counts as not replaceable.
     */
    private static boolean isAppIconReplaceable(String currentVersion, String thresholdVersion) {
      final Comparator<String> comparator = VersionComparator.getComparator(String.class);
      try {
        final int result = comparator.compare(currentVersion, thresholdVersion);
        return (result < 0);
      } catch (Exception e) {
        Logger.getInstance().out(String.format("Cannot compare current version=%s with threshold version=%s",
            currentVersion, thresholdVersion), e);
      }
      return false;
    }  
        
    /**
     * Null when the icon is missing, is not a regular file, or locating it throws; callers then do
     * nothing.
     */
    private static File getAppIconFile() {
      final Logger logger = Logger.getInstance();
     
      try {
        final File file = new File(PlatformAppInfo.getApplicationRoot(), CLIENT_ICON_FILE_PATH);
        if (file.isFile()) {
          return file;
        } else {
          logger.out("App icon file is not available: " + file.getAbsolutePath());
        }
      } catch (Exception e) {
        logger.out("Cannot locate app icon file", e);
      }
      return null;
    }
    
    private static boolean isAppIconFileUpToDate(File iconFile) {
      final long length = iconFile.length();
      if (length == CLIENT_ICON_FILE_LENGTH) {
        Logger.getInstance().out("App icon is up-to-date: file length=" + CLIENT_ICON_FILE_LENGTH);
        return true;
      }
      return false;
    }
   
    /**
     * Each check stops before any file is touched; the desktop link is refreshed only after the
     * icon was actually replaced.
     */
    public static void replaceAppIcon(Platform platform, String currentVersion) {
        final Logger logger = Logger.getInstance();
        
        if ((currentVersion == null) || !isAppIconReplaceable(currentVersion, THRESHOLD_APP_VERSION)) {
          logger.out(String.format("App icon is up-to-date: currentVersion=%s, thresholdVersion=%s",
              currentVersion, THRESHOLD_APP_VERSION));                    
          return;
        }
        logger.out(String.format("App icon has to be updated: currentVersion=%s, thresholdVersion=%s",
                    currentVersion, THRESHOLD_APP_VERSION));

        final File iconFile = getAppIconFile();
        if ((iconFile == null) || isAppIconFileUpToDate(iconFile)) {
          return;
        }
      
        if (!replaceAppIcon(iconFile)) {
          return;
        }
        
        updateDesktopLink();
    }
    
    /**
     * An existing backup returns false untouched, which also keeps a second run from overwriting
     * the backup with the new icon.
     */
    private static boolean replaceAppIcon(File iconFile) {
      final Logger logger = Logger.getInstance();
            
      final File iconBackup = IOUtils.getDefaultBackupFile(iconFile);
      if (iconBackup.isFile()) {
        logger.out("App icon is already updated. No file is changed");
        return false;
      }
     
      try (InputStream resourceStream = MacCommandUtils.class.getClassLoader().getResourceAsStream(CLIENT_ICON_RESOURCE_PATH)) {
        if (resourceStream != null) {
          // Renaming the old icon to the backup before the copy leaves the catch block something
          // to restore.
          final boolean isRenamed = IOUtils.safeRenameFile(iconBackup, null, iconFile, true);
          if (isRenamed) {
            final Path appIconPath = iconFile.toPath();
            Files.copy(resourceStream, appIconPath, StandardCopyOption.REPLACE_EXISTING);
            logger.out("App icon is updated successfully");
            return true;
          } else {
            logger.out("Cannot rename app icon to backup. No file is changed");
            return false;
          }
        } else {
          logger.out("Cannot find app icon in resources. No file is updated");
          return false;
        }
      } catch (Exception ex) {
        logger.out("App icon replacement failed. Trying to recover", ex);
        // If the icon file has been renamed to backup then try to recover it
        try {
          // Recovery runs only if the rename happened; the swapped arguments move the backup back
          // onto the icon path.
          if (iconBackup.isFile()) {
            IOUtils.safeRenameFile(iconFile, null, iconBackup, false);
            logger.out("App icon is recovered successfully");
          }
        } catch (Exception e) {
          logger.out("Failed to recover app icon from backup", e);
        }
      }
      return false;
    }
    
    // Re-creates the desktop symlink if it points to the application bundle
    private static boolean updateDesktopLink() {
      final Logger logger = Logger.getInstance();
      
      try {
        // Anything at this path that is not a symlink, even a regular file, ends the method with
        // false.
        final Path linkPath = Paths.get(System.getProperty("user.home"), "Desktop", DESKTOP_LINK_NAME);
        if (!Files.isSymbolicLink(linkPath)) {
          logger.out("Desktop link is not found: " + linkPath);
          return false;
        }
          
        final Path appPath = PlatformAppInfo.getApplicationRoot().toPath().resolve(THINKORSWIM_APP_DIR);
        logger.out("Updating desktop link: linkPath=" + linkPath + "; appPath=" + appPath);
        
        final Path linkTargetPath = Files.readSymbolicLink(linkPath);
        // isSameFile compares actual files, so a differently written path still matches; a missing
        // target makes it throw, giving false.
        if (!Files.isSameFile(linkTargetPath, appPath)) {
          logger.out("Desktop link has different target and cannot be updated: " + linkTargetPath);
          return false;
        }
        
        Files.deleteIfExists(linkPath);
        Files.createSymbolicLink(linkPath, appPath);
        logger.out("Desktop link is updated successfully");
        return true;
      } catch (Exception e) {
        logger.out("Desktop link update failed", e);
      }
      return false;
    }
}
