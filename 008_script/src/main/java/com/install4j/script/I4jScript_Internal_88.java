/*
 * Rejects an installation directory on the desktop by showing an error and returning false. A path
 * that ends in Desktop, or in Desktop plus the separator and the fixed folder name, is rejected,
 * and any other path returns true.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_88 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, InstallerScreen installerScreen) throws Exception {

        // The platform separator gives Desktop\ plus the folder name on Windows and Desktop/ plus
        // the folder name elsewhere.
        String fileSeparator = System.getProperty("file.separator");
        String desktopSeparator = "Desktop";
        String filePath = desktopSeparator + fileSeparator + "thinkorswim";
        String installDir = context.getInstallationDirectory().toString();

        // These are case-sensitive suffix tests on the path string, so C:\Users\a\Desktop matches
        // the first test.
        if (installDir.endsWith(desktopSeparator) || installDir.endsWith(filePath)) {
            Util.showErrorMessage("Installing Thinkorswim on Desktop is not permitted.");
            return false;
        } else {
            return true;
        }
    }

    protected Object evaluate(Object[] params) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) params[0], (InstallerScreen) params[1]));
    }
}
