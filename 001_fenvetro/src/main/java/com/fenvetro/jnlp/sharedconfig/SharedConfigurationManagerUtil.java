/*
 * Detects command lines for a shared configuration run and passes a link between instances. A
 * second process writes the link as a marker file named after the newest active instance. The
 * receiving instance drains its queued links and prepends the last one to its arguments together
 * with a force flag.
 */
package com.fenvetro.jnlp.sharedconfig;

import com.fenvetro.jnlp.activeinstance.ActiveInstance;
import com.fenvetro.jnlp.platform.PlatformProtocol;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.SanitizeUtil;

import java.io.File;
import java.io.IOException;

public class SharedConfigurationManagerUtil {

    private static final String FORCE_USE_THIS_INSTANCE_FLAG = "ForceUseThisInstance";
    private static final String FORCE_USE_THIS_INSTANCE_PARAMETER = FORCE_USE_THIS_INSTANCE_FLAG + PlatformProtocol.TOSSC.getCommandlineParameter();

    private SharedConfigurationManagerUtil() {
    }

    public static boolean isSharedConfigurationRun(String[] args) {
        // && binds tighter than ||, so the TOSSC check needs at least two arguments, while the
        // forced form is accepted on its own.
        return checkNumberOfArgs(args) && args[0].equalsIgnoreCase(PlatformProtocol.TOSSC.getCommandlineParameter())
                || isForceUseThisInstance(args);
    }

    public static boolean isForceUseThisInstance(String[] args) {
        return checkNumberOfArgs(args) && args[0].equalsIgnoreCase(FORCE_USE_THIS_INSTANCE_PARAMETER);
    }

    private static boolean checkNumberOfArgs(String[] args) {
        return args != null && args.length >= 2;
    }

    public static void saveLinkForActiveInstance(String[] args) {
        if (!isSharedConfigurationRun(args)) {
            throw new IllegalStateException("Not a shared configuration run");
        }
        // The last entry of the active instance list picks which running instance the link file is
        // addressed to.
        long [] apps = ActiveInstance.getInstance().getActiveInstances();
        if (apps.length == 0) {
            Logger.getInstance().out("No running applications");
            return;
        }
        try {
            // The file name is shared folder path + URL value of args[1] + "." + instance id +
            // link extension; if the file already exists, createNewFile returns false and that is
            // logged.
            String fileName = ActiveInstance.getInstance().getSharedFolderPath() + PlatformProtocol.TOSSC.getURLValue(args[1]) + "." + apps[apps.length - 1] +
                    SharedConfigurationManager.LINK_FILE_EXT;
            SanitizeUtil.ensureSafeFilePath(fileName, System.getProperty("user.home"));
            if (!new File(fileName).createNewFile())
                Logger.getInstance().out("Failed to share link (create file), no exception.");
            else {
                //This log line is for identifying that file has been created successfully
                Logger.getInstance().out("saveLinkForActiveInstance Ok, link " + args[1]);
            }
        } catch (IOException e) {
            Logger.getInstance().out("Failed to share link (create file)", e);
        }
    }

    public static String[] prepareArgs(String[] args) {
        String link = null;
        // Every queued link is popped, but only the last one is kept.
        while (!SharedConfigurationManager.getInstance().isEmpty()) {
            link = SharedConfigurationManager.getInstance().popLink();
        }
        if (link != null) {
            Logger.getInstance().out("SharedConfigurationManagerUtil: Passing link as parameter: " + link);
            // The force flag and link go in front so the result passes isForceUseThisInstance; the
            // original arguments follow from index 2.
            String[] newArgs = new String[args.length + 2];
            newArgs[0] = FORCE_USE_THIS_INSTANCE_PARAMETER;
            newArgs[1] = link;
            System.arraycopy(args, 0, newArgs, 2, args.length);
            return newArgs;
        }
        return args;
    }
}
