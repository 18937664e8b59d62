/*
 * Backs up and restores a module's .ini and .xml configuration files for one version directory
 * name. backUpFiles and getBackupDirectory use rootDir/backup/<versionDirName>_<millis>.
 * getBackupedFiles and restoreDefault read rootDir/backup/<versionDirName> exactly as given, so
 * they only find backups when the name already carries the underscore-and-millis suffix. Instances
 * are ordered and compared by their date alone. The date is parsed from the text after the first
 * underscore, or otherwise taken from the supplied last-modified time. The static restore copies
 * from any directory the caller names.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.utils.DateTimeUtils;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BackupFileProvider implements Comparable<BackupFileProvider> {
    private final static Logger log = Logger.getInstance();
    public final static String BACKUP_DIR = "backup";
    private final static Collection<String> EXTENSIONS = Arrays.asList("ini", "xml");
    private final static String BACKUP_DATE_DELIMITER = "_";
    /**
     * Accepts only regular files whose text after the last dot is ini or xml, ignoring case. For
     * example, App.XML passes, while readme and config.ini.bak do not.
     */
    private final static FileFilter BACKUP_FILE_FILTER = pathname -> {
        if (!pathname.isFile()) {
            return false;
        }
        String name = pathname.getName();
        int index = name.lastIndexOf('.');
        if (index == -1) {
            return false;
        }

        String extension = name.substring(index + 1);
        return EXTENSIONS.stream().anyMatch(extension::equalsIgnoreCase);
    };

    private final String versionDirName;
    private final Date versionDate;

    public BackupFileProvider(String versionDirName, long lastModifiedDate) {
        this.versionDirName = versionDirName;
        this.versionDate = initializeVersionDate(lastModifiedDate);
    }

    public List<File> getFilesToBackup(File directory) {
        // listFiles returns null when the path is not a readable directory; that case becomes an
        // empty list.
        File[] files = directory.listFiles(BACKUP_FILE_FILTER);
        return files == null ? Collections.emptyList() : Arrays.asList(files);
    }

    /**
     * Get files from backup directory.
     *
     * @param rootDir - backup files parent directory
     * @return Set of custom backup files for getBackupedFiles version
     */
    public Set<File> getBackupedFiles(File rootDir) {
        Set<File> result = new HashSet<>();

        File backupDir = new File(rootDir, BACKUP_DIR);
        File versionDir = new File(backupDir, versionDirName);
        if (!versionDir.isDirectory()) {
            return result;
        }

        File[] backupedFiles = versionDir.listFiles(BACKUP_FILE_FILTER);
        if (backupedFiles == null) {
            return result;
        }

        result.addAll(Arrays.asList(backupedFiles));
        return result;
    }

    /**
     * Creates the dated version directory if needed and throws a RuntimeException if it cannot.
     * Files already present in the target are left untouched, so repeating a call with the same
     * date copies only missing files. The first failed copy aborts the remaining files.
     */
    public void backUpFiles(File rootDir, List<File> filesToBackup) {
        File backupDir = new File(rootDir, BACKUP_DIR);
        File versionDir = new File(backupDir, versionDirName + BACKUP_DATE_DELIMITER + versionDate.getTime());
        if (!versionDir.isDirectory() && !versionDir.mkdirs()) {
            log.out(String.format("Failed to backup configuration files. Can't create destination directory %s.", versionDir));
            throw new RuntimeException(String.format("Can't create destination directory %s.", versionDir));
        }

        for (File file : filesToBackup) {
            File to = new File(versionDir, file.getName());
            if (to.isFile()) {
                log.debug(String.format("Backup configuration file %s already exists. Skip this file.", file));
                continue;
            }
            try {
                IOUtils.copyFile(file, to);
            } catch (IOException e) {
                log.out(String.format("Failed to backup configuration file %s", file), e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The same path that backUpFiles writes to, made absolute; the directory is not created here.
     */
    public String getBackupDirectory(File rootDir) {
        File backupDir = new File(rootDir, BACKUP_DIR);
        return new File(backupDir, versionDirName + BACKUP_DATE_DELIMITER + versionDate.getTime()).getAbsolutePath();
    }

    /**
     * Copies each file from the undated version directory to the same name in rootDir, continuing
     * past failures. Returns the first failure's message, or null when every copy succeeded or
     * nothing was found.
     */
    public String restoreDefault(File rootDir) {
        String status = null;
        Set<File> backupedFiles = getBackupedFiles(rootDir);
        for (File file : backupedFiles) {
            File to = new File(rootDir, file.getName());
            try {
                IOUtils.copyFile(file, to);
            } catch (IOException e) {
                log.out(String.format("Failed to restore from backup configuration file %s", file), e);
                status = status == null ? e.getMessage() : status;
            }
        }
        return status;
    }

    public String getVersionDate(Locale locale) {
        return DateTimeUtils.createMediumDateFormat(locale).format(versionDate);
    }

    /**
     * For example, 1.2_1700000000000 yields that millisecond date. Because indexOf finds the first
     * underscore, 1_2_5 leaves 2_5, which does not parse, and 1.2_ leaves an empty string. Both
     * fall back to lastModifiedDate.
     */
    private Date initializeVersionDate(long lastModifiedDate) {
        if (versionDirName.contains(BACKUP_DATE_DELIMITER)) {
            int timeIndex = versionDirName.indexOf(BACKUP_DATE_DELIMITER);
            String versionDateStr = versionDirName.substring(timeIndex + 1, versionDirName.length());
            try {
                return new Date(Long.valueOf(versionDateStr));
            } catch (NumberFormatException ignored) {
                log.out("Could not parse versionDateStr: " + versionDateStr);
                return new Date(lastModifiedDate);
            }
        }
        return new Date(lastModifiedDate);
    }

    /**
     * Ascending by date. Two providers with different directory names but the same date compare as
     * 0 and are equal, matching equals and hashCode.
     */
    @Override
    public int compareTo(BackupFileProvider o) {
        return versionDate.compareTo(o.versionDate);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BackupFileProvider && ((BackupFileProvider) obj).versionDate.equals(versionDate);
    }

    @Override
    public int hashCode() {
        return versionDate.hashCode();
    }

    /**
     * A null listing is reported as denied access and an empty one as no files found. Otherwise it
     * behaves like restoreDefault: it returns the first error message, or null on full success.
     */
    public static String restore(File backupDirectory, File rootDir) {
        String status = null;
        File[] backupedFiles = backupDirectory.listFiles(BACKUP_FILE_FILTER);
        if (backupedFiles == null) {
            return "Access Denied to directory " + backupDirectory.getAbsolutePath();
        } else if (backupedFiles.length == 0) {
            return "No configuration files found in directory " + backupDirectory.getAbsolutePath();
        }

        for (File file : backupedFiles) {
            File to = new File(rootDir, file.getName());
            try {
                IOUtils.copyFile(file, to);
            } catch (IOException e) {
                log.out(String.format("Failed to restore from backup configuration file %s", file), e);
                status = status == null ? e.getMessage() : status;
            }
        }
        return status;
    }
}
