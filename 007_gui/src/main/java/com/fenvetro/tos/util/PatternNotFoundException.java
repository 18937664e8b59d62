package com.fenvetro.tos.util;

/**
 * Thrown when no date pattern can be made for a locale.
 */
public class PatternNotFoundException extends Exception {

    public PatternNotFoundException(String message) {
        super(message);
    }
}
