/*
 * Platform implementation for an unrecognized operating system: it reports OsType.UNKNOWN, returns
 * the UNKNOWN constants for CPU, GPU, network and RAM info, and offers no command helper, no
 * desired JRE bitness and no JRE updating. The only visible action is an error dialog telling the
 * user to update Java by hand, and the Install4J file update and revert hooks do nothing.
 */
package com.fenvetro.jnlp.platform.impl.unknown;

import com.fenvetro.jnlp.platform.CPUInfo;
import com.fenvetro.jnlp.platform.GPUInfo;
import com.fenvetro.jnlp.platform.NetworkInfo;
import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformBitness;
import com.fenvetro.jnlp.platform.RAMInfo;
import com.fenvetro.jnlp.platform.command.CommandHelper;
import com.fenvetro.jnlp.utils.OsType;

import java.io.File;

import javax.swing.JOptionPane;

public class UnknownPlatform extends Platform {

	public UnknownPlatform() {
		super(OsType.UNKNOWN);
	}

	@Override
	protected CommandHelper buildCommandHelper() {
		// No command helper exists for this platform, so callers of the inherited helper get null
		// here.
		return null;
	}

	@Override
	public boolean checkJreUpdatingAvailable() {
		return false;
	}

	@Override
	protected PlatformBitness getDesiredJreBitness() {
		// Null means no bitness is preferred, which agrees with JRE updating being reported as
		// unavailable.
		return null;
	}

	@Override
	protected CPUInfo collectCPUInfo() {
		return CPUInfo.UNKNOWN;
	}

	@Override
	protected GPUInfo collectGPUInfo() {
		return GPUInfo.UNKNOWN;
	}

	@Override
	protected NetworkInfo collectNetworkInfo() {
		return NetworkInfo.UNKNOWN;
	}

	@Override
	protected RAMInfo collectRAMInfo() {
		return RAMInfo.UNKNOWN;
	}

	@Override
	protected void showIncompatibleJavaVersionWarning() {
		// A null parent component shows the dialog unattached to any window; the call blocks until
		// the user dismisses it.
		JOptionPane.showMessageDialog(null, "Oracle JRE 8 update 11 or later is required to run application.\n" +
				"Please manually update java and ensure it is the first Java available in your system path.",
				"Incompatibility issue", JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void updateInstall4JFiles(File i4jFilesJar) {
		// do nothing
	}

	@Override
	public void revertInstall4JFiles() {
		// do nothing
	}
}
