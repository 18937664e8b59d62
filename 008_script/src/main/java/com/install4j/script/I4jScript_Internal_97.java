/*
 * Returns true only when running on Windows and the installer variable performRegistration is
 * true. The action parameter is unused.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_97 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, InstallAction installAction) throws Exception {
        // The && short-circuits, so on other platforms the performRegistration variable is never
        // read.
        if (Util.isWindows() && context.getBooleanVariable("performRegistration")) {
            return true;
        } else {
            return false;
        }
    }

    protected Object evaluate(Object[] params) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) params[0], (InstallAction) params[1]));
    }
}
