/*
 * Builds a platform name string from an optional OS, architecture and bitness, set through chained
 * setters on an instance from create(). build() joins the OS short name and the architecture
 * file-name part with the separator, then appends the bitness number with no separator. Any part
 * left null adds nothing.
 */
package com.fenvetro.jnlp.platform.command;

import com.fenvetro.jnlp.platform.PlatformArch;
import com.fenvetro.jnlp.platform.PlatformBitness;
import com.fenvetro.jnlp.utils.OsType;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class PlatformNameBuilder {

    public static final String DEFAULT_SEPARATOR = "-";

    @Nullable
    private OsType os;
    @Nullable
    private PlatformArch arch;
    @Nullable
    private PlatformBitness bitness;
    /**
     * Used only between the OS and architecture parts; never null, because separator() rejects
     * null.
     */
    private String separator = DEFAULT_SEPARATOR;

    private PlatformNameBuilder() {
    }

    public static PlatformNameBuilder create() {
        return new PlatformNameBuilder();
    }

    public PlatformNameBuilder os(@Nullable final OsType os) {
        this.os = os;
        return this;
    }

    public PlatformNameBuilder arch(@Nullable final PlatformArch arch) {
        this.arch = arch;
        return this;
    }

    public PlatformNameBuilder bitness(@Nullable final PlatformBitness bitness) {
        this.bitness = bitness;
        return this;
    }

    public PlatformNameBuilder separator(final String separator) {
        this.separator = Objects.requireNonNull(separator);
        return this;
    }

    /**
     * With an OS short name "a", an arch part "b" and bitness 64, the default separator gives
     * "a-b64". With no OS but an arch, the result starts with the separator ("-b"). With nothing
     * set, it is an empty string.
     */
    public String build() {
        final String osName = os != null ? os.getShortOsName() : "";
        final String archName = arch != null ? arch.getFileNamePart() : "";
        final String bitnessName = bitness != null ? String.valueOf(bitness.getBitness()) : "";

        final StringBuilder sb = new StringBuilder(osName);
        // The separator depends only on the arch part, so an OS with bitness and no arch gives
        // "a64".
        if (!archName.isEmpty()) {
            sb.append(separator).append(archName);
        }
        sb.append(bitnessName);
        return sb.toString();
    }
}
