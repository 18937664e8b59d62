/*
 * Condition for an uninstaller screen that returns true when sys.adminRights is not set.
 */
package com.install4j.script;

import com.install4j.api.context.UninstallerContext;
import com.install4j.api.screens.UninstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_111 extends Script {
  private static final long serialVersionUID = 1L;

  private boolean eval(final UninstallerContext context, final UninstallerScreen screen) throws Exception {
    return !context.getBooleanVariable("sys.adminRights");
  }

  protected Object evaluate(Object[] args) throws Exception {
    // Casts args[0] to UninstallerContext and args[1] to UninstallerScreen, so callers must pass
    // at least two arguments of those types.
    return PrimitiveWrapper.wrap(eval((UninstallerContext) args[0], (UninstallerScreen) args[1]));
  }
}
