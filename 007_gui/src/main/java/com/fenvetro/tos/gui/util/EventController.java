package com.fenvetro.tos.gui.util;

/**
 * Used to control how Swing events are processed.
 * Counts recursions when propagating events recursively and
 * provides a convenient way to detect "busy" situation inside
 * event listeners that wants to skip certain calls.
 */
public class EventController {

	private int skip_control_event;

	public void enter() {
		skip_control_event++;
	}

	public void leave() {
		if (skip_control_event <= 0)
			throw new IllegalStateException("Unexpected leave. value=" + skip_control_event);
		skip_control_event--;
	}

	public boolean busy() {
		return skip_control_event > 0;
	}

	@Override
	public String toString() {
		return "busy()=" + busy();
	}
}
