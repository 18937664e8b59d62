/*
 * Describes the hardware on Linux by running shell pipelines through /bin/sh -c and turning their
 * output lines into CPU, GPU, network and RAM info objects, with a fallback whenever a command
 * prints nothing. JRE updating is reported as unavailable, the install4j file hooks do nothing,
 * and an incompatible Java version is reported in a modal error dialog.
 */
package com.fenvetro.jnlp.platform.impl.unix.linux;

import com.fenvetro.jnlp.platform.CPUInfo;
import com.fenvetro.jnlp.platform.GPUInfo;
import com.fenvetro.jnlp.platform.NetworkInfo;
import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformBitness;
import com.fenvetro.jnlp.platform.RAMInfo;
import com.fenvetro.jnlp.platform.command.CommandHelper;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.utils.OsType;

import java.io.File;
import java.net.SocketException;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

public class LinuxPlatform extends Platform {

    /**
     * The greedy sed expression drops everything up to the last colon on each line, keeping only
     * the text after it.
     */
    public static final String CPU_INFO_CMD = "less /proc/cpuinfo | grep \"model name\" | sed -e 's/.*://'";
    public static final String GPU_INFO_CMD = "lspci | egrep -i 'VGA' | sed -e 's/.*: //'";
    public static final String RAM_INFO_COMMAND = "cat /proc/meminfo | egrep -i MemTotal | awk '/MemTotal: / {print $2}'";
    /**
     * These are tried in order and the first one that prints any line wins; lshw's error output is
     * discarded so it does not end up in the result.
     */
    public static final String[] NETWORK_INFO_COMMANDS = {
            "lshw -class network 2>/dev/null | grep product | sed -e 's/.*://'",
            "lspci | egrep -i 'network|ethernet' | sed -e 's/.*://'"
    };

    public LinuxPlatform() {
        super(OsType.LINUX);
    }

    @Override
    protected CommandHelper buildCommandHelper() {
        return new LinuxCommandHelper();
    }

    @Override
    public boolean checkJreUpdatingAvailable() {
        return false;
    }

    @Override
    protected PlatformBitness getDesiredJreBitness() {
        return null;
    }

    @Override
    protected void showIncompatibleJavaVersionWarning() {
        JOptionPane.showMessageDialog(null, ("Oracle JRE 8 update 11 or later is required to run application.\n" +
                "Please manually update java and ensure " +
                "it is the first Java available in your system path."),
                "Incompatibility issue", JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void updateInstall4JFiles(File i4jFilesJar) {
    }

    @Override
    public void revertInstall4JFiles() {
    }

    @Override
    public CPUInfo collectCPUInfo() {
        List<String> lines = bash(CPU_INFO_CMD);
        if (lines == null || lines.isEmpty()) {
            return null;
        }
        // /proc/cpuinfo repeats the model name once per logical CPU, so eight identical lines
        // collapse to one here.
        lines = lines.stream().distinct().collect(Collectors.toList());
        return new CPUInfo(listToString(lines));
    }

    @Override
    public GPUInfo collectGPUInfo() {
        List<String> lines = bash(GPU_INFO_CMD);
        if (lines == null || lines.isEmpty()) {
            return GPUInfo.UNKNOWN;
        }
        return new GPUInfo(listToString(lines), "Unknown");
    }

    @Override
    protected NetworkInfo collectNetworkInfo() throws SocketException {
        for (String cmd : NETWORK_INFO_COMMANDS) {
            List<String> lines = bash(cmd);
            if (lines != null && !lines.isEmpty()) {
                return new NetworkInfo(listToString(lines));
            }
        }
        // Reached only when neither command printed anything.
        return super.collectNetworkInfo();
    }

    @Override
    protected RAMInfo collectRAMInfo() {
        List<String> lines = bash(RAM_INFO_COMMAND);
        if (lines == null || lines.isEmpty()) {
            return RAMInfo.UNKNOWN;
        }
        // MemTotal is in kB; only the first line is parsed, and text that is not a number throws
        // NumberFormatException.
        int kbCount = Integer.parseInt(lines.get(0));
        // Integer division truncates, so 16318480 kB becomes 15936.
        return new RAMInfo(kbCount / 1024, "");
    }

    private static List<String> bash(String command) {
        // A shell is used so that the pipes and redirection in the command strings take effect.
        return CommandUtils.executeProcessAndReadOutput("/bin/sh", "-c", command);
    }
}
