/*
 * Assembles parts of a command line that starts a Java VM: the java executable, VM options read
 * through VmOptionsManager, and a -classpath pair that always contains the location LoggedLauncher
 * was loaded from.
 */
package com.fenvetro.jnlp.command;

import com.fenvetro.jnlp.LoggedLauncher;
import com.fenvetro.jnlp.settings.VmOptionsManager;
import com.fenvetro.jnlp.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class CommandUtils {
    public final static CommandUtils INSTANCE = new CommandUtils();
    private CommandUtils() {
    }

    public String createJavaCommand() {
        // Prefers the java binary of the running JRE; without its bin directory, the bare name
        // "java" is returned for the caller's search path to resolve.
        String javaHome = System.getProperty("java.home");
        String javaBin = javaHome + File.separator + "bin";
        String javaPath;
        if (new File(javaBin).isDirectory()) {
            javaPath = javaBin + File.separator + "java";
        } else {
            javaPath = "java";
        }
        return javaPath;
    }

    public Collection<String> loadDefaultVmOptions() {
        Collection<String> options = new ArrayList<String>();
        VmOptionsManager optionsManager = new VmOptionsManager();
        File f = optionsManager.getFile();
        // With no options file the result is empty, with no -classpath either.
        if (f.isFile()) {
            try {
                optionsManager.load();
            } catch (IOException ignored) {
            }

            try {
                // Load and store failures are ignored, so whatever lines the manager holds are
                // still used.
                if (optionsManager.fix()) {
                    optionsManager.store(true);
                }
            } catch (IOException ignored) {
            }

            for (String line : optionsManager.getLines()) {
                // Lines mentioning classpath are dropped because getCPOption adds the classpath;
                // others are split at each whitespace character into arguments.
                if (!line.contains("classpath")) {
                    options.addAll(Arrays.asList(line.split("\\s")));
                }
            }

            options.addAll(getCPOption(optionsManager.getClasspath()));
        }

        return options;
    }

    public Collection<String> getCPOption(String defaultCP) {
        Collection<String> options = new ArrayList<String>();
        options.add("-classpath");
        String suitCP = new File(URI.create(LoggedLauncher.class.getProtectionDomain().getCodeSource().getLocation().toString())).getPath();

        // Example on Unix: "lib/a.jar" with suitCP "/opt/app/launcher.jar" gives
        // "lib/a.jar:/opt/app/launcher.jar"; a blank defaultCP falls back to this VM's
        // java.class.path, and one already containing suitCP is kept as is.
        if (Utils.isNotBlank(defaultCP) && !defaultCP.contains(suitCP)) {
            options.add(defaultCP + File.pathSeparatorChar + suitCP);
        } else if (!Utils.isNotBlank(defaultCP)) {
            String launcherCP = System.getProperty("java.class.path", "launcher.jar");
            if (!launcherCP.contains(suitCP)) {
                launcherCP += File.pathSeparatorChar + suitCP;
            }

            options.add(launcherCP);
        } else {
            options.add(defaultCP);
        }
        return options;
    }
}
