/*
 * Immutable snapshot grouping CPU, GPU, network and RAM details into one value. toString combines
 * each part's own toString, for example the NetworkInfo form
 * "NetworkInfo{internetAdapter='Unknown'}" when the placeholder is used.
 */
package com.fenvetro.jnlp.platform;

public class PlatformInfo {
    private final CPUInfo cpuInfo;
    private final GPUInfo gpuInfo;
    private final NetworkInfo networkInfo;
    private final RAMInfo ramInfo;

    public PlatformInfo(CPUInfo cpuInfo, GPUInfo gpuInfo, NetworkInfo networkInfo, RAMInfo ramInfo) {
        this.cpuInfo = cpuInfo;
        this.gpuInfo = gpuInfo;
        this.networkInfo = networkInfo;
        this.ramInfo = ramInfo;
    }

    public CPUInfo getCpuInfo() {
        return cpuInfo;
    }

    public GPUInfo getGpuInfo() {
        return gpuInfo;
    }

    public NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    public RAMInfo getRamInfo() {
        return ramInfo;
    }

    @Override
    public String toString() {
        return "PlatformInfo{" +
                "cpuInfo=" + cpuInfo +
                ", gpuInfo=" + gpuInfo +
                ", networkInfo=" + networkInfo +
                ", ramInfo=" + ramInfo +
                '}';
    }

}
