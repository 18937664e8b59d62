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

    /**
     * Could be called only before {@link #finalizeInitialization} method
     * @return true if shared configuration link saved for an already running instance, otherwise false.
     */
    public boolean checkSecondaryRun() {
        if (applicationAlreadyStarted && sharedConfigurationRun && !forceUseThisInstance) {
            SharedConfigurationManagerUtil.saveLinkForActiveInstance(args);
            return true;
        }
        return false;
    }

    /**
     *
     * @param forceActiveInstanceInit initialize the active instance even if the application is already started
     * @return args without sharedConfigurationHeader if sharedConfigurationRun
     */
    public String[] finalizeInitialization(boolean forceActiveInstanceInit) {
        if (forceActiveInstanceInit || !applicationAlreadyStarted) {
            ActiveInstance.getInstance().initialize();
        }

        //Initialize Shared Configuration Manager
        SharedConfigurationManager.getInstance();

        if (sharedConfigurationRun) {
            SharedConfigurationManager.getInstance().addLink(PlatformProtocol.TOSSC.getURLValue(args[1]));
            return subArray(args, 2);
        }

        return args;
    }

    public static String[] subArray(String[] args, int startFrom) {
        String[] newArgs = new String[args.length - startFrom];
        System.arraycopy(args, startFrom, newArgs, 0, newArgs.length);
        return newArgs;
    }
}
