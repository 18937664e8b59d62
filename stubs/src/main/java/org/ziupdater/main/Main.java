/*
 * Plain stand-in for org.ziupdater.main.Main, the time-zone data updater of a bundled JRE (outside code that no
 * registry serves), run in-process by TimeZoneInfoUpdater (part 002), which captures its stdout and stderr.
 * Compiling IANA tz data into a JRE would outgrow its caller, so this stand-in only answers what it can:
 *   -V               prints the running JRE's tz data version as a line ending in "tzdata<version>"
 *   [-f] -l <url>    prints a line (no update) when the JRE's data is as new as the archive tzdata<version>.tar.gz
 *                    or newer and -f is not given; otherwise says on stderr that it can't update the JRE
 * It never calls System.exit.
 */
package org.ziupdater.main;

import java.time.zone.ZoneRulesProvider;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main {
    private static final String TZDATA_PREFIX = "tzdata";
    private static final Pattern ARCHIVE_NAME = Pattern.compile(".*" + TZDATA_PREFIX + "(\\w+)\\.tar\\.gz");

    public static void main(String[] args) {
        boolean force = false;
        String location = null;
        for (int i = 0; i < args.length; i++) {
            if ("-V".equals(args[i])) {
                System.out.println("JRE tzdata version: " + TZDATA_PREFIX + getJreVersion());
                return;
            } else if ("-f".equals(args[i])) {
                force = true;
            } else if ("-l".equals(args[i]) && i + 1 < args.length) {
                location = args[++i];
            }
        }
        Matcher matcher = location == null ? null : ARCHIVE_NAME.matcher(location);
        if (matcher == null || !matcher.matches()) {
            System.err.println("Usage: -V | [-f] -l <url of tzdata<version>.tar.gz>");
        } else if (!force && getJreVersion().compareTo(matcher.group(1)) >= 0) {
            System.out.println("JRE tzdata version " + getJreVersion() + " is as new as " + matcher.group(1) + " or newer, no update");
        } else {
            System.err.println("This stand-in can't write tzdata" + matcher.group(1) + " into the JRE at " + System.getProperty("java.home"));
        }
    }

    private static String getJreVersion() {
        return ZoneRulesProvider.getVersions("UTC").lastKey();
    }
}
