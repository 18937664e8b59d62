package com.fenvetro.jnlp.updater;

/**
 * Listener used by ModuleRegistry#addListener() to access module progress data.
 */
public interface ModuleManagerListener {
    void setTargetProgress(long total);
    void setActualProgress(long actual);
    void setProgressStage(String stage);
    void updateFinished(Throwable e);
}
