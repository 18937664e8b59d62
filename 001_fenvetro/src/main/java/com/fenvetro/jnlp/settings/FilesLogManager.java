/*
 * Adds entry lines to the installer's files.log, a tag-based list of created files and folders. It
 * reads the whole file into memory, inserts formatted entries just above the closing
 * </createdFiles> and </createdDirs> tags, and writes every line back. Calls must go in the order
 * load, insertEntries, save, because lines stays null until load succeeds. insertSuitsEntries runs
 * that sequence for each regular file under the parent folder of CommandUtils.getSuitJarFile(),
 * plus that folder itself, with every name relative to the application root.
 */
package com.fenvetro.jnlp.settings;

import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This class is used to insert entries into the {@code .install4j/files.log} file.
 */
public class FilesLogManager {
    private static final String INSTALL4J_FILES_LOG = "files.log";

    /**
     * Example: <entry name="Suit/Resources/shortcuts/application-THINKorSWIM 8(1)(1).desktop" shared="false" uninstallMode="3"/>
     */
    private static final String ENTRY_FORMAT = "<entry name=\"%s\" shared=\"false\" uninstallMode=\"3\"/>";

    private final Logger log;

    private final File file;
    /**
     * In-memory copy of the file, one element per line without line terminators; each insertion
     * shifts the indexes of the lines after it.
     */
    private List<String> lines;

    public FilesLogManager(Logger logger, File file) {
        this.file = file;
        this.log = logger;
    }

    public FilesLogManager(Logger logger) {
        this(logger, new File(PlatformAppInfo.getApplicationRoot(), ".install4j" + File.separator + INSTALL4J_FILES_LOG));
    }

    /**
     * Reads lines from the file into the {@code lines}.
     *
     * @return {@code true} if the read was successful
     */
    public boolean load() {
        try {
            log.out(String.format("Starting read install4j's files.log from: %s", this.file.getAbsolutePath()));
            // Files.readAllLines decodes as UTF-8, so invalid bytes raise MalformedInputException,
            // which is an IOException, and load returns false.
            lines = Files.readAllLines(this.file.toPath());
        } catch (IOException e) {
            log.out(String.format("Cannot read file %s", this.file.getAbsolutePath()), e);

            return false;
        }

        log.out(String.format("install4j's files.log successfully red, it contains %s lines", lines.size()));
        return true;
    }

    /**
     * This method is here for the convenience of usage. It perform all operations to add suit files to {@code files.log}
     * and saves file on success.
     */
    public static void insertSuitsEntries(final Logger logger) {
        logger.out("Starting insert suit's files");
        final FilesLogManager manager = new FilesLogManager(logger);
        if (!manager.load()) {
            logger.out("Couldn't read install4j's files.log!");
            return;
        }
        // Entry names are relative to this root and use the platform separator, e.g. root C:\App
        // and file C:\App\suit\lib\a.jar give suit\lib\a.jar.
        final Path appRoot = PlatformAppInfo.getApplicationRoot().toPath();

        final Path suitRoot;
        try {
            suitRoot = CommandUtils.getSuitJarFile().getParentFile().toPath();
        } catch (IOException e) {
            logger.out("There is an exception determining current suit folder", e);
            return;
        }
        logger.out(String.format("Suit folder is %s", suitRoot));

        final List<String> files = new ArrayList<>(); // Here we will receive all files inside the suit
        // Only one folder entry is added, the suit folder itself; subfolders found by the walk are
        // not recorded.
        final List<String> folders = Collections.singletonList(appRoot.relativize(suitRoot).toString()); // And suitRoot as a folder

        try {
            // Files.walk visits suitRoot first and then every descendant, so the root and any
            // subdirectories take the else branch and are only logged.
            Files.walk(suitRoot).forEach(path -> {
                final String entry = appRoot.relativize(path).toString();
                if (Files.isRegularFile(path)) {
                    files.add(entry);
                } else {
                    logger.out(String.format("Suit folder contains not file: %s", path));
                }
            });
        } catch (IOException e) {
            logger.out(String.format("Exception while iterating in suit folder %s", suitRoot), e);
            return;
        }

        // duplicatesAllowed is false, so a repeated run adds only lines that are not yet present,
        // and save runs only when something was inserted.
        boolean changed = manager.insertEntries(files, folders, false);
        if (changed) {
            manager.save();
            logger.out(String.format("Saved files.log with: %1$s, %2$s", files, folders));
        } else {
            logger.out("Nothing to save in files.log");
        }
    }

