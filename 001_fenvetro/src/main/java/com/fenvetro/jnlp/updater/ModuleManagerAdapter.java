/*
 * Provides a module listener whose two callbacks do nothing, so subclasses override only what they
 * need.
 */
package com.fenvetro.jnlp.updater;

public class ModuleManagerAdapter implements ModuleManagerListener {

    @Override
    public void setProgressStage(String message) {
        /* noop*/
    }

    @Override
    public void updateFinished(Throwable e) {
        /* noop*/
    }
}
