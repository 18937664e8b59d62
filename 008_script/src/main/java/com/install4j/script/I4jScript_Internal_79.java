/*
 * Enables the wizard's Next button only when the form component's configuration object is an
 * unselected radio button, and disables it for any other component type. evaluate unpacks three
 * positional parameters and returns null.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.WizardContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

import javax.swing.JRadioButton;

public class I4jScript_Internal_79 extends Script {

    private static final long serialVersionUID = 1L;

    private void eval(InstallerContext context, FormComponent self, FormEnvironment formEnvironment) throws Exception {
        // Starts at true so that a component that is not a radio button leaves Next disabled.
        boolean value = true;
        if (self.getConfigurationObjectClass() == JRadioButton.class) {
            value = ((JRadioButton) self.getConfigurationObject()).isSelected();
        }
        WizardContext wizardContext = context.getWizardContext();
        // Inverted, so a selected button disables Next and an unselected one enables it.
        wizardContext.setNextButtonEnabled(!value);
    }

    @SuppressWarnings("unused")
    protected Object evaluate(Object[] params) throws Exception {
        eval((InstallerContext) params[0], (FormComponent) params[1], (FormEnvironment) params[2]);
        return null;
    }
}
