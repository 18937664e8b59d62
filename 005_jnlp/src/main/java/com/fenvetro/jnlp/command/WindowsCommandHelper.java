/*
 * Builds the Windows start command, always run through cmd /c, choosing the native launcher
 * executable when one is in use and exists as a file, or a java command from CommandUtils
 * otherwise. VM options are returned as arguments in both cases, in the form each program takes.
 */
package com.fenvetro.jnlp.command;

import com.fenvetro.jnlp.settings.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class WindowsCommandHelper implements CommandHelper {
    /**
     * Under the native launcher this one option is the whole default set; it is the same setting
     * UpdateManager.main applies to its own VM.
     */
    private static final String AA_FIX_COMMAND = "-Dawt.useSystemAAFontSettings=false";

    @Override
    public Collection<String> prepareStartCommand() {
        List<String> command = new ArrayList<String>();
        command.add("cmd");
        command.add("/c");

        String nativeLauncherName = AppInfo.getNativeLauncherName();
        if (AppInfo.IS_NATIVE_LAUNCHER && checkNativeLauncher(nativeLauncherName)) {
            command.add(nativeLauncherName);
        } else {
            command.add(CommandUtils.INSTANCE.createJavaCommand());
        }
        return command;
    }

    @Override
    public Collection<String> applyDefaultVmOptions() {
        if (AppInfo.IS_NATIVE_LAUNCHER) {
            return Arrays.asList(AA_FIX_COMMAND);
        }
        return CommandUtils.INSTANCE.loadDefaultVmOptions();
    }

    @Override
    public Collection<String> applyCustomVmOptions(Map<String, String> env, String[] customVmOptions) {
        if (!AppInfo.IS_NATIVE_LAUNCHER) {
            return Arrays.asList(customVmOptions);
        }

        List<String> command = new ArrayList<String>();

        // Each option gets a -J prefix: "-Xmx512m" becomes "-J-Xmx512m".
        for (String option : customVmOptions) {
            command.add("-J" + option);
        }

        return command;
    }

    private boolean checkNativeLauncher(String nativeLauncherName) {
        File lf = new File(nativeLauncherName);
        return lf.isFile();
    }
}
