/*
 * Abstracts how each OS builds the start command and VM options of a launched process.
 */
package com.fenvetro.jnlp.command;

import java.util.Collection;
import java.util.Map;

public interface CommandHelper {
    Collection<String> prepareStartCommand();

    Collection<String> applyDefaultVmOptions();

    Collection<String> applyCustomVmOptions(Map<String, String> env, String[] customVmOptions);
}
