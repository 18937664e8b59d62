/*
 * Install action condition that always returns false, whatever the context or action.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_58 extends Script {
  private static final long serialVersionUID = 1L;

  private boolean eval(final InstallerContext context, final InstallAction action) throws Exception {
    return false;
  }

  protected Object evaluate(Object[] args) throws Exception {
    // Both arguments are cast first, so a wrong type throws instead of yielding false.
    return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
  }
}
