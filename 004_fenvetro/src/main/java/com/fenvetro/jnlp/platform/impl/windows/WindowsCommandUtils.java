/*
 * Static helpers for Windows tasks: locating the application's .exe and bundled jre folder,
 * building plugin DLL names, and adding or deleting registry values by running reg.exe through
 * CommandUtils.executeProcess. The reg.exe path depends on the OS bitness from
 * Platform.getInstance() and the requested view, so the same command can target either the 32-bit
 * or the 64-bit registry view. The X32X64 variants run the 32-bit command first and repeat it in
 * 64-bit mode only on 64-bit systems.
 */
package com.fenvetro.jnlp.platform.impl.windows;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.PlatformBitness;
import com.fenvetro.jnlp.platform.PlatformProtocol;
import com.fenvetro.jnlp.platform.command.CommandUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Utility class.
 */
class WindowsCommandUtils {
	// Extensions
	private static final String EXTENSION_EXE = ".exe";
	private static final String EXTENSION_DLL = ".dll";

	// Browser plugin
	private static final String PLUGIN_PREFIX = "np";

	// System constants
	private static final String ENV_PROPERTY_WINDIR = "WINDIR";
	private static final String PATH_SYSNATIVE = "\\sysnative\\";
	private static final String PATH_SYS_WOW64 = "\\SysWOW64\\";

	private WindowsCommandUtils() {
		// prevent instances from being created
	}

	/**
	 * Delegates to PlatformAppInfo, passing ".exe" as the extension to match within appRoot.
	 */
	static File getExeFileForWhitelabel(File appRoot) throws Exception {
		return PlatformAppInfo.getApplicationFile(appRoot, EXTENSION_EXE);
	}

	static String getJavaHome() throws Exception {
		// Resolves to the "jre" folder directly under the application root, as an absolute path.
		return new File(PlatformAppInfo.getApplicationRoot(), "jre").getAbsolutePath();
	}

	/*  System Utils */

	static boolean removeRegKeyX32X64(String key) {
		// The 32-bit view runs first; if it fails, false is returned and the 64-bit view is never
		// tried. On a non-X64 OS one success is enough.
		if (removeRegKey(false, key)) {
			return Platform.getInstance().getOSBitness() != PlatformBitness.X64 || removeRegKey(true, key);
		}
		return false;
	}

	static boolean removeRegKey(boolean x64mode, String key) {
		return removeRegKey(x64mode, key, null);
	}

	static boolean removeRegKeyX32X64(String key, String prop) {
		if (removeRegKey(false, key, prop)) {
			return Platform.getInstance().getOSBitness() != PlatformBitness.X64 || removeRegKey(true, key, prop);
		}
		return false;
	}

	static boolean removeRegKey(boolean x64mode, String key, String prop) {
		ArrayList<String> params = new ArrayList<String>();
		// Builds e.g. [reg.exe path, delete, KEY, /v, PROP, /f]; without prop the whole key is
		// deleted, and /f suppresses reg.exe's confirmation prompt.
		params.add(getRegPath(x64mode));
		params.add("delete");
		params.add(key);
		if (prop != null) {
			params.add("/v");
			params.add(prop);
		}
		params.add("/f");
		return CommandUtils.executeProcess(params.toArray(new String[params.size()]));
	}

	public static String getPathOfSystemUtil(String utilName, boolean x64bitVersion) {
		String path = "";
		if (Platform.getInstance().getOSBitness() == PlatformBitness.X32) {
			// 32 bit OS
			if (x64bitVersion) {
				// system native 64 bit util
				path = System.getenv(ENV_PROPERTY_WINDIR) + PATH_SYSNATIVE;
			}
		} else {
			// 64 bit OS
			if (!x64bitVersion) {
				// 32 bit emulation for reg util. 64 bit should be used otherwise.
				path = System.getenv(ENV_PROPERTY_WINDIR) + PATH_SYS_WOW64;
			}
		}
		// When no directory is chosen, the result is just the file name, which is resolved by the
		// process search path.
		path += utilName;
		return path;
	}

	private static String getRegPath(boolean x64mode) {
		return getPathOfSystemUtil(WindowsCommandUtils.UTIL_REG, x64mode);
	}

	static boolean addRegKeyX32X64(String key, String prop, String value) {
		if (addRegKey(false, key, prop, value)) {
			return Platform.getInstance().getOSBitness() != PlatformBitness.X64 || addRegKey(true, key, prop, value);
		}
		return false;
	}

	static boolean addRegKey(boolean x64mode, String key, String prop, String value) {
		ArrayList<String> params = new ArrayList<String>();
		// Always writes the value as REG_SZ with /f, so an existing value is overwritten without
		// prompting.
		params.add(getRegPath(x64mode));
		params.add("add");
		params.add(key);
		params.add("/v");
		params.add(prop);
		params.add("/t");
		params.add("REG_SZ");
		params.add("/d");
		params.add(value);
		params.add("/f");
		return CommandUtils.executeProcess(params.toArray(new String[params.size()]));
	}

	static String getDllNameForProtocol(PlatformProtocol protocol) {
		// For a protocol whose prefix is "abc", this yields "npabc.dll".
		return PLUGIN_PREFIX + protocol.getPrefix() + EXTENSION_DLL;
	}

	static final String UTIL_REGEDIT = "regedit.exe";

	private static final String UTIL_REG = "reg.exe";

}
