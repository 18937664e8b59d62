/*
 * Holds an immutable GPU name and driver information pair, with a shared UNKNOWN instance for when
 * no GPU details are known.
 */
package com.fenvetro.jnlp.platform;

public class GPUInfo {

    public static final String NO_DATA = "Unknown";

    /**
     * Shared placeholder for unavailable GPU details, in which both fields equal NO_DATA.
     */
    public static final GPUInfo UNKNOWN = new GPUInfo(NO_DATA, NO_DATA);

    private final String gpuName;

    private final String driverInformation;

    public GPUInfo(String gpuName, String driverInformation) {
        this.gpuName = gpuName;
        this.driverInformation = driverInformation;
    }

    public String getGpuName() {
        return gpuName;
    }

    public String getDriverInformation() {
        return driverInformation;
    }

    @Override
    public String toString() {
        return "GPUInfo{" +
                "gpuName='" + gpuName + '\'' +
                ", driverInformation='" + driverInformation + '\'' +
                '}';
    }
}
