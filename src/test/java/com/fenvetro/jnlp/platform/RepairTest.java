/*
 * Runs repair programs against a temporary application root and checks that the installed copy
 * comes back afterwards. Each test installs a copy with Program.install and starts a separate
 * process. Its console output is read with Program.output, and the restarted copy's probe.out is
 * read back with Program.await. The cleanup test checks that suit 1.0 is gone and that the
 * launcher falls back to 2.0. The guard test runs SuitCleanup directly on a folder beside the root
 * and expects it to fail. The rollback test plants a broken jre and a backup.jre, then checks that
 * the backup took its place.
 */
package com.fenvetro.jnlp.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetro.jnlp.InstalledCopy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A broken suit deleted and the JRE backup restored, each by a process of its own that restarts the installed copy. */
class RepairTest {
    /**
     * JUnit gives each test method a fresh folder, so every install starts from an empty root.
     */
    @TempDir
    Path root;

    @Test
    void suitCleanupDeletesTheBrokenSuitAndTheInstalledCopyStartsAgain() throws Exception {
        Program.install(root, "1.0");

        String output = Program.output(Program.program(root, "cleanup", "1.0"));
        assertFalse(output.contains("returned"), output); // halted for SuitCleanup

        // the launcher falls back from the deleted suit 1.0 to the newest one left
        assertTrue(Program.await(root.resolve("probe.out")).endsWith("/suit/2.0/probe.jar "), Files.readString(root.resolve("probe.out")));
        assertFalse(Files.exists(root.resolve("suit/1.0")));
        assertTrue(Files.exists(root.resolve("launcher-bak.jar")) && Files.exists(root.resolve("launcher-tmp.jar")));
    }

    @Test
    void suitCleanupDeletesNothingOutsideTheApplicationRoot() throws Exception {
        Program.install(root, "2.0");
        // The folder is a sibling of the root, not inside it, because the suffix is added to the
        // root's folder name: a root of /tmp/junit1 gives /tmp/junit1-outside.
        Path outside = Files.createDirectories(root.resolveSibling(root.getFileName() + "-outside"));
        try {
            // SuitCleanup runs from the suit 1.0 jars with the target folder first and the
            // application root second. A target outside the root must make it exit with code 1
            // before it deletes or restarts anything.
            Process cleanup = Program.java(root, List.of(), "-cp", root.resolve("suit/1.0/*").toString(),
                "com.fenvetro.suit.rollback.SuitCleanup", outside.toString(), root.toString());
            String output = Program.output(cleanup);
            assertEquals(1, cleanup.exitValue(), output);
            assertTrue(output.contains("IllegalArgumentException: Invalid path - " + outside), output);
            assertTrue(Files.exists(outside));
            // No probe.out shows that the installed copy was not restarted.
            assertFalse(Files.exists(root.resolve("probe.out")));
        } finally {
            // The folder lies outside the TempDir, so JUnit would not remove it and the finally
            // block does.
            Files.delete(outside);
        }
    }

    @Test
    void installationRollbackRestoresTheJreBackupAndTheInstalledCopyStartsAgain() throws Exception {
        Program.install(root, "2.0");
        // An extra file inside jre. Its absence after the rollback shows that the old jre contents
        // were not kept.
        InstalledCopy.write(root.resolve("jre/broken"), "");
        InstalledCopy.write(root.resolve("backup.jre/release"), "the backup");
        // the backup's java runs the rollback
        Files.createSymbolicLink(Files.createDirectories(root.resolve("backup.jre/bin")).resolve("java"),
            Paths.get(System.getProperty("java.home"), "bin", "java"));

        String output = Program.output(Program.program(root, "rollback"));
        assertFalse(output.contains("returned"), output); // halted for InstallationRollback

        // Here the probe line ends with the skipRollback marker after the jar path, while in the
        // cleanup test nothing follows the jar path but a space.
        assertTrue(Program.await(root.resolve("probe.out")).endsWith("/suit/2.0/probe.jar XskipRollback"), Files.readString(root.resolve("probe.out")));
        assertFalse(Files.exists(root.resolve("jre/broken")));
        assertEquals("the backup", Files.readString(root.resolve("jre/release")));
        // The backup's bin/java was a symbolic link to this JVM's java, and it must still be
        // executable in the restored jre.
        assertTrue(Files.isExecutable(root.resolve("jre/bin/java")));
    }
}
