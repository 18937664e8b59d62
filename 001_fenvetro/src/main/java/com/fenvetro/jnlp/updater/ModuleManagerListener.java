/*
 * Declares the callbacks a module registry uses to report progress text and completion.
 */
package com.fenvetro.jnlp.updater;

public interface ModuleManagerListener {

    void setProgressStage(String msg);

    void updateFinished(Throwable e);

}
