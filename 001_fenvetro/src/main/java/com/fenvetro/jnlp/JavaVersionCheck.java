/*
 * Stops the program when the running Java major version is below the client minimum. On Linux it
 * shows a message with the required version, elsewhere a general message with the current
 * java.version, and then it exits with status -1.
 */
package com.fenvetro.jnlp;

import com.fenvetro.jnlp.errorhandler.ErrorMessageProvider;
import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformUtil;
import com.fenvetro.jnlp.utils.OsType;

/**
 * This class is responsible for checking a java version.
 */
public class JavaVersionCheck {

    private JavaVersionCheck() {
    }

    public static void check() {
        int javaVersion = Platform.getInstance().getMajorVersion();
        if (javaVersion < PlatformUtil.JAVA_MIN_VERSION_FOR_CLIENTS) {
            if (Platform.getInstance().getOsType() == OsType.LINUX) {
                ErrorMessageProvider.showLinuxJreMismatch(String.valueOf(PlatformUtil.JAVA_MIN_VERSION_FOR_CLIENTS));
            } else {
                ErrorMessageProvider.showAllJreMismatch(System.getProperty("java.version"));
            }
            System.exit(-1);
        }
    }
}
