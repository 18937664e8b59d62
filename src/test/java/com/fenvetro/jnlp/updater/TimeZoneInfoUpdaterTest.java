/*
 * Checks the reasons the time-zone updater gives for skipping a JRE by reading them from suit.log
 * in the working folder. The vendor and version are faked by overwriting the java.vendor and
 * java.version system properties, and the finally block restores both.
 */
package com.fenvetro.jnlp.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetro.jnlp.UpdateManager;
import com.fenvetro.jnlp.updater.TimeZoneInfoUpdater.UpdateStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The time-zone data of a bundled Java 8 JRE is updated; any other JRE is skipped, and the log says why. */
class TimeZoneInfoUpdaterTest {
    static final Path LOG = Path.of("suit.log"); // the suit logs to its working folder

    @AfterAll
    static void removeLog() throws IOException {
        // All tests in this class share one log, and it is removed only once at the end. For that
        // reason the assertions search for a line instead of matching the whole file.
        Files.deleteIfExists(LOG);
    }

    @Test
    void skipsThisJvmAndSaysSo() throws IOException {
        // The JVM running the tests is expected to fail the vendor check, and the log names its
        // real vendor.
        UpdateManager.updateTimeZoneInfo();
        assertTrue(Files.readString(LOG).contains("tzdata update skipped: wrong Java vendor: " + System.getProperty("java.vendor")));
    }

    @Test
    void skipsJavaAfterEightAndAJreOutsideTheApplication() throws IOException {
        String vendor = System.getProperty("java.vendor");
        String version = System.getProperty("java.version");
        // A new empty folder becomes appRoot, so the JRE in use lies outside the application.
        System.setProperty("appRoot", Files.createTempDirectory("approot").toString());
        try {
            // Once the vendor check passes, the current runtime's feature version, for example 17,
            // is logged as unsupported.
            System.setProperty("java.vendor", "Azul Systems, Inc.");
            assertEquals(UpdateStatus.TIMEZONE_UPDATE_SKIPPED, new TimeZoneInfoUpdater().update());
            assertTrue(Files.readString(LOG).contains("unsupported JRE major version: " + Runtime.version().feature()));

            // Claiming Java 8 passes the version check, which leaves the JRE's place outside
            // appRoot as the reason to skip.
            System.setProperty("java.version", "1.8.0_292");
            assertEquals(UpdateStatus.TIMEZONE_UPDATE_SKIPPED, new TimeZoneInfoUpdater().update());
            assertTrue(Files.readString(LOG).contains("tzdata update skipped: system JRE"));
        } finally {
            System.setProperty("java.vendor", vendor);
            System.setProperty("java.version", version);
        }
    }
}
