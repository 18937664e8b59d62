package com.fenvetro.jnlp.installer;

import com.fenvetro.jnlp.CurrentModuleUtils;
import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.PlatformUtil;
import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.utils.OsType;

/**
 * This class contains functions that must be called in the suit by installer, or when some installer's action is complete.
 *
 */
public class InstallerCallbackInSuit {

	private InstallerCallbackInSuit() {

	}

	public static void onInstall(boolean isAdminUser, String domain, String language) {
		CurrentModuleUtils.setCurrentModule(PlatformAppInfo.getModule());

		// here we make OS-specific actions to make application work
		// - desktop integration

		if (CurrentModuleUtils.checkCurrentModule(UIModule.USERGUI)) {
			if (isAdminUser || Platform.getInstance().getOsType() != OsType.WINDOWS) {
				Platform.getInstance().integrate();
			}
		}

		PlatformUtil.setInstallerDomainAndLanguage(domain, language);

		// fix installed files if needed
		Platform.getInstance().getCommandHelper().fixInstalledFilesIfNeeded();
	}
	
	public static void onUninstall(boolean isAdminUser) {
		CurrentModuleUtils.setCurrentModule(PlatformAppInfo.getModule());
		if (CurrentModuleUtils.checkCurrentModule(UIModule.USERGUI)) {
			if (isAdminUser || Platform.getInstance().getOsType() != OsType.WINDOWS) {
				Platform.getInstance().deintegrate();
			}
		}
	}
}
