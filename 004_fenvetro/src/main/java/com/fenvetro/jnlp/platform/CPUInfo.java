/*
 * Immutable holder for a CPU description string, with a shared UNKNOWN instance described by the
 * NO_DATA text.
 */
package com.fenvetro.jnlp.platform;

public class CPUInfo {
    public static final String NO_DATA = "Unknown";
    public static final CPUInfo UNKNOWN = new CPUInfo(NO_DATA);

    private final String cpuDescription;

    public CPUInfo(String cpuDescription) {
        this.cpuDescription = cpuDescription;
    }

    public String getCpuDescription() {
        return cpuDescription;
    }
}
