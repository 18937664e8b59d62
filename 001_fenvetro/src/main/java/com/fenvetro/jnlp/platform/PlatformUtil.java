/*
 * Static helpers for installation and startup: localized dialog texts, installer domain setup,
 * vmoptions patching and background cleanup of old temporary files. patchSchwabVMOptionsFile
 * locates its file through PlatformAppInfo, so it depends on that class's root and module.
 * startTaskRemoveTmpFiles hands the cleanup to a new thread and returns at once.
 */
package com.fenvetro.jnlp.platform;

import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.settings.VmOptionsManager;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.Utils;
import com.fenvetro.suit.DomainType;
import com.fenvetro.suit.SuitStartupManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Calendar;

/**
 * Platform-dependent utils
 */
public class PlatformUtil {
    public static final String TITLE_INCOMPATIBLE_JAVA_VERSION = Utils.getString_u("suit.jnlp.platform.PlatformUtil.TitleIncompatibleJavaVersion", "Incompatibility issue");
    static final String FEW_COPIES_UNDER_USER_MESSAGE = Utils.getString_u("suit.jnlp.platform.PlatformUtil.FewCopiesUnderUserMessage", "To proceed with update, close all running instances of thinkorswim.");
    static final String OPTION_RETRY = Utils.getString_u("suit.jnlp.platform.PlatformUtil.Retry", "Retry");
    static final String OPTION_CANCEL = Utils.getString_u("suit.jnlp.platform.PlatformUtil.Cancel", "Cancel");
    static final String OPTION_CLOSE_AUTOMATICALLY = Utils.getString_u("suit.jnlp.platform.PlatformUtil.CloseAutomatically", "Close automatically");

    static final String FEW_COPIES_UNDER_ADMIN_MESSAGE = Utils.getString_u("suit.jnlp.platform.PlatformUtil.FewCopiesUnderAdminMessage", "To proceed with update, close all running instances of thinkorswim.");
    static final String FEW_COPIES_CLOSE_FAIL_MESSAGE = Utils.getString_u("suit.jnlp.platform.PlatformUtil.FewCopiesCloseFailMessage", "thinkorswim cannot close other instances now.\nPlease close them manually and restart the application.\nIf thinkorswim is not responding, restart your computer.");

    public static final String JRE_VERSION_FULL_STRING = "11.0.10";
    public static final String MAC_ARM64_JRE_VERSION = "11.0.10";
    public static final String JDK_UTIL_JAR_VERSION_PROPERTY_NAME = "jdk.util.jar.version";
    public static final String CLIENT_TIMEZONE_PROPERTY_NAME = "TimeDef.timeZone";

    /**
     * Derived from JRE_VERSION_FULL_STRING through Platform.getMajorVersion, so changing the full
     * version string also changes this minimum.
     */
    public static final int JAVA_MIN_VERSION_FOR_CLIENTS = Platform.getMajorVersion(JRE_VERSION_FULL_STRING);
    public static final String X_PARAM = "X";
    public static final String XSKIP_ROLLBACK = "XskipRollback";

    static final int WAIT_FOR_DIE_MILLIS = 1000;


    private static final String[] TMP_FILE_PREFIXES = new String[]{"+jxf", "+~jf"};
    private static final String TMP_FILE_SUFFIX = ".tmp";

    private PlatformUtil() {
    }

    public static void setInstallerDomainAndLanguage(String installerDomain, String language) {
        SuitStartupManager ssm = new SuitStartupManager();
        ssm.setInstallerDomainTypeAndLanguage(installerDomain, language);
    }

