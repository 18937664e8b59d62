/*
 * Checks a file path and throws IllegalArgumentException when it holds characters barred on the
 * target OS, names a reserved Windows device, or normalizes to a location outside the application
 * root. A normal return means every check for that OS passed. The public entry picks the OS
 * routine, which runs the character check before the containment check; Windows adds the
 * reserved-name check between them.
 */
package com.fenvetro.jnlp.utils;

import com.fenvetro.jnlp.platform.Platform;
import com.veracode.annotation.FilePathCleanser;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;

@NonNls
public class SanitizeUtil {
    private static final String[] BLACK_LIST_MACOS = new String[]{":"};
    private static final String[] BLACK_LIST_WINDOWS = new String[]{">", "<", "|", "/", "*", "?", "\"", ":"};
    private static final String[] BLACK_LIST_LINUX = new String[]{"\0"};

    /**
     * Each path part is cut at its first dot and compared in lower case, so "CON.txt" and "Nul"
     * both match.
     */
    private static final Set<String> INVALID_RESOURCE_BASENAME = Set.of(
            "aux", "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8",
            "com9", "con", "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7",
            "lpt8", "lpt9", "nul", "prn");
    private static final Logger log = Logger.getInstance();

    private SanitizeUtil() {
    }

    /**
     * A null path throws; an osType other than MAC, WINDOWS or LINUX, including null, returns with
     * no check.
     */
    @FilePathCleanser
    public static void ensureSafeFilePath(String filePath, OsType osType, String appRoot) {
        if (filePath == null) {
            throw new IllegalArgumentException("Please input a file name");
        }

        log.out("SanitizeUtil - checking: filePath=" + filePath + "; appRoot=" + appRoot);

        if (osType == OsType.MAC)
            ensureSafeMacOsFilePath(filePath, appRoot);
        else if (osType == OsType.WINDOWS)
            ensureSafeWindowsFilePath(filePath, appRoot);
        else if (osType == OsType.LINUX)
            ensureSafeLinuxFilePath(filePath, appRoot);
    }

    @FilePathCleanser
    public static void ensureSafeFilePath(String filePath, String appRoot) {
        ensureSafeFilePath(filePath, Platform.getInstance().getOsType(), appRoot);
    }

    private static void ensureSafeLinuxFilePath(String filePath, String appRoot) {
        if (checkInvalidCharacter(filePath, BLACK_LIST_LINUX)) {
            throw new IllegalArgumentException("Invalid filename - " + filePath + ", Invalid Characters found");
        }

        if (checkPath(filePath, appRoot)) {
            throw new IllegalArgumentException("Invalid path - " + filePath + ", Please input a file with valid path");
        }
    }

    private static void ensureSafeMacOsFilePath(String filePath, String appRoot) {
        if (checkInvalidCharacter(filePath, BLACK_LIST_MACOS)) {
            throw new IllegalArgumentException("Invalid filename - " + filePath + ", Invalid Characters found");
        }

        if (checkPath(filePath, appRoot)) {
            throw new IllegalArgumentException("Invalid path - " + filePath + ", Please input a file with valid path");
        }
    }

    private static void ensureSafeWindowsFilePath(String filePath, String appRoot) {
        // The first three characters of appRoot serve as the drive root, e.g. "C:\app" gives
        // "C:\". Characters are checked only after that root, so the drive colon passes, and only
        // when filePath starts with it.
        String root = appRoot.substring(0, 3);
        if (filePath.startsWith(root) && checkInvalidCharacter(filePath.substring(root.length()), BLACK_LIST_WINDOWS))
            throw new IllegalArgumentException("Invalid filename - " + filePath + ", Invalid Characters found");

        if (checkReservedFilePath(filePath)) {
            throw new IllegalArgumentException("Invalid filename - " + filePath + " is reserved, please input a valid filename");
        }

        if (checkPath(filePath, appRoot)) {
            throw new IllegalArgumentException("Invalid path - " + filePath + ", Please input a file with valid path");
        }
    }

    private static boolean checkReservedFilePath(String filePath) {
        // A first part ending in ':' is the drive and is skipped, so "C:\dir\CON.txt" checks "dir"
        // and "CON.txt", the latter reserved. A path of only backslashes splits into no parts and
        // passes.
        String[] names = filePath.split("\\\\");
        if (names.length == 0)
            return false;
        int start = names[0].endsWith(":") ? 1 : 0;
        for (int i = start; i < names.length; i++)
            if (checkReservedFileOrDirName(names[i]))
                return true;
        return false;
    }

    private static boolean checkReservedFileOrDirName(String name) {
        int dot = name.indexOf('.');
        if (dot > -1)
            name = name.substring(0, dot);
        return INVALID_RESOURCE_BASENAME.contains(name.toLowerCase());
    }

    private static Path normalizePath(String filePath) {
        Path path = Paths.get(filePath);
        return path.normalize();
    }

    /**
     * True means reject. Path.startsWith compares whole name elements, so "/app/../etc/x"
     * normalizes to "/etc/x" and fails under "/app", as does "/appx/f". A relative filePath never
     * starts with an absolute appRoot.
     */
    private static boolean checkPath(String filePath, String appRoot) {
        Path normalizedPath = normalizePath(filePath);
        return !normalizedPath.startsWith(Paths.get(appRoot));
    }

    /**
     * Strips each listed entry in turn and reports true when anything was removed, that is, when
     * the name contains an entry. Pattern.LITERAL stops "?", "*" and "|" from acting as regex
     * syntax.
     */
    private static boolean checkInvalidCharacter(String name, String[] blackList) {
        String cleanedFilePath = name;

        for (String item : blackList) {
            cleanedFilePath = Pattern.compile(item, Pattern.LITERAL)
                    .matcher(cleanedFilePath)
                    .replaceAll(Matcher.quoteReplacement(""));
        }

        return !Objects.equals(cleanedFilePath, name);
    }

}
