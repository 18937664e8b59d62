package com.fenvetro.jnlp.updater;

/**
 * ModuleManagerListenerAdapter class allows to subclass only the
 * interested parts of ModuleManagerListener interface.
 */
public class ModuleManagerListenerAdapter implements ModuleManagerListener {

    public void setTargetProgress(long total) {}
    public void setActualProgress(long progress) {}
    public void setProgressStage(String stage) {}
    public void updateFinished(Throwable e) {}
    
}
