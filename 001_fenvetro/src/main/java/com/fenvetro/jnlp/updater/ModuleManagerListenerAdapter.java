package com.fenvetro.jnlp.updater;

public class ModuleManagerListenerAdapter implements ModuleManagerListener {

    public void setTargetProgress(long unit) {
        /* default noop body*/
    }

    public void setActualProgress(long delta) {
        /* default noop body*/
    }

    @Override
    public void setProgressStage(String state) {
        /* default noop body*/
    }

    @Override
    public void updateFinished(Throwable e) {
        /* default noop body*/
    }

}
