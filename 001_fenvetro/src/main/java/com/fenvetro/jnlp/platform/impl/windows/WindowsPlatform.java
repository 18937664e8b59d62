/*
 * Reports Windows host details to the Platform base class: OS bitness comes from processor
 * environment variables, and CPU, GPU and RAM details come from WMIC queries, each run through a
 * new WindowsCommandHelper. Each WMIC call returns a map from requested field name to a list of
 * values, which the collectors read field by field. JRE updating is reported as available, and the
 * desired JRE bitness follows getJREBitness. The Install4J hooks and the incompatible-version
 * warning do nothing.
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
     * Text form of X64's bitness value; determineOSBitness treats an architecture variable as
     * 64-bit when this text appears anywhere in it.
     */
    private static final String FLAG_X64 = String.valueOf(PlatformBitness.X64.getBitness());

    public static final String CPU_NAME_FIELD = "Name";

    public static final String JRE_PREFIX = "jre_";

    public WindowsPlatform() {
        super(OsType.WINDOWS);
    }

    @Override
    protected CommandHelper buildCommandHelper() {
        return new WindowsCommandHelper();
    }

    @Override
    protected PlatformBitness determineOSBitness() {
        String pa = System.getenv(SYSENV_PROCESSOR_ARCHITECTURE);
        String paX32 = System.getenv(SYSENV_PROCESSOR_ARCHITEW_6432);
        // Either variable is enough, so a match in PROCESSOR_ARCHITEW6432 gives X64 even when
        // PROCESSOR_ARCHITECTURE does not match; if both are missing or non-matching the result is
        // X32.
        if (pa != null && pa.contains(FLAG_X64) || paX32 != null && paX32.contains(FLAG_X64)) {
            return PlatformBitness.X64;
        }
        return PlatformBitness.X32;
    }

    @Override
    public boolean checkJreUpdatingAvailable() {
        return true;
    }

    @Override
    protected PlatformBitness getDesiredJreBitness() {
        return getJREBitness();
    }

    @Override
    protected void showIncompatibleJavaVersionWarning() {
    }

    @Override
    protected boolean canRunOnAnyJavaVersion() {
        return false;
    }

    @Override
    protected CPUInfo collectCPUInfo() {
        WindowsCommandHelper commandHelper = new WindowsCommandHelper();
        Map<String, List<String>> values = commandHelper.executeWmic("Win32_Processor", Collections.singletonList(CPU_NAME_FIELD));
        String arch = listToString(values.get(CPU_NAME_FIELD));
        // Only the Name field is queried. A missing or empty result falls through the environment
        // and system-property sources below in order, the first non-empty one wins, and
        // CPUInfo.UNKNOWN is returned when none gives text.
        if (arch == null || arch.isEmpty()) {
            arch = System.getenv("PROCESSOR_IDENTIFIER"); // "x86 Family 6 Model 60 Stepping 3, GenuineIntel"
        }
        if (arch == null || arch.isEmpty()) {
            arch = System.getProperty("sun.cpu.isalist"); // "amd64"
        }
        if (arch == null || arch.isEmpty()) {
            arch = System.getProperty("os.arch"); // "amd64"
        }
        if (arch == null || arch.isEmpty()) {
            return CPUInfo.UNKNOWN;
        }
        return new CPUInfo(arch);
    }

    @Override
    protected GPUInfo collectGPUInfo() {
        WindowsCommandHelper commandHelper = new WindowsCommandHelper();
        Map<String, List<String>> values = commandHelper.executeWmic("Win32_VideoController",
            Arrays.asList("Description", "DriverDate", "DriverVersion", "VideoProcessor", "AdapterCompatibility"));
        List<String> companies = values.get("AdapterCompatibility");
        List<String> versions = values.get("DriverVersion");
        List<String> dates = values.get("DriverDate");
        List<String> drivers = new ArrayList<>();
        if (companies != null) {
            // The three field lists are read by the same index, so each position is treated as one
            // adapter. The loop length comes from AdapterCompatibility alone, and when that field
            // is absent no driver text is built.
            for (int i = 0; i < companies.size(); i++) {
                String company = companies.get(i);
                String version = versions.get(i);
                String date = dates.get(i);
                // A date of at least eight characters keeps only its first eight, split 4/2/2 with
                // slashes, so "abcdefgh.rest" becomes "abcd/ef/gh"; a shorter one is kept whole.
                // Each driver entry is then "company version date".
                if (date.length() >= 8) {
                    date = date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8); // YYYY/MM/DD
                }
                drivers.add(company + " " + version + " " + date);
            }
        }
        return new GPUInfo(
            // description
            listToString(values.get("Description")),
            // driver
            listToString(drivers));
    }

    @Override
    protected RAMInfo collectRAMInfo() {
        WindowsCommandHelper commandHelper = new WindowsCommandHelper();
        Map<String, List<String>> values = commandHelper.executeWmic("Win32_PhysicalMemory",
            Arrays.asList("Capacity", "Description"));
        // RAM is in bytes
        long sumCapacityBytes = 0;
        List<String> capacities = values.get("Capacity");
        if (capacities != null) {
            for (String capacity : capacities) {
                // Capacities are parsed as whole byte counts and summed across modules; a
                // non-numeric value makes Long.parseLong throw.
                sumCapacityBytes += Long.parseLong(capacity);
            }
        }
        // concatenate distinct descriptions
        StringBuilder description = new StringBuilder();
        List<String> descriptions = values.get("Description");
        if (descriptions != null) {
            for (String descr : descriptions) {
                // Skips a description whose text already appears anywhere in the builder, which
                // drops both exact repeats and substrings of earlier entries. Each kept one is
                // followed by a comma, and the trailing comma is removed below.
                if (description.indexOf(descr) == -1) {
                    description.append(descr);
                    description.append(",");
                }
            }
            if (description.length() > 0) {
                description.deleteCharAt(description.length() - 1);
            }
        }
        // Converts bytes to mebibytes with integer division, then narrows to int. For example, two
        // 8589934592-byte modules sum to 17179869184 bytes, which gives 16384.
        return new RAMInfo((int) (sumCapacityBytes / 1024 / 1024), description.toString());
    }

    @Override
    public void updateInstall4JFiles(File i4jFilesJar) {
        //do nothing
    }

    @Override
    public void revertInstall4JFiles() {
        //do nothing
    }
}
