/*
 * Checks the file helpers in IOUtils against real files in a per-test temporary folder. The cases
 * are archive extraction that refuses an entry leading outside its target, creation of a file
 * given by a bare name, and copying a backup across file stores.
 */
package com.fenvetro.jnlp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fenvetro.jnlp.InstalledCopy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file operations that the JRE extraction, the settings backups and the downloads rest on. */
class IOUtilsTest {
    @TempDir
    Path dir;

    @Test
    void anArchiveIsExtractedOnlyIntoItsTargetFolder() throws Exception {
        Path zip = dir.resolve("jre.zip");
        // The ordinary entry comes first, so the test can see it written before the escaping entry
        // raises the error.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("bin/java"));
            out.write("java".getBytes());
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("outside".getBytes());
        }
        // The second entry's ../ path resolves outside jre, so unzipFile throws IOException; the
        // entry before it stays on disk and nothing lands in dir.
        assertThrows(IOException.class, () -> IOUtils.unzipFile(zip.toFile(), dir.resolve("jre").toFile()));
        assertEquals("java", Files.readString(dir.resolve("jre/bin/java")));
        assertFalse(Files.exists(dir.resolve("outside.txt")));
    }

    @Test
    void aFileNamedWithoutAFolderIsCreatedInTheWorkingFolder() throws Exception {
        // A relative name with no parent, so getParentFile() is null; the finally removes the file
        // from the working folder.
        File file = new File("IOUtilsTest.created");
        try {
            IOUtils.ensureFileExists(file);
            assertTrue(file.isFile());
        } finally {
            Files.deleteIfExists(file.toPath());
        }
    }

    @Test
    void aBackupOnAnotherVolumeIsCopiedBack() throws Exception {
        Path otherVolume = Path.of("/dev/shm");
        // Skipped unless /dev/shm exists and lies on a different file store from the temporary
        // folder, the case where moving a file by renaming it fails.
        assumeTrue(Files.isDirectory(otherVolume) && !Files.getFileStore(otherVolume).equals(Files.getFileStore(dir)));
        Path backup = Files.createTempFile(otherVolume, "IOUtilsTest", ".bak");
        try {
            InstalledCopy.write(backup, "-Xmx2048m\n");
            // safeCopyFile must return true, and the target must get the exact bytes of the
            // backup.
            assertTrue(IOUtils.safeCopyFile(backup.toFile(), dir.resolve("thinkorswim.vmoptions").toFile()));
            assertEquals("-Xmx2048m\n", Files.readString(dir.resolve("thinkorswim.vmoptions")));
        } finally {
            // The backup lives outside dir, so it is removed here rather than by @TempDir.
            Files.delete(backup);
        }
    }
}
