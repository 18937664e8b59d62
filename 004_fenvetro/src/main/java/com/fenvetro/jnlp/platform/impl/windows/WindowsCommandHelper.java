/*
 * Builds the Windows launch command and handles the app's integration with the operating system.
 * URL protocols are registered by writing a temporary .reg file and importing it with regedit, and
 * each protocol also gets an Internet Explorer Version Vector entry. Browser plugin and RTD server
 * DLLs are copied out of classpath resources and registered or unregistered through regsvr32.
 * Processes are found through wmic and ended through taskkill. The register and remove methods
 * first resolve the application root and return after logging if that fails. A DLL is written to
 * disk before regsvr32 registers it, and it is unregistered before it is deleted.
 */
package com.fenvetro.jnlp.platform.impl.windows;

import com.fenvetro.jnlp.activeinstance.ActiveInstance;
import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.PlatformProtocol;
import com.fenvetro.jnlp.platform.command.CommandHelper;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.settings.AppInfo;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Windows specific.
 */
public class WindowsCommandHelper implements CommandHelper {

	/**
	 * The only VM option returned by applyDefaultVmOptions when the native launcher is in use.
	 */
	private static final String AA_FIX_COMMAND = "-Dawt.useSystemAAFontSettings=false";

	/* dll constants */
	private static final String PROC_REGSVR32 = "regsvr32.exe";
	/**
	 * regsvr32 runs silently with /s and unregisters with /u.
	 */
	private static final String HIDDEN_PARAM = "/s";
	private static final String UNREGISTER_PARAM = "/u";

	/* Old browser plugins */
	private static final String[] OLD_BROWSER_DLL_X32 = {"tossc32.dll", "thinktank.dll", "thinktank32.dll"};

	/* IE regkey */
	private static final String REG_VERSION_VECTOR_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Internet Explorer\\Version Vector";
	/**
	 * Data written under the Version Vector key for each protocol prefix by registerIEFix.
	 */
	private static final String REG_VERSION_VALUE = "1.0";

	/* reg file */
	private static final String REG_FILE_HEADER = "Windows Registry Editor Version 5.00";

	/* launching */
	private static final String WIN_JAVA_LOCATION = "bin\\javaw.exe";

	/**
	 * The same RTDService.dll name comes from two resource folders. The 32-bit and 64-bit copies
	 * therefore go into separate lib32 and lib64 folders under the application root.
	 */
	private static final String RESOURCES_RTD_SERVER_32_PATH = "/resources/rtd32/";
	private static final String RESOURCES_RTD_SERVER_64_PATH = "/resources/rtd64/";
	private static final String RTD_SERVER_DLL_NAME = "RTDService.dll";
	private static final String LIB32_DIR = "lib32";
	private static final String LIB64_DIR = "lib64";

	/**
	 * taskkill arguments: /t also ends child processes, /f forces termination, and /PID selects
	 * the target.
	 */
	public static final String PROC_TASKKILL = "taskkill";
	public static final String PROC_TASKKILL_WITH_CHLD = "/t";
	public static final String PROC_TASKKILL_WITH_FORCE = "/f";
	public static final String PROC_TASKKILL_PID = "/PID";

	/**
	 * Arguments for the two wmic forms: "process get" in getProcessIdsOfExecutable and "path
	 * <class> get" in executeWmic.
	 */
	public static final String PROC_WMIC = "wmic";
	public static final String PROC_WMIC_PROCESS = "process";
	public static final String PROC_WMIC_PATH = "path";
	public static final String PROC_WMIC_GET = "get";

	public static final String PROC_WMIC_FIELDS = "ExecutablePath,ProcessId";
	/**
	 * Fields whose values executeWmic keeps as one entry even when they contain commas.
	 */
	public static final List<String> UNIVALUE_WMIC_FIELDS = Arrays.asList("AdapterCompatibility");

	@Override
	public Collection<String> prepareStartCommand() {
		// The command starts as "cmd /c <launcher>". The native launcher is used only when the
		// flag is set and the named path is an existing file. Otherwise CommandUtils builds a Java
		// command.
		List<String> command = new ArrayList<>();
		command.add("cmd");
		command.add("/c");
		String nativeLauncherName = AppInfo.getNativeLauncherName();
		if (AppInfo.IS_NATIVE_LAUNCHER && checkNativeLauncher(nativeLauncherName)) {
			command.add(nativeLauncherName);
		} else {
			command.add(CommandUtils.createJavaCommand());
		}
		return command;
	}

