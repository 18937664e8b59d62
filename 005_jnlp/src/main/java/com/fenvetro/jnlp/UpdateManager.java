/*
 * Startup entry point that reads suit.properties, runs the launcher jar and time zone updates,
 * then updates and launches the chosen application module through ModuleManager. Each instance
 * drives one module: it shows progress in a LauncherFrame, takes server URLs from a URLManager
 * that is told of every failure, and registers itself in the ModuleRegistry so that ModuleManager
 * calls back through setProgressStage and updateFinished. A non-null moduleManager marks an update
 * in progress, and updateCanceled, set by cancellation or by a successful finish, stops any
 * further retry. main first checks SUIT itself; only when SUIT is up to date does a second
 * instance, sharing the first one's window, URLs and arguments, update the external module.
 */
package com.fenvetro.jnlp;

import com.fenvetro.jnlp.activeinstance.ActiveInstance;
import com.fenvetro.jnlp.autologin.AutologinRunHelper;
import com.fenvetro.jnlp.settings.AppInfo;
import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.settings.PropertySettingsManager;
import com.fenvetro.jnlp.sharedconfig.SharedConfigurationRunHelper;
import com.fenvetro.jnlp.updater.LauncherUpdater;
import com.fenvetro.jnlp.updater.ModuleManager;
import com.fenvetro.jnlp.updater.ModuleManagerListener;
import com.fenvetro.jnlp.updater.ModuleRegistry;
import com.fenvetro.jnlp.updater.TimeZoneInfoUpdater;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.URLManager;
import com.fenvetro.jnlp.utils.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Timer;

/**
 * Bootstrap JVM launcher for overall update process
 */
public class UpdateManager implements ModuleManagerListener, LauncherFrameListener {
	/**
	 * Matched case-insensitively against the final program arguments in main.
	 */
	private static final String
		SKIP_UPDATE_ARG = "skip_update",
		SKIP_LAUNCH_ARG = "skip_launch";
	
	private static final String DEFAULT_DEBUG_LOGGING_ENABLED_KEY = "debug";
	private final UIModule module;
	private final UIModule extModule;
	private final URLManager urlManager;
	/**
	 * Replaceable through setRegistry, which must happen before update or cancelUpdate registers
	 * listeners.
	 */
	private ModuleRegistry registry = ModuleRegistry.INSTANCE;
	private LauncherFrame guiFrame; 
	private ModuleManager moduleManager;
	private Timer waiter;
	private String[] args;
	/**
	 * Volatile because retryUpdate and isModuleUptodate read it outside the lock that
	 * updateFinished and cancelUpdate write it under.
	 */
	private volatile boolean updateCanceled;
	/**
	 * When set, a successful update ends the VM instead of launching the module.
	 */
	private boolean skipLaunch;

	private static final Logger log = Logger.getInstance();
	
	/**
	 * Takes over the window, URL manager and arguments of upm and repoints the window's listener,
	 * so UI events from now on reach this instance.
	 */
	public UpdateManager(UIModule module, UIModule extModule, UpdateManager upm) {
		guiFrame = upm.guiFrame;
		guiFrame.setListener(this);
		guiFrame.addMessage("Checking for new version of " + module);

		urlManager = upm.urlManager;
		updateCanceled = false;
		this.module = module;
		this.extModule = extModule;
		args = upm.args;
	}
	
	/**
	 * Creates a new window and a URLManager built from the configured server URLs, proxy, module
	 * and white label.
	 */
	public UpdateManager(UIModule module, String serverUrls, String proxyUrl, UIModule extModule, String[] args) {
		guiFrame = new LauncherFrame(proxyUrl, this);
		guiFrame.setListener(this);
		guiFrame.addMessage("Checking for new version of " + module);

		urlManager = new URLManager(serverUrls, proxyUrl, module, Utils.getWhiteLabel());
		updateCanceled = false;
		this.module = module;
		this.extModule = extModule;
		this.args = args;
	}
	
	public void setRegistry(ModuleRegistry registry) {
		this.registry = registry;
	}
	
	/**
	 * Does nothing while an update is running; the listener is registered before startUpdate so
	 * completion callbacks reach this instance.
	 */
	public synchronized void update() {
		if (moduleManager != null) {
			return;
		}		

		guiFrame.setRetryState(false);

		moduleManager = new ModuleManager(module, urlManager);
		registry.addListener(module, this);
		moduleManager.setBandwidthRatio(1.0);
		moduleManager.startUpdate(true);
	}
	
