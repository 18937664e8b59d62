/*
 * Decides at startup whether this launch hands its link to a running instance or becomes the
 * primary instance. The constructor records the argument form and whether any instance was active.
 * checkSecondaryRun is consulted first; finalizeInitialization then registers this instance,
 * queues the link and strips the link arguments.
 */
package com.fenvetro.jnlp.sharedconfig;

import com.fenvetro.jnlp.activeinstance.ActiveInstance;
import com.fenvetro.jnlp.platform.PlatformProtocol;

public class SharedConfigurationRunHelper {
    private final boolean sharedConfigurationRun;
    private final boolean applicationAlreadyStarted;
    private final String[] args;
    private final boolean forceUseThisInstance;

    public SharedConfigurationRunHelper(String[] args) {
        this.args = args;
        sharedConfigurationRun = SharedConfigurationManagerUtil.isSharedConfigurationRun(args);
        forceUseThisInstance = SharedConfigurationManagerUtil.isForceUseThisInstance(args);
        // Taken once here, so the other methods do not see later changes to the running instances.
        applicationAlreadyStarted = ActiveInstance.getInstance().getActiveInstances().length > 0;
    }

    public boolean isSharedConfigurationRun() {
        return sharedConfigurationRun;
    }

    public boolean isApplicationAlreadyStarted() {
        return applicationAlreadyStarted;
    }

    public boolean isForceUseThisInstance() {
        return forceUseThisInstance;
    }

    public boolean checkSecondaryRun() {
        // A forced run is never handed off, even when other instances exist.
        if (applicationAlreadyStarted && sharedConfigurationRun && !forceUseThisInstance) {
            SharedConfigurationManagerUtil.saveLinkForActiveInstance(args);
            return true;
        } else {
            return false;
        }
    }

    public String[] finalizeInitialization(boolean forceActiveInstanceInit) {
        if (forceActiveInstanceInit || !applicationAlreadyStarted) {
            ActiveInstance.getInstance().initalize();
        }
        SharedConfigurationManager.getInstance(); // Initialize SharedConfigurationManager

        if (sharedConfigurationRun) { // Primary run
            SharedConfigurationManager.getInstance().addLink(PlatformProtocol.TOSSC.getURLValue(args[1])); // Add the alternative initial link
            // For example, [parameter, link, "a"] becomes ["a"]; the forced form is stripped the
            // same way.
            return subArray(args, 2);
        } else {
            return args;
        }
    }

    public static String[] subArray(String[] args, int startFrom) {
        // startFrom must not exceed args.length, or the array size is negative.
        String[] newArgs = new String[args.length - startFrom];
        System.arraycopy(args, startFrom, newArgs, 0, newArgs.length);
        return newArgs;
    }
}
