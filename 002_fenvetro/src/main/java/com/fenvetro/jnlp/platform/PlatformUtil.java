/*
 * Holds user-facing message texts and Java version constants, and provides two static operations.
 * The first forwards an installer domain and language to a new SuitStartupManager. The second,
 * startTaskRemoveTmpFiles, starts a thread that scans the top level of java.io.tmpdir. There it
 * deletes regular files not modified for two calendar months whose lowercased names start with a
 * known prefix and end in .tmp, then logs how many were removed and their sizes. The class cannot
 * be instantiated and keeps no mutable state, so the calls need no particular order.
 */
package com.fenvetro.jnlp.platform;

import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.Utils;
import com.fenvetro.suit.SuitStartupManager;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;

/**
 * Utils, provided by platform.
 *
 */
public class PlatformUtil {

    /**
     * Contains one %s placeholder, so callers must format it with a version string before showing
     * it.
     */
    public static final String MANUALLY_UPDATE_MESSAGE = Utils.getString_u(
            "suit.jnlp.platform.PlatformUtil.ManuallyUpdateMessage",
            "Zulu OpenJDK %s or later is required to run application.\nPlease manually update java and ensure it is the first Java available in your system path."
    );
    public static final String TITLE_INCOMPATIBLE_JAVA_VERSION = Utils.getString_u(
            "suit.jnlp.platform.PlatformUtil.TitleIncompatibleJavaVersion",
            "Incompatibility issue"
    );

    /**
     * Package-private, so only classes in this package can read these prompt and dialog option
     * texts.
     */
    static final String FEW_COPIES_UNDER_USER_MESSAGE = Utils.getString_u(
            "suit.jnlp.platform.PlatformUtil.FewCopiesUnderUserMessage",
            "To proceed with update, close all running instances of thinkorswim."
    );
    static final String OPTION_RETRY = Utils.getString_u(
            "suit.jnlp.platform.PlatformUtil.Retry",
            "Retry"
    );
    static final String OPTION_CANCEL = Utils.getString_u(
            "suit.jnlp.platform.PlatformUtil.Cancel",
            "Cancel"
    );
    static final String OPTION_CLOSE_AUTOMATICALLY = Utils.getString_u(
            "suit.jnlp.platform.PlatformUtil.CloseAutomatically",
            "Close automatically"
    );
    static final String FEW_COPIES_UNDER_ADMIN_MESSAGE = Utils.getString_u(
            "suit.jnlp.platform.PlatformUtil.FewCopiesUnderAdminMessage",
            "To proceed with update, close all running instances of thinkorswim."
    );
    static final String FEW_COPIES_CLOSE_FAIL_MESSAGE = Utils.getString_u(
            "suit.jnlp.platform.PlatformUtil.FewCopiesCloseFailMessage",
            "thinkorswim cannot close other instances now.\nPlease close them manually and restart the application.\nIf thinkorswim is not responding, restart your computer."
    );

    /**
     * Minimal possible Java version, required by UserGUI
     */
    public static final int JAVA_MIN_VERSION_FOR_CLIENTS = 11;

    /**
     * The major part of this full version string equals JAVA_MIN_VERSION_FOR_CLIENTS.
     */
    public static final String JRE_VERSION_FULL_STRING = "11.0.10";

    public static final String X_PARAM = "X";

    /**
     * Evaluates to "XskipRollback", which is the X_PARAM prefix joined to the option name.
     */
    public static final String XSKIP_ROLLBACK = X_PARAM + "skipRollback";

    /**
     * Number of miliseconds to wait for a process to die
     */
    static final int WAIT_FOR_DIE_MILLIS = 1000;

    /**
     * File names are lowercased before matching, so these prefixes must be written in lower case.
     * Any name starting with either prefix and ending in TMP_FILE_SUFFIX is eligible for removal.
     */
    private static final String[] TMP_FILE_PREFIXES = {"+jxf", "+~jf"};
    private static final String TMP_FILE_SUFFIX = ".tmp";

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private PlatformUtil() {

    }


    /**
     * Sets installer-related parameters, such as domain and language
     */
    public static void setInstallerDomainAndLanguage(String installerDomain, String language) {
        // A fresh SuitStartupManager is created on each call, so this class keeps nothing between
        // calls.
        SuitStartupManager ssm = new SuitStartupManager();
        ssm.setInstallerDomainTypeAndLanguage(installerDomain, language);
    }


    /**
     * Returns at once while the scan and deletion run on a new thread, so callers get no result or
     * completion signal beyond the log output.
     */
    static void startTaskRemoveTmpFiles() {
        Thread removeTmFilesThread = new Thread(new Runnable() {
            @Override
            public void run() {
                removeTmpFiles();
            }
        }, PlatformUtil.class.getName());
        // Replaces the class-name thread name given in the constructor, adding a time suffix so
        // that each run's thread can be told apart.
        removeTmFilesThread.setName("removeTmpFiles-" + Utils.getTimeSuffix());
        removeTmFilesThread.start();
    }

    /**
     * Removes temporary files, if needed
     */
    private static void removeTmpFiles() {
        final long startMillis = System.currentTimeMillis();

        // Only direct children are listed, so subdirectories are never descended into.
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        Logger logger = Logger.getInstance();

        // we should remove tmp files not modified for 2 months
        Calendar calendar = Calendar.getInstance();
        // The cutoff is the current time moved back two calendar months, not a fixed number of
        // days.
        calendar.add(Calendar.MONTH, -2);

        if (tmpDir.exists() && tmpDir.isDirectory()) {
            File[] files = tmpDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (!file.isFile()) {
                        return false;
                    }
                    // skip files modified within the last two months
                    if (file.lastModified() - calendar.getTimeInMillis() > 0) {
                        return false;
                    }

                    // Lowercasing makes the suffix and prefix checks case-insensitive, so for
                    // example +JXF1.TMP also matches.
                    String name = file.getName().toLowerCase();

                    if (!name.endsWith(TMP_FILE_SUFFIX)) {
                        return false;
                    }

                    for (String pattern : TMP_FILE_PREFIXES) {
                        if (name.startsWith(pattern)) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            // listFiles returns null on an I/O error, which falls through to the no-files branch.
            if (files != null && files.length > 0) {
                int removed = 0;
                long leftSize = 0;
                long removedSize = 0;
                logger.out("removeTmpFiles: Found " + files.length + " files to remove.");
                for (File file : files) {
                    // The size is read before deleting, because a deleted file reports length 0.
                    // Failed deletions add to leftSize instead.
                    long fileSize = file.length();
                    if (file.delete()) {
                        removedSize += fileSize;
                        removed++;
                    } else {
                        leftSize += fileSize;
                    }
                }
                // Integer division truncates, so for example 1500 bytes logs as 1Kb and anything
                // under 1024 bytes logs as 0Kb.
                removedSize /= 1024;
                leftSize /= 1024;
                logger.out("removeTmpFiles: Removed " + removed + " of " + files.length + " (removed: " + removedSize + "Kb, left: " + leftSize + "Kb) in " + (System.currentTimeMillis() - startMillis) + "ms.");
            } else {
                logger.out("removeTmpFiles: no files to cleanup, complete in " + (System.currentTimeMillis() - startMillis) + "ms.");
            }
        } else {
            // Reached when tmpdir is missing or is not a directory; nothing is deleted in that
            // case.
            logger.out("removeTmpFiles: tmp dir is not a dir: " + tmpDir.getAbsolutePath());
        }
    }

}
