/*
 * Supplies the Linux behaviour of Platform: hardware details are gathered by running shell
 * pipelines through /bin/sh and turning their output lines into CPU, GPU, network and RAM info
 * objects, while the updating, single-instance and bitness hooks are left empty or report nothing.
 * Each collector falls back to its UNKNOWN value, or for the network to the parent's result, when
 * a command yields null or no lines.
 */
package com.fenvetro.jnlp.platform.impl.unix.linux;

import com.fenvetro.jnlp.errorhandler.ErrorMessageProvider;
import com.fenvetro.jnlp.platform.CPUInfo;
import com.fenvetro.jnlp.platform.GPUInfo;
import com.fenvetro.jnlp.platform.NetworkInfo;
import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformBitness;
import com.fenvetro.jnlp.platform.RAMInfo;
import com.fenvetro.jnlp.platform.command.CommandHelper;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.platform.impl.unix.UnixCommandLineUtil;
import com.fenvetro.jnlp.utils.OsType;

import java.io.File;
import java.net.SocketException;
import java.util.List;
import java.util.stream.Collectors;

public class LinuxPlatform extends Platform {
    /**
     * /proc/cpuinfo has one model name entry per logical processor; the greedy sed removes
     * everything up to the last colon, leaving the name with its leading space.
     */
    public static final String CPU_INFO_CMD =
            "less /proc/cpuinfo | grep \"model name\" | sed -e 's/.*://'";
    public static final String GPU_INFO_CMD =
            "lspci | egrep -i 'VGA' | sed -e 's/.*: //'";
    public static final String RAM_INFO_COMMAND =
            "cat /proc/meminfo | egrep -i MemTotal | awk '/MemTotal: / {print $2}'";

    /**
     * Tried in order; lshw's error output is discarded so only product names reach the result.
     */
    public static final String[] NETWORK_INFO_COMMANDS = new String[]{
            "lshw -class network 2>/dev/null | grep product | sed -e 's/.*://'",
            "lspci | egrep -i 'network|ethernet' | sed -e 's/.*://'"};

    public static final String RUN_ON_ANY_JAVA_VERSION = "linuxRunOnAnyJavaVersion";

    public LinuxPlatform() {
        super(OsType.LINUX);
    }

    @Override
    protected CommandHelper buildCommandHelper() {
        return new LinuxCommandHelper();
    }

    @Override
    public void ensureSingleInstance() {
        // do nothing, not required in Unix
    }


    @Override
    public boolean checkJreUpdatingAvailable() {
        return false;
    }

    @Override
    protected PlatformBitness getDesiredJreBitness() {
        return null; // We do not have bitness for Linux at this time.
    }

    @Override
    protected boolean canRunOnAnyJavaVersion() {
        // True only when the system property of this name is set to true, ignoring case; an absent
        // property or any other value gives false.
        return Boolean.getBoolean(RUN_ON_ANY_JAVA_VERSION);
    }

    @Override
    protected void showIncompatibleJavaVersionWarning() {
        ErrorMessageProvider.showLinuxJreMismatch("11.0.10");
    }

    @Override
    public void fixJre(File targetJre) {
        // a copied jre has lost the execution permission of its binaries
        UnixCommandLineUtil.setExecutionPermission(targetJre);
    }

    @Override
    public void updateInstall4JFiles(File i4jFilesJar) {
        // We do not have auto updating at this time for Linux
    }

    @Override
    public void revertInstall4JFiles() {
        // We do not have auto updating at this time for Linux
    }

    @Override
    public CPUInfo collectCPUInfo() {
        List<String> lines = bash(CPU_INFO_CMD);
        if (lines != null && !lines.isEmpty()) {
            // Duplicate model names, one per core, collapse to one entry while keeping first-seen
            // order.
            lines = lines.stream().distinct().collect(Collectors.toList());
            return new CPUInfo(listToString(lines));
        } else {
            return CPUInfo.UNKNOWN;
        }
    }

    @Override
    public GPUInfo collectGPUInfo() {
        List<String> lines = bash(GPU_INFO_CMD);
        if (lines != null && !lines.isEmpty()) {
            return new GPUInfo(listToString(lines), "Unknown");
        } else {
            return GPUInfo.UNKNOWN;
        }
    }

    @Override
    protected NetworkInfo collectNetworkInfo() throws SocketException {
        // The first command returning any line wins, so lspci is only consulted when lshw gives
        // nothing.
        for (String cmd : NETWORK_INFO_COMMANDS) {
            List<String> lines = bash(cmd);
            if (lines != null && !lines.isEmpty()) {
                return new NetworkInfo(listToString(lines));
            }
        }
        return super.collectNetworkInfo();
    }

    @Override
    protected RAMInfo collectRAMInfo() {
        List<String> lines = bash(RAM_INFO_COMMAND);
        if (lines != null && !lines.isEmpty()) {
            // The pipeline prints only the MemTotal figure in kB; integer division truncates it to
            // MB, e.g. 16303212 kB becomes 15921 MB.
            int kbCount = Integer.parseInt(lines.get(0));
            return new RAMInfo(kbCount / 1024, "");
        } else {
            return RAMInfo.UNKNOWN;
        }
    }

    private static List<String> bash(String command) {
        // Handing the text to sh -c lets the pipes, redirects and quoting inside each command work
        // as they would in a shell.
        return CommandUtils.executeProcessAndReadOutput("/bin/sh", "-c", command);
    }
}
