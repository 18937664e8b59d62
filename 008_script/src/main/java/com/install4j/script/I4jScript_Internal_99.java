/*
 * Decides whether an install action should run: evaluate unpacks its argument array and returns
 * the boxed boolean from eval.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_99 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, InstallAction _i4jStored_action_ScriptAction) throws Exception {
        // if "create_launch" is set and "installFor" is "all" and it is not running on Windows
        if (context.getBooleanVariable("create_launch") && "all".equals(context.getVariable("installFor")) && !Util.isWindows()) return true;
        // Reached on Windows, when create_launch is false, or when installFor is anything but
        // "all", including null.
        return false;
    }
    
    protected Object evaluate(Object[] _i4jStored_context_Object) throws Exception {
        // Element 0 must be the InstallerContext and element 1 the InstallAction, or the casts
        // fail; the boolean is boxed because evaluate returns Object.
        return PrimitiveWrapper.wrap(eval((InstallerContext)_i4jStored_context_Object[0], (InstallAction)_i4jStored_context_Object[1]));
    }
}
