/*
 * Starts a module as a separate process and tracks which module the current JVM runs as.
 * launchModule gets a base start command from the platform's CommandHelper and appends, in order,
 * the module system property, the optional skip flag, custom or default VM options, the main class
 * (not for the native launcher) and the stored application arguments. It then starts the process
 * and, if a listener is given, calls it from a daemon thread once the process exits. The static
 * helpers read and write the same system property that the child receives through its -D option.
 */
package com.fenvetro.jnlp;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.command.CommandHelper;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.settings.AppInfo;
import com.fenvetro.jnlp.settings.Module;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class ApplicationLauncher {
	/**
	 * The name of the system property w/ main class of the launched process.
	 */
	public static final String MAIN_CLASS_PROP = "suit.mainclass";
	/**
	 * System property that names the current module; launchModule passes it to the child as a -D
	 * option, and getCurrentModule reads it back.
	 */
	public static final String MODULE_PROP = "suit.module";
	public static final String MODULE_ENV = "SUIT_MODULE";

	/**
	 * Main class of the launcher that performs logging.
	 */
	public static final String LOGGED_LAUNCHER_MAIN_CLASS = "com.fenvetro.jnlp.LoggedLauncher";

	/**
	 * Added as a plain argument right after the module option when skipLaunch is set.
	 */
	private static final String SKIP_LAUNCH_ARG = "skip_launch";

	/**
	 * Stays null until setCustomVmOptions is called; null makes launchModule use the helper's
	 * default VM options.
	 */
	private String[] customVmOptions;
	Module module;
	private String[] args;
	private boolean skipLaunch;
	boolean useMacAppBundle = true;

	/**
	 * Creates instance of applications launcher and saves arguments to apply when application will launch.
	 *
	 * @param currentModule - module to launch
	 * @param args          - arguments of application after launch
	 */
	public ApplicationLauncher(Module currentModule, String... args) {
		// configure logger for the module
		Logger.configureSuitLogger(currentModule);

		this.module = currentModule;
		// setArgs copies the array, so later changes to the caller's array don't affect the
		// launch; a null array fails at args.length.
		setArgs(args);
	}

	public Module getModule() {
		return module;
	}

	public void setModule(Module module) {
		this.module = module;
	}

	public String[] getArgs() {
		return args;
	}

	public void setArgs(String... args) {
		this.args = new String[args.length];
		System.arraycopy(args, 0, this.args, 0, args.length);
	}

	public void setCustomVmOptions(String... vmOptions) {
		this.customVmOptions = new String[vmOptions.length];
		System.arraycopy(vmOptions, 0, customVmOptions, 0, vmOptions.length);
	}

	public void setSkipLaunch(boolean skipLaunch) {
		this.skipLaunch = skipLaunch;
	}

	/**
	 * Launches module without process listener
	 *
	 * @throws IOException declared for process creation
	 */
	public void launchModule() throws IOException {
		this.launchModule(null);
	}

	/**
	 * Launches specified module in a new process. Errors on process start are logged.
	 *
	 * @param processListener is listener that is called after process of current module is finished
	 * @throws IOException declared for process creation
	 */
	public void launchModule(ModuleProcessListener processListener) throws IOException {

		Logger logger = Logger.getInstance();
		ProcessBuilder processBuilder = new ProcessBuilder();
		Map<String, String> env = processBuilder.environment();
		CommandHelper commandHelper = Platform.getInstance().getCommandHelper();
		// Without a helper for this OS nothing is started and the listener is never called.
		if (commandHelper == null) {
			logger.out("Unknown OS! Cannot launch application. Please, contact support!");
			return;
		}

		Collection<String> command = commandHelper.prepareStartCommand();
		String moduleCommand = createModuleCommand();
		if (moduleCommand != null) {
			command.add(moduleCommand);
		}

		if (skipLaunch) {
			command.add(SKIP_LAUNCH_ARG);
		}

		if (customVmOptions != null) {
			// The classpath option goes ahead of the custom options only for the non-native
			// launcher.
			if (!AppInfo.IS_NATIVE_LAUNCHER) {
				command.addAll(CommandUtils.getCPOption(null));
			}
			// The helper receives the builder's environment map, so any changes it makes there are
			// inherited by the child process.
			Collection<String> vmOptions = commandHelper.applyCustomVmOptions(env, customVmOptions);
			command.addAll(vmOptions);
		} else {
			command.addAll(commandHelper.applyDefaultVmOptions());
		}

		if (!AppInfo.IS_NATIVE_LAUNCHER) {
			// The suit.mainclass system property can override the main class; otherwise
			// LoggedLauncher is used.
			command.add(System.getProperty(MAIN_CLASS_PROP, LOGGED_LAUNCHER_MAIN_CLASS));
		}

		if (args != null) {
			command.addAll(Arrays.asList(args));
		}
		processBuilder.command(new ArrayList<String>(command));
		logger.out(debugCommand(processBuilder));
		// Start failures are caught and logged, not rethrown, so a listener is only registered for
		// a process that started.
		try {
			Process process = processBuilder.start();
			if (processListener != null) {
				startProcessListening(processListener, process);
			}
		} catch (Exception e) {
			logger.out(e);
		}

	}

	private String createModuleCommand() {
		// Uses the module's string form, for example "-Dsuit.module=" followed by
		// module.toString().
		return module != null ? "-D" + MODULE_PROP + "=" + module : null;
	}

	private void startProcessListening(final ModuleProcessListener processListener,
									   final Process process) {
		Thread processWatchThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// If this thread is interrupted while waiting, the listener is skipped. The
					// thread is a daemon, so it does not keep this JVM alive.
					process.waitFor();
					processListener.processFinished();
				} catch (InterruptedException ignored) {
				}
			}
		}, getClass().getSimpleName());
		processWatchThread.setDaemon(true);
		processWatchThread.start();
	}

	protected String debugCommand(ProcessBuilder processBuilder) {
		// Each token is followed by a space, so [java, -Dx] becomes "start java -Dx ".
		StringBuilder commandStr = new StringBuilder("start ");
		for (String c : processBuilder.command()) {
			commandStr.append(c).append(" ");
		}
		return commandStr.toString();
	}

	public static String[] assignCurrentModule(String[] args, String defModule) {
		// The caller must use the returned array. The module is taken from the existing property
		// or defModule, and only a non-null result is stored.
		args = Utils.updateSystemPropsFromArgs(args);
		String module = Utils.coalesce(System.getProperty(MODULE_PROP), defModule);
		if (module != null)
			System.setProperty(MODULE_PROP, module);
		return args;
	}

	public static Module getCurrentModule() {
		String s = System.getProperty(MODULE_PROP);
		// Returns null when the property is unset; otherwise the name is mapped through
		// Module.map.
		return s == null ? null : Module.map(s);
	}

	public static boolean checkCurrentModule(Module module) {
		if (module == null)
			throw new NullPointerException("Cannot check current module");
		return module.isCurrentModule();
	}

	public static void setCurrentModule(Module module) {
		// Stores getName(), whereas createModuleCommand uses the module's string form.
		System.setProperty(MODULE_PROP, module.getName());
	}

	public interface ModuleProcessListener {
		void processFinished();
	}

}
