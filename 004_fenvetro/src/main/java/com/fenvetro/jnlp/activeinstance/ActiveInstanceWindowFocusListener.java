/*
 * Refreshes the shared ActiveInstance lock each time a window gains focus, but only after that
 * instance reports it is initialized.
 */
package com.fenvetro.jnlp.activeinstance;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

public class ActiveInstanceWindowFocusListener implements WindowFocusListener {

    public void windowGainedFocus(WindowEvent e) {
        if(ActiveInstance.getInstance().isInitalized()) {
            ActiveInstance.getInstance().updateLock();
        }
    }

    public void windowLostFocus(WindowEvent e) {
        // Nothing
    }
}
