/*
 * Install and uninstall hooks that first set the current module from the platform app info, then
 * integrate or deintegrate only for the USERGUI module, and on Windows only when running as admin.
 */
package com.fenvetro.jnlp.installer;

import com.fenvetro.jnlp.ApplicationLauncher;
import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.PlatformUtil;
import com.fenvetro.jnlp.settings.Module;
import com.fenvetro.jnlp.utils.OsType;

/**
 * Callbacks invoked on installation (integration) and uninstallation (deintegration).
 */

public class InstallerCallbackInSuit {
    private InstallerCallbackInSuit() {
    }

    public static void onInstall(boolean isAdmin, String installerDomain) {
        // This must precede the check below, which reads the module set here.
        ApplicationLauncher.setCurrentModule(PlatformAppInfo.getModule());

        if (Module.USERGUI.isCurrentModule() && (isAdmin || Platform.getInstance().getOsType() != OsType.WINDOWS)) {
            Platform.getInstance().integrate();
        }

        // Recording the domain and fixing installed files happen even when integration was
        // skipped.
        PlatformUtil.setInstallerDomain(installerDomain);

        Platform.getInstance().getCommandHelper().fixInstalledFilesIfNeeded();
    }

    public static void onUninstall(boolean isAdmin) {
        ApplicationLauncher.setCurrentModule(PlatformAppInfo.getModule());

        if (Module.USERGUI.isCurrentModule() && (isAdmin || Platform.getInstance().getOsType() != OsType.WINDOWS)) {
            Platform.getInstance().deintegrate();
        }
    }
}
