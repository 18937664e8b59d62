/*
 * Makes the install4j preferred-JRE config file hold the given JRE home path. fixPreferredJre
 * reads the whole file and compares it with the path, ignoring case. It leaves the file alone on a
 * match and otherwise overwrites it with the path. Read and write failures do not throw. They are
 * logged and collected as messages in the returned Result, whose Status tells whether the file was
 * already correct, rewritten or left unchanged.
 */
package com.fenvetro.jnlp.platform.command;

import com.fenvetro.jnlp.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class PrefJreCfgUpdater {

    private static final String MESSAGE_WITH_EXCEPTION = "%1$s %2$s %3$s";

    /**
     * fromMainApplication only changes the log text. The file is written whenever the read fails
     * or the content differs, so a missing file gets created with jreHome as its whole content.
     */
    public static Result fixPreferredJre(final String jreHome, boolean fromMainApplication) {
        final Logger logger = Logger.getInstance();
        final File jrePrefCfgFile = new File(CommandUtils.getInstall4JConfigFolder(), CommandUtils.PREF_JRE_CFG_FILE);

        String oldPath = null;
        Scanner scanner = null;

        logger.out(String.format("fixPreferredJre: run from %s", fromMainApplication ? "main application" : "suit"));
        logger.out(String.format("fixPreferredJre: run for %1$s, jreHome should be %2$s", jrePrefCfgFile, jreHome));

        final List<String> exceptionMessages = new ArrayList<>();

        Status status = Status.NO_UPDATE;

        try {
            scanner = new Scanner(jrePrefCfgFile, "utf-8");
            // The end-of-input delimiter makes next() return the entire file as one token. An
            // empty file makes next() throw, which the generic branch below records.
            oldPath = scanner.useDelimiter("\\Z").next();
        } catch (Exception e) {
            if (e instanceof FileNotFoundException) {
                final String message = "fixPreferredJre: pref_jre.cfg is not found (" + jrePrefCfgFile.getAbsolutePath() + ")";
                logger.out(message);
                exceptionMessages.add(message);
            } else {
                final String message = "fixPreferredJre: Failed to read pref_jre.cfg (" + jrePrefCfgFile.getAbsolutePath() + ")";
                logger.out(message, e);
                exceptionMessages.add(formatException(message, e));
            }
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        // A failed read leaves oldPath null, so control falls through to the write.
        if (oldPath != null && oldPath.equalsIgnoreCase(jreHome)) {
            logger.out("fixPreferredJre: pref_jre.cfg points to proper JRE");
            status = Status.ALREADY_OK;
        } else {
            logger.out("fixPreferredJre: pref_jre.cfg points to wrong jre: " + oldPath);
            FileWriter fw = null;
            try {
                fw = new FileWriter(jrePrefCfgFile);
                // Writes the path alone, with no line terminator, and replaces any previous
                // content.
                fw.write(jreHome);
                logger.out("fixPreferredJre: The file was written");
                status = Status.UPDATED;
            } catch (IOException e) {
                final String message = "fixPreferredJre: Filed to write pref_jre.cfg (" + jrePrefCfgFile.getAbsolutePath() + ")";
                logger.out(message, e);
                exceptionMessages.add(formatException(message, e));
            } finally {
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        // NO_UPDATE is returned only when the write failed, and exceptionMessages then holds at
        // least that failure.
        return new Result(status, exceptionMessages);
    }

    /**
     * Joins the message, the exception class name and the exception message with spaces, e.g. "msg
     * java.io.IOException denied".
     */
    public static String formatException(String message, Exception ex) {
        return String.format(MESSAGE_WITH_EXCEPTION, message, ex.getClass().getName(), ex.getMessage());
    }

    public static class Result {
        private final Status status;
        private final List<String> exceptionMessages;

        public Result(final Status status, final List<String> exceptionMessages) {
            this.status = status;
            // Wrapped read-only so callers of getExceptionMessages cannot change the list through
            // it.
            this.exceptionMessages = Collections.unmodifiableList(exceptionMessages);
        }

        public Status getStatus() {
            return status;
        }

        public List<String> getExceptionMessages() {
            return exceptionMessages;
        }

        @Override
        public String toString() {
            return "status=" + status + ", exceptions=" + exceptionMessages;
        }
    }

    public static enum Status {
        NO_UPDATE,
        ALREADY_OK,
        UPDATED
    }

    /**
     * Only the static method is used, so no instances are created.
     */
    private PrefJreCfgUpdater() {
    }
}