	public synchronized void updateOnly() {
		skipLaunch = true;
		update();
	}
	
	/**
	 * Loops until a check succeeds, the update is canceled, or urlManager reports that the failure
	 * happened on its last URL. On success the value from urlManager.onSuccess() is saved as
	 * suit.server.
	 */
	public boolean isModuleUptodate() {
		while (!updateCanceled) {
			try {
				ModuleManager moduleManager = new ModuleManager(module, urlManager);
				registry.addListener(module, this);
				boolean result = moduleManager.isUptodate();

				new  PropertySettingsManager("suit.properties").updateProperty("suit.server", urlManager.onSuccess());
				
				return result;
			} catch (IOException e) {
				urlManager.onError(e);
				if (urlManager.errorOnLastURL()) {
					return false;
				}
			}
		}
		return false;
	}
	

	public void setProgressStage(String stage) {
		guiFrame.addMessage(stage);
	}
	
	/**
	 * The flag is read and set in one locked step, so a success and a concurrent cancelUpdate
	 * cannot both act.
	 */
	public void updateFinished(Throwable error) {
		boolean canceled;
		
		synchronized (this) {
			canceled = updateCanceled;
			if (error == null) {
				updateCanceled = true;
			}
		}
		
		// An error that arrives after cancellation falls through to the else branch, which only
		// clears moduleManager.
		if (error != null && !canceled) {
			urlManager.onError(error);
			// Cleared so that retryUpdate and update can start a new ModuleManager.
			moduleManager = null;
			if (urlManager.errorOnLastURL()) {
				guiFrame.addMessage(Utils.getStringPresentation(error) + "\nRetry update after 1 minute.");
				// A one-shot 60000 ms (one minute) Swing timer; the window enters retry state so
				// the user can also retry at once.
				waiter = new Timer(60000, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						retryUpdate();
					}
				});
				guiFrame.setRetryState(true);
				waiter.setRepeats(false);
				waiter.start();	
			} else {
				// The last URL has not failed yet, so the update is restarted straight away.
				retryUpdate();
			}
		} else {
			if (!canceled) {
				if (skipLaunch) {
					guiFrame.addMessage("Update finished successfully!");
					guiFrame.dispose();
					ActiveInstance.getInstance().shutdown();
					System.exit(0); // the window is only hidden: nothing else ends this VM
				} else {
					guiFrame.addMessage("Update finished successfully!\n Start new application version.");
					if (moduleManager.isLocalModuleAvailable()) {
						try {
							moduleManager.launchModule(args);
							guiFrame.dispose();
						} catch (Throwable throwable) {
							guiFrame.addMessage("Error catched " + throwable.toString());
						}			
					} else {
						guiFrame.addMessage("Sorry no available local version.");
					}
				}
			}
			moduleManager = null;
		}
	}
	
	/**
	 * The pending timer is stopped first so a manual retry and the timer do not both start an
	 * update.
	 */
	public void retryUpdate() {
		if (moduleManager == null && !updateCanceled) {
			if (waiter != null) {
				waiter.stop();
			}
			update();
		}
	}
	
	/**
	 * Runs at most once. After stopping any running update it launches the external module's
	 * existing local copy, if there is one, without updating it.
	 */
	public void cancelUpdate() {
		synchronized (this) {
			if (updateCanceled) {
				return;
			}
			updateCanceled = true;
		}
		
		guiFrame.setRetryState(false);
		
		if  (moduleManager != null) {
			moduleManager.cancelUpdate();
		}
		
		ModuleManager mm = new ModuleManager(extModule, urlManager);
		registry.addListener(extModule, this);
		
		if (mm.isLocalModuleAvailable()) {
			try {
				mm.launchModule(args);
				guiFrame.dispose();
			} catch (Throwable throwable) {
				guiFrame.addMessage("Error catched " + throwable.toString());
			}					
		}		
	}
	
	public void exitApplication() {
	}
	
	/**
	 * The new proxy is used at once and also saved to suit.properties for later runs.
	 */
	public void proxyChanged(String proxyUrl) {
		urlManager.setProxy(proxyUrl);
		new  PropertySettingsManager("suit.properties").updateProperty("proxy", proxyUrl);
	}
	
	/**
	 * Failures are only logged so that startup goes on; the restart-on-change option is set only
	 * when no native launcher is in use.
	 */
	public static void updateLauncherJar() {
		log.out("UpdateManager.updateLauncherJar");
		try {
			LauncherUpdater launcherUpdater = new LauncherUpdater();
			if (!AppInfo.IS_NATIVE_LAUNCHER) {
				launcherUpdater.setRestartIfLauncherJarIsChanged(true);
			}

			launcherUpdater.cleanup();
			launcherUpdater.update();
		} catch (Exception e) {
			log.out("LauncherUpdater failed", e);
		}
	}

	public static void updateTimeZoneInfo() {
		log.out("UpdateManager.updateTimeZoneInfo");
		try {
			TimeZoneInfoUpdater tziUpdater = new TimeZoneInfoUpdater();
			tziUpdater.update();
		} catch (Exception e) {
			log.out("TimeZoneInfoUpdater failed", e);
		}
	}
	
	public static void main(String[] args) throws IOException {
		System.setProperty("awt.useSystemAAFontSettings", "false");
		Thread.currentThread().setName("UpdateManager-" + Utils.getTimeSuffix());
		File file = new File("suit.properties");
		PropertySettingsManager settingsManager = new PropertySettingsManager(file);
		settingsManager.load();
		
		Utils.defineWhitelabelIfNecessary(settingsManager);
		
		args = ApplicationLauncher.assignCurrentModule(args, settingsManager.getProperty("module"));
		UIModule extModuleName = ApplicationLauncher.getCurrentModule();
		// SUIT is always checked first in main, so it is replaced by USERGUI as the module
		// launched afterwards.
		if (extModuleName != null && extModuleName == UIModule.SUIT) {
			extModuleName = UIModule.USERGUI;
		}


		ApplicationLauncher.setCurrentModule(extModuleName, args);
		String defaultDebugEnabled = settingsManager.getProperty(DEFAULT_DEBUG_LOGGING_ENABLED_KEY);
		if (defaultDebugEnabled != null) {
			boolean enabled = Boolean.parseBoolean(defaultDebugEnabled.trim());
			Logger.setDefaultDebugEnabled(enabled);
			log.setDebugEnabled(enabled);
		}
		Logger.configureSuitLogger(ApplicationLauncher.getCurrentModule());
		String serverUrls = settingsManager.getProperty("suit.server");
		String proxyUrl = settingsManager.getProperty("proxy");

		log.out("CODE BASE = " + serverUrls);


		// Without a configured server nothing is updated or launched.
		if (serverUrls== null || serverUrls.length() == 0) {
			return;
		}
		
		SharedConfigurationRunHelper sharedConfigurationRunHelper = new SharedConfigurationRunHelper(args);
		// A secondary run ends here.
		if (sharedConfigurationRunHelper.checkSecondaryRun()) {
			return;
		}
		args = new AutologinRunHelper(sharedConfigurationRunHelper.finalizeInitialization(false)).finalizeInitialization();

		updateLauncherJar();

		updateTimeZoneInfo();
		
		boolean skipUpdate = false, skipLaunch = false;
		for (String arg : args) {
			skipUpdate |= SKIP_UPDATE_ARG.equalsIgnoreCase(arg);
			skipLaunch |= SKIP_LAUNCH_ARG.equalsIgnoreCase(arg);
		}
		
		if (skipUpdate) {
			// skip_update: the instance is canceled at once, which launches the local external
			// module directly.
			UpdateManager upm = new UpdateManager(extModuleName, serverUrls, proxyUrl, extModuleName, args);
			upm.cancelUpdate();
			return;
		}
		
		UpdateManager upm = new UpdateManager(UIModule.SUIT, serverUrls, proxyUrl, extModuleName, args);
		
		// SUIT is updated first and launched on its own; the external module is handled only when
		// SUIT is current.
		if (!upm.isModuleUptodate()) {
			upm.update();
			return;
		}
		
		upm = new UpdateManager(extModuleName, extModuleName, upm);
		
		if (skipLaunch) {
			upm.updateOnly();
			return;
		} else {
			upm.update();	
		}
	}
}
