/*
 * Install action that applies the chosen updateOption. newInstall targets the all-users directory,
 * turns off update confirmation and clears installFor. updateAll and updateMy confirm the update
 * and select the all-users or per-user directory, setting installFor to "all" or "me".
 * allInstallationDir and myInstallationDir must be stored before this runs.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_69 extends Script {
  private static final long serialVersionUID = 1L;

  private boolean eval(final InstallerContext context, final InstallAction action) throws Exception {
    Object updateOption = context.getVariable("updateOption");
    if ("newInstall".equals(updateOption)) {
      context.setVariable("sys.confirmedUpdateInstallation", false);
      context.setInstallationDirectory((File) context.getVariable("allInstallationDir"));
      // With installFor null, the executable-selection action takes its non-"me" branch and
      // deletes the per-user executable.
      context.setVariable("installFor", null);

    } else {
      context.setVariable("sys.confirmedUpdateInstallation", true);
      // Any other option value still marks the update as confirmed, but leaves the directory and
      // installFor unchanged.
      if ("updateAll".equals(updateOption)) {
        context.setInstallationDirectory((File) context.getVariable("allInstallationDir"));
        context.setVariable("installFor", "all");
      } else if ("updateMy".equals(updateOption)) {
        context.setInstallationDirectory((File) context.getVariable("myInstallationDir"));
        context.setVariable("installFor", "me");
      }
    }        
    
    return true;
  }

  protected Object evaluate(Object[] args) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
  }
}
