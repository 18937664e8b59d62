/*
 * Handles a shared-item launch on Windows from its command-line arguments. It either starts the
 * application executable with a protocol switch and a cleaned link, or, when another instance is
 * already running, saves the link for that instance through SharedConfigurationManagerUtil. All
 * the work happens in the constructor, which main calls. The temporary log file opens only after
 * the application root is resolved, and the finally block closes it on every path. Failures are
 * shown to the user in a modal error dialog.
 */
package com.fenvetro.jnlp.platform.impl.windows;

import com.fenvetro.jnlp.activeinstance.ActiveInstance;
import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.PlatformProtocol;
import com.fenvetro.jnlp.sharedconfig.SharedConfigurationManagerUtil;
import com.fenvetro.jnlp.utils.Utils;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.ShellAPI;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

public class WindowsSharedConfigurationLauncher {
    private static final String CANNOT_START_APPLICATION = Utils.getString_u("suit.jnlp.platform.impl.windows.WindowsSharedConfigurationLauncher.CannotStartApplicationMessage",
        "Cannot open the shared item from the browser. To open it manually, navigate to Setup > Open Shared Item\u2026\n");
    private static final String CANNOT_START_APPLICATION_TITLE = Utils.getString_u("suit.jnlp.platform.impl.windows.WindowsSharedConfigurationLauncher.CannotStartApplicationTitle",
        "Cannot start application");
    /**
     * File.createTempFile adds a random part and the .log suffix, and places the file in the
     * default temporary directory.
     */
    private static final String LOG_FILE_PREFIX = "thinkorswim_wscl";

    /**
     * Null until the temporary file opens, and null again after closeLog; while it is null, log
     * writes only to standard output.
     */
    private PrintWriter logWriter;
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");


    private WindowsSharedConfigurationLauncher(String[] args) {
        try {
            // Goes to standard output only, because the log file is not open yet.
            log("Getting app root");
            File appRoot;
            try {
                appRoot = PlatformAppInfo.getApplicationRoot();
            } catch (Exception e) {
                // Returns before the log file exists, so this failure is recorded on standard
                // output only; the finally block still calls closeLog, which ignores a null
                // writer.
                log("Failed to get application root", e);
                showFailDialog();
                return;
            }

            // A failed open leaves logWriter null, and the launch goes on without a log file.
            try {
                logWriter = new PrintWriter(new FileWriter(File.createTempFile(LOG_FILE_PREFIX, ".log")));
            } catch (Exception e) {
                log("Failed init log file", e);
            }

            log("App root is " + (appRoot == null ? "null" : appRoot.getAbsolutePath()));

            if (SharedConfigurationManagerUtil.isSharedConfigurationRun(args)) {
                // Starts a new process when no active instance is found or the arguments force
                // this instance; otherwise the link is handed to a running instance.
                if (ActiveInstance.getInstance().getActiveInstances().length == 0 ||
                    SharedConfigurationManagerUtil.isForceUseThisInstance(args)) {
                    log("No running applications, start");

                    try {
                        // Any exception in this block, including a missing second element for
                        // args[1], ends in the fail dialog below.
                        File application = WindowsCommandUtils.getExeFileForWhitelabel(appRoot);

                        if (application.exists() && application.isFile()) {
                            runApplication(application, 
                                new String[] {PlatformProtocol.TOSSC.getCommandlineParameter(),
                                                 SharedLinkCleaner.clean(args[1])});
                            log("Executed " + application.getAbsolutePath());
                        } else {
                            log("Can not execute, because " + application.getAbsolutePath() +
                                " does not exist or not a file.");
                            showFailDialog();
                        }
                    } catch (Exception e) {
                        log("Exception during start app", e);
                        showFailDialog();
                    }
                } else {
                    log("Have running applications, save link");
                    SharedConfigurationManagerUtil.saveLinkForActiveInstance(args);
                }
            }
        } finally {
            closeLog();
        }
    }

    /**
     * Starts the executable through ShellExecuteEx with the open verb and the arguments joined by
     * single spaces, e.g. {"-x", "link"} becomes "-x link". On failure it throws a
     * RuntimeException with the Win32 error code and text, which the constructor turns into the
     * fail dialog.
     */
    private void runApplication(File application, String[] args) throws IOException {
        log("Application executable: " + application.getCanonicalPath());
        String parameters = String.join(" ", args);
        log(String.format("Command line parameters: %s", parameters));

        ShellAPI.SHELLEXECUTEINFO execInfo = new ShellAPI.SHELLEXECUTEINFO();

        execInfo.lpFile = application.getCanonicalPath();
        execInfo.lpParameters = parameters;
        execInfo.nShow = 10; // SW_SHOWDEFAULT
        execInfo.lpVerb = "open";

        // Shell32 here is JNA's platform binding imported above, not the interface of the same
        // name in the shell package.
        boolean result = Shell32.INSTANCE.ShellExecuteEx(execInfo);

        int errCode;
        if (!result) {
            // Read straight after the failing call, before other native calls can overwrite the
            // thread's last error.
            errCode = Kernel32.INSTANCE.GetLastError();
            String error = Kernel32Util.formatMessageFromLastErrorCode(errCode);
            throw new RuntimeException("Error calling ShellExecuteEx: " + errCode + ": " + error);
        }
    }

    private static void showFailDialog() {
        JOptionPane.showMessageDialog(null, CANNOT_START_APPLICATION,
            CANNOT_START_APPLICATION_TITLE, JOptionPane.ERROR_MESSAGE);
    }

    private void closeLog() {
        if (logWriter != null) {
            logWriter.flush();
            logWriter.close();
            logWriter = null;
        }
    }

    private void log(String message) {
        System.out.println(message);
        if (logWriter != null) {
            logWriter.write(dateFormat.format(new Date()));
            logWriter.write(' ');
            logWriter.write(message);
            logWriter.write('\n');
            logWriter.flush();
        }
    }

    /**
     * A null exception logs only the message; otherwise the stack trace also goes to standard
     * error and to the log file.
     */
    private void log(String message, Exception e) {
        log(message);
        if (e == null) {
            return;
        }
        e.printStackTrace();
        if (logWriter != null) {
            e.printStackTrace(logWriter);
            logWriter.flush();
        }
    }

    public static void main(String[] args) {
        new WindowsSharedConfigurationLauncher(args);
    }
}
