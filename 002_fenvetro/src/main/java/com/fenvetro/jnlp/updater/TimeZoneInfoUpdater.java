/*
 * Replaces the time-zone data of a bundled Java 8 or older JRE from Azul or Oracle with a tzdata
 * archive shipped beside the application jar, using the in-process tool org.ziupdater.main.Main.
 * update checks the vendor, the version and that java.home lies under the application root. It
 * then extracts tzdata*.tar.gz from a tzdata*.jar into that jar's folder and runs the tool,
 * forcing it when lib/tzdb.dat is missing. The tool runs first with -V to read the installed
 * version and then to apply the archive. During these runs System.out, and for the apply run also
 * System.err, are swapped for buffers whose lines decide the returned status.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;
import org.ziupdater.main.Main;

public class TimeZoneInfoUpdater {
    private static final Logger log = Logger.getInstance();

    /**
     * Compared by exact string equality with the java.vendor property, so any other spelling is
     * skipped.
     */
    private static final List<String> SUPPORTED_JVM_VENDORS = Arrays.asList(
        "Azul Systems, Inc.",
        "Oracle Corporation"
    );

    /**
     * Major versions above 8 are skipped; version 8 and below proceed.
     */
    private static final int LAST_SUPPORTED_JVM_VERSION = 8;

    private static final String TZDATA_PREFIX = "tzdata";
    private static final String EXT_TAR_GZ = ".tar.gz";

    private static final String FORCE_ARG = "-f";
    private static final String LOCATION_ARG = "-l";
    private static final String[] VERSION_ARGS = {"-V"};

    public UpdateStatus update() {
        try {
            String jvmVendor = System.getProperty("java.vendor");
            if (!SUPPORTED_JVM_VENDORS.contains(jvmVendor)) {
                log.out(String.format("tzdata update skipped: wrong Java vendor: %s, supported vendors: %s", jvmVendor, SUPPORTED_JVM_VENDORS));
                return UpdateStatus.TIMEZONE_UPDATE_SKIPPED;
            }

            int majorJreVersion = Platform.getInstance().getMajorVersion();
            if (majorJreVersion > LAST_SUPPORTED_JVM_VERSION) {
                log.out(String.format("tzdata update skipped: unsupported JRE major version: %d, should not exceed: %d", majorJreVersion, LAST_SUPPORTED_JVM_VERSION));
                return UpdateStatus.TIMEZONE_UPDATE_SKIPPED;
            }

            String javaHome = System.getProperty("java.home");
            log.out("Current JRE home is " + javaHome);

            Path applicationRoot = PlatformAppInfo.getApplicationRoot().toPath();
            log.out("Application root is " + applicationRoot);

            Path jreHomePath = Paths.get(javaHome);
            // Path.startsWith compares whole name elements, so a JRE installed outside the
            // application root, such as a system JRE, is skipped.
            if (!jreHomePath.startsWith(applicationRoot)) {
                log.out("tzdata update skipped: system JRE");
                return UpdateStatus.TIMEZONE_UPDATE_SKIPPED;
            }

            Optional<TzData> tzDataOptional = extractTzData();
            if (!tzDataOptional.isPresent()) {
                log.out("tzdata update skipped: cannot extract tzdata");
                return UpdateStatus.TIMEZONE_UPDATE_SKIPPED;
            }

            TzData tzData = tzDataOptional.get();
            log.out("Patch tzdata version: " + tzData.getVersion());

            // tzdb.dat is only checked for existence; when it is missing it is created and the
            // patch is installed with the force flag.
            File mappingFile = new File(javaHome, "lib/tzdb.dat");
            if (!mappingFile.isFile()) {
                log.out("JRE tzdata is corrupted, try to install current patch");
                IOUtils.ensureFileExists(mappingFile);

                update(true, tzData); // the returned status is ignored; an exception here leads to TIMEZONE_UPDATE_MET_ERROR
                log.out("tzdata updated successfully");
                return UpdateStatus.TIMEZONE_UPDATED;
            }

            // The normal path is an unforced run whose status is returned unchanged.
            return update(false, tzData);
        } catch (Throwable t) {
            log.out("TimeZoneInfo error: " + t.getMessage(), t);
            return UpdateStatus.TIMEZONE_UPDATE_MET_ERROR;
        }
    }

    // the updater prints the JRE tzdata version to stdout, so stdout is captured while it runs
    @NotNull
    private static Optional<String> getJreTzDataVersion() throws Exception {
        // The original stream is restored in finally even if the tool throws. While it is swapped,
        // output printed by any other thread also lands in the buffer.
        PrintStream stdout = System.out;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try (PrintStream out = new PrintStream(baos)) {
            System.setOut(out);
            Main.main(VERSION_ARGS);
            return getJreTzDataVersion(baos.toString());
        } finally {
            System.setOut(stdout);
        }
    }

    /**
     * Takes each non-empty line from its last occurrence of tzdata to the line's end, lowercased,
     * and returns one such tail. Example: a line ending in TZDATA2019C gives tzdata2019c; lines
     * without tzdata are dropped.
     */
    @NotNull
    private static Optional<String> getJreTzDataVersion(@NotNull String data) throws IOException {
        return getLines(data).stream()
            .map(line -> {
                int pos = line.lastIndexOf(TZDATA_PREFIX);
                return pos < 0 ? null : line.substring(pos).toLowerCase();
            })
            .filter(Objects::nonNull)
            .findAny();
    }

    /**
     * Empty input gives an empty list; otherwise only zero-length lines are dropped, so
     * whitespace-only lines are kept.
     */
    @NotNull
    private static List<String> getLines(@NotNull String data) throws IOException {
        if (data.isEmpty()) {
            return Collections.emptyList();
        }

        try (BufferedReader reader = new BufferedReader(new StringReader(data))) {
            return reader.lines()
                .filter(line -> !line.isEmpty())
                .collect(Collectors.toList());
        }
    }

    /**
     * Searches the folder holding the jar that contains this class, plus its immediate children
     * (depth 1), for a regular file named tzdata*.jar. It then looks inside that jar for a
     * non-directory entry named tzdata*.tar.gz. If either search finds nothing, the result is
     * Optional.empty, which update turns into TIMEZONE_UPDATE_SKIPPED.
     */
    @NotNull
    private static Optional<TzData> extractTzData() throws IOException {
        Path suitRootFolder = CommandUtils.getJarFile(TimeZoneInfoUpdater.class).getParentFile().toPath();
        Optional<Path> tzDataJarOptional = Files.find(suitRootFolder, 1, createTzDataJarMatcher()).findAny();
        if (!tzDataJarOptional.isPresent()) {
            log.out("Cannot find tzdata jar file");
            return Optional.empty();
        }

        File tzDataJarFile = tzDataJarOptional.get().toFile();
        try (ZipFile tzDataJar = new ZipFile(tzDataJarFile)) {
            Optional<? extends ZipEntry> zipEntryOptional = tzDataJar.stream().filter(createTzDataMatcher()).findAny();
            if (!zipEntryOptional.isPresent()) {
                log.out("Cannot find tzdata in " + tzDataJarFile);
                return Optional.empty();
            }

            return Optional.of(extractTzData(tzDataJar, zipEntryOptional.get(), suitRootFolder));
        }
    }

    /**
     * Writes the entry into the folder under the entry's own name and builds TzData from the
     * written path once the copy completes.
     */
    @NotNull
    private static TzData extractTzData(@NotNull ZipFile zipFile, @NotNull ZipEntry zipEntry, @NotNull Path folder) throws IOException {
        Path outPath = folder.resolve(zipEntry.getName());
        try (InputStream in = zipFile.getInputStream(zipEntry); OutputStream out = createOutputStream(outPath)) {
            IOUtils.copyStream(in, out);
            return new TzData(outPath);
        }
    }

    /**
     * CREATE together with TRUNCATE_EXISTING overwrites an archive left by an earlier run instead
     * of appending to it.
     */
    @NotNull
    private static OutputStream createOutputStream(@NotNull Path path) throws IOException {
        return Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    @NotNull
    private static BiPredicate<Path, BasicFileAttributes> createTzDataJarMatcher() {
        return (path, attrs) -> {
            String fileName = path.getFileName().toString();
            return fileName.startsWith(TZDATA_PREFIX) && fileName.endsWith(".jar") && attrs.isRegularFile();
        };
    }

    @NotNull
    private static Predicate<ZipEntry> createTzDataMatcher() {
        return (ZipEntry zipEntry) -> {
            if (zipEntry.isDirectory()) {
                return false;
            }

            String name = zipEntry.getName();
            return name.startsWith(TZDATA_PREFIX) && name.endsWith(EXT_TAR_GZ);
        };
    }

    /**
     * Any stderr line means TIMEZONE_UPDATE_MET_ERROR, and no stdout line means TIMEZONE_UPDATED.
     * Otherwise the JRE and patch versions are compared as strings: a lower JRE version gives
     * TIMEZONE_UPDATE_SKIPPED, and anything else gives TIMEZONE_IN_JRE_EQUAL_OR_NEWER. Example:
     * JRE tzdata2018e against patch tzdata2019c compares below zero and yields
     * TIMEZONE_UPDATE_SKIPPED.
     */
    @NotNull
    private static UpdateStatus update(boolean force, @NotNull TzData tzData) throws Exception {
        Optional<String> jreTzDataVersionOptional = getJreTzDataVersion();
        if (!jreTzDataVersionOptional.isPresent()) {
            log.out("tzdata update skipped: cannot determine JRE tzdata version");
            return UpdateStatus.TIMEZONE_UPDATE_SKIPPED;
        }

        String jreTzDataVersion = jreTzDataVersionOptional.get();
        log.out("JRE tzdata version: " + jreTzDataVersion);

        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        ByteArrayOutputStream baosOut = new ByteArrayOutputStream();
        ByteArrayOutputStream baosErr = new ByteArrayOutputStream();

        try {
            // Captured lines are copied to the log before the status is chosen, and both buffer
            // streams are closed before finally restores the originals.
            try (PrintStream out = new PrintStream(baosOut); PrintStream err = new PrintStream(baosErr)) {
                System.setOut(out);
                System.setErr(err);

                String[] args = tzData.getUpdaterArgs(force);
                log.out("Execution arguments: " + String.join(" ", args));

                Main.main(args);

                List<String> outLines = getLines(baosOut.toString());
                List<String> errLines = getLines(baosErr.toString());
                outLines.forEach(log::out);
                errLines.forEach(log::out);

                if (!errLines.isEmpty()) {
                    return UpdateStatus.TIMEZONE_UPDATE_MET_ERROR;
                }

                if (outLines.isEmpty()) {
                    log.out("tzdata updated successfully");
                    return UpdateStatus.TIMEZONE_UPDATED;
                }

                // Both strings are lowercased, so letter case does not affect this lexicographic
                // comparison.
                return jreTzDataVersion.compareTo(tzData.getVersion()) < 0 ? UpdateStatus.TIMEZONE_UPDATE_SKIPPED : UpdateStatus.TIMEZONE_IN_JRE_EQUAL_OR_NEWER;
            }
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
    }

    public enum UpdateStatus {
        TIMEZONE_UPDATE_SKIPPED,
        TIMEZONE_IN_JRE_EQUAL_OR_NEWER,
        TIMEZONE_UPDATED,
        TIMEZONE_UPDATE_MET_ERROR;

        /**
         * Only an up-to-date JRE or a completed update counts as success; skips and errors do not.
         */
        public boolean isSuccess() {
            return this == TIMEZONE_IN_JRE_EQUAL_OR_NEWER || this == TIMEZONE_UPDATED;
        }
    }

    /**
     * Pairs the extracted archive path with a version taken from its lowercased file name minus
     * .tar.gz, so tzdata2019C.tar.gz gives tzdata2019c.
     */
    final static class TzData {
        private final Path path;
        private final String version;

        TzData(@NotNull Path path) {
            this.path = path;

            String fileName = path.getFileName().toString().toLowerCase();
            version = fileName.substring(0, fileName.length() - EXT_TAR_GZ.length());
        }

        @NotNull
        String getVersion() {
            return version;
        }

        /**
         * Builds -f (only when forced), then -l, then the archive location. The file URL is
         * decoded so that spaces appear literally. A + is escaped to %2B first, because URLDecoder
         * would otherwise turn it into a space. Example: a folder named a b+c yields a location
         * ending in a b+c/tzdata2019c.tar.gz, not a%20b+c or a b c.
         */
        @NotNull
        String[] getUpdaterArgs(boolean force) throws MalformedURLException, UnsupportedEncodingException {
            List<String> args = new ArrayList<>();
            if (force) {
                args.add(FORCE_ARG);
            }

            args.add(LOCATION_ARG);

            String location = path.toUri().toURL().toExternalForm();
            args.add(URLDecoder.decode(location.replace("+", "%2B"), StandardCharsets.UTF_8.name()));

            return args.toArray(new String[args.size()]);
        }
    }
}
