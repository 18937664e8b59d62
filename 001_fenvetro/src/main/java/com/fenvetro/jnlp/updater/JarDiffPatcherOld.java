/*
 * Produces a patched jar from an old jar and a jar-diff archive and writes it to the result file.
 * applyPatch reads the diff's leading index into a set of old entry names to drop. It then merges
 * the remaining old entries with every diff entry except the index into the entryMap field, keyed
 * by name. It writes the manifest first, then signing files in name order, then directories and
 * other files via writeByNames, which removes each written name from entryMap; each Entry's flag
 * decides which archive its bytes come from.
 */
package com.fenvetro.jnlp.updater;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Patcher tool for jar-diff archives.
 *
 */
public class JarDiffPatcherOld {
    /**
     * The index's first line must equal this text exactly.
     */
    public static final String VERSION_HEADER = "version 1.0";
    /**
     * The diff's first entry must have this name; it is skipped when copying.
     */
    public static final String INDEX_NAME = "META-INF/INDEX.JD";

    /**
     * Prefix of index lines naming one old entry to omit.
     */
    public static final String REMOVE_COMMAND = "remove";
    /**
     * Index lines with this prefix are rejected.
     */
    public static final String MOVE_COMMAND = "move";

    /**
     * Copy buffer size in bytes.
     */
    private static final int DEFAULT_READ_SIZE = 8192;

    private final File oldFile;
    private final File diffFile;
    private final File result;

    /**
     * Shared between applyPatch and writeByNames: applyPatch fills it and each write removes the
     * name written; every applyPatch call replaces it.
     */
    private Map<String, Entry> entryMap;

    public JarDiffPatcherOld(File oldFile, File diffFile, File result) {
        this.oldFile = oldFile;
        this.diffFile = diffFile;
        this.result = result;
    }

