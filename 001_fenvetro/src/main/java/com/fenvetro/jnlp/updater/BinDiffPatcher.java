/*
 * Extends JarDiffPatcher so a diff jar can carry binary patches for entries named in commands of
 * the form "update <size> <path>", while other commands go to the parent. Parsed update commands
 * are stored in BinDiffOutdatedFiles as path-to-new-size pairs. The output jar combines three
 * groups of entries. The first is the old jar's entries that are neither ignored nor updated. The
 * second is updated entries, rebuilt in memory by applying bspatch to the old entry with the diff
 * jar's entry of the same name. The third is the remaining diff entries, copied as they are.
 * processEntry writes the rebuilt buffers itself and passes every other entry to the parent.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.updater.bindiff.ByteBufferBackedInputStream;
import com.fenvetro.jnlp.updater.bindiff.ByteBufferBackedOutputStream;
import com.fenvetro.jnlp.updater.bindiff.JBPatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

/**
 * Patch jar with binary diff
 */
public class BinDiffPatcher extends JarDiffPatcher {
    /**
     * Includes the trailing space. extractSize and the substring in addCommandToOutdatedFiles both
     * rely on this length.
     */
    public static final String UPDATE_COMMAND = "update ";

    public BinDiffPatcher(File oldFile, File diffFile, File result) {
        super(oldFile, diffFile, result);
    }

    @Override
    protected Stream<Entry> getOldStream(JarFile jarOld, OutdatedFiles files) {
        // Expects the BinDiffOutdatedFiles instance produced by createOutdatedFiles below.
        BinDiffOutdatedFiles deletedOrIgnored = (BinDiffOutdatedFiles) files;
        // Updated entries are dropped here because getDiffStream supplies their patched versions.
        return jarOld.stream()
                .filter(jarEntry -> !deletedOrIgnored.containsIgnored(jarEntry.getName()))
                .filter(jarEntry -> !deletedOrIgnored.containsUpdated(jarEntry.getName()))
                .map(jarEntry -> new Entry(jarEntry, true));
    }

    @Override
    protected Stream<Entry> getDiffStream(JarFile jarDiff, JarFile jarOld, OutdatedFiles files) {
        BinDiffOutdatedFiles deletedOrIgnored = (BinDiffOutdatedFiles) files;
        // For each updated name, the diff jar's entry holds the patch, and the output buffer is
        // sized by that name's update command.
        Stream<Entry> updatedEntriesStream = jarDiff.stream()
                .filter(jarEntry -> !"META-INF/INDEX.JD".equals(jarEntry.getName()))
                .filter(jarEntry -> deletedOrIgnored.containsUpdated(jarEntry.getName()))
                .map(ZipEntry::getName)
                .map(entryName -> getPatchedEntry(entryName, deletedOrIgnored.getSizeForName(entryName), jarOld, jarDiff));
        // Diff entries not named in an update command are passed on with the flag false, for the
        // parent to write unchanged.
        Stream<Entry> newEntriesStream = jarDiff.stream()
                .filter(jarEntry -> !"META-INF/INDEX.JD".equals(jarEntry.getName()))
                .filter(jarEntry -> !deletedOrIgnored.containsUpdated(jarEntry.getName()))
                .map(jarEntry -> new Entry(jarEntry, false));

        return Stream.concat(updatedEntriesStream, newEntriesStream);
    }

