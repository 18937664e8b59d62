/*
 * Guards startup against an old Java runtime. check() asks the Platform singleton for the
 * runtime's version and, if it is too low, shows a blocking error dialog and ends the JVM with
 * status -1. The dialog text is chosen by OS type, with a Linux variant, and receives the found
 * version through its %s placeholder.
 */
package com.fenvetro.jnlp;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.utils.OsType;

import javax.swing.JOptionPane;

public class JavaVersionCheck {
	private static final int JAVA_VERSION_FOR_CLIENT = 8;
	private static final int JAVA_MIN_VERSION_FOR_CLIENT = 7;
	private static final String ERROR_TITLE = "Wrong Java version";
	public static final String TRY_TO_REINSTALL_OR_CALL_SUPPORT = "Try to reinstall application or consult with "
			+ "Technical Support.";
	public static final String LINUX_JAVA_REQUIREMENT = "Please set Oracle Java " + JAVA_VERSION_FOR_CLIENT +
			" as default java for thinkorswim.\nJava must include JavaFX and Oracle Java "
			+ JAVA_VERSION_FOR_CLIENT + " has it, but OpenJDK " + JAVA_VERSION_FOR_CLIENT + " has not.";
	private static final String ERROR_COMMON_START = "Thinkorswim requires at least Java 8, but found Java %s.";
	private static final String ERROR_COMMON_END = "\nApplication will exit now.";
	private static final String ERROR_MESSAGE = ERROR_COMMON_START + "\n" + TRY_TO_REINSTALL_OR_CALL_SUPPORT
			+ ERROR_COMMON_END;
	private static final String ERROR_MESSAGE_LINUX = ERROR_COMMON_START + "\n" + LINUX_JAVA_REQUIREMENT + ERROR_COMMON_END;

	private JavaVersionCheck() {
	}

	public static void check() {
		int javaVersion = Platform.getInstance().getMeaningfulJreVersion();
		// Only versions strictly below JAVA_MIN_VERSION_FOR_CLIENT fail: for example, 6 shows the
		// dialog reading "found Java 6", while 7 passes silently.
		if (javaVersion < JAVA_MIN_VERSION_FOR_CLIENT) {
			String message;
			if (Platform.getInstance().getOsType() == OsType.LINUX) {
				message = ERROR_MESSAGE_LINUX;
			} else {
				message = ERROR_MESSAGE;
			}
			JOptionPane.showMessageDialog(null, String.format(message, javaVersion), ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}
	}

}