    public void applyPatch() throws IOException {
        try (JarFile jarOld = new JarFile(oldFile);
             JarFile jarDiff = new JarFile(diffFile);
             JarOutputStream jarOut = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(result)))
        ) {
            // The ignored set must exist before the old stream is consumed, since that stream's
            // filter reads it.
            Set<String> ignoredFiles = getIgnoredFiles(jarDiff);
            Stream<Entry> oldStream = jarOld.stream()
                    .filter(jarEntry -> !ignoredFiles.contains(jarEntry.getName()))
                    .map(jarEntry -> new Entry(jarEntry, true));
            Stream<Entry> diffStream = jarDiff.stream()
                    .filter(jarEntry -> !INDEX_NAME.equals(jarEntry.getName()))
                    .map(jarEntry -> new Entry(jarEntry, false));

            // Concatenating old entries before diff entries makes the merge function keep the diff
            // entry on a name clash, so diff content replaces old content.
            entryMap = Stream.concat(oldStream, diffStream)
                    .collect(Collectors.toMap(
                            entry -> entry.jarEntry.getName(),
                            Function.identity(),
                            (e1, e2) -> e2
                    ));

            // Taken out of the map so it is written only once and as the first entry, which is
            // where JarInputStream expects a manifest.
            Entry manifest = entryMap.remove(JarFile.MANIFEST_NAME);

            if (manifest == null) {
                throw new IOException(String.format("%s entry was not found", JarFile.MANIFEST_NAME));
            }

            writeEntry(jarOut, manifest.jarEntry, manifest.get(jarOld, jarDiff));

            // Signing-related names are written right after the manifest in plain name order.
            List<String> signatures = entryMap.keySet().stream()
                    .filter(JarDiffPatcherOld::isSigningRelated)
                    .sorted()
                    .collect(Collectors.toList());

            writeByNames(jarOld, jarDiff, jarOut, signatures);

            // Only names not yet written remain here; directories come before files.
            List<String> sortedNames = entryMap.keySet().stream()
                    .sorted(JarDiffPatcherOld::compareEntriesNames)
                    .collect(Collectors.toList());
            writeByNames(jarOld, jarDiff, jarOut, sortedNames);
        } catch (Exception e) {
            // Any failure, including the IOExceptions above, is rethrown wrapped as the cause of a
            // new IOException.
            throw new IOException(e);
        }
    }

    /**
     * Relies on applyPatch having filled entryMap; each name was just read from the map's key set,
     * so the lookup finds it.
     */
    private void writeByNames(JarFile jarOld, JarFile jarDiff, JarOutputStream jarOut, List<String> names)
            throws IOException {
        for (String name : names) {
            Entry entry = entryMap.remove(name);
            writeEntry(jarOut, entry.jarEntry, entry.get(jarOld, jarDiff));
        }
    }

    /**
     * Fails with IOException if the diff is empty, its first entry is not the index, or the
     * index's first line is not the version header. Every later line must be empty or a remove
     * command with exactly one path, or it throws.
     */
    private static Set<String> getIgnoredFiles(JarFile jarDiff) throws IOException {
        Set<String> ignoredFiles = new HashSet<>();
        Enumeration<JarEntry> entryEnumeration = jarDiff.entries();
        if (!entryEnumeration.hasMoreElements()) {
            throw new IOException("Jar diff has no entries!");
        }
        JarEntry jarEntry = entryEnumeration.nextElement();
        if (jarEntry == null) {
            throw new IOException("Jar entry is null!");
        }
        if (!jarEntry.getName().equals(JarDiffPatcherOld.INDEX_NAME)) {
            throw new IOException("Bad jar diff archive! Index file expected, but " +
                    jarEntry.getName() + " found.");
        }
        String line;
        try (LineNumberReader indexReader = new LineNumberReader(new InputStreamReader(jarDiff.getInputStream(jarEntry),
                StandardCharsets.UTF_8))) {
            if ((line = indexReader.readLine()) == null ||
                    !line.equals(JarDiffPatcherOld.VERSION_HEADER)) {
                throw new IOException("Invalid jardiff header: " + line);
            }
            while ((line = indexReader.readLine()) != null) {
                if (line.startsWith(REMOVE_COMMAND)) {
                    // "remove lib/a\ b.jar" yields the single path "lib/a b.jar"; two unescaped
                    // paths give a size of two and fail.
                    List<String> sub = getSubpaths(line.substring(REMOVE_COMMAND.length()));
                    if (sub.size() != 1) {
                        throw new IOException("Invalid remove command: " + line);
                    }
                    String name = sub.get(0);
                    ignoredFiles.add(name);
                } else if (line.startsWith(MOVE_COMMAND)) {
                    // Checked after the remove prefix, so only lines not starting with "remove"
                    // reach this branch.
                    throw new IOException("Unknown command '" + MOVE_COMMAND + "'  " + line);
                } else if (!line.isEmpty())
                    throw new IOException("Invalid command: " + line);
            }
        }
        return ignoredFiles;
    }

    /**
     * Splits into whitespace-separated tokens, where a backslash before a space keeps the space
     * and drops the backslash. For "x\ y z" the escape stores "x" and moves last to the space, and
     * the next space ends the token as "x y". Then "z" follows, giving two tokens.
     */
    private static List<String> getSubpaths(String path) {
        int index = 0;
        int length = path.length();
        ArrayList<String> sub = new ArrayList<>();
        while (index < length) {
            while (index < length && Character.isWhitespace(path.charAt(index))) {
                index++;
            }
            if (index < length) {
                int last = index;
                String subString = null;
                while (index < length) {
                    char aChar = path.charAt(index);
                    if (aChar == '\\' && (index + 1 < length) && path.charAt(index + 1) == ' ') {
                        if (subString == null) {
                            subString = path.substring(last, index);
                        } else {
                            subString = subString + path.substring(last, index);
                        }
                        index++;
                        last = index;
                    } else if (Character.isWhitespace(aChar)) {
                        break;
                    }
                    index++;
                }
                if (last != index) {
                    if (subString == null) {
                        subString = path.substring(last, index);
                    } else {
                        subString = subString + path.substring(last, index);
                    }
                }
                sub.add(subString);
            }
        }
        return sub;
    }

    private static void writeEntry(JarOutputStream jos, JarEntry entry, JarFile file) throws IOException {
        // The stream comes from the archive the entry belongs to and is not closed here.
        InputStream data = file.getInputStream(entry);
        byte[] buffer = new byte[DEFAULT_READ_SIZE];
        // Copying into a new JarEntry leaves the source entry unchanged. Clearing the compressed
        // size lets the output stream compute it, since the source value need not match the new
        // compression.
        JarEntry outEntry = new JarEntry(entry);
        outEntry.setCompressedSize(-1);
        jos.putNextEntry(outEntry);
        int size;
        while ((size = data.read(buffer)) != -1) {
            jos.write(buffer, 0, size);
        }
    }

    /**
     * Directory names (ending in "/") sort before all others, and each group uses plain String
     * order, so "z/" precedes "a.txt".
     */
    private static int compareEntriesNames(String name1, String name2) {
        if (name1.endsWith("/")) {
            if (name2.endsWith("/")) {
                return name1.compareTo(name2);
            } else {
                return -1;
            }
        } else {
            if (name2.endsWith("/")) {
                return 1;
            } else {
                return name1.compareTo(name2);
            }
        }
    }

    /**
     * Case-insensitive test for a name directly inside META-INF/ that is a .SF, .DSA, .RSA or .EC
     * file, MANIFEST.MF, or a SIG- file whose extension, if any, is one to three letters or
     * digits.
     */
    private static boolean isSigningRelated(String name) {
        name = name.toUpperCase(Locale.ENGLISH);
        if (!name.startsWith("META-INF/")) {
            return false;
        }
        // Nine characters is the length of "META-INF/"; a remaining slash means a subdirectory.
        name = name.substring(9);
        if (name.indexOf('/') != -1) {
            return false;
        }
        if (isBlockOrSF(name) || name.equals("MANIFEST.MF")) {
            return true;
        }
        if (name.startsWith("SIG-")) {
            // A SIG- name without a dot is accepted; "SIG-X.P7S" passes and "SIG-X.P-7" fails on
            // the dash.
            int extIndex = name.lastIndexOf('.');
            if (extIndex != -1) {
                String ext = name.substring(extIndex + 1);
                if ((ext.length() > 3) || (ext.length() < 1)) {
                    return false;
                }
                for (int index = 0; index < ext.length(); index++) {
                    char cc = ext.charAt(index);
                    if (((cc < 'A') || (cc > 'Z')) &&
                            ((cc < '0') || (cc > '9'))) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private static boolean isBlockOrSF(String s) {
        return s.endsWith(".SF")
                || s.endsWith(".DSA")
                || s.endsWith(".RSA")
                || s.endsWith(".EC");
    }

    /**
     * Marks whether the entry comes from the old archive (true) or the diff archive (false).
     */
    private static class Entry {
        private final JarEntry jarEntry;
        private final boolean old;

        private Entry(JarEntry jarEntry, boolean old) {
            this.jarEntry = jarEntry;
            this.old = old;
        }

        private JarFile get(JarFile oldJar, JarFile diffJar) {
            return old ? oldJar : diffJar;
        }
    }
}
