/*
 * Wraps java.util.logging loggers, cached by name, and sends each one to its own size-rotated log
 * file through a private handler. Configuring a logger removes and closes its existing handlers,
 * then attaches a FileHandler writing "<name>.log" with at most two rotating files. LogFormatter
 * builds each line from date, time, source or logger name, level, message and any stack trace.
 * FileHandler reopens the file for every record and switches to the next rotation file once the
 * current one reaches the size limit. Debug output is gated per instance by a flag whose starting
 * value comes from a static default.
 */
package com.fenvetro.jnlp.utils;

import com.fenvetro.jnlp.settings.UIModule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Simple logger utility.
 */
public class Logger {

    public static final String SUIT = "suit";

    /**
     * Cache of wrappers keyed by logger name, filled on the first request for each name.
     */
    private static Map<String, Logger> instances = new HashMap<String, Logger>();

    /**
     * 1,000,000 bytes, checked before each write, so a file can exceed it by one record.
     */
    private final static int MAX_LOG_SIZE = 1 * 1000 * 1000; // 1MB

    private final java.util.logging.Logger log;

    /**
     * Copied from the static default when the instance is built, so setDefaultDebugEnabled affects
     * only loggers created afterwards.
     */
    private volatile boolean debugEnabled = defaultDebugEnabled;

    private static volatile boolean defaultDebugEnabled = false;

    private Logger(String logger) {
        log = java.util.logging.Logger.getLogger(logger);
        configure(logger);
    }

    public static Logger getInstance() {
        return getInstance(SUIT);
    }

    public static Logger getInstance(String logger) {
        Logger log = instances.get(logger);
        if (log == null) {
            log = new Logger(logger);
            instances.put(logger, log);
        }
        return log;
    }

    public static void setDefaultDebugEnabled(boolean enabled) {
        defaultDebugEnabled = enabled;
    }

    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void configureSuitLogger(UIModule module) {
        // A module named "admin" gives "suit.admin", so output goes to "suit.admin.log". The
        // wrapper is still stored under the SUIT key, so getInstance() returns it.
        String logger = (UIModule.SUIT == module ? SUIT : SUIT + "." + module.getName());
        Logger def = instances.get(SUIT);
        if (def == null) {
            Logger log = new Logger(logger);
            instances.put(SUIT, log);
        } else {
            def.configure(logger);
        }
    }

    private void configure(String module) {
        // Old handlers are closed and detached first, so a second configure switches files instead
        // of writing to both.
        Handler[] handlers = log.getHandlers();
        for (Handler handler : handlers) {
            try {
                handler.close();
            } catch (SecurityException e) {
                // ignore
            }
            log.removeHandler(handler);
        }

        // Parent handlers are turned off below, so records reach only this file and not the root
        // logger's handlers.
        FileHandler fh = new FileHandler(module + ".log", MAX_LOG_SIZE, 2);
        fh.setFormatter(new LogFormatter());

        log.addHandler(fh);
        log.setUseParentHandlers(false);
    }

