/*
 * Declares an empty type that only code in this package can reference.
 */
package com.fenvetro.jnlp.updater;

/**
 * Only the implicit no-argument constructor exists, so instances hold no state.
 */
class JNLPDescriptorClosure {}
