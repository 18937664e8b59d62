/*
 * Decides whether the running JRE's time-zone data should be patched and, if so, runs the
 * tzupdater tool in-process. The checks run in order: JVM vendor, then a major version of at most
 * 8, then, unless updateSystemJre is set, that java.home is the "jre" directory under the working
 * directory. Any failed check returns TIMEZONE_UPDATE_SKIPPED. The code then forces an install
 * when lib/tzdb.dat is missing; otherwise it compares the versions the tool reports and upgrades
 * only when the JRE's version is older. Any Throwable, including one from parsing, is logged and
 * reported as TIMEZONE_UPDATE_MET_ERROR.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.sun.tools.tzupdater.TimezoneUpdater;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

/**
 * Updates the JRE tzdata in accordance with the tzupdater patch
 */
public class TimeZoneInfoUpdater {
	private static final Logger log = Logger.getInstance();
	private static final List<String> SUPPORTED_JVM_VENDORS = Arrays.asList("Sun Microsystems Inc.", "Oracle Corporation", "BEA Systems,Inc.");
	private static final int LAST_SUPPORTED_JVM_VERSION = 8;

	public enum UpdateStatus {
		TIMEZONE_UPDATE_SKIPPED,
		TIMEZONE_IN_JRE_EQUAL_OR_NEWER,
		TIMEZONE_UPDATED,
		TIMEZONE_UPDATE_MET_ERROR;

		/**
		 * Both the skipped and error results count as not successful.
		 */
		public boolean isSuccess() {
			return this == TIMEZONE_IN_JRE_EQUAL_OR_NEWER || this == TIMEZONE_UPDATED;
		}
	}

	/**
	 * When false, only a JRE located at ./jre relative to the working directory is patched.
	 */
	boolean updateSystemJre;

	public boolean isUpdateSystemJre() {
		return updateSystemJre;
	}

	public void setUpdateSystemJre(boolean updateSystemJre) {
		this.updateSystemJre = updateSystemJre;
	}

	public UpdateStatus update() {
		try {
			String jvmvendor = System.getProperty("java.vm.vendor");
			if (!SUPPORTED_JVM_VENDORS.contains(jvmvendor)) {
				log.out(String.format("tzdata update skipped: wrong Java vendor: %s, supported vendors: %s", jvmvendor, SUPPORTED_JVM_VENDORS));
				return UpdateStatus.TIMEZONE_UPDATE_SKIPPED;
			}
			int majorJreVersion = Platform.getInstance().getMeaningfulJreVersion();
			if (majorJreVersion > LAST_SUPPORTED_JVM_VERSION) {
				log.out(String.format("tzdata update skipped: unsupported JRE major version: %d, should not exeed: %d",
						majorJreVersion, LAST_SUPPORTED_JVM_VERSION));
				return UpdateStatus.TIMEZONE_UPDATE_SKIPPED;
			}
			String javaHome = System.getProperty("java.home");
			if (!isUpdateSystemJre()) {
				String jreBundledHome = new File("jre").getAbsolutePath();
				log.out("bundled JRE home: " + jreBundledHome);
				String jreHome = new File(javaHome).getAbsolutePath();
				log.out("current JRE home: " + jreHome);
				// Both paths are made absolute and then compared case-insensitively.
				if (!jreBundledHome.equalsIgnoreCase(jreHome)) {
					log.out("tzdata update skipped: system JRE");
					return UpdateStatus.TIMEZONE_UPDATE_SKIPPED;
				}
			}

			// if tzdb.dat doesn't exist, we have to update in any case
			File mappingFile = new File(javaHome, "lib/tzdb.dat");
			if (!mappingFile.isFile()) {
				log.out("JRE tzdata is corrupted, try to install current patch");
				// The missing file is created before the tool runs with -f.
				IOUtils.ensureFileExists(mappingFile);
				new TimezoneUpdater(new String[] {"-f"}, null).run();
				log.out("tzdata updated successfully");
				return UpdateStatus.TIMEZONE_UPDATED;
			}

			// compare the JRE and patch versions and update only if the patch is newer
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The -V output is captured in memory so it can be parsed instead of printed.
			new TimezoneUpdater(new String[] {"-V"}, new PrintStream(baos)).run();
			BufferedReader br = new BufferedReader(new StringReader(baos.toString()));
			try {
				// Line two holds the JRE version and line three the patch version, each taken from
				// the word tzdata onward. A missing line, or a line without that word, throws and
				// ends in the error status.
				String line = br.readLine();
				// skip first line
				line = br.readLine();
				// extract and compare versions
				String jreVersion = line.substring(line.indexOf("tzdata")).toLowerCase();
				log.out("JRE tzdata version: " + jreVersion);
				line = br.readLine();
				String patchVersion = line.substring(line.indexOf("tzdata")).toLowerCase();
				log.out("patch tzdata version: " + patchVersion);
				// The versions are compared as plain strings. For example, tzdata2018e against
				// tzdata2019a compares below zero, so the -u update runs. Equal strings give the
				// equal-or-newer status.
				if (jreVersion.compareTo(patchVersion) < 0) {
					new TimezoneUpdater(new String[] {"-u"}, null).run();
					log.out("tzdata updated successfully");
					return UpdateStatus.TIMEZONE_UPDATED;
				} else {
					log.out("tzdata update skipped: identical version");
					return UpdateStatus.TIMEZONE_IN_JRE_EQUAL_OR_NEWER;
				}
			} finally {
				br.close();
			}
		} catch (Throwable t) {
			log.out("TimeZoneInfo error: " + t.getMessage(), t);
			return UpdateStatus.TIMEZONE_UPDATE_MET_ERROR;
		}
	}
}
