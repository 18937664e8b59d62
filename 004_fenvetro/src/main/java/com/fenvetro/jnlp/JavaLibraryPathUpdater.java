/*
 * Rebuilds java.library.path so that the running JRE's bin directory comes first and every entry
 * containing "jdk" or "jre" is dropped. The result is written to the system property and, through
 * reflection, into ClassLoader's cached usr_paths array, which library loading reads.
 */
package com.fenvetro.jnlp;

import com.fenvetro.jnlp.utils.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class JavaLibraryPathUpdater {
	private static final Logger log = Logger.getInstance();
	private static final String JAVA_LIBRARY_PATH = "java.library.path";
	private static final String JAVA_HOME = "java.home";
	private static final String CLASS_LOADER_USR_PATHS = "usr_paths";
	private static final String LIB_FOLDER = "bin";

	private JavaLibraryPathUpdater() {
	}

	public static void checkAndUpdateJavaLibraryPath() {
		String javaHome = getProperty(JAVA_HOME);
		String javaHomeBin = javaHome + File.separator + LIB_FOLDER;
		String libPathProperty = getProperty(JAVA_LIBRARY_PATH);
		String[] libs = libPathProperty.split(File.pathSeparator);
		// A HashSet drops duplicates but not their order; for example "/a:/jdk/lib:/a" becomes
		// "<java.home>/bin:/a".
		Set<String> newLibPaths = new HashSet<>();
		for (String lib : libs) {
			// The substring match is case-sensitive, so "JRE" entries are kept.
			if (!lib.contains("jdk") && !lib.contains("jre")) {
				newLibPaths.add(lib);
			}
		}
		String javaLibraryPath = javaHomeBin;
		for (String lib : newLibPaths) {
			javaLibraryPath = javaLibraryPath + File.pathSeparator + lib;
		}
		insertToLibraryPath(javaLibraryPath);
	}

	private static void insertToLibraryPath(String newPath) {
		try {
			System.setProperty(JAVA_LIBRARY_PATH, newPath);
			// Setting the property alone does not change the cached array. If the reflection
			// fails, the error is logged and the property update stays in place.
			Field field = ClassLoader.class.getDeclaredField(CLASS_LOADER_USR_PATHS);
			field.setAccessible(true);
			String[] paths = newPath.split(File.pathSeparator);
			field.set(null, paths);
			log.debug("java.library.path updated: " + getProperty(JAVA_LIBRARY_PATH));
		} catch (IllegalAccessException e) {
			log.out("Failed to get permissions to update java.library.path");
		} catch (NoSuchFieldException e) {
			log.out("Failed to get field handle to update java.library.path");
		}
	}

	private static String getProperty(String propertyKey) {
		return System.getProperty(propertyKey);
	}
}