    /**
     * Files go above </createdFiles> and folders above </createdDirs>. The |= operator still runs
     * insertFolders when insertFiles already returned true, and the result is true if either step
     * added a line.
     */
    public boolean insertEntries(List<String> files, List<String> folders, boolean duplicatesAllowed) {
        log.out("Starting insert entries");
        boolean modified = insertFiles(files, duplicatesAllowed);
        modified |= insertFolders(folders, duplicatesAllowed);
        return modified;
    }

    public void save() {
        log.out(String.format("Starting save install4j's files.log to %s with %s lines", file.getAbsolutePath(), lines.size()));
        // PrintWriter(String) truncates and rewrites the whole file, using the platform default
        // charset and the platform line separator from println.
        try (PrintWriter writer = new PrintWriter(file.getAbsolutePath())) {
            for (String line : lines) {
                writer.println(line);
            }
        } catch (FileNotFoundException e) {
            log.out(String.format("Error while saving files.log: file not found: %s", file.getAbsolutePath()), e);
        }

        log.out(String.format("%s was saved with %s lines", file.getAbsolutePath(), lines.size()));
    }

    /**
     * Inserts entries of files. Returns whether any line was inserted.
     */
    private boolean insertFiles(@NotNull final List<String> files, final boolean duplicatesAllowed) {
        boolean result = false;
        if (files.isEmpty()) {
            log.out("Got empty files");
            return result;
        }
        // Index of the first line containing the closing tag; inserting at that index places the
        // new entries just above it.
        final int filesClosedTagLine = getTagLine("</createdFiles>");
        if (filesClosedTagLine > 0) {
            result = insertEntries(files, filesClosedTagLine, duplicatesAllowed);
            log.out("Files entries were successfully inserted");
        } else {
            log.out("Couldn't insert files: </createdDirs> not found");
        }
        return result;
    }

    /**
     * Inserts entries of folders. Returns whether any line was inserted.
     */
    private boolean insertFolders(@NotNull final List<String> folders, final boolean duplicatesAllowed) {
        boolean result = false;
        if (folders.isEmpty()) {
            log.out("Got empty folders");
            return result;
        }
        // Looked up after the file entries are in, so the index already counts the lines they
        // added.
        final int foldersClosedTagLine = getTagLine("</createdDirs>");
        if (foldersClosedTagLine > 0) {
            result = insertEntries(folders, foldersClosedTagLine, duplicatesAllowed);
            log.out("Folders entries were successfully inserted");
        } else {
            log.out("Couldn't insert folders: </createdDirs> not found");
        }
        return result;
    }

    /**
     * Inserts entries at given {@code startPosition} in the given {@code lines}. Returns whether any line was inserted.
     */
    private boolean insertEntries(@NotNull final List<String> entries, final int startPosition, final boolean duplicatesAllowed) {
        // inserted places each new line below the previous one, so entries keep their list order:
        // with the tag at index 10 and entries A and B, A lands at 10, B at 11 and the tag moves
        // to 12. contains compares whole formatted lines, so a name repeated within one call is
        // skipped too.
        boolean result = false;
        int inserted = 0;
        for (int i = 0; i < entries.size(); i++) {
            final String line = String.format(ENTRY_FORMAT, entries.get(i));
            if (duplicatesAllowed || !lines.contains(line)) {
                lines.add(startPosition + inserted, line);
                inserted++;
                result = true;
            }
        }
        return result;
    }

    /**
     * Linear scan returning the index of the first line that contains search as a substring, or -1
     * when no line does.
     */
    private int getTagLine(String search) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains(search)) {
                return i;
            }
        }
        return -1;
    }

}
