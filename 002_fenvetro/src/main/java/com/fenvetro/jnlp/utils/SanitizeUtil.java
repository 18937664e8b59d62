/*
 * Checks a file path for the given operating system and throws IllegalArgumentException when the
 * check fails. Nothing is returned, so a call that completes means the path passed. The public
 * method picks a per-OS check by OsType. Each check first rejects blacklisted characters, and
 * Windows also rejects reserved device base names. Each then normalizes the path and requires it
 * to lie under the application root.
 */
package com.fenvetro.jnlp.utils;

import com.veracode.annotation.FilePathCleanser;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;

/**
 * {@link SanitizeUtil} represents the file path sanitizer that considers path traversal security vulnerability.
 * <p></p>
 *
 * Note that this method supposes the input file path is fixed for a specific
 * operating system and the application only runs on the determined platform.
 */
@NonNls
public class SanitizeUtil {

    private static final String[] BLACK_LIST_MACOS = {":"};
    private static final String[] BLACK_LIST_WINDOWS = {">", "<", "|", "/", "*", "?", "\"", ":"};
    private static final String[] BLACK_LIST_LINUX = {"\0"};
    /**
     * Windows device names, compared against the lowercased base name. checkReservedFilename sorts
     * this shared array in place before each binary search.
     */
    private static final String[] INVALID_RESOURCE_BASENAME = { "aux","com1","com2","com3","com4","com5","com6","com7","com8","com9","con","lpt1","lpt2","lpt3","lpt4",
            "lpt5","lpt6","lpt7","lpt8","lpt9","nul","prn" };

    private SanitizeUtil() {}

    /**
     * @param filePath   file path that needs to be checked
     * @param detectOs  current operating system
     * @param appRoot the root of the application started
     */
    @FilePathCleanser
    public static void ensureSafeFilePath(String filePath, OsType detectOs, String appRoot) {
        // Null is rejected here because every per-OS check dereferences filePath.
        if (filePath == null) {
            throw new IllegalArgumentException("Please input a file name");
        }

        // For an OsType other than these three, no check runs and the method returns normally.
        if (detectOs == OsType.MAC) {
            ensureSafeMacOsFilePath(filePath, appRoot);
        } else if (detectOs == OsType.WINDOWS) {
            ensureSafeWindowsFilePath(filePath, appRoot);
        } else if (detectOs == OsType.LINUX) {
            ensureSafeLinuxFilePath(filePath, appRoot);
        }

    }

    private static void ensureSafeLinuxFilePath(String filePath, String appRoot) {
        if (checkInvalidCharacter(filePath, BLACK_LIST_LINUX)) {
            throw new IllegalArgumentException("Invalid filename - "
                + filePath
                + ", Invalid Characters found");
        }
        if (checkPath(filePath, appRoot)) {
            throw new IllegalArgumentException("Invalid path - " + filePath + ", Please input a file with valid path");
        }
    }

    private static void ensureSafeMacOsFilePath(String filePath, String appRoot) {
        if (checkInvalidCharacter(filePath, BLACK_LIST_MACOS)) {
            throw new IllegalArgumentException("Invalid filename - "
                + filePath
                + ", Invalid Characters found");
        }
        if (checkPath(filePath, appRoot)) {
            throw new IllegalArgumentException("Invalid path - " + filePath + ", Please input a file with valid path");
        }
    }

    private static void ensureSafeWindowsFilePath(String filePath, String appRoot) {
        // root is the first three characters of appRoot, e.g. "C:\" for "C:\app", so an appRoot
        // shorter than three characters throws StringIndexOutOfBoundsException. Only the part
        // after root is scanned, so the drive colon is not flagged. A path not starting with root
        // skips the character check and is left to the later checks.
        String root = appRoot.substring(0,3);
        if (filePath.startsWith(root) && checkInvalidCharacter(filePath.substring(root.length()), BLACK_LIST_WINDOWS)) {
            throw new IllegalArgumentException("Invalid filename - "
                + filePath
                + ", Invalid Characters found");
        }
        // Runs before the containment check, so a reserved name is reported as such even when it
        // lies under the root.
        if (checkReservedFilename(filePath)) {
            throw new IllegalArgumentException("Invalid filename - "
                + filePath
                + " is reserved, please input a valid filename");
        }
        if (checkPath(filePath, appRoot)) {
            throw new IllegalArgumentException("Invalid path - " + filePath + ", Please input a file with valid path");
        }
    }

    private static boolean checkReservedFilename(String filePath) {
        // base name runs from after the last backslash up to the first dot following it
        int dot = filePath.indexOf('.', filePath.lastIndexOf('\\') + 1);
        int slash = (filePath.indexOf('\\') == -1) ? 0 : filePath.lastIndexOf('\\') + 1;
        String basename = dot == -1 ? filePath.substring(slash) : filePath.substring(slash, dot);
        // binarySearch needs a sorted array.
        Arrays.sort(INVALID_RESOURCE_BASENAME);
        return Arrays.binarySearch(INVALID_RESOURCE_BASENAME, basename.toLowerCase()) >= 0;
    }


    private static Path normalizePath(String filePath) {
        Path path = Paths.get(filePath);
        // normalize drops "." and folds "x/.." segments, e.g. "/app/x/../../etc" becomes "/etc",
        // so such a path fails the prefix test in checkPath.
        return path.normalize();
    }


    /**
     * Returns true when the normalized path is not under appRoot. Path.startsWith compares whole
     * name elements, so "/apps/f" is not under "/app". appRoot itself is not normalized.
     */
    private static boolean checkPath(String filePath, String appRoot) {
        Path normalizedPath = normalizePath(filePath);
        // normalizedPath under appRoot
        return !normalizedPath.startsWith(Paths.get(appRoot));
    }


    private static boolean checkInvalidCharacter(String name, String[] blackList) {
        String cleanedFilePath = name;
        for (String item : blackList) {
            // Each entry is removed as literal text with an empty literal replacement. A changed
            // string means at least one entry occurred, e.g. "a:b" with ":" becomes "ab", so the
            // result is true.
            cleanedFilePath = Pattern.compile(item, Pattern.LITERAL).matcher(cleanedFilePath)
                            .replaceAll(Matcher.quoteReplacement(""));
        }
        return !Objects.equals(cleanedFilePath, name);
    }

}
