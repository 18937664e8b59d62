/*
 * Immutable value naming the internet adapter. UNKNOWN is a shared placeholder whose adapter text
 * is NO_DATA.
 */
package com.fenvetro.jnlp.platform;

public class NetworkInfo {
    public static final String NO_DATA = "Unknown";
    public static final NetworkInfo UNKNOWN = new NetworkInfo(NO_DATA);

    private final String internetAdapter;

    public NetworkInfo(String internetAdapter) {
        this.internetAdapter = internetAdapter;
    }

    public String getInternetAdapter() {
        return internetAdapter;
    }

    @Override
    public String toString() {
        return "NetworkInfo{" +
                "internetAdapter='" + internetAdapter + '\'' +
                '}';
    }
}
