/*
 * Saves the checkbox passed as the fourth parameter in the installer variable
 * performRegistrationCheckbox. I4jScript_Internal_96 reads it back from there to uncheck it when
 * admin rights are missing. This must run before that script, or the uncheck is skipped.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

import javax.swing.JCheckBox;

public class I4jScript_Internal_98 extends Script {

    private static final long serialVersionUID = 1L;

    private void eval(InstallerContext context, FormComponent self, FormEnvironment formEnvironment, javax.swing.JCheckBox performRegistrationCheckbox) throws Exception {
        context.setVariable("performRegistrationCheckbox", performRegistrationCheckbox);
    }

    @SuppressWarnings("unused")
    protected Object evaluate(Object[] params) throws Exception {
        eval((InstallerContext) params[0], (FormComponent) params[1], (FormEnvironment) params[2], (javax.swing.JCheckBox) params[3]);
        return null;
    }
}
