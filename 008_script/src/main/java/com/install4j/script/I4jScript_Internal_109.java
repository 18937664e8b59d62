/*
 * Install action that loads a callback class from launcher.jar in the installation directory. It
 * calls that class's static onInstall method with the admin-rights flag, the user domain and the
 * installer's language id, then returns true. The jar must already be in place when this action
 * runs.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class I4jScript_Internal_109 extends Script {
  private static final long serialVersionUID = 1L;

  private boolean eval(final InstallerContext context, final InstallAction action) throws Exception {
    Object userDomainVar = context.getVariable("userDomain");
    // An unset userDomain variable gives a null domain, which is passed on unchanged.
    String userDomain = userDomainVar == null ? null : userDomainVar.toString();
    // "tos" is passed on as an empty domain
    if ("tos".equals(userDomain)) {
      userDomain = "";
    }

    File launcherJarFile = new File(context.getInstallationDirectory(), "launcher.jar");

    // Load the callback class from launcher.jar via reflection
    Class installerCallbackClass = Class.forName("com.fenvetro.jnlp.InstallerCallback", true, new URLClassLoader(new URL[] { launcherJarFile.toURI().toURL() }, getClass().getClassLoader()));
    // The signature must match exactly: a primitive boolean (Boolean.TYPE), then two Strings.
    // Because invoke below gets a null target, the method must be static, and setAccessible allows
    // it to be non-public.
    Method onInstallMethod = installerCallbackClass.getDeclaredMethod("onInstall", new Class[] { Boolean.TYPE, String.class, String.class });
    onInstallMethod.setAccessible(true);
    onInstallMethod.invoke(null, new Object[] { Boolean.valueOf(context.getBooleanVariable("sys.adminRights")), userDomain, context.getLanguageId() });

    return true;
  }

  protected Object evaluate(Object[] args) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
  }
}
