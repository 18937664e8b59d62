package com.fenvetro.jnlp.errorhandler;

/**
 * Last resort of the launcher: prints the failure and shows the critical error dialog
 * (or the Java version mismatch one when the suit needs a newer Java).
 */
public class LauncherUncaughtExceptionHandler {

    private LauncherUncaughtExceptionHandler() {
    }

    public static void uncaughtException(Thread thread, Throwable throwable) {
        throwable.printStackTrace();
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (cause instanceof UnsupportedClassVersionError) {
                ErrorMessageProvider.showAllJreMismatch(System.getProperty("java.version"));
                return;
            }
        }
        ErrorMessageProvider.showCriticalError();
    }
}
