package com.fenvetro.jnlp.utils;

/**
 * Cancelable task feedback interface
 */
public interface Cancelable {
    boolean isCancelled();
}
