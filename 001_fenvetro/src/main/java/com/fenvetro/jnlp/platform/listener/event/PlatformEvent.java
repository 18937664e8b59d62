/*
 * Empty marker type that platform events, such as the open-URI event, extend.
 */
package com.fenvetro.jnlp.platform.listener.event;

public interface PlatformEvent {
}
