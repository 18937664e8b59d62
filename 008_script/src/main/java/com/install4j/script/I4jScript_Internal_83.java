/*
 * When the process lacks full administrative rights, asks the installer context to go back with
 * argument 0; in both cases the method reports true.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_83 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        if (!Util.hasFullAdminRights()) {
            // There is no early return after goBack, so the true below still reaches the caller.
            context.goBack(0);
        }
        return true;
    }

    protected Object evaluate(Object[] params) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) params[0], (InstallAction) params[1]));
    }
}
