package com.fenvetro.updaterbase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * Class finds old versions of the JAR-files
 */
public class OldVersionJarFinder {
    private static final String JAR_SUFFIX = ".jar";
    private static final int MIN_PATTERN_LENGTH = 4;

    public static final char FILENAME_DELIMITER = '-';

    private final Consumer<String> logger;

    private static final Map<Path, List<String>> CACHE = new ConcurrentHashMap<>();

    public OldVersionJarFinder(Consumer<String> logger) {
        this.logger = logger;
    }

    /**
     * Finds a file in oldVersion folder, corresponding to newly downloaded file from Deploy
     * folder.
     *
     * Step 1. Looks for a file of the old version with the same name.
     *
     * Step 2. Looks for a file whose name is the resource name with newVersion replaced by oldVersion.
     *
     * Step 3. Looks among the JAR files of the old version folder for those having the same artifact ID
     * (see {@link #getArtifactId(String)}). If there is exactly one such file, it is returned; if there are
     * several, the search fails.
     *
     * @param basePathFile folder containing the version folders
     * @param resourceName a relative resource path
     * @param newVersion a new version string
     * @param oldVersion an old version string
     * @return file in oldVersion folder corresponding to the resource, or null if not found
     */
    @Nullable
    public File find(File basePathFile, String resourceName, String newVersion, String oldVersion) throws IOException {
        log(String.format("Finding %1$s version %2$s , old version %3$s ...", resourceName, newVersion, oldVersion));
        if (oldVersion.equals(newVersion)) {
            log(String.format("Old version is equal to a new version: %1$s , %2$s",
                oldVersion, newVersion));
            return null;
        }
        if (!resourceName.endsWith(JAR_SUFFIX)) {
            log(String.format("   %s is not a JAR file", resourceName));
            return null;
        }

        // Step 1
        Path oldVersionFolder = basePathFile.toPath().resolve(oldVersion);
        if (Files.notExists(oldVersionFolder)) {
            log(String.format("   Old version folder doesn't exist: %s", oldVersionFolder.toString()));
            return null;
        }
        Path candidate = oldVersionFolder.resolve(resourceName);
        if (Files.exists(candidate)) {
            log(String.format("   Found on the first step: %s", candidate.toString()));
            return candidate.toFile();
        }

        // Step 2
        String replacedResourceName = resourceName.replace(newVersion, oldVersion);
        candidate = oldVersionFolder.resolve(replacedResourceName);
        if (Files.exists(candidate)) {
            log(String.format("   Found on the second step: %s", candidate.toString()));
            return candidate.toFile();
        }

        if (resourceName.length() <= MIN_PATTERN_LENGTH + JAR_SUFFIX.length()) {
            log(String.format("   Resource name is too short: %s", resourceName));
            return null;
        }

        // Step 3
        String name = resourceName.substring(0, resourceName.length() - JAR_SUFFIX.length());
        List<String> files = CACHE.computeIfAbsent(oldVersionFolder, this::getFiles);
        if (files.isEmpty()) {
            log(String.format("Files for %s is empty, nothing to do",
                oldVersion));
            return null;
        }

        String newArtifactId = getArtifactId(name);
        if (newArtifactId != null) {
            List<String> foundNames = new ArrayList<>();
            for (String oldFileName : files) {
                String oldArtifactId = getArtifactId(oldFileName);
                if (newArtifactId.equals(oldArtifactId)) {
                    foundNames.add(oldFileName);
                }
            }
            if (foundNames.size() == 1) {
                File file = oldVersionFolder.resolve(foundNames.get(0)).toFile();
                log(String.format("   Found on the third step %s", file));
                return file;
            } else if (foundNames.size() > 1) {
                log(String.format("   Found %d files, aborting",
                    foundNames.size()));
                return null;
            }
        }

        log(String.format("   Old file for the resource doesn't exist: %s", resourceName));
        return null;
    }

    /**
     * Extracts maven artifact ID from the given file name: everything before the last run of
     * delimiter-separated groups starting with a digit. Returns null if there is no such group.
     */
    public static String getArtifactId(String fileName) {
        int indexOfVersion = -1;
        int index;
        for (index = fileName.lastIndexOf(FILENAME_DELIMITER); index != -1 && index < fileName.length() - 1 && !Character.isDigit(fileName.charAt(index + 1)); index = fileName.lastIndexOf(FILENAME_DELIMITER, index - 1))
            ;
        for (; index != -1 && index < fileName.length() - 1 && Character.isDigit(fileName.charAt(index + 1)); index = fileName.lastIndexOf(FILENAME_DELIMITER, index - 1)) {
            indexOfVersion = index;
        }

        if (indexOfVersion == -1) {
            return null;
        }
        return fileName.substring(0, indexOfVersion);
    }

    private void log(String message) {
        logger.accept(String.format("%1$s: %2$s", getClass().getSimpleName(), message));
    }

    private List<String> getFiles(Path oldVersionFolder) {
        try (Stream<Path> paths = Files.walk(oldVersionFolder, 1)) {
            return paths
                .map(Path::getFileName)
                .map(Path::toString)
                .sorted()
                .filter(fileName -> fileName.endsWith(JAR_SUFFIX))
                .collect(Collectors.toList());
        } catch (IOException e) {
            log(String.format("Exception while walking through %s", oldVersionFolder));
            return Collections.emptyList();
        }
    }
}