    /**
     * Runs only for domains whose DomainType reports isSchwabDomain. The admin module gets the
     * workforce authentication flag and other modules get the oauth flag. Two further properties
     * are set, and the file is stored. An IOException during load or store is logged and
     * processing continues.
     */
    public static void patchSchwabVMOptionsFile(String installerDomain) {
        DomainType domainType = SuitStartupManager.getDomainTypeBySuffix(installerDomain);
        if (domainType.isSchwabDomain()) {
            File vmOptionsFile = PlatformAppInfo.getApplicationFile(PlatformAppInfo.getApplicationRoot(), ".vmoptions");
            VmOptionsManager vmOptionsManager = new VmOptionsManager(vmOptionsFile);
            try {
                vmOptionsManager.load();
                String oauthEnabledKey = PlatformAppInfo.getModule() == UIModule.ADMINGUI
                        ? "application.workforceauth.enabled"
                        : "application.oauth.enabled";
                vmOptionsManager.setBooleanProperty(oauthEnabledKey, true);
                vmOptionsManager.setEnumProperty(JDK_UTIL_JAR_VERSION_PROPERTY_NAME, "10");
                vmOptionsManager.setEnumProperty(CLIENT_TIMEZONE_PROPERTY_NAME, "America/New_York");
                vmOptionsManager.store(false);
            } catch (IOException e) {
                Logger.getInstance().out("Failed to patch vmoptions file, continue processing", e);
            }
        }
    }

    /**
     * The thread is first built with the class name, then renamed with a time suffix, so
     * concurrent runs carry distinct names in logs.
     */
    static void startTaskRemoveTmpFiles() {
        Thread removeTmFilesThread = new Thread(
                new Runnable() {
                    public void run() {
                        removeTmpFiles();
                    }
                },
                PlatformUtil.class.getName());

        removeTmFilesThread.setName("removeTmpFiles-" + Utils.getTimeSuffix());
        removeTmFilesThread.start();
    }

    /**
     * Deletes regular files in java.io.tmpdir last modified at least two months ago whose
     * lowercased name ends with ".tmp" and starts with one of TMP_FILE_PREFIXES. It logs how many
     * were removed and the sizes of removed and remaining files.
     */
    private static void removeTmpFiles() {
        long startMillis = System.currentTimeMillis();
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        Logger logger = Logger.getInstance();
        final Calendar calendar = Calendar.getInstance();
        // Cutoff is now minus two months. The filter rejects any file modified after it, including
        // future timestamps.
        calendar.add(Calendar.MONTH, -2);

        if (tmpDir.exists() && tmpDir.isDirectory()) {
            File[] files = tmpDir.listFiles(
                    new FileFilter() {
                        public boolean accept(File file) {
                            if (!file.isFile())
                                return false;
                            if (file.lastModified() - calendar.getTimeInMillis() > 0)
                                return false; // file changed recently or in future
                            String name = file.getName().toLowerCase();

                            if (name.endsWith(TMP_FILE_SUFFIX)) {
                                for (String prefix : TMP_FILE_PREFIXES)
                                    if (name.startsWith(prefix))
                                        return true;
                            }
                            return false;
                        }
                    }
            );

            // listFiles returns null when the directory cannot be read, which is reported the same
            // as finding no files.
            if (files != null && files.length > 0) {
                int removed = 0;
                long leftSize = 0;
                long removedSize = 0;
                logger.out("removeTmpFiles: Found " + files.length + " files to remove.");

                for (File file : files) {
                    // The size is read before deletion, since a deleted file reports length 0.
                    // Files that fail to delete add their size to leftSize.
                    long fileSize = file.length();

                    if (file.delete()) {
                        removedSize += fileSize;
                        removed++;
                    } else {
                        leftSize += fileSize;
                    }
                }
                // Integer division truncates to whole kilobytes: 1500 bytes is logged as 1Kb and
                // 1000 bytes as 0Kb.
                removedSize /= 1024;
                leftSize /= 1024;
                logger.out("removeTmpFiles: Removed " + removed + " of " + files.length + " (removed: " + removedSize + "Kb, left: " + leftSize + "Kb) in " + (System.currentTimeMillis() - startMillis) + "ms.");
            } else {
                logger.out("removeTmpFiles: no files to cleanup, complete in " + (System.currentTimeMillis() - startMillis) + "ms.");
            }

        } else {
            logger.out("removeTmpFiles: tmp dir is not a dir: " + tmpDir.getAbsolutePath());
        }
    }
}
