/*
 * Builds macOS bundle and plugin file names under an application root.
 */
package com.fenvetro.jnlp.platform.impl.unix.mac;

import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.PlatformProtocol;

import java.io.File;

public class MacCommandUtils {

    private static final String PLUGIN_DIRECTORY_NAME_TAIL =
        " plugin_x86_64.plugin";
    private static final String EXTENSION_APP =
        ".app";
    private static final String UNINSTALLER_POSTFIX =
        " Uninstaller";

    private MacCommandUtils() {
    }

    static String getPluginDirectoryName(PlatformProtocol protocol) {
        // For prefix "jnlp1" this gives "jnlp1 plugin_x86_64.plugin", with a space.
        return protocol.getPrefix() + PLUGIN_DIRECTORY_NAME_TAIL;
    }

    public static File getAppFile(File appRoot) {
        return PlatformAppInfo.getApplicationFile(appRoot, EXTENSION_APP);
    }

    public static File getUninstallerAppFile(File appRoot) {
        // The uninstaller name is fixed and does not depend on the application's name.
        return new File(appRoot, "ExampleApp" + UNINSTALLER_POSTFIX + EXTENSION_APP);
    }
}
