/*
 * Builds the installer download URL for the running platform. It matches substrings of the
 * lower-cased os.name and os.arch system properties to an Installer constant, whose file name is
 * placed into the fixed root URL format.
 */
package com.fenvetro.jnlp.errorhandler;

import org.jetbrains.annotations.NonNls;

@NonNls
public class InstallerLinkProvider {

    private static final String ROOT_URL_FORMAT = "https://media.example/installer/InstFiles/%1$s";
    private static final String OS_WIN = "win";
    private static final String OS_MAC = "mac";
    private static final String OS_LINUX = "linux";
    private static final String ARCH_64 = "64";

    private InstallerLinkProvider() {
    }

    public static String getInstallerUrl() {
        String osName = System.getProperty("os.name").toLowerCase();
        String osArch = System.getProperty("os.arch").toLowerCase();
        Installer installer;

        // The checks run in order: Windows first, then Mac, then Linux. Any OS name that matches
        // none of them falls back to the zip file.
        if (osName.contains(OS_WIN)) {
            // Any architecture string containing 64, such as amd64, selects the x64 Windows
            // installer.
            if (osArch.contains(ARCH_64)) {
                installer = Installer.WINDOWS_X64;
            } else {
                installer = Installer.WINDOWS_X32;
            }
        } else if (osName.contains(OS_MAC)) {
            // Mac gets the same installer whatever the architecture.
            installer = Installer.MAC_OS_X64;
        } else if (osName.contains(OS_LINUX)) {
            installer = Installer.LINUX;
        } else {
            installer = Installer.OTHER;
        }

        return installer.getFullUrl();
    }

    private enum Installer {
        WINDOWS_X32("marketdesk_installer.exe"), WINDOWS_X64("marketdesk_x64_installer.exe"),
        MAC_OS_X64("marketdesk_installer.dmg"), LINUX("marketdesk_installer.sh"), OTHER("marketdesk.zip");

        private final String fileName;

        Installer(String fileName) {
            this.fileName = fileName;
        }

        private String getFullUrl() {
            // %1$s is the first argument, so LINUX yields the root format with the .sh installer
            // file name in its place.
            return String.format(ROOT_URL_FORMAT, fileName);
        }
    }
}
