/*
 * Immutable pair of a memory amount in megabytes and a description. UNKNOWN uses -1 and "Unknown"
 * for an unknown amount.
 */
package com.fenvetro.jnlp.platform;

public class RAMInfo {
    public static final RAMInfo UNKNOWN = new RAMInfo(-1, "Unknown");
    private final int mbAmount;
    private final String description;

    public RAMInfo(int mbAmount, String description) {
        this.mbAmount = mbAmount;
        this.description = description;
    }

    public int getMbAmount() {
        return mbAmount;
    }

    public String getDescription() {
        return description;
    }
}
