package com.fenvetro.jnlp.utils;

/**
 * Detects the type of the operating system
 */
public enum OsTypeProvider {
    INSTANCE;

    private final OsType currentOsType = getOsType(System.getProperty("os.name"));

    public OsType getCurrentOsType() {
        return currentOsType;
    }

    /**
     * @param osName OS name as in the os.name property or the os attribute of a JNLP resource
     */
    public static OsType getOsType(String osName) {
        String name = osName == null ? "" : osName.toLowerCase();
        if (name.startsWith("win")) {
            return OsType.WINDOWS;
        }
        if (name.startsWith("mac")) {
            return OsType.MAC;
        }
        if (name.contains("linux") || name.contains("unix")) {
            return OsType.LINUX;
        }
        return OsType.UNKNOWN;
    }
}
