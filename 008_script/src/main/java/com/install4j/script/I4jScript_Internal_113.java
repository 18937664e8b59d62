/*
 * Uninstall counterpart of the install callback. It loads the same class from launcher.jar in the
 * installation directory, calls the class's static onUninstall method with only the admin-rights
 * flag, and returns true.
 */
package com.install4j.script;

import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.UninstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class I4jScript_Internal_113 extends Script {
  private static final long serialVersionUID = 1L;

  private boolean eval(final UninstallerContext context, final UninstallAction action) throws Exception {
    File launcherJarFile = new File(context.getInstallationDirectory(), "launcher.jar");

    // Load the callback class from launcher.jar via reflection
    Class installerCallbackClass = Class.forName("com.fenvetro.jnlp.InstallerCallback", true, new URLClassLoader(new URL[] { launcherJarFile.toURI().toURL() }, getClass().getClassLoader()));
    // Boolean.TYPE selects the overload that takes a primitive boolean, and setAccessible lets the
    // call reach a non-public method.
    Method onUninstallMethod = installerCallbackClass.getDeclaredMethod("onUninstall", new Class[] { Boolean.TYPE });
    onUninstallMethod.setAccessible(true);
    // Reflection unboxes the Boolean into the primitive parameter, and the null target works only
    // because the method is static.
    onUninstallMethod.invoke(null, new Object[] { Boolean.valueOf(context.getBooleanVariable("sys.adminRights")) });
    return true;
  }

  protected Object evaluate(Object[] args) throws Exception {
    return PrimitiveWrapper.wrap(eval((UninstallerContext) args[0], (UninstallAction) args[1]));
  }
}
