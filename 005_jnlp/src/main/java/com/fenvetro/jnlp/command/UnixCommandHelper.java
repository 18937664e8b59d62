/*
 * Builds the Unix start command in two modes chosen by AppInfo.IS_NATIVE_LAUNCHER: the native
 * launcher script run through /bin/sh, or the java binary with default VM options and custom
 * options as arguments. In native mode no options are added as arguments; custom options reach the
 * launcher through the INSTALL4J_ADD_VM_PARAMS environment entry instead.
 */
package com.fenvetro.jnlp.command;

import com.fenvetro.jnlp.settings.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UnixCommandHelper implements CommandHelper {
    private static final String UNIX_INSTALL4J_ADD_VM_OPTIONS_KEY = "INSTALL4J_ADD_VM_PARAMS";

    @Override
    public Collection<String> prepareStartCommand() {
        List<String> command = new ArrayList<String>();
        if (AppInfo.IS_NATIVE_LAUNCHER) {
            command.add("/bin/sh");
            String nativeLauncherName = AppInfo.getNativeLauncherName();
            String appDir = System.getProperty("install4j.appDir");
            if (appDir != null) {
                // Adds a trailing separator so the launcher name joins the directory as a child
                // path.
                if (!appDir.endsWith(File.separator)) {
                    appDir += File.separator;
                }
                command.add(appDir + nativeLauncherName);
            } else {
                command.add(nativeLauncherName);
            }
        } else {
            command.add(CommandUtils.INSTANCE.createJavaCommand());
        }
        return command;
    }

    @Override
    public Collection<String> applyDefaultVmOptions() {
        if (!AppInfo.IS_NATIVE_LAUNCHER) {
            return CommandUtils.INSTANCE.loadDefaultVmOptions();
        }
        return Collections.emptyList();
    }

    @Override
    public Collection<String> applyCustomVmOptions(Map<String, String> env, String[] customVmOptions) {
        if (!AppInfo.IS_NATIVE_LAUNCHER) {
            // Arrays.asList returns a fixed-size view of the array, not a copy.
            return Arrays.asList(customVmOptions);
        }

        // Joins options with a space after each, e.g. {"-Xmx1g", "-Dx=1"} gives "-Xmx1g -Dx=1 ";
        // put replaces any earlier value in env.
        StringBuilder builder = new StringBuilder();
        for (String op : customVmOptions) {
            builder.append(op).append(" ");
        }
        env.put(UNIX_INSTALL4J_ADD_VM_OPTIONS_KEY, builder.toString());
        return Collections.emptyList();
    }
}
