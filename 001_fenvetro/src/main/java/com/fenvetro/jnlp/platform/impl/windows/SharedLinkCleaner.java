package com.fenvetro.jnlp.platform.impl.windows;

import java.util.regex.Pattern;

/**
 * The helper class provides utilities to prepare a link for Windows shell.
 * Is encapsulates logic of Windows shell blacklist.
 */
public class SharedLinkCleaner {

    private static final String BLACK_LIST_REGEX = "[<>&|=~-]";

    private static final Pattern BLACK_LIST_PATTERN = Pattern.compile(BLACK_LIST_REGEX);

    private SharedLinkCleaner() {}

    /**
     * Removes symbols banned by windows blacklist from the given id.
     *
     * @param id a source string.
     * @return a non-null cleaned string.
     */
    public static String clean(String id) {
        id = BLACK_LIST_PATTERN.matcher(id).replaceAll("");
        return id;
    }
}
