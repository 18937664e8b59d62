/*
 * Holds constants shared by the platform code (required Java version parts, dialog messages and
 * option labels, a wait interval) plus two helpers. One passes an installer domain to a new
 * SuitStartupManager. The other, startTaskRemoveTmpFiles, runs removeTmpFiles on a background
 * thread. That method deletes files in the Java temp directory that are at least two months old
 * and whose lower-cased names start with a listed prefix and end in .tmp, then logs counts, sizes
 * in Kb and elapsed milliseconds.
 */
package com.fenvetro.jnlp.platform;

import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.Utils;
import com.fenvetro.suit.SuitStartupManager;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;

@SuppressWarnings("UnusedDeclaration")
public class PlatformUtil {

    /**
     * The major version "8" and update "11" repeat the numbers written into
     * MANUALLY_UPDATE_MESSAGE, so both must change together.
     */
    static final String JRE_REQ = "8";
    static final String JRE_UPDATE_REQ = "11";
    public static final String MANUALLY_UPDATE_MESSAGE = "Oracle JRE 8 update 11 or later is required to run" +
            " application.\nPlease manually update java and ensure it is the first " +
            "Java available in your system path.";
    public static final String TITLE_INCOMPATIBLE_JAVA_VERSION = "Incompatibility issue";
    public static final String PROPERTY_SKIP_BACKUP = "jreupdater.skipBackup";

    /**
     * Regex pattern for the required java version (1.8.x_xx).
     */
    static final String REGEX_JAVA_VERSION_REQ_OR_LATER = "^1.(?:[8-]).\\d+_\\d+$";
    public static final String X_PARAM = "X";
    /**
     * Resolves to "XskipRollback".
     */
    public static final String XSKIP_ROLLBACK = X_PARAM + "skipRollback";

    public static final int JAVA_VERSION_7 = 7;

    static final String FEW_COPIES_UNDER_USER_MESSAGE = "It looks like you are running some instances of " +
            "thinkorswim.\n" +
            "Please close other copies manually and click Retry.\n" +
            "If you do not see any windows try restart of your computer.";
    static final String OPTION_RETRY = "Retry";
    static final String OPTION_QUIT = "Quit";
    static final String OPTION_FORCE_CLOSE = "Force Close";

    static final String FEW_COPIES_UNDER_ADMIN_MESSAGE = "It looks like you are running some instances " +
            "of thinkorswim.\n" +
            "Please close other copies manually and click Retry or\n" +
            "click Force Close to proceed with update.";

    static final String FEW_COPIES_CLOSE_FAIL_MESSAGE = "Unfortunately other instances can't be closed by " +
            "thinkorswim.\n" +
            "Please close it manually and restart application.\n" +
            "If you do not see any windows try restart of your computer.";

    static final int WAIT_FOR_DIE_MILLIS = 1000;

    /**
     * Matched against lower-cased file names, so every prefix here must itself be lower case.
     */
    private static final String[] TMP_FILE_PREFIXES = {"+jxf", "+~jf"};
    private static final String TMP_FILE_SUFFIX = ".tmp";

    /**
     * Only static members, so no instances are made.
     */
    private PlatformUtil() {
    }

    /**
     * Each call builds a new SuitStartupManager, and this class keeps no reference to it.
     */
    public static void setInstallerDomain(String installerDomain) {
        SuitStartupManager ssm = new SuitStartupManager();
        ssm.setInstallerDomainType(installerDomain);
    }

    /**
     * Runs the cleanup off the caller's thread. The class-name thread name given to the
     * constructor is replaced by setName just below.
     */
    static void startTaskRemoveTmpFiles() {
        Thread removeTmFilesThread = new Thread(new Runnable() {
            @Override
            public void run() {
                removeTmpFiles();
            }
        }, PlatformUtil.class.getName());
        removeTmFilesThread.setName("removeTmpFiles-" + Utils.getTimeSuffix());
        removeTmFilesThread.start();
    }

    /**
     * Removes leftover java tmp files older than two months from the tmp directory
     */
    private static void removeTmpFiles() {
        final long startMillis = System.currentTimeMillis();
        final File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        Logger logger = Logger.getInstance();
        final Calendar calendar = Calendar.getInstance();
        // Calendar.add clamps the day of month: on April 30 the cutoff becomes February 28, or 29
        // in a leap year.
        calendar.add(Calendar.MONTH, -2);
        if (tmpDir.exists() && tmpDir.isDirectory()) {
            File[] files = tmpDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Only plain files are candidates; subdirectories are never entered.
                    if (!file.isFile()) {
                        return false;
                    }
                    // A positive difference means the file is newer than the cutoff and is
                    // skipped. A file modified exactly at the cutoff is kept as a candidate.
                    // File.lastModified returns 0 when it cannot be read, so such a file passes
                    // this test.
                    if (file.lastModified() - calendar.getTimeInMillis() > 0) {
                        return false;
                    }
                    // Lower-casing makes the match case-insensitive, e.g. "+JXF01.TMP" is
                    // accepted.
                    String name = file.getName().toLowerCase();
                    if (name.endsWith(TMP_FILE_SUFFIX)) {
                        for (String prefix : TMP_FILE_PREFIXES) {
                            if (name.startsWith(prefix)) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
            // listFiles returns null on an I/O error, which is logged the same as an empty result.
            if (files != null && files.length > 0) {
                int removed = 0;
                long leftSize = 0;
                long removedSize = 0;
                logger.out("removeTmpFiles: Found " + files.length + " files to remove.");
                for (File file : files) {
                    // Length is read before delete because a deleted file reports 0.
                    long fileSize = file.length();
                    if (file.delete()) {
                        removedSize += fileSize;
                        removed++;
                    } else {
                        leftSize += fileSize;
                    }
                }
                // Integer division truncates, so 1500 bytes is logged as 1 Kb.
                removedSize = removedSize / 1024;
                leftSize = leftSize / 1024;
                logger.out("removeTmpFiles: Removed " + removed + " of "
                        + files.length + " (removed: " + removedSize + "Kb, left: "
                        + leftSize + "Kb) in "
                        + (System.currentTimeMillis() - startMillis) + "ms.");
            } else {
                logger.out("removeTmpFiles: no files to cleanup, complete in "
                        + (System.currentTimeMillis() - startMillis) + "ms.");
            }
        } else {
            logger.out("removeTmpFiles: tmp dir is not a dir: " + tmpDir.getAbsolutePath());
        }
    }
}
