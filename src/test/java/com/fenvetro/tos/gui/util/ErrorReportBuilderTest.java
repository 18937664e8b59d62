/*
 * Builds an error report without a display and checks the zip entries it produces. For each test,
 * a log4j file appender on the root logger writes client.log into the temp folder, and the report
 * must include that file's text. Reporter runs the builder's steps in order and unzips the result
 * into a map from entry name to text.
 */
package com.fenvetro.tos.gui.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenvetro.logging.Logging;

/** The error report zip (headless). */
class ErrorReportBuilderTest {
    @TempDir
    Path dir;
    private FileAppender clientLog;

    /** The application's reporter: builds the report and writes the zip. */
    static class Reporter extends ErrorReportBuilder {
        /**
         * Finishes the report, closes the zip stream, attaches the zip and writes it to file, in
         * that order. It then reads the written bytes back and unzips them.
         */
        Map<String, String> write(Path file) throws IOException {
            finish();
            closeZipStream();
            addAttachment();
            writeErrorReport(file.toString());
            return unzip(Files.readAllBytes(file));
        }
    }

    @BeforeEach
    void clientLog() throws IOException {
        // The %m%n layout writes only the message and a newline. The false argument turns off
        // appending, so each test starts with an empty client.log.
        clientLog = new FileAppender(new PatternLayout("%m%n"), dir.resolve("client.log").toString(), false);
        Logger.getRootLogger().addAppender(clientLog);
    }

    @AfterEach
    void closeLog() {
        // Removing and closing the appender stops later logging from writing into a folder JUnit
        // is about to delete.
        Logger.getRootLogger().removeAppender(clientLog);
        clientLog.close();
    }

    @Test
    void theReportZipHoldsThePropertiesTheTraceAndTheClientLog() throws IOException {
        // The client.log entry must equal this single line.
        Logging.getLogging(getClass()).error("order 17 rejected");
        Reporter reporter = new Reporter();
        reporter.setProperty("account", "A-1");
        reporter.setError(new IllegalStateException("no quote"));

        // The zip is expected to hold custom.properties with the set property and the error's
        // class and message, system.properties with the JVM properties, stacktrace.txt, and
        // client.log.
        Map<String, String> zip = reporter.write(dir.resolve("report.zip"));

        assertTrue(zip.get("custom.properties").contains("account=A-1"), zip.get("custom.properties"));
        assertTrue(zip.get("custom.properties").contains("error.class=java.lang.IllegalStateException"));
        assertTrue(zip.get("custom.properties").contains("message=no quote"));
        assertTrue(zip.get("system.properties").contains("java.version=" + System.getProperty("java.version")));
        assertTrue(zip.get("stacktrace.txt").startsWith("java.lang.IllegalStateException: no quote"));
        assertEquals("order 17 rejected\n", zip.get("client.log"));
        // The report URL is the written file's file: URL, and the attachment bytes are exactly
        // those of the zip on disk.
        assertEquals(dir.resolve("report.zip").toUri().toURL().toExternalForm(), reporter.getReportFileURL());
        assertArrayEquals(Files.readAllBytes(dir.resolve("report.zip")), reporter.getReport().getAttachment());
    }

    @Test
    void onlyTheEndOfALongClientLogIsTaken() throws IOException {
        Logger log = Logger.getLogger(getClass());
        for (int i = 0; i < 20000; i++)
            log.error("line " + i);

        String taken = new Reporter().write(dir.resolve("report.zip")).get("client.log");

        // Only the last 100000 characters are taken, so the cut falls inside an earlier line while
        // the text still ends with the last one.
        assertEquals(100000, taken.length());
        assertTrue(taken.endsWith("line 19999\n"));
    }

    /**
     * Reads every zip entry as UTF-8 text keyed by name; if a name appears twice, the later
     * entry's text wins.
     */
    static Map<String, String> unzip(byte[] zip) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return entries;
    }
}
