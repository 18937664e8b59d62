/*
 * Platform event whose only data is a URI, read through getURI.
 */
package com.fenvetro.jnlp.platform.listener.event;

import java.net.URI;

public interface PlatformOpenURIEvent extends PlatformEvent {
    URI getURI();
}