	@Override
	public Collection<String> applyDefaultVmOptions() {
		if (AppInfo.IS_NATIVE_LAUNCHER) {
			return Arrays.asList(AA_FIX_COMMAND);
		}
		return CommandUtils.loadDefaultVmOptions();
	}

	@Override
	public Collection<String> applyCustomVmOptions(Map<String, String> env, String[] customVmOptions) {
		// A plain Java launch takes the options as they are. For the native launcher each option
		// gets a -J prefix, so "-Xmx512m" becomes "-J-Xmx512m".
		if (!AppInfo.IS_NATIVE_LAUNCHER) {
			return Arrays.asList(customVmOptions);
		}

		List<String> command = new ArrayList<>();
		for (String option : customVmOptions) {
			command.add("-J" + option);
		}
		return command;
	}

	@Override
	public void registerProtocols() {
		// First writes the HKEY_CLASSES_ROOT keys for every protocol, then adds the IE Version
		// Vector entries for the same protocols.
		registerProtocols(PlatformProtocol.values());
		registerIEFix(PlatformProtocol.values());
	}

	@Override
	public void registerBrowserPlugin() {
		Logger logger = Logger.getInstance();
		File appRoot;
		try {
			appRoot = PlatformAppInfo.getApplicationRoot();
		} catch (Exception e) {
			logger.out("registerBrowserPlugin: Failed to get appRoot", e);
			return;
		}

		// Legacy plugin DLLs in the application root are unregistered and deleted before the
		// current ones are written.
		cleanUpOldBrowserPlugins(appRoot);

		for (PlatformProtocol protocol : CommandHelper.PROTOCOLS_WITH_PLUGINS) {
			try {
				String dllName = WindowsCommandUtils.getDllNameForProtocol(protocol);
				String resourcePath = "/resources/browser/plugins/" + protocol.getPrefix() + '/';
				boolean successfullyRegistered = registerDllFromResource(resourcePath, dllName, appRoot);
				// When regsvr32 reports failure, the method returns and later protocols are not
				// attempted. A thrown exception, by contrast, is logged and the loop goes on.
				if (!successfullyRegistered) {
					return;
				}
				logger.out("registerBrowserPlugin: Ok for" + protocol.getPrefix());
			} catch (Throwable e) {
				logger.out("registerBrowserPlugin: Failed for " + protocol.getPrefix(), e);
			}
		}
	}

	@Override
	public void registerRealTimeDataServer() {
		Logger logger = Logger.getInstance();
		File appRoot;
		try {
			appRoot = PlatformAppInfo.getApplicationRoot();
		} catch (Exception e) {
			logger.out("registerRealTimeDataServer: Failed to get appRoot", e);
			return;
		}

		try {
			File lib32 = new File(appRoot, LIB32_DIR);
			if (!lib32.exists()) {
				lib32.mkdir();
			}
			boolean successfullyRegistered32 = registerDllFromResource(RESOURCES_RTD_SERVER_32_PATH,
					RTD_SERVER_DLL_NAME, lib32);
			// The 64-bit server is attempted only after the 32-bit one registers.
			if (!successfullyRegistered32) {
				return;
			}
			logger.out("RTD server 32-bit registered");

			File lib64 = new File(appRoot, LIB64_DIR);
			if (!lib64.exists()) {
				lib64.mkdir();
			}
			boolean successfullyRegistered64 = registerDllFromResource(RESOURCES_RTD_SERVER_64_PATH,
					RTD_SERVER_DLL_NAME, lib64);
			if (!successfullyRegistered64) {
				return;
			}
			logger.out("RTD server 64-bit registered");

		} catch (Throwable e) {
			logger.out("Failed to register RTD server(s)", e);
		}
	}

	@Override
	public void removeRealTimeDataServer() {
		Logger logger = Logger.getInstance();
		File appRoot;
		try {
			appRoot = PlatformAppInfo.getApplicationRoot();
		} catch (Exception e) {
			logger.out("removeBrowserPlugin: Failed to get appRoot", e);
			return;
		}

		// Both DLLs are unregistered and deleted whether or not they exist, and regsvr32 failures
		// are ignored.
		File lib32 = new File(appRoot, LIB32_DIR);
		File dll32 = new File(lib32, RTD_SERVER_DLL_NAME);
		unregisterAndDeleteDll(dll32);

		File lib64 = new File(appRoot, LIB64_DIR);
		File dll64 = new File(lib64, RTD_SERVER_DLL_NAME);
		unregisterAndDeleteDll(dll64);

	}

