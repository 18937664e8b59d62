/*
 * Checks which jar in a module's old-version folder OldVersionJarFinder picks as the one a new jar
 * replaces. It looks first for the same name, then for the name with the new version swapped for
 * the old, then for the single jar of the same artifact. Ambiguous artifacts, non-jar files, an
 * unchanged version and an old version with no folder all give null.
 */
package com.fenvetro.updaterbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The old jar that a renamed jar of a new version replaces. */
class OldVersionJarFinderTest {
    @TempDir
    Path module;

    private File find(String resource, String newVersion, String oldVersion) throws Exception {
        return new OldVersionJarFinder(s -> { }).find(module.toFile(), resource, newVersion, oldVersion);
    }

    private void oldJars(String... names) throws Exception {
        Files.createDirectories(module.resolve("1.0"));
        for (String name : names) {
            Files.createFile(module.resolve("1.0").resolve(name));
        }
    }

    @Test
    void findsTheSameNameThenTheNameWithTheOldVersionThenTheSameArtifact() throws Exception {
        oldJars("same.jar", "core-1.0.jar", "charts-3.2.1.jar", "ui-7.jar");
        assertEquals("same.jar", find("same.jar", "2.0", "1.0").getName());
        assertEquals("core-1.0.jar", find("core-2.0.jar", "2.0", "1.0").getName());
        // charts-3.3-SNAPSHOT matches charts-3.2.1 on the artifact name alone, although neither
        // jar's version is the module's 2.0 or 1.0.
        assertEquals("charts-3.2.1.jar", find("charts-3.3-SNAPSHOT.jar", "2.0", "1.0").getName());
        assertNull(find("other-1.jar", "2.0", "1.0"));
    }

    @Test
    void refusesAmbiguousArtifactsOtherFilesAndTheSameVersion() throws Exception {
        oldJars("api-1.jar", "api-2.jar", "readme.txt");
        assertNull(find("api-3.jar", "2.0", "1.0"));
        assertNull(find("readme.txt", "2.0", "1.0"));
        assertNull(find("api-1.jar", "1.0", "1.0"));
        assertNull(find("api-1.jar", "2.0", "0.9"));
    }
}
