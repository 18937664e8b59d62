/*
 * Windows implementation of the platform hooks. OS bitness comes from the process environment, and
 * hardware details come from WMI classes queried through a WindowsCommandHelper. Each collect
 * method builds its own helper and reads the returned map, keyed by property name, with one list
 * entry per device instance. It then folds those lists into a single CPUInfo, GPUInfo or RAMInfo.
 * The install4j file hooks and the incompatible-Java warning have empty bodies here.
 */
package com.fenvetro.jnlp.platform.impl.windows;

import com.fenvetro.jnlp.platform.CPUInfo;
import com.fenvetro.jnlp.platform.GPUInfo;
import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformBitness;
import com.fenvetro.jnlp.platform.RAMInfo;
import com.fenvetro.jnlp.platform.command.CommandHelper;
import com.fenvetro.jnlp.utils.OsType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WindowsPlatform extends Platform {

	private static final String SYSENV_PROCESSOR_ARCHITECTURE = "PROCESSOR_ARCHITECTURE";
	private static final String SYSENV_PROCESSOR_ARCHITEW_6432 = "PROCESSOR_ARCHITEW6432";
	/**
	 * The X64 bitness as text; the check below is a substring match, so any architecture value
	 * containing it counts as 64-bit.
	 */
	private static final String FLAG_X64 = String.valueOf(PlatformBitness.X64.getBitness());
	public static final String CPU_NAME_FIELD = "Name";

	public WindowsPlatform() {
		super(OsType.WINDOWS);
	}

	@Override
	protected CommandHelper buildCommandHelper() {
		return new WindowsCommandHelper();
	}

	@Override
	protected PlatformBitness determineOSBitness() {
		final String processorArchitecture = System.getenv(SYSENV_PROCESSOR_ARCHITECTURE);
		// A 32-bit process on 64-bit Windows sees a 32-bit value in PROCESSOR_ARCHITECTURE, while
		// this variable carries the machine's architecture.
		final String processorArchitectureX32 = System.getenv(SYSENV_PROCESSOR_ARCHITEW_6432);
		// && binds tighter than ||, so each null check guards its own contains; either variable is
		// enough for X64, and both missing gives X32.
		if (processorArchitecture != null && processorArchitecture.contains(FLAG_X64) ||
			processorArchitectureX32 != null && processorArchitectureX32.contains(FLAG_X64))
		{
			return PlatformBitness.X64;
		} else {
			return PlatformBitness.X32;
		}
	}

	@Override
	public boolean checkJreUpdatingAvailable() {
		return true;
	}

	@Override
	protected PlatformBitness getDesiredJreBitness() {
		// Uses getJREBitness rather than determineOSBitness.
		return getJREBitness();
	}

	@Override
	public void updateInstall4JFiles(File i4jFilesJar) {
	}

	@Override
	public void revertInstall4JFiles() {
	}

	@Override
	protected void showIncompatibleJavaVersionWarning() {
	}

	@Override
	protected CPUInfo collectCPUInfo() {
		final WindowsCommandHelper commandHelper = new WindowsCommandHelper();
		// The Name list holds one entry per processor and is joined by listToString.
		final Map<String, List<String>> values = commandHelper.executeWmic("Win32_Processor", Collections.singletonList(CPU_NAME_FIELD));
		String arch = listToString(values.get(CPU_NAME_FIELD));
		// Fallback chain: WMI name, then PROCESSOR_IDENTIFIER, then sun.cpu.isalist, then os.arch;
		// the first non-null, non-empty value wins, and if none qualifies UNKNOWN is returned.
		if (arch == null || arch.isEmpty()) {
			arch = System.getenv("PROCESSOR_IDENTIFIER");
		}
		if (arch == null || arch.isEmpty()) {
			arch = System.getProperty("sun.cpu.isalist");
		}
		if (arch == null || arch.isEmpty()) {
			arch = System.getProperty("os.arch");
		}
		if (arch != null && !arch.isEmpty()) {
			return new CPUInfo(arch);
		} else {
			return CPUInfo.UNKNOWN;
		}
	}

	@Override
	protected GPUInfo collectGPUInfo() {
		final WindowsCommandHelper commandHelper = new WindowsCommandHelper();
		final Map<String, List<String>> values = commandHelper.executeWmic(
				"Win32_VideoController",
				Arrays.asList("Description", "DriverDate", "DriverVersion", "VideoProcessor", "AdapterCompatibility")
		);
		// The property lists are parallel by adapter, so versions and dates are read at each index
		// of companies and must be at least as long.
		final List<String> companies = values.get("AdapterCompatibility");
		final List<String> versions = values.get("DriverVersion");
		final List<String> dates = values.get("DriverDate");
		final List<String> drivers = new ArrayList<>();
		if (companies != null) {
			for (int i = 0; i < companies.size(); ++i) {
				final String company = companies.get(i);
				final String version = versions.get(i);

				String date = dates.get(i);
				// The first eight characters are taken as year, month and day (4+2+2) and joined
				// with slashes; shorter strings are kept unchanged.
				if (date.length() >= 8) {
					date = date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8);
				}
				// Each entry reads "company version date".
				drivers.add(company + " " + version + " " + date);
			}
		}
		return new GPUInfo(listToString(values.get("Description")), listToString(drivers));
	}

	@Override
	protected RAMInfo collectRAMInfo() {
		final WindowsCommandHelper commandHelper = new WindowsCommandHelper();
		final Map<String, List<String>> values = commandHelper.executeWmic(
				"Win32_PhysicalMemory",
				Arrays.asList("Capacity", "Description")
		);

		// Capacities are summed in bytes across all memory modules; a value that is not a decimal
		// long makes parseLong throw NumberFormatException.
		long sumCapacityBytes = 0;
		final List<String> capacities = values.get("Capacity");
		if (capacities != null) {
			for (String capacity : capacities) {
				sumCapacityBytes += Long.parseLong(capacity);
			}
		}

		final StringBuilder description = new StringBuilder();
		final List<String> descriptions = values.get("Description");
		if (descriptions != null) {
			for (String descr : descriptions) {
				// The substring test skips any description already present in the text, so
				// identical module descriptions appear once.
				if (description.indexOf(descr) == -1) {
					description.append(descr).append(",");
				}
			}
			// Removes the comma left after the last appended description.
			description.deleteCharAt(description.length() - 1);
		}

		// Two divisions by 1024 turn bytes into MiB, e.g. two 8589934592-byte modules sum to
		// 17179869184, giving 16384.
		final int capacityInMB = (int) (sumCapacityBytes / 1024 / 1024);
		return new RAMInfo(capacityInMB, description.toString());
	}
}
