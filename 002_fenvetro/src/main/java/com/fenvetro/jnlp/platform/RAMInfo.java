/*
 * Holds an immutable RAM amount in megabytes with a description, plus a shared UNKNOWN instance
 * for when nothing is known.
 */
package com.fenvetro.jnlp.platform;

public class RAMInfo {

    /**
     * -1 marks an unknown amount, a value that no real megabyte count can take.
     */
    public static final RAMInfo UNKNOWN = new RAMInfo(-1, CPUInfo.NO_DATA);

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

    @Override
    public String toString() {
        return "RAMInfo{" +
                "mbAmount=" + mbAmount +
                ", description='" + description + '\'' +
                '}';
    }
}