	/**
	 * Runs regsvr32 /s /u and discards its result, then deletes the file. If the delete fails,
	 * deletion is scheduled for JVM exit.
	 */
	private static void unregisterAndDeleteDll(File dll) {
		Logger logger = Logger.getInstance();
		executeDllRegistrator(dll, false);
		String fileName = dll.getName();
		if (!dll.delete()) {
			dll.deleteOnExit();
			logger.out("Failed to remove dll, delete on exit:" + fileName);
		} else {
			logger.out("Dll removed:" + fileName);
		}
	}

	/**
	 * Copies the resource to <appRoot>/<dllName>, overwriting any existing file. Both streams are
	 * closed in the finally block before regsvr32 runs. An IOException from the copy reaches the
	 * caller, and the return value is the regsvr32 result.
	 */
	private boolean registerDllFromResource(String resourcePath, String dllName, File appRoot) throws IOException {
		InputStream plugin = null;
		FileOutputStream outputStream = null;
		File dll = null;
		try {
			plugin = getClass().getResourceAsStream(resourcePath + dllName);
			dll = new File(appRoot, dllName);
			outputStream = new FileOutputStream(dll);
			IOUtils.copyStream(plugin, outputStream);
		} finally {
			IOUtils.close(plugin);
			IOUtils.close(outputStream);
		}
		return executeDllRegistrator(dll, true);
	}

	@Override
	public void removeBrowserPlugin() {
		Logger logger = Logger.getInstance();
		File appRoot;
		try {
			appRoot = PlatformAppInfo.getApplicationRoot();
		} catch (Exception e) {
			logger.out("removeBrowserPlugin: Failed to get appRoot", e);
			return;
		}

		for (PlatformProtocol protocol : CommandHelper.PROTOCOLS_WITH_PLUGINS) {
			File dll = new File(appRoot, WindowsCommandUtils.getDllNameForProtocol(protocol));
			unregisterAndDeleteDll(dll);
		}
	}

	/**
	 * Builds "regsvr32.exe /s [/u] <absolute path>". Unregistering C:\app\lib32\RTDService.dll,
	 * for example, gives regsvr32.exe /s /u C:\app\lib32\RTDService.dll.
	 */
	private static boolean executeDllRegistrator(File dll, boolean register) {
		List<String> args = new ArrayList<>();
		args.add(PROC_REGSVR32);
		args.add(HIDDEN_PARAM);
		if (!register) {
			args.add(UNREGISTER_PARAM);
		}
		args.add(dll.getAbsolutePath());

		String[] stringArgs = args.toArray(new String[args.size()]);
		return CommandUtils.executeProcess(stringArgs);
	}

	@Override
	public void removeProtocols() {
		Logger logger = Logger.getInstance();

		// Remove protocols from CLASSES_ROOT
		for (PlatformProtocol protocol : PlatformProtocol.values()) {
			if (!WindowsCommandUtils.removeRegKey(false, "HKEY_CLASSES_ROOT\\" + protocol.getPrefix())) {
				logger.out("removeProtocols: Failed for " + protocol.getPrefix());
				continue;
			}
		}

		// remove IE fix
		if (!WindowsCommandUtils.removeRegKeyX32X64(REG_VERSION_VECTOR_KEY, PlatformProtocol.TOSSC.getPrefix())) {
			// Only the TOSSC prefix value is removed from the Version Vector key, in both registry
			// views.
			logger.out("removeProtocols: Failed removing IE fix");
		}
	}

	@Override
	public File getApplicationFile() throws Exception {
		// On Windows the application file and the executable are the same file.
		return getExecutablePath();
	}

	@Override
	public File getExecutablePath() throws Exception {
		return WindowsCommandUtils.getExeFileForWhitelabel(PlatformAppInfo.getApplicationRoot());
	}

	@Override
	public Collection<String> getExecutableCommand(String... args) throws Exception {
		List<String> appArgs = new LinkedList<>();
		// The canonical executable path comes first, followed by the arguments in the order given.
		appArgs.add(getExecutablePath().getCanonicalPath());
		Collections.addAll(appArgs, args);
		return appArgs;
	}

	@Override
	public File getBundledJreRoot() {
		return new File(PlatformAppInfo.getApplicationRoot(), "jre");
	}

	@Override
	public File getJavaExecutable(File jreRoot) {
		return new File(jreRoot, WIN_JAVA_LOCATION);
	}

	@Override
	public String escapePath(String path) {
		// Wraps the path in double quotes so a path with spaces stays a single argument.
		return '"' + path + '"';
	}

