/*
 * Callback that receives an event carrying a URI and returns a boolean result to its caller.
 */
package com.fenvetro.jnlp.platform.listener;

import com.fenvetro.jnlp.platform.listener.event.PlatformOpenURIEvent;

public interface PlatformOpenURIEventListener {
    boolean platformOpenURIPerformed(PlatformOpenURIEvent platformOpenURIEvent);
}
