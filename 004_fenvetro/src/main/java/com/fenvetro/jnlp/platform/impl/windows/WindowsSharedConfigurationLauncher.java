/*
 * Command-line entry point that forwards a shared-configuration launch either to a running
 * instance or to a newly started executable. The constructor does all the work. It resolves the
 * application root and opens a log file there. Then, when the arguments mark a
 * shared-configuration run, it either saves a link for an active instance or starts the whitelabel
 * executable with the TOSSC parameter and the second argument. Messages go to standard output and,
 * once the file is open, to a timestamped log. Start failures show an error dialog, and the
 * finally block closes the log.
 */
package com.fenvetro.jnlp.platform.impl.windows;

import com.fenvetro.jnlp.activeinstance.ActiveInstance;
import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.PlatformProtocol;
import com.fenvetro.jnlp.sharedconfig.SharedConfigurationManagerUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

public class WindowsSharedConfigurationLauncher {

    private static final String LOG_FILE_NAME = "wscl.log";
    private PrintWriter logWriter;
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private WindowsSharedConfigurationLauncher(String[] args) {
        try {
            // logWriter is still null here, so early messages reach standard output only.
            log("Getting app root");
            File appRoot;
            try {
                appRoot = PlatformAppInfo.getApplicationRoot();
            } catch (Exception e) {
                log("Failed to get application root", e);
                showFailDialog();
                // Returning inside the outer try still runs the finally block; closeLog does
                // nothing because no writer exists yet.
                return;
            }
            log("App root is " + (appRoot == null ? "null" : appRoot.getAbsolutePath()));

            try {
                // With a null appRoot, the File(File, String) constructor treats the name as a
                // path relative to the working directory.
                File logFile = new File(appRoot, LOG_FILE_NAME);
                logWriter = new PrintWriter(new FileWriter(logFile));
            } catch (Exception e) {
                // On failure logWriter stays null, and logging continues on standard output only.
                log("Failed init log file", e);
            }

            if (SharedConfigurationManagerUtil.isSharedConfigurationRun(args)) {
                // If an instance is running and the arguments do not force this one, a link is
                // saved for the active instance and no process starts; otherwise a new process is
                // launched.
                if (ActiveInstance.getInstance().getActiveInstances().length != 0 && !SharedConfigurationManagerUtil.isForceUseThisInstance(args)) {
                    log("Have running applications, save link");
                    SharedConfigurationManagerUtil.saveLinkForActiveInstance(args);
                } else {
                    log("No running applications, start");
                    try {
                        File application = WindowsCommandUtils.getExeFileForWhitelabel(appRoot);
                        if (application.exists() && application.isFile()) {
                            List<String> commandLine = new ArrayList<String>();
                            commandLine.add(application.getCanonicalPath());
                            commandLine.add(PlatformProtocol.TOSSC.getCommandlineParameter());
                            // args[1] must exist; if it does not, the index exception is caught
                            // below and the fail dialog is shown.
                            commandLine.add(args[1]);
                            ProcessBuilder builder = new ProcessBuilder(commandLine);
                            // The started process is not waited for; the launcher returns once it
                            // is spawned.
                            builder.start();
                            log("Executed " + application.getAbsolutePath());
                        } else {
                            log("Can not execute, because " + application.getAbsolutePath() + " does not exist or not a file.");
                            showFailDialog();
                        }
                    } catch (Exception e) {
                        log("Exception during start app", e);
                        showFailDialog();
                    }
                }
            }
        } finally {
            closeLog();
        }
    }

    private static void showFailDialog() {
        JOptionPane.showMessageDialog(null, "Cannot start applcation.", "Cannot start applcation", JOptionPane.ERROR_MESSAGE);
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
            // Flushing after every message keeps the file complete even if the process ends
            // abruptly.
            logWriter.flush();
        }
    }

    private void log(String message, Exception e) {
        log(message);
        // A null exception logs only the message.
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
