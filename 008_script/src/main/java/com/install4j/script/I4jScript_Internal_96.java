/*
 * When the installer lacks full admin rights, this unchecks the checkbox that
 * I4jScript_Internal_98 stores under performRegistrationCheckbox and then calls context.goBack(0).
 * With full rights it does nothing, and it returns true either way.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.JCheckBox;

public class I4jScript_Internal_96 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, InstallAction installAction) throws Exception {
        if (!Util.hasFullAdminRights()) {
            // uncheck the option to register if it is the users choices
            Object ob = context.getVariable("performRegistrationCheckbox");
            // The instanceof test skips the uncheck when the variable is unset or holds another
            // type, but goBack still runs.
            if (ob instanceof JCheckBox)
                ((JCheckBox) ob).setSelected(false);

            context.goBack(0);
        }
        return true;
    }

    protected Object evaluate(Object[] params) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) params[0], (InstallAction) params[1]));
    }
}