	@Override
	public void fixInstalledFilesIfNeeded() {
	}

	@Override
	public Collection<Integer> getProcessIdsOfExecutable(String executable) {
		// Runs "wmic process get ExecutablePath,ProcessId" and passes the output lines to the
		// parser, which filters them by executable.
		List<String> lines = CommandUtils.executeProcessAndReadOutput(PROC_WMIC, PROC_WMIC_PROCESS, PROC_WMIC_GET,
				PROC_WMIC_FIELDS);
		return new WindowsProcessOutputParser(executable, lines).parse();
	}

	/**
	 * Joins the fields with commas, runs "wmic path <class> get <fields> /format:value" and parses
	 * the KEY=VALUE lines into a map from field to values. An empty field list makes
	 * deleteCharAt(-1) throw, so the catch returns an empty map. Null output returns an immutable
	 * empty map.
	 */
	public Map<String, List<String>> executeWmic(String wmicClass, List<String> wmicFields) {
		Map<String, List<String>> result = new HashMap<>();
		try {
			StringBuilder builder = new StringBuilder();
			for (String s : wmicFields) {
				builder.append(s).append(",");
			}
			builder.deleteCharAt(builder.length() - 1);

			List<String> lines = CommandUtils.executeProcessAndReadOutput(PROC_WMIC, PROC_WMIC_PATH, wmicClass,
					PROC_WMIC_GET, builder.toString(), "/format:value");
			if (lines == null) {
				return Collections.emptyMap();
			}

			for (String output : lines) {
				output = output.trim();
				if (output.length() <= 0) {
					continue;
				}
				String[] keyVal = output.split("=");
				// split drops trailing empty strings, so "Key=" gives one part and is skipped. A
				// value that itself contains '=' gives more than two parts and is skipped too.
				if (keyVal.length != 2) {
					continue;
				}
				String key = keyVal[0];
				String val = keyVal[1];

				if (wmicFields.contains(key)) {
					List<String> vals = result.get(key);
					if (vals == null) {
						result.put(key, vals = new ArrayList<>());
					}

					// Braces and double quotes are stripped, so Foo={"a","b"} becomes a,b and is
					// stored as ["a","b"]. A field in UNIVALUE_WMIC_FIELDS keeps "X, Y" as one
					// entry.
					val = val.replaceAll("(\\{)|(\\})|(\")", "");

					if (!UNIVALUE_WMIC_FIELDS.contains(key) && val.contains(",")) {
						vals.addAll(Arrays.asList(val.split(",")));
					} else {
						vals.add(val);
					}
				}
			}
		} catch (Throwable e) {
			Logger.getInstance()
					.out("Failed to execute WMIC for class:" + wmicClass + " with fields:" + wmicFields + " due to:" +
							e);
		}
		return result;
	}

	@Override
	public void killProcessById(int id) {
		// Runs "taskkill /t /f /PID <id>" and waits for it to finish.
		CommandUtils.executeAndWaitProcess(PROC_TASKKILL, PROC_TASKKILL_WITH_CHLD, PROC_TASKKILL_WITH_FORCE,
				PROC_TASKKILL_PID, String.valueOf(id));
	}

	/**
	 * Unregisters and deletes each listed legacy DLL that exists in the application root.
	 */
	private static void cleanUpOldBrowserPlugins(File appRoot) {
		Logger logger = Logger.getInstance();
		logger.out("cleanUpOldBrowserPlugins: Start");
		for (String oldPlugin : OLD_BROWSER_DLL_X32) {
			File oldPluginFile = new File(appRoot, oldPlugin);
			if (oldPluginFile.exists()) {
				logger.out("cleanUpOldBrowserPlugins: cleanup " + oldPlugin);
				unregisterAndDeleteDll(oldPluginFile);
			}
		}
		logger.out("cleanUpOldBrowserPlugins: Ok");
	}

