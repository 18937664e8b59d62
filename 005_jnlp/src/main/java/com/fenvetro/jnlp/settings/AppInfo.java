package com.fenvetro.jnlp.settings;

import com.fenvetro.jnlp.ApplicationLauncher;
import com.fenvetro.jnlp.utils.Utils;

import java.io.File;

/**
 * This class is used to get the native launcher name and the settings filename prefix.
 */
public class AppInfo {
	public static final String INSTALL4J_MODULE = System.getProperty("exe4j.moduleName");
	public static final String LAX_MODULE = System.getProperty("lax.application.name");

	public static final boolean IS_NATIVE_LAUNCHER = getNativeLauncherName() != null;

	private AppInfo() {}

	/**
	 * Gets native launcher name.
	 * @return the file name of the native launcher module or null if no native launcher is used.
	 */
	public static String getNativeLauncherName() {
		String name = Utils.coalesce(INSTALL4J_MODULE, LAX_MODULE);
		return (name != null ? new File(name).getName() : null);
	}

	public static String getNativeLauncherName(String defaultName) {
		String name = getNativeLauncherName();
		return (name != null ? name : defaultName);
	}

	/**
	 * Gets the settings filename prefix.
	 * @return files_prefix
	 */
	public static String getSettingsFilenamePrefix() {
		String name = AppInfo.getNativeLauncherName();
		if (name != null) {
			int i = name.indexOf('.');
			if (i > 0)
				name = name.substring(0, i);
		} else {
			name = Utils.getAppName();
			Module module = ApplicationLauncher.getCurrentModule();
			if (Module.ADMINGUI == module) {
				name += "_admin";
			}
		}
		return name;
	}
}
