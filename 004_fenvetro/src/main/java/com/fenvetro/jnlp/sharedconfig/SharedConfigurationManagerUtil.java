/*
 * Recognises the two command-line forms of a shared-configuration launch and passes the link
 * between processes. When instances are already running, a launch drops the link into the shared
 * folder as a file named after the link and the newest instance id. prepareArgs later puts a
 * pending link back in front of the arguments with the force marker, which
 * isSharedConfigurationRun also accepts.
 */
package com.fenvetro.jnlp.sharedconfig;

import com.fenvetro.jnlp.activeinstance.ActiveInstance;
import com.fenvetro.jnlp.platform.PlatformProtocol;
import com.fenvetro.jnlp.utils.Logger;

import java.io.File;
import java.io.IOException;

public class SharedConfigurationManagerUtil {
    private static final String FORCE_USE_THIS_INSTANCE_FLAG = "ForceUseThisInstance";
    private static final String FORCE_USE_THIS_INSTANCE_PARAMETER = FORCE_USE_THIS_INSTANCE_FLAG + PlatformProtocol.TOSSC.getCommandlineParameter();

    private SharedConfigurationManagerUtil() {
    }

    public static boolean isSharedConfigurationRun(String[] args) {
        // Read as (two or more args and a matching first arg) or the force form, so the args built
        // by prepareArgs also count as a shared run.
        return (checkNumberOfArgs(args) && args[0].equalsIgnoreCase(PlatformProtocol.TOSSC.getCommandlineParameter()) || isForceUseThisInstance(args));
    }

    public static boolean isForceUseThisInstance(String[] args) {
        return (checkNumberOfArgs(args) && args[0].equalsIgnoreCase(FORCE_USE_THIS_INSTANCE_PARAMETER));
    }

    private static boolean checkNumberOfArgs(String[] args) {
        // Both forms read the link from args[1], so null or fewer than two args never match.
        return args != null && args.length >= 2;
    }

    public static void saveLinkForActiveInstance(String[] args) {
        if (!isSharedConfigurationRun(args)) {
            throw new IllegalStateException("Not a shared configuration run");
        }

        long[] apps = ActiveInstance.getInstance().getActiveInstances();

        if (apps.length == 0) {
            Logger.getInstance().out("No running applications"); // No link file if there are no running applications 
        } else {
            try {
                // The id used is the last element of the active-instance array, and createNewFile
                // leaves the file empty, so its name alone carries the link.
                File linkFile = new File(ActiveInstance.SHARED_FOLDER + PlatformProtocol.TOSSC.getURLValue(args[1]) + '.' + apps[apps.length - 1] + SharedConfigurationManager.LINK_FILE_EXT);
                File sharedFolder = new File(ActiveInstance.SHARED_FOLDER).getCanonicalFile();
                // Comparing canonical paths rejects link values whose separators or ".." would
                // resolve the file outside the shared folder.
                if (!sharedFolder.equals(linkFile.getCanonicalFile().getParentFile())) {
                    Logger.getInstance().out("Failed to share link, link file is not in the shared folder: " + args[1]);
                } else if (!linkFile.createNewFile()) {
                    Logger.getInstance().out("Failed to share link (create file), no exception.");
                } else {
                    Logger.getInstance().out("saveLinkForActiveInstance Ok, link " + args[1]);
                }
            } catch (IOException ex) {
                Logger.getInstance().out("Failed to share link (create file)", ex);
            }
        }
    }

    public static String[] prepareArgs(String[] args) {
        String link = null;
        // Drains the manager completely and keeps only the value from the final pop.
        while (!SharedConfigurationManager.getInstance().isEmpty()) {
            link = SharedConfigurationManager.getInstance().pop();
        }
        
        if (link != null) {
            Logger.getInstance().out("SharedConfigurationManagerUtil: Passing link as parameter: " + link);
            // For example, args ["-x"] with link L become [force parameter, L, "-x"].
            String[] newArgs = new String[args.length + 2];
            newArgs[0] = FORCE_USE_THIS_INSTANCE_PARAMETER;
            newArgs[1] = link;
            System.arraycopy(args, 0, newArgs, 2, args.length);
            return newArgs;
        } else {
            return args;
        }
    }
}
