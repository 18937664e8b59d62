/*
 * Uninstall action condition whose result is always true, because it compares two equal string
 * literals and reads nothing from the context.
 */
package com.install4j.script;

import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.UninstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_114 extends Script {
  private static final long serialVersionUID = 1L;

  private boolean eval(final UninstallerContext context, final UninstallAction action) throws Exception {
    return "client".equals("client");
  }

  protected Object evaluate(Object[] args) throws Exception {
    // The casts still run, so wrong argument types fail despite the constant result.
    return PrimitiveWrapper.wrap(eval((UninstallerContext) args[0], (UninstallAction) args[1]));
  }
}
