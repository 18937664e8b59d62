/*
 * Keeps listeners in an ArrayList and notifies them in the order they were added. Adding one twice
 * makes it get two calls, and removing it drops only the first match.
 */
package com.fenvetro.tos.gui.widgets.updown;

import java.util.ArrayList;
import java.util.List;

public abstract class AUpDownModel<I, ISET, ED, EX> implements UpDownModel<I, ISET, ED, EX> {
	private final List<UpDownListener> listeners = new ArrayList<UpDownListener>();

	@Override
	public void removeListener(UpDownListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void addListener(UpDownListener listener) {
		listeners.add(listener);
	}

    protected void fireUpDownChanged() {
        for (UpDownListener listener : listeners)
            listener.onUpDownUpdate(this);
    }

}
