/*
 * URL schemes the application handles, each pairing a lowercase prefix with a command-line
 * parameter and display texts. accept and getURLValue detect and strip "prefix:" from a URL. The
 * static finders map a prefix or description back to a constant, ignoring case.
 */
package com.fenvetro.jnlp.platform;

public enum PlatformProtocol {
    TOSSC("tossc", "SharedConfigurationLink", "TOS Sharing Center"),
    THINKORSWIM("thinkorswim", "AutologinLink", "thinkorswim");

    private final String prefix;
    private final String commandlineParameter;
    private final String guiName;
    private final String description;

    PlatformProtocol(String prefix, String commandlineParameter, String guiName) {
        // The default description is the GUI name followed by " URL".
        this(prefix, commandlineParameter, guiName, guiName + " URL");
    }

    PlatformProtocol(String prefix, String commandlineParameter, String guiName, String description) {
        this.prefix = prefix;
        this.commandlineParameter = commandlineParameter;
        this.guiName = guiName;
        this.description = description;
    }

    public String getPrefix() {
        return prefix;
    }
    public String getDescription() {
        return description;
    }

    public String getGuiName() {
        return guiName;
    }

    public String getCommandlineParameter() {
        return commandlineParameter;
    }

    public boolean accept(String url) {
        // The URL is lowercased before comparison, so "TOSSC:abc" is accepted; this relies on
        // every prefix being lowercase.
        return url != null && url.toLowerCase().startsWith(prefix + ":");
    }

    public String getURLValue(String url) {
        // Removes the prefix plus its colon: "tossc:abc" gives substring(6), which is "abc". A URL
        // without the prefix is returned unchanged.
        return accept(url) ? url.substring(prefix.length() + 1) : url;
    }

    public static PlatformProtocol findByPrefix(String prefix) {
        for (PlatformProtocol protocol : values()) {
            if (protocol.getPrefix().equalsIgnoreCase(prefix)) {
                return protocol;
            }

        }
        // No match, including a null argument, yields null rather than an exception.
        return null;
    }

    public static PlatformProtocol findByDescription(String description) {
        for (PlatformProtocol protocol : values()) {
            if (protocol.getDescription().equalsIgnoreCase(description)) {
                return protocol;
            }

        }
        return null;
    }

}
