/*
 * Shows fatal startup errors in a modal Swing dialog and then ends the JVM. Each public method
 * picks a message and a set of options. show repeats the dialog until Quit is chosen, opening the
 * installer download page or the help URL in the browser on request. Its finally block then halts
 * the runtime with status -1 in every case. Reinstall endings depend on whether suit.properties in
 * the working directory names the admingui module.
 */
package com.fenvetro.jnlp.errorhandler;

import java.awt.Desktop;
import java.io.FileInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.NonNls;

@NonNls
public class ErrorMessageProvider {

    private static final String SUIT_PROPERTIES_FILE_NAME = "suit.properties";
    private static final String SUIT_MODULE = "module";
    private static final String SUIT_ADMIN_GUI = "admingui";
    private static final String DOWNLOAD_OPTION = "Download";
    private static final String TLC_OPTION = "More info in Learning Center\u2026";
    private static final String QUIT_OPTION = "Quit";
    private static final String THINKORSWIM = "marketdesk";
    private static final String DOWNLOAD_MESSAGE_USER = "\n" +
        "Please click Download and reinstall the application.\n" +
        "Note: To keep your workspaces, select 'Update existing installation',\n" +
        "otherwise they will be erased.";
    private static final String DOWNLOAD_MESSAGE_ADMIN = "\n" +
        "Please reinstall the application.";
    private static final String ALL_JRE_MISMATCH = "marketdesk has encountered a critical error due to Java version\n" +
        "mismatch (Java %s detected) and cannot be started.";
    private static final String LINUX_JRE_MISMATCH = "Zulu OpenJDK %s is required to start the application.\n" +
        "Please update Java and ensure it is the first JRE available\n" +
        "in your system path.";
    private static final String LINUX_TLC_URL = "https://help.example/center/faq/technical#q_011111111111111114";
    private static final String CRITICAL_ERROR_MESSAGE = "marketdesk has encountered a critical error and cannot be started.";
    private static final String JRE_UPDATE_ERROR_MESSAGE = "marketdesk has encountered a critical error while updating JRE\n" +
        "and cannot be started.";

    private ErrorMessageProvider() {
    }

    public static void showCriticalError() {
        show(appendEnding(CRITICAL_ERROR_MESSAGE), null, true);
    }

    public static void showAllJreMismatch(String actualJreVersion) {
        show(appendEnding(String.format(ALL_JRE_MISMATCH, actualJreVersion)),  null, true);
    }

    public static void showLinuxJreMismatch(String requiredJreVersion) {
        // The Linux mismatch has no Download option and no reinstall ending; it offers the help
        // link instead.
        show(String.format(LINUX_JRE_MISMATCH, requiredJreVersion), LINUX_TLC_URL, false);
    }

    public static void showJreUpdateError() {
        show(appendEnding(JRE_UPDATE_ERROR_MESSAGE), null, true);
    }

    /**
     * Never returns normally: halt runs in finally even when the dialog or the browser call
     * throws.
     */
    private static void show(String message, String tlcUrl, boolean downloadOption) {
        try {

            String resultOption;
            List<String> options = new ArrayList<>();
            // The options keep a fixed order (Download, help, Quit), so the index the dialog
            // returns maps back to the chosen label.
            if (downloadOption) {
                options.add(DOWNLOAD_OPTION);
            }
            if (tlcUrl != null) {
                options.add(TLC_OPTION);
            }
            options.add(QUIT_OPTION);

            do {
                int result = JOptionPane.showOptionDialog(null, message, THINKORSWIM,
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
                    null, options.toArray(), null);

                // -1 is returned when the dialog is closed without a button. resultOption then
                // becomes null, and the loop shows the dialog again, since only Quit ends it.
                resultOption = (result == -1 ? null : options.get(result));
                if (DOWNLOAD_OPTION.equals(resultOption)) {
                    // The browser opens the installer for the current OS and architecture, and
                    // then the dialog reappears.
                    Desktop.getDesktop().browse(new URI(InstallerLinkProvider.getInstallerUrl()));
                } else if (tlcUrl != null && TLC_OPTION.equals(resultOption)) {
                    Desktop.getDesktop().browse(new URI(tlcUrl));
                }
            } while (!QUIT_OPTION.equals(resultOption));
        } catch (Exception e) {
            handleInternalException(e);
        } finally {
            // halt ends the JVM at once and, unlike System.exit, runs no shutdown hooks.
            Runtime.getRuntime().halt(-1);
        }
    }

    private static String appendEnding(String message) {
        // For example, with module=admingui the message ends with a request to reinstall;
        // otherwise it tells the user to click Download and keep their workspaces.
        return message + (isAdminApplication() ? DOWNLOAD_MESSAGE_ADMIN: DOWNLOAD_MESSAGE_USER);
    }

    private static boolean isAdminApplication() {
        try (FileInputStream is = new FileInputStream(SUIT_PROPERTIES_FILE_NAME)) {
            Properties properties = new Properties();
            properties.load(is);
            return SUIT_ADMIN_GUI.equals(properties.getProperty(SUIT_MODULE));
        } catch (Exception e) {
            handleInternalException(e);
        }
        // Any failure to read the file, including its absence, falls back to the user ending.
        return false;
    }

    private static void handleInternalException(Exception e) {
        e.printStackTrace();
        // Writes the trace to both standard error and standard output.
        e.printStackTrace(System.out);
    }
}
