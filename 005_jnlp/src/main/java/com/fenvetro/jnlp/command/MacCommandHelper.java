/*
 * Builds the macOS start command and VM options. If the native launcher is in use and its
 * JavaApplicationStub file exists inside the application bundle, that stub is started; otherwise a
 * java command from CommandUtils is used. Under the native launcher, VM options are not returned
 * as arguments but written to the bundle's Info.plist through VmOptionsManager, so both option
 * methods then return empty lists.
 */
package com.fenvetro.jnlp.command;

import com.fenvetro.jnlp.settings.AppInfo;
import com.fenvetro.jnlp.settings.InfoPlistManager;
import com.fenvetro.jnlp.settings.VmOptionsManager;
import com.fenvetro.jnlp.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MacCommandHelper implements CommandHelper {

    @Override
    public Collection<String> prepareStartCommand() {
        List<String> command = new ArrayList<String>();
        String nativeLauncherName = AppInfo.getNativeLauncherName();
        // For a launcher name X this gives X/Contents/MacOS/JavaApplicationStub, using the
        // platform separator.
        String launchName = nativeLauncherName + File.separator +
                "Contents" + File.separator +
                "MacOS" + File.separator + "JavaApplicationStub";

        if (AppInfo.IS_NATIVE_LAUNCHER && checkNativeLauncher(launchName)) {
            command.add(launchName);
        } else {
            command.add(CommandUtils.INSTANCE.createJavaCommand());
        }
        return command;
    }

    @Override
    public Collection<String> applyDefaultVmOptions() {
        // Without the native launcher the defaults come from CommandUtils and go on the command
        // line.
        if (!AppInfo.IS_NATIVE_LAUNCHER) {
            return CommandUtils.INSTANCE.loadDefaultVmOptions();
        }

        Logger logger = Logger.getInstance();
        VmOptionsManager optionsManager = new VmOptionsManager();
        try {
            optionsManager.load();
            optionsManager.synchronizeVmOptions();
        } catch (IOException e) {
            logger.out("Failed synchronize default VmOptions from .vmoptions to Info.plist.");
        }

        // Empty even when synchronizing failed; the failure is only logged.
        return Collections.emptyList();
    }

    @Override
    public Collection<String> applyCustomVmOptions(Map<String, String> env, String[] customVmOptions) {
        if (!AppInfo.IS_NATIVE_LAUNCHER) {
            return Arrays.asList(customVmOptions);
        }

        Logger logger = Logger.getInstance();
        VmOptionsManager optionsManager = new VmOptionsManager();
        InfoPlistManager infoPlistManager;
        try {
            optionsManager.load();//Load common vmoptions
            infoPlistManager = optionsManager.getInfoPlistManager();
            infoPlistManager.load();//Load Info.plist properties
        } catch (IOException e) {
            logger.out("Failed to load common VmOptions. Applying custom VMOptions canceled.", e);
            // If loading fails, nothing is written to Info.plist.
            return Collections.emptyList();
        }

        // Options are joined with a trailing space: {"-Xmx1g", "-Dx=1"} is stored as VMOptions
        // "-Xmx1g -Dx=1 ".
        StringBuilder builder = new StringBuilder();
        for (String op : customVmOptions) {
            builder.append(op).append(" ");
        }
        logger.out(String.format("Custom VmOptions property for Info.plist : %s", builder));
        infoPlistManager.setProperty("VMOptions", builder.toString());
        try {
            infoPlistManager.store(true);
        } catch (IOException e) {
            logger.out("Failed to store custom VmOptions.", e);
        }

        return Collections.emptyList();
    }

    private boolean checkNativeLauncher(String nativeLauncherName) {
        File lf = new File(nativeLauncherName);
        return lf.isFile();
    }
}
