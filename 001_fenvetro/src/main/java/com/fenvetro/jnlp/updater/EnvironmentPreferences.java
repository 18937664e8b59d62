/*
 * Holds the OS type, the OS architecture and bitness, and the JRE's architecture and bitness as
 * fixed values. getActual fills them from the Platform instance and OsTypeProvider, while the
 * public constructor lets callers supply any combination.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformArch;
import com.fenvetro.jnlp.platform.PlatformBitness;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.OsTypeProvider;

/**
 * This class contains environment settings that are used to check if application update is suitable.
 */
public class EnvironmentPreferences {
    private final OsType osType;
    /**
     * The operating system's architecture, as filled in by getActual from getOsArch. It is kept
     * separately from jreArch because the JRE may be built for a different architecture than the
     * OS.
     */
    private final PlatformArch arch;
    private final PlatformBitness osBitness;
    private final PlatformArch jreArch;
    private final PlatformBitness jreBitness;

    public EnvironmentPreferences(OsType osType, PlatformArch arch, PlatformBitness osBitness, PlatformArch jreArch, PlatformBitness jreBitness) {
        this.osType = osType;
        this.arch = arch;
        this.osBitness = osBitness;
        this.jreArch = jreArch;
        this.jreBitness = jreBitness;
    }

    public OsType getOsType() {
        return osType;
    }

    public PlatformArch getArch() {
        return arch;
    }

    public PlatformBitness getOsBitness() {
        return osBitness;
    }

    public PlatformArch getJreArch() {
        return jreArch;
    }

    public PlatformBitness getJreBitness() {
        return jreBitness;
    }

    /**
     * Queries Platform and OsTypeProvider on every call and builds a new object each time; nothing
     * is cached here.
     */
    public static EnvironmentPreferences getActual() {
        Platform platform = Platform.getInstance();
        return new EnvironmentPreferences(OsTypeProvider.INSTANCE.getCurrentOsType(), platform.getOsArch(), platform.getOSBitness(), platform.getJREArch(), platform.getJREBitness());
    }
}
