/*
 * Starts, at most once per loaded class, a background thread that asks every screen device for its
 * graphics configurations and discards the results.
 */
package com.fenvetro.tos.gui;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

/**
 * Requests the configurations of all screen devices once, in a background thread.
 */
public class Bug6477756Workaround implements Runnable {

	private static boolean bugFixed;

	private Bug6477756Workaround() {}

	public static synchronized void fix() {
		if (bugFixed) {
			return;
		}
		// The flag is set before the thread starts, so later calls return at once even while the
		// first query is still running.
		bugFixed = true;
		new Thread(new Bug6477756Workaround()).start();
	}

	@Override
	public void run() {
		GraphicsEnvironment e = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] devices = e.getScreenDevices();
		for (GraphicsDevice device: devices) {
			device.getConfigurations();
		}
	}
}
