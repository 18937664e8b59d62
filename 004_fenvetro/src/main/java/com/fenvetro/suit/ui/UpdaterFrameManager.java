/*
 * Holds the updater window's state in named SystemPropertyManager values ("UpdaterFrame.*"), so a
 * manager that owns no UpdateFrame still records title, build info, log, proxy, hide and button
 * requests there. Only the first showFrame call that finds "UpdaterFrame.initialized" unset builds
 * the frame and registers change listeners that copy later property changes into it. The retry
 * cycle runs through the retry value: showConnectionFailedPanel sets "true", the frame's Retry
 * button stores the proxy and "retry", and a one-shot listener then sets "false" and calls the
 * LauncherFrameListener.
 */
package com.fenvetro.suit.ui;

import com.fenvetro.jnlp.LauncherFrameListener;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.suit.SystemPropertyManager;
import com.fenvetro.tos.ui.svg.util.SVGFailException;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Manages the updater frame. Its state is shared through system properties,
 * so the frame is created only once per process and other instances
 * forward their requests to it.
 */
public class UpdaterFrameManager {
	/**
	 * used as value for {@link #retryProperty} when Retry button is pressed
	 */
	private static final String RETRY_VALUE_NEED_DO_RETRY = "retry";

	/**
	 * used to set show retry panel
	 */
	private static final String RETRY_VALUE_NEED_RETRY = "true";
	/**
	 * used to hide retry panel
	 */
	private static final String RETRY_VALUE_NEED_NOT_RETRY = "false";
	
	public static final String ERROR_TITLE = "Initialization Error";
	public static final String ERROR_MESSAGE = "Failed to initialize updater, please consult with support";
	
	/**
	 * Created lazily by getInstance on its first call.
	 */
	private static UpdaterFrameManager instance;
	
	/**
	 * used to hide updater
	 */
	private final SystemPropertyManager hideProperty = new SystemPropertyManager("UpdaterFrame.hide");
	private final SystemPropertyManager proxyProperty = new SystemPropertyManager("UpdaterFrame.proxy");
	private final SystemPropertyManager retryProperty = new SystemPropertyManager("UpdaterFrame.retry");
	private final SystemPropertyManager logProperty = new SystemPropertyManager("UpdaterFrame.log");
	private final SystemPropertyManager titleProperty = new SystemPropertyManager("UpdaterFrame.title");
	
	private final SystemPropertyManager locationXProperty = new SystemPropertyManager("UpdaterFrame.locationX");
	private final SystemPropertyManager locationYProperty = new SystemPropertyManager("UpdaterFrame.locationY");
	
	private final SystemPropertyManager hideButtonsAndDenyCloseProperty = new SystemPropertyManager("UpdaterFrame.hideButtonsAndDenyClose");
	private final SystemPropertyManager buildInfoLabelTextProperty = new SystemPropertyManager("UpdaterFrame.buildInfoLabelTextProperty");
	
	/**
	 * Makes showFrame run at most once per instance, even when this instance did not end up
	 * creating the frame.
	 */
	private boolean frameShown;
	private UpdateFrame frame;
	
	private ChangeListener hideListener;
	private ChangeListener retryListener;
	private ChangeListener logChangeListener;
	private ChangeListener titleChangeListener;
	private ChangeListener hideButtonsAndDenyCloseChangeListener;
	private ChangeListener buildInfoLabelTextChangeListener;
	private LauncherFrameListener launcherFrameListener;
	private ActionListener retryActionListener;
	private ComponentListener frameMoveListener;
	