	/**
	 * Writes one .reg file covering all given protocols and imports it silently with regedit. Each
	 * protocol gets an empty "URL Protocol" value, a "URL:<description>" default value, and a
	 * shell\open\command handler.
	 */
	public void registerProtocols(PlatformProtocol... protocols) {
		Logger logger = Logger.getInstance();
		File appRoot;
		try {
			appRoot = PlatformAppInfo.getApplicationRoot();
		} catch (Exception e) {
			logger.out("registerProtocols: Failed to get appRoot", e);
			return;
		}

		String fullExeName;
		try {
			fullExeName = WindowsCommandUtils.getExeFileForWhitelabel(appRoot).getAbsolutePath();
		} catch (Exception e) {
			logger.out("registerProtocols: Failed to get fullExeName", e);
			return;
		}

		// Fill temporary file
		File regFile = new File(ActiveInstance.SHARED_FOLDER + "protocols-" + System.currentTimeMillis() + ".reg");
		regFile.deleteOnExit();
		PrintWriter out = null;
		try {
			FileWriter outFile = new FileWriter(regFile);
			out = new PrintWriter(outFile);
			out.println(REG_FILE_HEADER);
			out.println();
			for (PlatformProtocol protocol : protocols) {
				out.println("[HKEY_CLASSES_ROOT\\" + protocol.getPrefix() + ']');
				out.println("\"URL Protocol\"=\"\"");
				out.println("@=\"URL:" + protocol.getDescription() + '"');
				out.println();
				out.println("[HKEY_CLASSES_ROOT\\" + protocol.getPrefix() + "\\shell]");
				out.println("[HKEY_CLASSES_ROOT\\" + protocol.getPrefix() + "\\shell\\open]");
				out.println("[HKEY_CLASSES_ROOT\\" + protocol.getPrefix() + "\\shell\\open\\command]");
				// The handler is already escaped for .reg syntax, so it can go straight inside the
				// surrounding quotes.
				out.println("@=\"" + getProtocolHandler(protocol, fullExeName) + '"');
				out.println();
			}
		} catch (Exception e) {
			logger.out("registerProtocols failed to write reg file", e);
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					// do nothing
				}
			}
		}

		// If the regedit import fails, the method returns without logging success.
		String regeditPath = WindowsCommandUtils.getPathOfSystemUtil(WindowsCommandUtils.UTIL_REGEDIT, false);
		if (!CommandUtils.executeProcess(regeditPath, "/s", regFile.getAbsolutePath())) {
			return;
		}
		logger.out("registerProtocols ok");
	}

	/**
	 * Adds REG_VERSION_VALUE under the Version Vector key for each prefix through addRegKeyX32X64.
	 * A failure is logged and the loop continues.
	 */
	private static void registerIEFix(PlatformProtocol[] protocols) {
		Logger logger = Logger.getInstance();
		for (PlatformProtocol protocol : protocols) {
			if (!WindowsCommandUtils.addRegKeyX32X64(REG_VERSION_VECTOR_KEY, protocol.getPrefix(), REG_VERSION_VALUE)) {
				logger.out("registerIEFix: failed to add reg entry for " + protocol.getPrefix());
			}
		}
		logger.out("registerProtocols IE fix finished");
	}

	/**
	 * TOSSC starts javaw.exe from the Java home, with the suite jar on the classpath and
	 * WindowsSharedConfigurationLauncher as the main class. Every other protocol starts the
	 * application exe. Windows substitutes the URL for %1. For C:\App\app.exe the value reads
	 * \"C:\\App\\app.exe\" <param> %1, which regedit stores as "C:\App\app.exe" <param> %1.
	 */
	private static String getProtocolHandler(PlatformProtocol protocol, String fullExeName) throws Exception {
		if (protocol == PlatformProtocol.TOSSC) {
			String launcher = WindowsCommandUtils.getJavaHome() + File.separator + "bin" + File.separator + "javaw.exe";
			String javaParam = "-cp " + preparePathForRegFile(CommandUtils.getSuitJarFile().getAbsolutePath()) + ' ' +
					WindowsSharedConfigurationLauncher.class.getName();
			return preparePathForRegFile(launcher) + ' ' + javaParam + ' ' +
					PlatformProtocol.TOSSC.getCommandlineParameter() + " %1";
		} else {
			return preparePathForRegFile(fullExeName) + ' ' + protocol.getCommandlineParameter() + " %1";
		}
	}

	private static String escapeBackslashes(String path) {
		// The regex matches a single backslash, and the replacement string produces two, so every
		// backslash in the path is doubled.
		return path.replaceAll("\\\\", "\\\\\\\\");
	}

	private static String preparePathForRegFile(String path) {
		// Produces \"path\" so the quotes survive inside the quoted .reg string value.
		return "\\\"" + escapeBackslashes(path) + "\\\"";
	}

	private static boolean checkNativeLauncher(String nativeLauncherName) {
		// A missing path or a directory counts as not found, and a relative name resolves against
		// the working directory.
		File lf = new File(nativeLauncherName);
		return lf.isFile();
	}
}
