/*
 * Static helpers that derive launcher names and a settings file prefix from the exe4j.moduleName
 * system property, read once when the class loads.
 */
package com.fenvetro.jnlp.settings;

import com.fenvetro.jnlp.ApplicationLauncher;
import com.fenvetro.jnlp.utils.Utils;

import java.io.File;
import java.io.IOException;

public class AppInfo {

	public static final String INSTALL4J_MODULE = System.getProperty("exe4j.moduleName");

	/**
	 * True when the property was set at class initialisation.
	 */
	public static final boolean IS_NATIVE_LAUNCHER = getNativeLauncherName() != null;

	private AppInfo() {}

	public static String getNativeLauncherFullName() {
		final String name = INSTALL4J_MODULE;
		try {
			// Returns null when the property is absent or resolving the canonical path throws
			// IOException.
			return name != null ? new File(name).getCanonicalPath() : null;
		} catch (IOException ignored) {
			return null;
		}
	}

	public static String getNativeLauncherName() {
		final String name = INSTALL4J_MODULE;
		return name != null ? new File(name).getName() : null;
	}

	public static String getNativeLauncherName(String name) {
		final String nativeName = getNativeLauncherName();
		return nativeName != null ? nativeName : name;
	}

	/**
	 * Cuts at the first dot, e.g. "app.exe" becomes "app"; dotIndex > 0 keeps a leading-dot name
	 * whole.
	 */
	public static String getSettingsFilenamePrefix() {
		String filePrefix = getNativeLauncherName();
		if (filePrefix != null) {
			final int dotIndex = filePrefix.indexOf('.');
			if (dotIndex > 0) {
				filePrefix = filePrefix.substring(0, dotIndex);
			}
		} else {
			// Without a native launcher, the prefix is the app name, with "_admin" added when the
			// current module is ADMINGUI.
			filePrefix = Utils.getAppName();
			if (ApplicationLauncher.checkCurrentModule(Module.ADMINGUI)) {
				filePrefix += "_" + "admin";
			}
		}
		return filePrefix;
	}

}
