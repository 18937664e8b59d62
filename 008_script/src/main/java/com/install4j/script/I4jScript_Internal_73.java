/*
 * Selects and focuses the radio button passed as the fourth parameter when the installer variable
 * isAppInstalledForAll is false. evaluate unpacks the positional parameter array into eval and
 * returns null.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

import javax.swing.JRadioButton;

public class I4jScript_Internal_73 extends Script {

    private static final long serialVersionUID = 1L;

    private void eval(InstallerContext context, FormComponent self, FormEnvironment formEnvironment, javax.swing.JRadioButton installForMeOnlyButton) throws Exception {
        // When the variable is true, the button's selection and focus are left unchanged.
        if (!context.getBooleanVariable("isAppInstalledForAll")) {
            installForMeOnlyButton.setSelected(true);
            installForMeOnlyButton.requestFocus();
        }
    }

    @SuppressWarnings("unused")
    protected Object evaluate(Object[] params) throws Exception {
        // A params array shorter than four, or a wrong type in any slot, fails here before eval is
        // entered.
        eval((InstallerContext) params[0], (FormComponent) params[1], (FormEnvironment) params[2], (javax.swing.JRadioButton) params[3]);
        return null;
    }
}
