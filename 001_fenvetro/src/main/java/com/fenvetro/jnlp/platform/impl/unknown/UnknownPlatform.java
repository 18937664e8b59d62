/*
 * Platform variant for OsType.UNKNOWN that performs no system probing or file work. Its hooks
 * answer with fixed values: null for the command helper and the desired JRE bitness, false for JRE
 * updating and for running on any Java version, and the shared UNKNOWN constants for hardware
 * data. Only the Java-version warning does anything, and it reuses the Linux message.
 */
package com.fenvetro.jnlp.platform.impl.unknown;

import com.fenvetro.jnlp.errorhandler.ErrorMessageProvider;
import com.fenvetro.jnlp.platform.CPUInfo;
import com.fenvetro.jnlp.platform.GPUInfo;
import com.fenvetro.jnlp.platform.NetworkInfo;
import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformBitness;
import com.fenvetro.jnlp.platform.RAMInfo;
import com.fenvetro.jnlp.platform.command.CommandHelper;
import com.fenvetro.jnlp.utils.OsType;

import java.io.File;

/**
 * The Unknown platform realisation.
 */
public class UnknownPlatform extends Platform {

    public UnknownPlatform() {
        super(OsType.UNKNOWN);
    }

    @Override
    protected CommandHelper buildCommandHelper() {
        // No command helper is built for an unrecognised OS, so this hook yields null.
        return null;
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
    protected CPUInfo collectCPUInfo() {
        // No hardware probing is done here. Each collector returns the matching UNKNOWN constant
        // instead.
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
    protected boolean canRunOnAnyJavaVersion() {
        return false;
    }

    @Override
    protected void showIncompatibleJavaVersionWarning() {
        // TODO: using linux error handler.
        ErrorMessageProvider.showLinuxJreMismatch("11.0.10");
    }

    /**
     * Both install4j hooks are empty, so calling them in any order has no effect.
     */
    @Override
    public void updateInstall4JFiles(File i4jFilesJar) {
        //NOP
    }

    @Override
    public void revertInstall4JFiles() {
        //NOP
    }
}
