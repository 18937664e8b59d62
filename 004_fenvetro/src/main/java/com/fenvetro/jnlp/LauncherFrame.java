package com.fenvetro.jnlp;

import com.fenvetro.suit.ui.UpdaterFrameManager;

import javax.swing.UIManager;

/**
 * Provides methods to control the updates progress frame.
 */
public class LauncherFrame {

	public LauncherFrame() {
		this(null, null);
	}

	public LauncherFrame(String proxy, LauncherFrameListener listener) {
		UpdaterFrameManager.getInstance().setProxy(proxy);
		UpdaterFrameManager.getInstance().setLauncherFrameListener(listener);
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		UpdaterFrameManager.getInstance().showFrame();
	}


	/**
	 * Sets implementation of <code>LauncherFrameListener</code>.
	 *
	 * @param listener implementation of <code>LauncherFrameListener</code>
	 */
	public void setListener(LauncherFrameListener listener) {
		UpdaterFrameManager.getInstance().setLauncherFrameListener(listener);
	}

	/**
	 * Prints message. These messages show something doing during updates checking.
	 *
	 * @param msg message to print
	 */
	public void addMessage(String msg) {
		UpdaterFrameManager.getInstance().addLogMessage(msg);
	}

	/**
	 * Shows panel with "RETRY" button.
	 *
	 * @param state <code>true</code> - show panel, <code>false</code> - hide
	 */
	public void setRetryState(boolean state) {
		UpdaterFrameManager.getInstance().showConnectionFailedPanel(state);
	}

	public void setTitleLabelText(String text) {
		UpdaterFrameManager.getInstance().setTitleLabel(text);
	}

	public void hideButtonsAndDenyClose() {
		UpdaterFrameManager.getInstance().hideButtonsAndDenyClose();
	}

}
