package com.fenvetro.jnlp.utils;

/**
 * Type of the current operating system
 */
public enum OsType {
    /** Windows family */
    WINDOWS("win"),
    /** Mac family */
    MAC("mac"),
    /** Any UNIX-like system */
    LINUX("linux"),
    /** Unmapped OS (e.g. Solaris, OS/2, etc.) */
    UNKNOWN("unknown");

    private final String shortOsName;

    OsType(String shortOsName) {
        this.shortOsName = shortOsName;
    }

    /** Short name used in file names, e.g. of the bundled JRE jars */
    public String getShortOsName() {
        return shortOsName;
    }
}