    /**
     * The patched entry is held entirely on the heap in a buffer of newSize bytes. The diff is
     * passed to bspatch through its getCopy method. IOExceptions are wrapped as RuntimeException
     * because this runs inside a stream map.
     */
    private static BinDiffEntry getPatchedEntry(String entryName, int newSize, JarFile jarOld, JarFile jarDiff) {
        JarEntry oldEntry = jarOld.getJarEntry(entryName);

        try (InputStream oldStream = jarOld.getInputStream(oldEntry);
             ByteBufferBackedInputStream tempDiffStream = createTempDiff(jarDiff, entryName)) {
            ByteBuffer patch = ByteBuffer.allocate(newSize);
            JBPatch.bspatch(oldStream, oldEntry.getSize(), new ByteBufferBackedOutputStream(patch), tempDiffStream::getCopy);
            return new BinDiffEntry(new JarEntry(entryName), patch);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static ByteBufferBackedInputStream createTempDiff(JarFile diff, String entryName) throws IOException {
        ZipEntry diffEntry = diff.getEntry(entryName);
        try (InputStream diffStream = diff.getInputStream(diffEntry)) {
            long size = diffEntry.getSize();
            // getSize returns -1 when the size is unknown. In that case, or when it exceeds the
            // int range, the size falls back to what the stream reports as available.
            if (size < 0 || size > Integer.MAX_VALUE) {
                size = diffStream.available();
            }
            ByteBuffer diffBuffer = ByteBuffer.allocate((int) size);
            Channels.newChannel(diffStream).read(diffBuffer);
            return new ByteBufferBackedInputStream(diffBuffer);
        }
    }

    @Override
    protected void processEntry(Entry entry, JarOutputStream jarOut, JarFile jarOld, JarFile jarDiff) throws IOException {
        if (entry instanceof BinDiffEntry) {
            BinDiffEntry binDiffEntry = (BinDiffEntry) entry;
            // getBinaryPatch rewinds the buffer, so the whole patch is written from its first
            // byte.
            try (InputStream patchInputStream = new ByteBufferBackedInputStream(binDiffEntry.getBinaryPatch())) {
                writeEntry(jarOut, binDiffEntry.getJarEntry(), patchInputStream);
            }
        } else {
            super.processEntry(entry, jarOut, jarOld, jarDiff);
        }
    }

    @Override
    protected BinDiffOutdatedFiles createOutdatedFiles() {
        return new BinDiffOutdatedFiles();
    }

    @Override
    protected void addCommandToOutdatedFiles(String line, OutdatedFiles files) throws IOException {
        // For example, "update 1024 com/a/B.class" gives a size of 1024. The substring then starts
        // at 7 + 4 = 11, leaving " com/a/B.class", which must split into exactly one subpath.
        if (line.startsWith(UPDATE_COMMAND)) {
            int size = extractSize(line);

            List<String> sub = getSubpaths(line.substring(UPDATE_COMMAND.length() + String.valueOf(size).length()));
            if (sub.size() != 1) {
                throw new IOException("Invalid update command: " + line);
            }

            ((BinDiffOutdatedFiles) files).addUpdated(sub.get(0), size);
        } else {
            super.addCommandToOutdatedFiles(line, files);
        }
    }

    /**
     * The size is the text between the prefix and the next space. A non-numeric value becomes an
     * IOException.
     */
    private static int extractSize(String line) throws IOException {
        line = line.substring(UPDATE_COMMAND.length());
        line = line.substring(0, line.indexOf(' '));

        try {
            return Integer.parseInt(line);
        } catch (NumberFormatException e) {
            throw new IOException("Invalid update command: " + line);
        }
    }

    /**
     * Adds to the parent's records a map from entry name to the size of the patched entry.
     */
    private static class BinDiffOutdatedFiles extends OutdatedFiles {
        private final Map<String, Integer> updatedFiles = new HashMap<>();

        protected BinDiffOutdatedFiles() {
        }

        public boolean containsUpdated(String updated) {
            return updatedFiles.containsKey(updated);
        }

        public int getSizeForName(String entryName) {
            // Throws IllegalArgumentException for a name never added. getDiffStream only asks for
            // names that pass containsUpdated.
            return Optional.ofNullable(updatedFiles.get(entryName)).orElseThrow(IllegalArgumentException::new);
        }

        public void addUpdated(String name, int size) {
            // Null or empty names are ignored. A repeated name keeps the last size given.
            if (name != null && !name.isEmpty()) {
                updatedFiles.put(name, size);
            }
        }
    }

    /**
     * An entry whose content is the in-memory patched bytes rather than a jar stream. It is
     * flagged true, like entries taken from the old jar.
     */
    private static class BinDiffEntry extends Entry {
        private final ByteBuffer binaryPatch;

        public BinDiffEntry(JarEntry jarEntry, ByteBuffer binaryPatch) {
            super(jarEntry, true);
            this.binaryPatch = binaryPatch;
        }

        public ByteBuffer getBinaryPatch() {
            // Rewinds on every access so each reader starts at byte zero. The same buffer is
            // returned each time.
            binaryPatch.position(0);
            return binaryPatch;
        }
    }
}
