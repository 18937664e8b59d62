package com.fenvetro.jnlp.settings;

import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * .lax settings file controller
 */
public class LaxOptionsManager extends PropertySettingsManager {

	public final static File LAX_OPTIONS = new File(AppInfo.getAppModuleName() + ".lax");
	public final static File LAX_OPTIONS_BACKUP = IOUtils.getDefaultBackupFile(LAX_OPTIONS);

	/** Initial RAM memory */
	public final static String XMS_PROP = "lax.nl.java.option.java.heap.size.initial";

	/** Maximum RAM memory */
	public final static String XMX_PROP = "lax.nl.java.option.java.heap.size.max";

	/** classpath platform independent property */
	public final static String CLASSPATH_PROP = "lax.class.path";

	/**
	 * Creates LaxOptionsManager for default file.
	 */
	public LaxOptionsManager() {
		setCreateNew(false);
		setFile(LAX_OPTIONS);
		setBackupFile(LAX_OPTIONS_BACKUP);
	}

	/**
	 * Creates LaxOptionsManager for specified file.
	 * @param file specified file
	 */
	public LaxOptionsManager(File file) {
		super(file);
		setCreateNew(false);
	}

	/**
	 * Creates LaxOptionsManager for specified file.
	 * @param file specified file
	 */
	public LaxOptionsManager(String file) {
		super(file);
		setCreateNew(false);
	}

	private Integer getMemoryParam(String propName) {
		try {
			String sv = getProperty(propName);
			if (!Utils.isNotBlank(sv)) {
				return null;
			}
			return Integer.valueOf(sv.substring(0, sv.length() - 1));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private void setMemoryParam(String propName, Integer value) {
		setProperty(propName, "" + value + "m");
	}

	/**
	 * getProperty(XMS_PROP)
	 * @return initial RAM memory allocation size in MB or null if XMS property not found or not a number
	 */
	public Integer getXms() {
		return getMemoryParam(XMS_PROP);
	}

	/**
	 * setProperty("lax.nl.java.option.java.heap.size.initial", value + "m")
	 * @param value new RAM size in MB
	 */
	public void setXms(Integer value) {
		setMemoryParam(XMS_PROP, value);
	}

	/**
	 * getProperty(XMX_PROP)
	 * @return maximum RAM memory allocation size in MB or null if XMX property not found or not a number
	 */
	public Integer getXmx() {
		return getMemoryParam(XMX_PROP);
	}

	/**
	 * setProperty("lax.nl.java.option.java.heap.size.max", value + "m")
	 * @param value new RAM size in MB
	 */
	public void setXmx(Integer value) {
		setMemoryParam(XMX_PROP, value);
	}

	/**
	 * Updates the CLASSPATH_PROP property.
	 * @param launcherJar the JAR-file that has to be in ClassPath (only its file name is used).
	 * @return if success (the "lax.class.path" property is successfully updated or the "lax.class.path" property already has this file)
	 */
	public boolean patchClasspath(File launcherJar) throws IOException {
		load();

		String jarName = launcherJar.getName();
		String oldValue = getProperty(CLASSPATH_PROP);
		if (oldValue == null)
			return false;

		// Let's check if the jar exists somewhere in there
		if (oldValue.indexOf(jarName) >= 0)
			return true;

		// substitute the old JAR name if found
		String newCp = oldValue.replaceAll("launcher[^.]*\\.jar", jarName);
		setProperty(CLASSPATH_PROP, newCp);
		return store(true);
	}
}
