/*
 * Screen script whose result compares two fixed, unequal strings, so eval returns true every time,
 * whatever the context or screen.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_64 extends Script {
  private static final long serialVersionUID = 1L;

  private boolean eval(final InstallerContext context, final InstallerScreen screen) throws Exception {
    return !"client".equals("admin");
  }

  protected Object evaluate(Object[] args) throws Exception {
    // Index 0 of the untyped argument array must be the installer context and index 1 the screen,
    // or the casts throw.
    return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallerScreen) args[1]));
  }
}
