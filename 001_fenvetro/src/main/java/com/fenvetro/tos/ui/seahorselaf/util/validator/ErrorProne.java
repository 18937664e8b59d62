package com.fenvetro.tos.ui.seahorselaf.util.validator;

/**
 * A control that can show an error state (e.g. a value that did not pass validation).
 */
public interface ErrorProne {

    /**
     * Polled: the interface gives no notice when the state changes.
     */
    boolean isErrorState();
}
