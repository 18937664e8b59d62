/*
 * Install action that works out the two possible install locations: the current installation
 * directory for all users, and a per-user folder under local application data. It stores them as
 * allInstallationDir and myInstallationDir. It then flags whether each location already holds an
 * install by checking for .install4j/i4jparams.conf there. The update-option action reads these
 * variables later.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_62 extends Script {
  private static final long serialVersionUID = 1L;

  private boolean eval(final InstallerContext context, final InstallAction action) throws Exception {
    File appDir = context.getInstallationDirectory();

    File localAppDataDir = null;
    // On Windows, the LOCALAPPDATA variable is tried first, and environment lookups there ignore
    // case. The older Local Settings path under the user profile is tried next. A candidate is
    // used only if it is an existing directory.
    if (Util.isWindows()) {
      String localAppData = System.getenv("localappdata");
      if (localAppData != null) {
        File potential = new File(localAppData);
        if (potential.exists() && potential.isDirectory()) {
          localAppDataDir = potential;
        }
      }
      if (localAppDataDir == null) {
        File potential = new File(System.getProperty("user.home") + "\\Local Settings\\Application Data");
        if (potential.exists() && potential.isDirectory()) {
          localAppDataDir = potential;
        }
      }
    }
    // Non-Windows systems, and Windows with neither candidate present, fall back to the home
    // directory. For example, a home of /home/u puts the per-user folder at /home/u plus the fixed
    // subfolder name.
    if (localAppDataDir == null) {
      localAppDataDir = new File(System.getProperty("user.home"));
    }

    File appDirForMe = new File(localAppDataDir, "thinkorswim");

    context.setVariable("allInstallationDir", appDir);
    context.setVariable("myInstallationDir", appDirForMe);
    
    File installer4JSubDirAll = new File(appDir, ".install4j");
    File confFileAll = new File(installer4JSubDirAll, "i4jparams.conf");
    File installer4JSubDirMe = new File(appDirForMe, ".install4j");
    File confFileMe = new File(installer4JSubDirMe, "i4jparams.conf");

    // A directory named i4jparams.conf does not count as an existing install.
    boolean allIsInstalled = confFileAll.exists() && confFileAll.isFile();
    boolean myIsInstalled = confFileMe.exists() && confFileMe.isFile();

    context.setVariable("isAppInstalledForAll", allIsInstalled);
    context.setVariable("isAppInstalledForMe", myIsInstalled);
    return true;
  }

  protected Object evaluate(Object[] args) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
  }
}
