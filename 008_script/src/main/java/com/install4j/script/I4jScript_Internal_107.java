/*
 * Install action that keeps one of two executables in the installation directory. For a per-user
 * install (installFor equal to "me"), the per-user executable replaces the shared one under the
 * shared name. Otherwise the per-user copy is deleted. It returns true every time.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_107 extends Script {
  private static final long serialVersionUID = 1L;

  private boolean eval(final InstallerContext context, final InstallAction action) throws Exception {
    File dir = context.getInstallationDirectory();

    File allfile = new File(dir,"thinkorswim.exe");
    File mefile = new File(dir,"userthinkorswim.exe");
      
    if (("me".equals(context.getVariable("installFor")))) {
      // The target name is freed first because File.renameTo can fail when the destination already
      // exists.
      allfile.delete();
      mefile.renameTo(allfile);
    } else {
      mefile.delete();
    }
    
    return true;
  }

  protected Object evaluate(Object[] args) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
  }
}
