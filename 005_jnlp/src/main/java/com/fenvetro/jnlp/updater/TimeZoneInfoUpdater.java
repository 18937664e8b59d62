/*
 * Brings the timezone data of the running JRE up to date using the tzupdater library, and only
 * acts when the VM vendor matches. Unless updateSystemJre is set, it also acts only when java.home
 * is the "jre" directory under the working directory. If the ZoneInfoMappings file is missing, it
 * forces an install straight away. Otherwise it captures the output of a version query, compares
 * the installed and patch tzdata strings, and runs an update only when the installed one sorts
 * lower. Every failure is logged and swallowed, so callers never see an exception.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.sun.tools.tzupdater.TimezoneUpdater;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;

/**
 * Update JRE's TimeZoneInfo with the help of sun's tzupdater library.
 */
public class TimeZoneInfoUpdater {

    private final static Logger log = Logger.getInstance();

    boolean updateSystemJre = false;

    public boolean isUpdateSystemJre() {
        return updateSystemJre;
    }

    public void setUpdateSystemJre(boolean updateSystemJre) {
        this.updateSystemJre = updateSystemJre;
    }

    public void update() {
        try {
            // A missing vendor property makes equals throw here; the catch at the end logs it like
            // any other failure.
            if (!System.getProperty("java.vm.vendor").equals("Sun Microsystems Inc.")) {
                log.out("tzdata update skipped: wrong Java version");
                return;
            }
            String javaHome = System.getProperty("java.home");
            // Both paths are made absolute and compared case-insensitively, so a "jre" folder in
            // the working directory matches however its letter case is written.
            if (!isUpdateSystemJre()) {
                String jreBundledHome = new File("jre").getAbsolutePath();
                log.out("bundled JRE home: " + jreBundledHome);
                String jreHome = new File(javaHome).getAbsolutePath();
                log.out("current JRE home: " + jreHome);
                if (!jreBundledHome.equalsIgnoreCase(jreHome)) {
                    log.out("tzdata update skipped: system JRE");
                    return;
                }
            }

            File mappingFile = new File(javaHome, "lib/zi/ZoneInfoMappings");
            if (!mappingFile.isFile()) {
                log.out("JRE tzdata is corrupted, try to install current patch");
                IOUtils.ensureFileExists(mappingFile);
                new TimezoneUpdater(new String[] { "-f" }, null).run();
                log.out("tzdata updated successfully");
                return;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The "-V" output goes into an in-memory buffer so it can be read back line by line
            // below.
            new TimezoneUpdater(new String[] { "-V" }, new PrintStream(baos)).run();
            BufferedReader br = new BufferedReader(new StringReader(baos.toString()));
            try {
                // the first line of the output is skipped
                br.readLine();
                String line = br.readLine();
                // The text is cut from "tzdata" onward and lowercased, for example "...
                // tzdata2009s" becomes "tzdata2009s". A line without "tzdata" gives index -1, and
                // substring then throws into the outer catch.
                String jreVersion = line.substring(line.indexOf("tzdata")).toLowerCase();
                log.out("JRE tzdata version: " + jreVersion);
                line = br.readLine();
                String patchVersion = line.substring(line.indexOf("tzdata")).toLowerCase();
                log.out("patch tzdata version: " + patchVersion);
                // The comparison is plain string order, so "tzdata2009s" against "tzdata2010a" is
                // negative and the "-u" update runs.
                if (jreVersion.compareTo(patchVersion) < 0) {
                    new TimezoneUpdater(new String[] { "-u" }, null).run();
                    log.out("tzdata updated successfully");
                } else {
                    log.out("tzdata update skipped: identical version");
                }
            } finally {
                br.close();
            }
        } catch (Throwable t) {
            log.out("TimeZoneInfo error: " + t.getMessage(), t);
        }
    }

}
