/*
 * Sets the installation directory from one of two installer variables, chosen by installFor, and
 * always returns true.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_85 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // Putting the literal first sends a null or any value other than me to the all-users
        // branch.
        if ("me".equals(context.getVariable("installFor"))) {
            // The variable is cast to File, so a value of another type throws ClassCastException.
            context.setInstallationDirectory((File) context.getVariable("myInstallationDir"));
        } else {
            context.setInstallationDirectory((File) context.getVariable("allInstallationDir"));
        }
        return true;
    }

    protected Object evaluate(Object[] params) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) params[0], (InstallAction) params[1]));
    }
}
