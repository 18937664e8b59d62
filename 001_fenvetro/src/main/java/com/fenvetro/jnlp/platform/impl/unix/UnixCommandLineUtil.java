/*
 * Runs Unix command-line tools as child processes: uname to tell 64-bit from 32-bit, chmod to add
 * execute permission recursively, and ln to make symbolic links. Only getOsBitness reads the
 * output itself; the other methods pass their argument lists to
 * CommandUtils.executeAndWaitProcess.
 */
package com.fenvetro.jnlp.platform.impl.unix;

import com.fenvetro.jnlp.platform.PlatformBitness;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.utils.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Collection of methods to execute Unix-specific commands.
 */
public class UnixCommandLineUtil {
    private static final String CMD_UNAME = "uname";
    private static final String CMD_UNAME_MACHINE_HW_NAME = "-m";

    public static final String CMD_CHMOD = "chmod";
    public static final String CMD_CHMOD_GRANT_EXEC_TO_EVERYONE = "ago+x";

    public static final String CMD_LN = "ln";
    public static final String CMD_LN_SYMBOLIC_LINK = "-s";

    public static final String CMD_PARAM_RECURSIVE = "-R";

    private UnixCommandLineUtil() {
    }

    /**
     * Returns system bitness.
     * Executes <code>uname -m</code> command and determines bitness using the result.
     *
     * @return bitness of OS for Unix.
     * @throws Exception in case of any error.
     */
    public static PlatformBitness getOsBitness() throws Exception {
        BufferedReader in = null;
        try {
            ProcessBuilder ps = new ProcessBuilder(CMD_UNAME, CMD_UNAME_MACHINE_HW_NAME);
            Process pr = ps.start();

            in = new BufferedReader(new InputStreamReader(pr.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            // Collects every output line, joined by newlines without a trailing one; reading
            // before waitFor keeps the child from stalling on a full output pipe.
            while ((line = in.readLine()) != null) {
                if (sb.length() != 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
            pr.waitFor();
            // Any output containing the decimal text of X64's bitness value gives X64; anything
            // else, including empty output, falls through to X32, and the exit code is not
            // checked.
            if (sb.toString().contains(String.valueOf(PlatformBitness.X64.getBitness()))) {
                return PlatformBitness.X64;
            }

            return PlatformBitness.X32;
        } finally {
            // The reader goes to IOUtils.close on success and on exceptions alike.
            IOUtils.close(in);
        }
    }

    /**
     * Recursive, so for a directory the execute bit is added to it and to every entry beneath it.
     */
    public static void setExecutionPermission(File file) {
        // chmod -R ago+x file_path
        CommandUtils.executeAndWaitProcess(CMD_CHMOD, CMD_PARAM_RECURSIVE, CMD_CHMOD_GRANT_EXEC_TO_EVERYONE,
                file.getAbsolutePath());
    }

    public static void createSymbolicLink(File from, File to) {
        createSymbolicLink(from.getAbsolutePath(), to.getAbsolutePath());
    }

    /**
     * Creates a link at the path to that points at from, following ln's target-then-link argument
     * order.
     */
    public static void createSymbolicLink(String from, String to) {
        // ln -s from_path to_path
        CommandUtils.executeAndWaitProcess(CMD_LN, CMD_LN_SYMBOLIC_LINK, from, to);
    }
}
