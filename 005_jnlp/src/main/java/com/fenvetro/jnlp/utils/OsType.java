package com.fenvetro.jnlp.utils;

/**
 * Type of the current operating system
 */
public enum OsType {
    /** Windows family */
    WINDOWS,
    /** Mac family */
    MAC,
    /** Any UNIX-like system */
    LINUX,
    /** Unmapped OS (e.g. Solaris, OS/2, etc.) */
    UNKNOWN
}