	public void showFrame() {
		if (frameShown) {
			return;
		}
		frameShown = true;

		// The first caller marks the value before building the frame, so a later showFrame that
		// sees it set creates no second frame and leaves frame null.
		SystemPropertyManager initialized = new SystemPropertyManager("UpdaterFrame.initialized");
		if (initialized.getValue() == null) {
			initialized.setValue("true");
			try {
				frame = new UpdateFrame();
			} catch (SVGFailException e) {
				Logger.getInstance().out("Failed to work with SVG", e);
				JOptionPane.showMessageDialog(null, "Failed to initialize updater, please consult with support (1)",
						ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
				// The process exits here, so the code below only runs with a non-null frame.
				System.exit(1);
			} catch (Exception e) {
				Logger.getInstance().out("Exception in UpdateFrame", e);
				JOptionPane.showMessageDialog(null, "Failed to initialize updater, please consult with support (2)",
						ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
			// Loads any proxy already stored before the Retry listener can write the field's
			// contents back to the property.
			updateProxyInFrame();
			retryActionListener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					proxyProperty.setValue(frame.getProxyValue());
					retryProperty.setValue(RETRY_VALUE_NEED_DO_RETRY);
				}
			};
			frame.addRetryActionListener(retryActionListener);
			frameMoveListener = new ComponentAdapter() {
				@Override
				public void componentMoved(ComponentEvent e) {
					// Each move of the frame is saved, so getLocation returns the latest position,
					// or null if the frame has not moved and no location was set.
					setLocation(frame.getLocation());
				}
			};
			frame.addComponentListener(frameMoveListener);
			
			updateLogInFrame();
			logChangeListener = new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateLogInFrame();
				}
			};
			logProperty.addChangeListener(logChangeListener);

			titleChangeListener = new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					setTitleLabel(titleProperty.getValue());
				}
			};
			titleProperty.addChangeListener(titleChangeListener);
			
			buildInfoLabelTextChangeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					setBuildInfoLabelText(buildInfoLabelTextProperty.getValue());
				}
			};
			buildInfoLabelTextProperty.addChangeListener(buildInfoLabelTextChangeListener);
			
			hideButtonsAndDenyCloseChangeListener = new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					hideButtonsAndDenyClose();
				}
			};
			hideButtonsAndDenyCloseProperty.addChangeListener(hideButtonsAndDenyCloseChangeListener);
			// Applies values that setters stored in the properties while frame was still null.
			if (titleProperty.getValue() != null) {
				setTitleLabel(titleProperty.getValue());
			}
			if (buildInfoLabelTextProperty.getValue() != null) {
				setBuildInfoLabelText(buildInfoLabelTextProperty.getValue());
			}
			if (hideButtonsAndDenyCloseProperty.getValue() != null) {
				hideButtonsAndDenyClose();
			}
			
			frame.showFrame();
			
			// Registered only after the frame is shown; setting the hide value then hides it.
			hideListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					hideFrame();
				}
			};
			hideProperty.addChangeListener(hideListener);
			retryListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Only "true" shows the error panel; "retry" and "false" both hide it.
					boolean connectionFailed = RETRY_VALUE_NEED_RETRY.equals(retryProperty.getValue());
					if (connectionFailed) {
						updateProxyInFrame();
					}
					frame.showConnectionErrorPanel(connectionFailed);
				}
			};
			retryProperty.addChangeListener(retryListener);
		}
	}
	
	/**
	 * update the log shown in the frame
	 */
	private void updateLogInFrame() {
		if (frame != null) {
			frame.setLogValue(logProperty.getValue());
		}
	}
	private void updateProxyInFrame() {
		if (frame != null) {
			frame.setProxyValue(proxyProperty.getValue());
		}
	}

	public void hideFrame() {
		if (frame != null) {
			// Detaches every listener showFrame registered before hiding, so later property
			// changes no longer reach the hidden frame.
			hideProperty.removeChangeListener(hideListener);
			retryProperty.removeChangeListener(retryListener);
			logProperty.removeChangeListener(logChangeListener);
			titleProperty.removeChangeListener(titleChangeListener);
			buildInfoLabelTextProperty.removeChangeListener(buildInfoLabelTextChangeListener);
			hideButtonsAndDenyCloseProperty.removeChangeListener(hideButtonsAndDenyCloseChangeListener);
			frame.removeRetryActionListener(retryActionListener);
			frame.removeComponentListener(frameMoveListener);
			
			frame.hideFrame();
		} else {
			// With no frame here, the request is stored in the hide value for the listener on the
			// frame-owning manager.
			hideProperty.setValue("hide");
		}
	}
	
	public void showConnectionFailedPanel(boolean connectionFailed) {
		if (frame != null) {
			if (connectionFailed) {
				updateProxyInFrame();
			}
			frame.showConnectionErrorPanel(connectionFailed);
		}
		// A new one-shot listener is added on each call with true, and each one acts on the next
		// "retry".
		if (connectionFailed) {
			retryProperty.setValue(RETRY_VALUE_NEED_RETRY);
			retryProperty.addChangeListener(new ChangeListener() {
				// Captures the proxy at registration time, so the Retry handler can tell whether
				// the user edited it.
				String oldValue = proxyProperty.getValue();
				@Override
				public void stateChanged(ChangeEvent e) {
					if (retryProperty.getValue().equals(RETRY_VALUE_NEED_DO_RETRY)) {
						// Removing itself first makes the handler one-shot; the "false" it writes
						// next also hides the error panel through retryListener.
						retryProperty.removeChangeListener(this);
						retryProperty.setValue(RETRY_VALUE_NEED_NOT_RETRY);
						if (launcherFrameListener == null) {
							throw new IllegalStateException("LauncherFrameListener is unexpectedly null");
						}
						String newValue = proxyProperty.getValue();
						// Example: proxy was null and the user typed a host, so proxyChanged is
						// called with it; if it is unchanged from a non-null old value, only
						// retryUpdate runs.
						if (oldValue == null || !oldValue.equals(newValue)) {
							launcherFrameListener.proxyChanged(newValue);
						}
						launcherFrameListener.retryUpdate();
					}
				}
			});
		}
	}
	
	public void setProxy(String value) {
		proxyProperty.setValue(value);
		updateProxyInFrame();
	}
	
	/**
	 * Lines are joined with a newline; after "a" then "b" the stored log is "a\nb".
	 */
	public void addLogMessage(String value) {
		String newValue = value;
		String oldValue = logProperty.getValue();
		if (oldValue != null) {
			newValue = oldValue + '\n' + value;
		}
		logProperty.setValue(newValue);
		Logger.getInstance().out("UpdaterFrameManager: " + value);
		updateLogInFrame();
	}
	
	public void setLauncherFrameListener(LauncherFrameListener listener) {
		this.launcherFrameListener = listener;
	}

	/**
	 * Goes straight to the frame when this instance owns it; otherwise stores the value, which
	 * titleChangeListener or the start-up check in showFrame applies.
	 */
	public void setTitleLabel(String value) {
		if (frame != null) {
			frame.setTitleLabelText(value);
		} else {
			titleProperty.setValue(value);
		}
	}
	
	public void setBuildInfoLabelText(String value) {
		if (frame != null) {
			frame.setBuildInfoLabelText(value);
		} else {
			buildInfoLabelTextProperty.setValue(value);
		}
	}
	
	public void hideButtonsAndDenyClose() {
		if (frame != null) {
			frame.hideButtonsAndDenyClose();
		} else {
			// Only the presence of a value matters: showFrame checks for non-null and the listener
			// reacts to any change.
			hideButtonsAndDenyCloseProperty.setValue("hide");
		}
	}
	
	/**
	 * Null clears both coordinates, so getLocation returns null afterward.
	 */
	public void setLocation(Point point) {
		if (point == null) {
			locationXProperty.removeValue();
			locationYProperty.removeValue();
		} else {
			locationXProperty.setValue(String.valueOf(point.x));
			locationYProperty.setValue(String.valueOf(point.y));
		}
	}
	
	public Point getLocation() {
		String x = locationXProperty.getValue();
		String y = locationYProperty.getValue();
		if (x != null && y != null) {
			// Both coordinates must be present; Integer.parseInt throws NumberFormatException if a
			// stored value is not a decimal integer.
			return new Point(Integer.parseInt(x), Integer.parseInt(y));
		} else {
			return null;
		}
	}
	
	public static UpdaterFrameManager getInstance() {
		if (instance == null) {
			instance = new UpdaterFrameManager();
		}
		return instance;
	}
}
