/*
 * Manages startup settings kept in two property files under the application root: the installation
 * ini and suit.properties. The constructor loads both, getters read from them, and each setter
 * changes properties then writes both files back. It maps the stored login suffix to a DomainType,
 * chooses color and font schemes, returns a stored support phone only when its signature verifies,
 * and, when the connection string changes, moves the saved app server to the matching position in
 * the new address list.
 */
package com.fenvetro.suit;

import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.settings.PropertySettingsManager;
import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.suit.parser.AddressFamily;
import com.fenvetro.suit.parser.AddressParser;
import com.fenvetro.suit.parser.CompoundAddress;
import com.fenvetro.suit.ui.scheme.ColorScheme;
import com.fenvetro.suit.ui.scheme.FontSizeScheme;

import java.io.IOException;
import java.util.Base64;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SuitStartupManager {
    public static final String PROPERTIES_SUIT = "suit.properties";
    public static final String PROPERTIES_INSTALLATION = "zacinst.ini";
    public static final String PROP_LANGUAGE = "application.language";
    public static final String PROP_LAF_CLASS_NAME = "application.plaf";
    public static final String PROP_LAF_SIZE = "application.lafsize";
    public static final String PROP_CONTROLS_SIZE = "application.controlssize";
    public static final String PROP_USE_SYSTEM_FONT = "application.usesystemfonts";
    public static final String PROP_TECHSUPPORT_PHONE = "application.techsupport_phone";
    public static final String PROP_PHONE_SIGNATURE = "application.phone_signature";
    public static final String PROP_PROXY_LIST = "proxy.list";
    private static final FontSizeScheme DEFAULT_FONT_SIZE_SCHEME;
    private static final String BRIGHT_LF = "com.fenvetro.tos.ui.user.plaf.TosBrightLookAndFeel";
    private static final String METAL_LF = "com.fenvetro.tos.ui.user.plaf.TosMetalLookAndFeel";
    private static final String ERROR_READING = "Error reading ";
    private static final String ERROR_WRITING = "Error writing ";
    private final PropertySettingsManager zacinstPropsFile;
    private final PropertySettingsManager suitPropsFile;
    public static final String PROP_SUIT_SERVER = "suit.server";
    public static final String PROP_APPLICATION_SERVER_URL = "application.server_url";
    public static final String PROP_APPLICATION_CONNECTION_STRING = "application.connection_string";
    public static final String PROP_LOGIN = "application.login";
    public static final String PROP_LOGIN_SUFFIX = "application.login.suffix";
    public static final String DEFAULT_SUIT_SERVER_URL = "live.trading.example:7001,paper.trading.example:7001,live.trading.example:80,paper.trading.example:80";
    public static final String ADMINGUI_SUIT_SERVER_URL = "admin.backoffice.example:10443,live.trading.example:7001,paper.trading.example:7001,live.trading.example:80,paper.trading.example:80";
    public static final String SUFFIX_MARK = "@";

    /**
     * Load failures are only logged, so a failed read does not stop construction; getters then see
     * whatever properties were read.
     */
    public SuitStartupManager() {
        this.zacinstPropsFile = PropertySettingsManager.getManagerUsingAppRoot("zacinst.ini");
        this.suitPropsFile = PropertySettingsManager.getManagerUsingAppRoot("suit.properties");
        this.load();
    }

    public ColorScheme getColorScheme() {
        // The admin module is always bright, whatever look and feel is stored.
        if (PlatformAppInfo.getModule() == UIModule.ADMINGUI) {
            return ColorScheme.BRIGHT;
        } else {
            String lafName = this.zacinstPropsFile.getProperty("application.plaf");
            // Only the two bright look-and-feel class names give BRIGHT; a missing or any other
            // name gives DARK.
            return lafName != null && (lafName.equals("com.fenvetro.tos.ui.user.plaf.TosBrightLookAndFeel") || lafName.equals("com.fenvetro.tos.ui.user.plaf.TosMetalLookAndFeel")) ? ColorScheme.BRIGHT : ColorScheme.DARK;
        }
    }

    public FontSizeScheme getFontSizeScheme() {
        String sizeName = this.zacinstPropsFile.getProperty("application.lafsize");
        FontSizeScheme fsScheme = FontSizeScheme.lookupByFontSchemeName(sizeName);
        // An unmatched size name falls back to SMALL.
        return fsScheme == null ? DEFAULT_FONT_SIZE_SCHEME : fsScheme;
    }

    public DomainType getDomainType() {
        return getDomainTypeBySuffix(this.zacinstPropsFile.getProperty("application.login.suffix"));
    }

    public String getTechSupportPhone() {
        String storedPhone = this.zacinstPropsFile.getProperty("application.techsupport_phone");
        String signatureProp = this.zacinstPropsFile.getProperty("application.phone_signature");
        // The stored phone wins only when it and its signature are both present and the signature
        // verifies; otherwise the current domain's default phone is used.
        return storedPhone != null && signatureProp != null && verify(storedPhone, signatureProp) ? storedPhone : this.getDomainType().getDefaultTechSupportPhone();
    }

    private static boolean verify(String value, String signature) {
        // The signature property is Base64; malformed text makes the decoder throw
        // IllegalArgumentException, which is not caught here.
        return SignatureVerifier.DEFAULT_RSA.verify(value, Base64.getDecoder().decode(signature));
    }

    public void setInstallerDomainTypeAndLanguage(String installerDomain, String language) {
        DomainType domainType = getDomainTypeBySuffix(installerDomain);
        // The suit server is set to the same list as DEFAULT_SUIT_SERVER_URL, not to the domain's
        // own suit server.
        this.suitPropsFile.setProperty("suit.server", "live.trading.example:7001,paper.trading.example:7001,live.trading.example:80,paper.trading.example:80");
        this.zacinstPropsFile.setProperty("application.server_url", getServerURL(domainType));
        // Stored with the "@" mark, e.g. a domain suffix "tda" is written as "@tda"; an empty
        // suffix is written as an empty string.
        this.zacinstPropsFile.setProperty("application.login.suffix", getLoginSuffix(domainType));
        this.zacinstPropsFile.setProperty("application.language", fixLanguageFromInstallation(language));
        this.store();
    }

    public void setSuitAndAppServers(@Nullable String suitServer, @Nullable String connectionString) {
        // Computed before the connection string is overwritten, because the lookup compares the
        // saved server URL against the old connection string read from the file.
        String newAppServer = this.calculateNewAppServer(connectionString);
        this.suitPropsFile.setProperty("suit.server", suitServer);
        this.zacinstPropsFile.setProperty("application.connection_string", connectionString);
        this.zacinstPropsFile.setProperty("application.server_url", newAppServer);
        this.store();
    }

    @Nullable
    private String calculateNewAppServer(@Nullable String newConnectionString) {
        String connectionString = this.zacinstPropsFile.getProperty("application.connection_string");
        String serverUrl = this.zacinstPropsFile.getProperty("application.server_url");
        return calculateNewAppServer(newConnectionString, connectionString, serverUrl);
    }

    /**
     * Keeps the user on the same position in the list: if the saved server URL equals the old
     * family's address at index i, the new family's address at index i is returned. For example, a
     * match on the second of two old addresses, with two new addresses, returns the second new
     * one; a match only beyond the shorter list's length, no match, or a null or empty old string
     * gives the new list's first address.
     */
    @Nullable
    static String calculateNewAppServer(@Nullable String newConnectionString, @Nullable String connectionString, @Nullable String serverUrl) {
        AddressFamily newAddressFamily = newConnectionString != null ? (new AddressParser()).parse(newConnectionString) : null;
        if (newAddressFamily != null && newAddressFamily.size() != 0) {
            AddressFamily addressFamily = connectionString != null ? (new AddressParser()).parse(connectionString) : null;
            if (addressFamily != null && addressFamily.size() != 0) {
                int minSize = Math.min(addressFamily.size(), newAddressFamily.size());

                for(int i = 0; i < minSize; ++i) {
                    if (addressFamily.getAddress(i).getFullAddress().equals(serverUrl)) {
                        return newAddressFamily.getAddress(i).getFullAddress();
                    }
                }

                return getFirstAppServer(newConnectionString);
            } else {
                return getFirstAppServer(newConnectionString);
            }
        } else {
            // A null or empty new connection string clears the app server by returning null.
            return null;
        }
    }

    @Nullable
    static String getFirstAppServer(@Nullable String connectionString) {
        // Null or empty input gives null; otherwise the full address of the first entry.
        if (connectionString == null) {
            return null;
        } else {
            AddressFamily addressFamily = (new AddressParser()).parse(connectionString);
            if (addressFamily.size() == 0) {
                return null;
            } else {
                CompoundAddress address = addressFamily.getAddress(0);
                return address.getFullAddress();
            }
        }
    }

    public static String getLoginSuffix(DomainType domainType) {
        return getQualifiedLoginSuffix(domainType.getLoginSuffix());
    }

    public static String getQualifiedLoginSuffix(String suffix) {
        if (suffix != null && !suffix.isEmpty()) {
            return suffix.startsWith("@") ? suffix : "@" + suffix;
        } else {
            return "";
        }
    }

    public String getLanguageTag() {
        return this.zacinstPropsFile.getProperty("application.language");
    }

    private static String getServerURL(DomainType domainType) {
        // Uses the first address of the domain's parsed connection definition.
        return domainType.getAddressFamily().getAddress(0).getFullAddress();
    }

    /**
     * Each file is loaded in its own try, so a failure on the first still lets the second load;
     * any exception is logged, not thrown.
     */
    private void load() {
        try {
            this.zacinstPropsFile.load();
        } catch (Exception e) {
            Logger.getInstance().out("Error reading zacinst.ini", e);
        }

        try {
            this.suitPropsFile.load();
        } catch (Exception e) {
            Logger.getInstance().out("Error reading suit.properties", e);
        }

    }

    /**
     * Stored independently as in load, but only IOException is caught here.
     */
    private void store() {
        try {
            this.zacinstPropsFile.store(false);
        } catch (IOException e) {
            Logger.getInstance().out("Error writing zacinst.ini", e);
        }

        try {
            this.suitPropsFile.store(false);
        } catch (IOException e) {
            Logger.getInstance().out("Error writing suit.properties", e);
        }

    }

    /**
     * Lookup goes through DomainTypeUtil first. If it finds nothing, a suffix matching the
     * Singapore domain's resolved suffix maps to HKASIA, and anything else to the default first
     * domain. In the admin module that default, whether found or fallen back to, is replaced by
     * ADMIN.
     */
    public static DomainType getDomainTypeBySuffix(String suffix) {
        DomainType installerDomainType = DomainTypeUtil.getDomainTypeBySuffix(suffix);
        if (installerDomainType == null) {
            installerDomainType = DomainTypeUtil.loginSuffixesMatch(suffix, DomainType.SINGAPORE.getLoginSuffix()) ? DomainType.HKASIA : DomainType.THINKORSWIM;
        }

        if (PlatformAppInfo.getModule() == UIModule.ADMINGUI && installerDomainType == DomainType.THINKORSWIM) {
            installerDomainType = DomainType.ADMIN;
        }

        return installerDomainType;
    }

    public void setProxyList(List<String> proxyList) {
        // The list is encoded into one property string by ProxyListEncoder, and both files are
        // then rewritten.
        this.zacinstPropsFile.setProperty("proxy.list", ProxyListEncoder.encode(proxyList));
        this.store();
    }

    public List<String> getProxyList() {
        String proxyListString = this.zacinstPropsFile.getProperty("proxy.list");
        return ProxyListEncoder.decode(proxyListString);
    }

    /**
     * The null check is needed because switching on a null String throws NullPointerException.
     * Installer locales with underscores map to hyphenated tags: "zh_CN" gives "zh-CN", "zh_TW"
     * gives "zh-TW", and anything else gives "en-US".
     */
    private static String fixLanguageFromInstallation(String language) {
        if (language == null) {
            return "en-US";
        } else {
            switch(language) {
                case "zh_CN":
                    return "zh-CN";
                case "zh_TW":
                    return "zh-TW";
                default:
                    return "en-US";
            }
        }
    }

    static {
        DEFAULT_FONT_SIZE_SCHEME = FontSizeScheme.SMALL;
    }
}
