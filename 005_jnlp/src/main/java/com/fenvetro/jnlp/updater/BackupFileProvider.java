/*
 * Copies ini and xml configuration files from an application root into backup/<version> and back
 * again. One instance stands for one version directory: it lists files to save, copies them in,
 * lists what it holds, and copies them over the root. Static helpers find every non-empty version
 * directory, sorted through compareTo, and restore from any given directory. Copy failures are
 * logged, and the first error message is returned, with null meaning success.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.VersionComparator;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides lists of files that needs to be backup and list of backuped files
 */
public class BackupFileProvider implements Comparable<BackupFileProvider> {

    public static final String BACKUP_DIR = "backup";

    private static final Logger log = Logger.getInstance();

    private static final Collection<String> EXTENSIONS = Arrays.asList("ini", "xml");
    /**
     * Accepts regular files whose text after the last dot is ini or xml in any case: "app.INI"
     * passes, while "config" and "a.ini.bak" do not.
     */
    private static final FileFilter BACKUP_FILEFILTER = new FileFilter() {
        public boolean accept(File pathname) {
            if (!pathname.isFile()) {
                return false;
            }

            String name = pathname.getName();
            int index = name.lastIndexOf('.');
            if (index == -1) {
                return false;
            }

            String extension = name.substring(index + 1);
            for (String ext : EXTENSIONS) {
                if (ext.equalsIgnoreCase(extension)) {
                    return true;
                }
            }

            return false;
        }
    };

    private final String version;

    public BackupFileProvider(String version) {
        this.version = version;
    }

    /**
     * Find all files that needs to be backup
     *
     * @param directory directory that should be scanned for files
     * @return list of files to be backuped
     */
    public List<File> getFilesToBackup(File directory) {
        // listFiles returns null when the directory cannot be listed, turned here into an empty
        // list; otherwise the result is a fixed-size Arrays.asList view.
        File[] files = directory.listFiles(BACKUP_FILEFILTER);
        return files == null
                ? Collections.<File>emptyList()
                : (List<File>) Arrays.asList(files);
    }

    /**
     * Returns an empty set when backup/<version> under rootDir is missing or cannot be listed.
     */
    public Set<File> getBackupedFiles(File rootDir) {
        Set<File> result = new HashSet<File>();
        File backupDir = new File(rootDir, BACKUP_DIR);
        File versionDir = new File(backupDir, version);
        if (!versionDir.isDirectory()) {
            return result;
        }

        File[] backupedFiles = versionDir.listFiles(BACKUP_FILEFILTER);
        if (backupedFiles == null) {
            return result;
        }
        result.addAll(Arrays.asList(backupedFiles));

        return result;
    }

    /**
     * Makes backup copy of specified files
     *
     * @param rootDir       root directory of application
     * @param filesToBackup list of files to be backup
     * @return status of operation (null if successful, otherwise error details)
     */
    public String backUpFiles(File rootDir, List<File> filesToBackup) {
        String status = null;
        File backupDir = new File(rootDir, BACKUP_DIR);
        File versionDir = new File(backupDir, version);
        // A failed mkdirs sets the status, but the copy loop below still runs.
        if (!versionDir.isDirectory() && !versionDir.mkdirs()) {
            log.out(String.format("Failed to backup configuration files. Can't create destination directory %s.", versionDir));
            status = String.format("Can't create destination directory %s.", versionDir);
        }

        for (File file : filesToBackup) {
            File to = new File(versionDir, file.getName());
            // An existing backup is never overwritten, so the first copy taken for a version is
            // the one kept.
            if (to.isFile()) {
                log.debug(String.format("Backup configuration file %s already exists. Skip this file.", file));
                continue;
            }
            try {
                IOUtils.copyFile(file, to);
            } catch (IOException e) {
                log.out(String.format("Failed to backup configuration file %s", file), e);
                // Only the first failure's message is kept; later ones are just logged.
                status = status == null ? e.getMessage() : status;
            }
        }

        return status;
    }

    /**
     * @return version value
     */
    public String getVersion() {
        return version;
    }

    /**
     * Version directories holding no ini or xml files are left out; the rest are sorted ascending
     * by compareTo.
     */
    public static List<BackupFileProvider> getAvailableVersions(File rootDir) {
        File backupDir = new File(rootDir, BACKUP_DIR);
        if (!backupDir.isDirectory()) {
            return Collections.emptyList();
        }
        File[] backups = backupDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        if (backups == null) {
            return Collections.emptyList();
        }
        List<BackupFileProvider> result = new ArrayList<BackupFileProvider>();
        for (File versionDir : backups) {
            BackupFileProvider provider = new BackupFileProvider(versionDir.getName());
            if (!provider.getBackupedFiles(rootDir).isEmpty()) {
                result.add(provider);
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Copies every backed-up file onto the same name in rootDir and keeps going past failures.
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

    @Override
    public String toString() {
        return "Automatic backup of build version " + version;
    }

    /**
     * Both versions go through patchVersion before the shared string comparator sees them.
     */
    public int compareTo(BackupFileProvider o) {
        return VersionComparator.getComparator(String.class).compare(patchVersion(version), patchVersion(o.version));
    }

    /**
     * Either inserts a dot before the last digit of the leading digit run or returns the input.
     * "1234" has no non-digit and becomes "123.4"; "12a3b" splits at 'a', and the later non-dot
     * 'b' puts the dot at 1, giving "1.2a3b". "12.3.4" and "123b4" stay unchanged, as do "5" and
     * any version starting with a non-digit, since position zero is never used.
     */
    private static String patchVersion(String version) {
        // Insert dots in version
        int insertPosition = -1;
        int splitterPosition = -1;
        for (int i = 0; i < version.length(); i++) {
            if (!Character.isDigit(version.charAt(i))) {
                splitterPosition = i;
                break;
            }
        }
        if (splitterPosition != -1) {
            for (int i = splitterPosition + 1; i < version.length(); i++) {
                if (!Character.isDigit(version.charAt(i))) {
                    insertPosition = version.charAt(i) == '.' ? -1 : splitterPosition - 1;
                    break;
                }
            }
        } else {
            insertPosition = version.length() - 1;
        }

        if (insertPosition > 0) {
            return version.substring(0, insertPosition) + '.' + version.substring(insertPosition);
        }

        return version;
    }

    public String getBackupDirectory(File backupRoot) {
        File backupDir = new File(backupRoot, BACKUP_DIR);
        return new File(backupDir, version).getAbsolutePath();
    }

    /**
     * Unlike restoreDefault this reads any given directory and reports an unreadable or empty one
     * as an error message instead of succeeding.
     */
    public static String restore(File backupDirectory, File rootDir) {
        String status = null;
        File[] backupedFiles = backupDirectory.listFiles(BACKUP_FILEFILTER);
        if (backupedFiles == null) {
            return "Access Denied to directory " + backupDirectory.getAbsolutePath();
        }
        if (backupedFiles.length == 0) {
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
