/*
 * Returns true only while the installer variable sys.confirmedUpdateInstallation is false, and
 * false once it is true. The screen parameter is cast but never read.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_81 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, InstallerScreen installerScreen) throws Exception {

        if (!context.getBooleanVariable("sys.confirmedUpdateInstallation")) {
            return true;
        } else {
            return false;
        }
    }

    protected Object evaluate(Object[] params) throws Exception {
        // The primitive result goes through PrimitiveWrapper.wrap to fit evaluate's Object return
        // type.
        return PrimitiveWrapper.wrap(eval((InstallerContext) params[0], (InstallerScreen) params[1]));
    }
}
