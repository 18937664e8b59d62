/*
 * Builds and starts a separate process for a UI module and keeps a process-wide "current module"
 * in a system property. launchModule picks a CommandHelper for the current OS and assembles the
 * command in a fixed order: the helper's start command, the module -D option, the skip flag, VM
 * options, the main class and then the program arguments. The module option is also exported to
 * the child's environment. The static helpers resolve the current module at startup, remember
 * arguments for a restart and relaunch through a fresh instance. An optional listener is told from
 * a daemon thread when the started process exits.
 */
package com.fenvetro.jnlp;

import com.fenvetro.jnlp.command.CommandHelper;
import com.fenvetro.jnlp.command.CommandHelperProvider;
import com.fenvetro.jnlp.command.CommandUtils;
import com.fenvetro.jnlp.settings.AppInfo;
import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsTypeProvider;
import com.fenvetro.jnlp.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class ApplicationLauncher {

    public static final String LOGGED_LAUNCHER_MAIN_CLASS = "com.fenvetro.jnlp.LoggedLauncher";

    public static final String MAIN_CLASS_PROP = "suit.mainclass";
    public static final String MODULE_PROP = "suit.module";
    public static final String MODULE_ENV = "SUIT_MODULE";

    private static final String SKIP_LAUNCH_ARG = "skip_launch";

    private String[] args;

    private String[] customVmOptions;

    private boolean skipLaunch;

    boolean useMacAppBundle = true;

    UIModule module;

    public ApplicationLauncher(UIModule module, String... args) {
        Logger.configureSuitLogger(module);
        this.module = module;
        setArgs(args);
    }

    public UIModule getModule() {
        return module;
    }

    public void setModule(UIModule module) {
        this.module = module;
    }

    public String[] getArgs() {
        return args;
    }

    public void setArgs(String... args) {
        // The copy keeps later changes to the caller's array out of the launch command.
        this.args = new String[args.length];
        System.arraycopy(args, 0, this.args, 0, args.length);
    }

    public void setCustomVmOptions(String... options) {
        this.customVmOptions = new String[options.length];
        // Until this is called the field stays null, and launchModule then uses the helper's
        // default VM options instead.
        System.arraycopy(options, 0, customVmOptions, 0, options.length);
    }

    public void setSkipLaunch(boolean skipLaunch) {
        this.skipLaunch = skipLaunch;
    }

    public void launchModule() throws IOException {
        launchModule(null);
    }

    public void launchModule(final ModuleProcessListener processListener) throws IOException {
        final Logger logger = Logger.getInstance();
        ProcessBuilder processBuilder = new ProcessBuilder();
        final Map<String, String> env = processBuilder.environment();

        final CommandHelper commandHelper =
                CommandHelperProvider.INSTANCE.getCommandHelper(OsTypeProvider.INSTANCE.getCurrentOsType());
        // An unsupported OS only logs and returns, so no process starts and no exception reaches
        // the caller.
        if (commandHelper == null) {
            logger.out("Unknown OS! Cann't launch application. Please, contact support!");
            return;
        }

        // without a module neither the environment variable nor the property is passed
        String moduleCommand = createModuleCommand();
        if (moduleCommand != null) {
            env.put(MODULE_ENV, moduleCommand);
        }

        // Items are appended in command-line order, so the order of the following steps is the
        // order the started process sees.
        final Collection<String> command = commandHelper.prepareStartCommand();
        if (moduleCommand != null) {
            command.add(moduleCommand);
        }
        if (skipLaunch) {
            command.add(SKIP_LAUNCH_ARG);
        }

        if (customVmOptions != null) {
            if (!AppInfo.IS_NATIVE_LAUNCHER) {
                // Only custom VM options on a non-native launcher get the getCPOption result in
                // front of them. The default branch adds nothing extra here.
                command.addAll(CommandUtils.INSTANCE.getCPOption(null));
            }
            command.addAll(commandHelper.applyCustomVmOptions(env, customVmOptions));
        } else {
            command.addAll(commandHelper.applyDefaultVmOptions());
        }

        if (!AppInfo.IS_NATIVE_LAUNCHER) {
            // The suit.mainclass system property can override the main class. Otherwise
            // LoggedLauncher runs, so the child's output goes to the logger.
            command.add(System.getProperty(MAIN_CLASS_PROP, LOGGED_LAUNCHER_MAIN_CLASS));
        }

        if (args != null) {
            command.addAll(Arrays.asList(args));
        }

        // The helper's collection is copied into a list, which is the type ProcessBuilder.command
        // takes.
        processBuilder.command(new ArrayList<String>(command));

        logger.out(debugCommand(processBuilder));
        // A failure from start is logged and swallowed, so the listener is never registered and
        // the caller is not told.
        try {
            final Process process = processBuilder.start();
            if (processListener != null)
                startProcessListening(processListener, process);
        } catch (Exception e) {
            logger.out(e);
        }
    }

    private String createModuleCommand() {
        // For example, a module whose toString gives "admin" yields "-Dsuit.module=admin". A null
        // module yields null, which skips both the env entry and the argument.
        return module != null ? String.format("-D%s=%s", MODULE_PROP, module) : null;
    }

    private void startProcessListening(final ModuleProcessListener processListener, final Process process) {
        final Thread processWatchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The thread is a daemon, so it does not keep this JVM alive. An interrupt
                    // skips the processFinished call.
                    process.waitFor();
                    processListener.processFinished();
                } catch (InterruptedException ignored) {}
            }
        });
        processWatchThread.setDaemon(true);
        processWatchThread.start();
    }

    protected String debugCommand(ProcessBuilder processBuilder) {
        // The "start " prefix and trailing spaces only shape the log line. The result is not a
        // runnable command.
        StringBuilder command = new StringBuilder("start ");
        for (String c : processBuilder.command()) {
            command.append(c).append(" ");
        }
        return command.toString();
    }

    public static String[] assignCurrentModule(String[] mainArgs, String defModule) {
        // System properties passed in mainArgs are applied first, so they take part in the lookup
        // below.
        mainArgs = Utils.updateSystemPropsFromArgs(mainArgs); // Applies system props from mainArgs
        // The first non-null value wins: the system property, then the SUIT_MODULE variable, then
        // defModule. For example, with the property unset and the variable set to "x", "x" becomes
        // the property.
        String  module = Utils.coalesce(System.getProperty(MODULE_PROP), System.getenv(MODULE_ENV), defModule);
        if (module != null)
            System.setProperty(MODULE_PROP, module);
        return mainArgs;
    }

    public static UIModule getCurrentModule(){
        String moduleProperty = System.getProperty(MODULE_PROP);
        // Returns null when no module property is set. Otherwise UIModule.map converts the stored
        // name.
        return moduleProperty == null ? null : UIModule.map(moduleProperty);
    }

    /**
     * Arguments saved by setCurrentModule and reused by restartCurrentModule. They stay null until
     * it is called.
     */
    private static String[] mainArgs;

    public static void setCurrentModule(UIModule module, String[] args) {
        // Stores getName(), not toString(), and a null module throws here.
        System.setProperty(MODULE_PROP, module.getName());
        mainArgs = args;
    }

    public static void restartCurrentModule(){
        UIModule module = getCurrentModule();
        Logger logger = Logger.getInstance();
        logger.out("Restart current module");
        if (module == null)
            logger.out("no current module - using default");
        // A null module launches without any module option. Missing saved arguments become an
        // empty array.
        ApplicationLauncher launcher = new ApplicationLauncher(module, mainArgs != null ? mainArgs : new String[0]);
        try {
            launcher.launchModule();
        } catch (Exception e) {
            logger.out("restartCurrentModule failed", e);
        }
    }

    /**
     * Called once from the watch thread after the started process ends.
     */
    public static interface ModuleProcessListener {
        public void processFinished();
    }
}
