/*
 * Orders version strings by their runs of digits, compared as numbers, so 1.10 comes after 1.9.
 * The same comparison sorts version folders by name, newest first, and is handed out as an
 * ascending comparator for String.
 */
package com.fenvetro.jnlp.utils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Compares versions by their numeric groups (1.10 is newer than 1.9)
 */
public final class VersionComparator {
    private static final Comparator<String> VERSIONS = VersionComparator::compareVersions;

    private VersionComparator() {
    }

    /**
     * Sorts version folders: the latest version first
     */
    public static void sort(File[] versionDirs) {
        // The arguments are swapped, which turns the ascending comparison into newest-first order.
        Arrays.sort(versionDirs, (f1, f2) -> compareVersions(f2.getName(), f1.getName()));
    }

    /**
     * @return ascending comparator of version strings
     */
    @SuppressWarnings("unchecked")
    public static <T> Comparator<T> getComparator(Class<T> type) {
        // Only String is accepted, so the unchecked cast matches the comparator's real element
        // type.
        if (type != String.class) {
            throw new IllegalArgumentException("Versions are compared as strings, not as " + type);
        }
        return (Comparator<T>) VERSIONS;
    }

    private static int compareVersions(String v1, String v2) {
        long[] ns1 = parse(v1);
        long[] ns2 = parse(v2);
        for (int i = 0; i < ns1.length && i < ns2.length; i++) {
            if (ns1[i] != ns2[i]) {
                return ns2[i] < ns1[i] ? 1 : -1;
            }
        }
        // When the shared groups are equal, the longer version is newer: "1.2" against "1.2.1"
        // gives 2 - 3 = -1.
        return ns1.length - ns2.length;
    }

    private static long[] parse(String version) {
        // The "0_" prefix makes the first token digits, so split never yields a leading empty
        // string: "v1.2" becomes ["0","1","2"]. Every version gets the same leading 0, so order is
        // unchanged.
        String[] ns = ("0_" + version).split("\\D+");
        long[] res = new long[ns.length];
        for (int i = 0; i < ns.length; i++) {
            res[i] = Long.parseLong(ns[i]);
        }
        return res;
    }
}
