/*
 * Reads and writes startup settings kept in two property files, one for the installer and one for
 * the application, both loaded once by the constructor. The getters read the installer file and
 * turn raw values into a color scheme, scale, domain type, language or proxy list, each with a
 * fallback when the value is absent or unrecognized. The setters change properties in memory and
 * then call store(), which writes both files and only logs failures. Domain type comes from the
 * login suffix through getDomainTypeBySuffix, which also remaps some types when the running module
 * is the admin GUI.
 */
package com.fenvetro.suit;

import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.settings.PropertySettingsManager;
import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.suit.parser.AddressFamily;
import com.fenvetro.suit.parser.AddressParser;
import com.fenvetro.suit.parser.CompoundAddress;
import com.fenvetro.suit.ui.PredefinedLafId;
import com.fenvetro.suit.ui.scheme.color.ColorScheme;
import com.fenvetro.suit.ui.scheme.color.ColorSchemes;
import com.fenvetro.tos.ui.seahorselaf.scheme.color.ColorSpace;
import com.fenvetro.tos.ui.seahorselaf.scheme.scale.ScaleScheme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Manager for reading/writing startup settings from/to installer property file (zacinst.ini)
 * and application property file (suit.properties). The following values can be obtained from here :
 * <ul>
 *     <li>Application domain type.</li>
 *     <li>Application theme.</li>
 *     <li>Application scale.</li>
 *     <li>Application language.</li>
 *     <li>Proxy server list.</li>
 * </ul>
 */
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
    
    private static final String METAL_LF = "com.fenvetro.tos.ui.user.plaf.TosMetalLookAndFeel";
    
    /**
     * Built during class initialization. METAL_LF is a compile-time constant, so getBrightLafIds
     * sees its value even though the call happens in a static initializer. The result from
     * Set.copyOf cannot be modified.
     */
    private static final Set<String> BRIGHT_LAF_IDS = getBrightLafIds();

    private static final String ERROR_READING = "Error reading ";
    private static final String ERROR_WRITING = "Error writing ";

    public static final String PROP_SUIT_SERVER = "suit.server";
    public static final String PROP_APPLICATION_SERVER_URL = "application.server_url";
    public static final String PROP_APPLICATION_CONNECTION_STRING = "application.connection_string";
    public static final String PROP_LOGIN = "application.login";
    public static final String PROP_LOGIN_SUFFIX = "application.login.suffix";
    /**
     * Comma-separated host:port entries. getSuitServerURL falls back to this value when a domain
     * type defines no suit server.
     */
    public static final String DEFAULT_SUIT_SERVER_URL = "team.trading.example:7001,demo.trading.example:7001,team.trading.example:80,demo.trading.example:80";
    public static final String DEFAULT_SCHWAB_SUIT_SERVER_URL = "desktop1.broker.example:443,desktop2.broker.example:443";
    public static final String DEFAULT_GUEST_PASS_SUIT_SERVER_URL = "desktop1.broker.example:443,desktop2.broker.example:443";
    public static final String ADMINGUI_SUIT_SERVER_URL = "admin.internal.example:10443," + DEFAULT_SUIT_SERVER_URL;    
    public static final String SCHW_ADMINGUI_SUIT_SERVER_URL = "admin.secured.broker.example:10443";    
    public static final String DEMO_SCHW_ADMINGUI_SUIT_SERVER_URL = "admin-practice.secured.broker.example:10443";    

    /**
     * Prefix that getQualifiedLoginSuffix adds to any login suffix that lacks it.
     */
    public static final String SUFFIX_MARK = "@";
    
    private static final String ENGLISH_LANGUAGE_TAG = "en-US";                         

    /**
     * Instance field initializers run before the constructor body, so both managers exist by the
     * time load() runs.
     */
    private final PropertySettingsManager zacinstPropsFile = PropertySettingsManager.getManagerUsingAppRoot(PROPERTIES_INSTALLATION);
    private final PropertySettingsManager suitPropsFile = PropertySettingsManager.getManagerUsingAppRoot(PROPERTIES_SUIT);

    /**
     * Create SuitStartupManager. All settings are loaded from files on creation.
     */
    public SuitStartupManager() {
        // load() logs read failures and does not rethrow, so construction always succeeds. A file
        // that failed to load leaves its manager with whatever it held before.
        load();
    }

    /**
     * Returns {@link ColorScheme} based on zacinst.ini properties.<br>
     * For {@link UIModule#ADMINGUI} {@link ColorSchemes#BRIGHT} is always used, otherwise the color scheme
     * is bright only when a bright LAF is set in zacinst.ini.
     * @return color scheme based on zacinst.ini property
     */
    public ColorScheme getColorScheme() {
        // The admin module returns before the installer file is read, so the stored LAF has no
        // effect there.
        if (PlatformAppInfo.getModule() == UIModule.ADMINGUI) {
            return ColorSchemes.BRIGHT;
        }
        
        String lafName = zacinstPropsFile.getProperty(PROP_LAF_CLASS_NAME);
        // The null check is required: a set from Set.copyOf throws NullPointerException on
        // contains(null).
        if (lafName != null && BRIGHT_LAF_IDS.contains(lafName)) {
            return ColorSchemes.BRIGHT;
        }
        return ColorSchemes.DARK;
    }

    /**
     * Returns {@link ScaleScheme} based on zacinst.ini properties.
     */
    public ScaleScheme getScaleScheme() {
        String sizeName = zacinstPropsFile.getProperty(PROP_LAF_SIZE);
        ScaleScheme fsScheme = ScaleScheme.lookupByName(sizeName);

        // A missing or unrecognized size name that yields null from lookupByName falls back to
        // SMALL.
        if (fsScheme == null) {
            return ScaleScheme.SMALL;
        }
        return fsScheme;
    }

    /**
     * Returns {@link DomainType} based on the login suffix stored in zacinst.ini.
     */
    public DomainType getDomainType() {
        // Uses the same unknown-suffix fallback and admin-module remap as the installer path.
        return getDomainTypeBySuffix(zacinstPropsFile.getProperty(PROP_LOGIN_SUFFIX));
    }

    public String getTechSupportPhone() {
        String storedPhone = zacinstPropsFile.getProperty(PROP_TECHSUPPORT_PHONE);
        String signatureProp = zacinstPropsFile.getProperty(PROP_PHONE_SIGNATURE);

        // The stored phone is returned only when both it and its signature are present and the
        // signature verifies. In every other case the domain type's default phone is returned.
        if (storedPhone != null && signatureProp != null && verify(storedPhone, signatureProp)) {
            return storedPhone;
        }

        return getDomainType().getDefaultTechSupportPhone();
    }

    private static boolean verify(String value, String signature) {
        // The signature is stored as Base64. Malformed Base64 makes the decoder throw
        // IllegalArgumentException, which is not caught here and propagates out of
        // getTechSupportPhone.
        return SignatureVerifier.DEFAULT_RSA.verify(value, Base64.getDecoder().decode(signature));
    }

    private static Set<String> getBrightLafIds() {
        List<String> brightIds = new ArrayList<>();
        for (PredefinedLafId lafId : PredefinedLafId.values()) {
            if (lafId.getColorSpace() == ColorSpace.BRIGHT) {
                brightIds.add(lafId.getId());
            }
        }
        // the old default LAF is also treated as bright
        brightIds.add(METAL_LF);
        return Set.copyOf(brightIds);
    }

    /**
     * Write all properties determined by given installer domain to both inst params and suit params.
     *
     * @param installerDomain login suffix of the installer domain
     * @param language language from installation
     */
    public void setInstallerDomainTypeAndLanguage(String installerDomain, String language) {
        // All three server and suffix values come from one resolved domain type, so they stay
        // consistent with each other. Both files are written once, at the end.
        DomainType domainType = getDomainTypeBySuffix(installerDomain);

        suitPropsFile.setProperty(PROP_SUIT_SERVER, getSuitServerURL(domainType));
        zacinstPropsFile.setProperty(PROP_APPLICATION_SERVER_URL, getServerURL(domainType));
        zacinstPropsFile.setProperty(PROP_LOGIN_SUFFIX, getLoginSuffix(domainType));

        // The installer's locale string is normalized to a language tag before it is saved.
        zacinstPropsFile.setProperty(PROP_LANGUAGE, fixLanguageFromInstallation(language));

        store();
    }

    public void setSchwabSuitAndAppServers(@Nullable String suitServer, @Nullable String connectionString) {
        // This must run before the new connection string is stored. It reads the current
        // connection string and server URL from the installer file, and writing first would
        // compare the new list with itself.
        String newAppServer = calculateNewAppServer(connectionString);

        suitPropsFile.setProperty(PROP_SUIT_SERVER, suitServer);
        zacinstPropsFile.setProperty(PROP_APPLICATION_CONNECTION_STRING, connectionString);
        zacinstPropsFile.setProperty(PROP_APPLICATION_SERVER_URL, newAppServer);
        // The suffix is always SCHWAB's qualified suffix. It is not run through
        // getDomainTypeBySuffix, so the admin-module remap does not apply.
        zacinstPropsFile.setProperty(PROP_LOGIN_SUFFIX, getLoginSuffix(DomainType.SCHWAB));
        store();
    }

    @Nullable
    private String calculateNewAppServer(@Nullable String newConnectionString) {
        String connectionString = zacinstPropsFile.getProperty(PROP_APPLICATION_CONNECTION_STRING);
        String serverUrl = zacinstPropsFile.getProperty(PROP_APPLICATION_SERVER_URL);
        return calculateNewAppServer(newConnectionString, connectionString, serverUrl);
    }

    /**
     * @return new app server, which has the same position in new connection string as current server in current connection string
     */
    @Nullable
    static String calculateNewAppServer(@Nullable String newConnectionString,
                                         @Nullable String connectionString, @Nullable String serverUrl) {
        // Keeps the server's index across lists. Example: current addresses [X0, X1], serverUrl
        // equal to X1's full address, new addresses [N0, N1, N2]: index 1 matches, so the result
        // is N1. If the new list had only N0, minSize would be 1, X1 would never be checked, and
        // the result would be N0.
        AddressFamily newAddressFamily = newConnectionString != null ? new AddressParser().parse(newConnectionString) : null;
        // Null is returned when the new string is null or parses to no addresses.
        if (newAddressFamily == null || newAddressFamily.size() == 0) {
            return null;
        }

        AddressFamily addressFamily = connectionString != null ? new AddressParser().parse(connectionString) : null;
        if (addressFamily == null || addressFamily.size() == 0) {
            // With no current list to match against, the first new address is used.
            return getFirstAppServer(newConnectionString);
        }

        int minSize = Math.min(addressFamily.size(), newAddressFamily.size());
        for (int i = 0; i < minSize; i++) {
            // A null serverUrl never equals a full address, so the loop falls through to the first
            // new address.
            if (addressFamily.getAddress(i).getFullAddress().equals(serverUrl)) {
                return newAddressFamily.getAddress(i).getFullAddress();
            }
        }

        return getFirstAppServer(newConnectionString);
    }

    @Nullable
    static String getFirstAppServer(@Nullable String connectionString) {
        if (connectionString == null) {
            return null;
        }

        AddressFamily addressFamily = new AddressParser().parse(connectionString);
        // The parse happens again here, independently of the caller's parse.
        if(addressFamily.size() == 0) {
            return null;
        }

        CompoundAddress address = addressFamily.getAddress(0);
        return address.getFullAddress();
    }

    public static String getLoginSuffix(DomainType domainType) {
        return getQualifiedLoginSuffix(domainType.getLoginSuffix());
    }

    /**
     * @param suffix - suffix without / with mark
     * @return suffix with mark
     */
    public static String getQualifiedLoginSuffix(String suffix) {
        // Null or empty gives an empty string. Otherwise "abc" becomes "@abc", and "@abc" is
        // returned unchanged.
        if (suffix == null || suffix.isEmpty()) {
            return "";
        }

        if (!suffix.startsWith(SUFFIX_MARK)) {
            suffix = SUFFIX_MARK + suffix;
        }

        return suffix;
    }

    /**
     * returns application language tag like "en-US" as defined by {@link java.util.Locale} class
     *
     * @return string representing language
     */
    public String getLanguageTag() {
        return zacinstPropsFile.getProperty(PROP_LANGUAGE);
    }

    /**
     * @return true, if language is absent or defined as "en-US"
     */
    public boolean isEnglishLanguage() {
        String languageTag = getLanguageTag();
        // A missing language property counts as English.
        return languageTag == null || languageTag.equals(ENGLISH_LANGUAGE_TAG);
    }

    /**
     * Returns a full server name for given domain type
     */
    private static String getServerURL(DomainType domainType) {
        // Requires the domain type's address family to contain at least one address.
        return domainType.getAddressFamily().getAddress(0).getFullAddress();
    }

    /**
     * Returns a suit server list for given domain type
     */
    private static String getSuitServerURL(DomainType domainType) {
        return domainType.getSuitServer() != null ? domainType.getSuitServer() : DEFAULT_SUIT_SERVER_URL;
    }

    /**
     * Reads startup settings from files.
     */
    private void load() {
        // Each file has its own try block, so a failure on the installer file does not prevent
        // loading the application file.
        try {
            zacinstPropsFile.load();
        } catch (Exception e) {
            Logger.getInstance().out(ERROR_READING + PROPERTIES_INSTALLATION, e);
        }
        try {
            suitPropsFile.load();
        } catch (Exception e) {
            Logger.getInstance().out(ERROR_READING + PROPERTIES_SUIT, e);
        }
    }

    /**
     * Writes startup settings to files.
     */
    private void store() {
        // Stores are independent in the same way: a write error on one file is logged, and the
        // other file is still written.
        try {
            zacinstPropsFile.store(false);
        } catch (IOException e) {
            Logger.getInstance().out(ERROR_WRITING  + PROPERTIES_INSTALLATION, e);
        }
        try {
            suitPropsFile.store(false);
        } catch (IOException e) {
            Logger.getInstance().out(ERROR_WRITING + PROPERTIES_SUIT, e);
        }
    }

    public static DomainType getDomainTypeBySuffix(String suffix) {
        // Example: with the admin GUI running, an unrecognized non-Singapore suffix becomes
        // THINKORSWIM here and then ADMIN below. A suffix that resolves to SCHWAB becomes
        // SCHWAB_ADMIN.
        DomainType installerDomainType = DomainTypeUtil.getDomainTypeBySuffix(suffix);

        // Singapore login suffix maps to HKASIA, any other unknown suffix falls back to THINKORSWIM
        if (installerDomainType == null) {
            installerDomainType = DomainTypeUtil.loginSuffixesMatch(suffix, DomainType.SINGAPORE.getLoginSuffix()) ? DomainType.HKASIA : DomainType.THINKORSWIM;
        }

        // The remap is applied after the fallback, so fallback results are remapped too.
        if (PlatformAppInfo.getModule() == UIModule.ADMINGUI && installerDomainType == DomainType.THINKORSWIM) {
            installerDomainType = DomainType.ADMIN;
        }
        if (PlatformAppInfo.getModule() == UIModule.ADMINGUI && installerDomainType == DomainType.SCHWAB) {
            installerDomainType = DomainType.SCHWAB_ADMIN;
        }

        return installerDomainType;
    }

    /**
     * @param proxyList proxy server list
     */
    public void setProxyList(List<String> proxyList) {
        // encode joins entries with ";" and turns a null or empty list into an empty string.
        // store() then writes both files, not only the installer file.
        zacinstPropsFile.setProperty(PROP_PROXY_LIST, ProxyListEncoder.encode(proxyList));

        store();
    }

    public List<String> getProxyList() {
        String proxyListString = zacinstPropsFile.getProperty(PROP_PROXY_LIST);
        // decode returns an empty list for a missing or empty property and drops blank segments.
        // Kept entries are not trimmed, so "a; ;b" gives [a, b] and " a" stays " a".
        return ProxyListEncoder.decode(proxyListString);
    }

    private static String fixLanguageFromInstallation(String language) {
        // A null language from the installer defaults to en-US.
        if (language == null) {
            return ENGLISH_LANGUAGE_TAG;
        }
        // Only the two underscore-form Chinese locales are converted to hyphenated tags. Every
        // other value, including other languages, is saved as en-US.
        return switch (language) {
            case ("zh_CN") -> "zh-CN";
            case ("zh_TW") -> "zh-TW";
            default -> ENGLISH_LANGUAGE_TAG;
        };
    }

}
