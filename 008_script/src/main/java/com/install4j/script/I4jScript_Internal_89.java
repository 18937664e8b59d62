/*
 * Returns true when running on Windows and false on every other platform. The form component,
 * environment and separator parameters are cast but never read.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.JSeparator;

public class I4jScript_Internal_89 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, FormComponent self, FormEnvironment formEnvironment, javax.swing.JSeparator jSeparator) throws Exception {
        if (Util.isWindows()) {
            return true;
        } else {
            return false;
        }
    }

    protected Object evaluate(Object[] params) throws Exception {
        // A params array shorter than four, or a non-JSeparator in the last slot, fails here
        // before the platform check.
        return PrimitiveWrapper.wrap(eval((InstallerContext) params[0], (FormComponent) params[1], (FormEnvironment) params[2], (javax.swing.JSeparator) params[3]));
    }
}