    /**
     * Marks the current log as holding sensitive content: its files are readable by the owner only.
     */
    public void setContentSensitive() {
        // Applies only to handlers attached now. A later configure installs a new handler without
        // the owner-only setting.
        for (Handler handler : log.getHandlers()) {
            if (handler instanceof FileHandler) {
                ((FileHandler) handler).setOwnerOnly();
            }
        }
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void debug(String message) {
        if (debugEnabled) {
            out(message);
        }
    }

    public void out(String s) {
        // Class and method are passed as null, so the formatter prints the logger name in their
        // place.
        log.logp(Level.INFO, null, null, "[" + Thread.currentThread().getName() + "] " + s);
    }

    public void out(String s, Throwable t) {
        // A message "x" becomes "x. " followed by the trace. With a null message only the trace is
        // logged.
        String msg = (s != null ? s + ". " : "");
        log.logp(Level.WARNING, null, null, msg, t);
    }

    public void out(Throwable t) {
        out(null, t);
    }


    /**
     * Reuses one Date, argument array and MessageFormat for every record, which is why format is
     * synchronized.
     */
    private static class LogFormatter extends Formatter {

        Date dat = new Date();
        private final static String FORMAT = "{0,date} {0,time}";
        private MessageFormat formatter;
        private Object args[] = new Object[1];

        public synchronized String format(LogRecord record) {
            StringBuilder sb = new StringBuilder();
            // Minimize memory allocations here.
            dat.setTime(record.getMillis());
            args[0] = dat;
            StringBuffer text = new StringBuffer();
            if (formatter == null) {
                formatter = new MessageFormat(FORMAT);
            }
            formatter.format(args, text, null);
            sb.append(text);
            sb.append(" ");
            if (record.getSourceClassName() != null) {
                sb.append(record.getSourceClassName());
            } else {
                sb.append(record.getLoggerName());
            }
            if (record.getSourceMethodName() != null) {
                sb.append(" ");
                sb.append(record.getSourceMethodName());
            }
            String message = formatMessage(record);
            sb.append(" ").append(record.getLevel().getLocalizedName());
            sb.append(": ");
            sb.append(message);
            // The stack trace follows the message with no separator in between.
            if (record.getThrown() != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                try {
                    record.getThrown().printStackTrace(pw);
                    pw.close();
                    sb.append(sw.toString());
                } catch (Exception ex) {
                } finally {
                    pw.close();
                }
            }
            return sb.toString();
        }
    }

    private static class FileHandler extends Handler {

        private final String fileName;
        private final int maxLogSize;
        private final int rotateCount;
        private File logFile;
        private int logFileIndex;
        private boolean ownerOnly;

        FileHandler(String fileName, int maxLogSize, int rotateCount) {
            this.fileName = fileName;
            this.logFile = new File(fileName);
            this.maxLogSize = maxLogSize;
            // A count of zero or less becomes 1, and then rotation always reuses the base file
            // name.
            this.rotateCount = rotateCount > 0 ? rotateCount : 1;
        }

        public synchronized void publish(LogRecord record) {
            // The record is formatted before rotation, and write errors drop the record silently.
            String msg = getFormatter().format(record);
            boolean append = rotate();
            PrintWriter fos = null;
            try {
                fos = new PrintWriter(new FileWriter(logFile, append));
                fos.println(msg);
                fos.flush();
                if (ownerOnly) {
                    restrictToOwner(logFile);
                }
            } catch (IOException e) {
                // ignore
                return;
            } finally {
                IOUtils.close(fos);
            }
        }

        private boolean rotate() {
            // Rotation happens when the path exists but is not a regular file, or when its size
            // has reached maxLogSize.
            if (logFile.exists() && (!logFile.isFile() || logFile.length() >= maxLogSize)) {
                nextLogFile();
                return false; // clear and create new log file
            }
            return true; // append to existing log file
        }

        private void nextLogFile() {
            // The index counts from 0 at each start and wraps at rotateCount. With "suit.log" and
            // two files, the first rotation gives "suit.1.log" and the next gives back "suit.log".
            // The target is then truncated, since rotate returns false.
            logFileIndex++;
            if (logFileIndex >= rotateCount) {
                logFileIndex = 0;
            }
            int dotIndex = fileName.lastIndexOf('.');
            // A name without a dot gets the index at its end, for example "app" becomes "app.1".
            if (dotIndex < 0) {
                dotIndex = fileName.length();
            }
            String nextName = fileName.substring(0, dotIndex) +
                (logFileIndex == 0 ? "" : "." + logFileIndex) +
                fileName.substring(dotIndex, fileName.length());
            logFile = new File(nextName);
        }

        synchronized void setOwnerOnly() {
            ownerOnly = true;
            restrictToOwner(logFile);
        }

        private static void restrictToOwner(File file) {
            // Read and write access is first removed for everyone, then granted back to the owner
            // alone. The boolean results of these calls are ignored.
            file.setReadable(false, false);
            file.setReadable(true, true);
            file.setWritable(false, false);
            file.setWritable(true, true);
        }

        /**
         * Each publish opens, flushes and closes its own writer, so nothing is left buffered here.
         */
        public synchronized void flush() {
            // do nothing
        }

        public synchronized void close() {
            // do nothing
        }

    }

}
