/*
 * Reads and writes the client's startup settings, held in two property files rooted at the
 * application directory: an installation file and a file for the server list. Both files are
 * loaded in the constructor and written together by store, which each setter calls straight after
 * updating a property. Getters derive the colour scheme, font size, login domain, a
 * signature-checked support phone and the proxy list from the installation file, with defaults for
 * missing values.
 */
package com.fenvetro.suit;

import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.settings.Module;
import com.fenvetro.jnlp.settings.PropertySettingsManager;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.suit.ui.scheme.ColorScheme;
import com.fenvetro.suit.ui.scheme.FontSizeScheme;

import java.io.IOException;
import java.util.List;

import sun.misc.BASE64Decoder;

public class SuitStartupManager {

    // ==================== constants ====================

	public static final String PROPERTIES_SUIT = "suit.properties";
	public static final String PROPERTIES_INSTALLATION = "zacinst.ini";
	public static final String PROP_LAF_CLASS_NAME = "application.plaf";
	public static final String PROP_LAF_SIZE = "application.lafsize";
	public static final String PROP_CONTROLS_SIZE = "application.controlssize";
	public static final String PROP_USE_SYSTEM_FONT = "application.usesystemfonts";
	public static final String PROP_TECHSUPPORT_PHONE = "application.techsupport_phone";
	public static final String PROP_PHONE_SIGNATURE = "application.phone_signature";
	public static final String PROP_PROXY_LIST = "proxy.list";

    private static final FontSizeScheme DEFAULT_FONT_SIZE_SCHEME = FontSizeScheme.SMALL;

	private static final String BRIGHT_LF = "com.fenvetro.tos.ui.user.plaf.TosBrightLookAndFeel";
	private static final String METAL_LF = "com.fenvetro.tos.ui.user.plaf.TosMetalLookAndFeel";
	private static final String ERROR_READING = "Error reading ";
	private static final String ERROR_WRITING = "Error writing ";

	public static final String PROP_SUIT_SERVER = "suit.server";
	public static final String PROP_APPLICATION_SERVER_URL = "application.server_url";
	public static final String PROP_LOGIN_SUFFIX = "application.login.suffix";
	public static final String DEFAULT_SUIT_SERVER_URL = "live.trading.example:7001,paper.trading.example:7001,live.trading.example:80,paper.trading.example:80";
	public static final String SUFFIX_MARK = "@";

    // ==================== private instance fields ====================

    private final PropertySettingsManager zacinstPropsFile = PropertySettingsManager.getManagerUsingAppRoot(PROPERTIES_INSTALLATION);
    private final PropertySettingsManager suitPropsFile = PropertySettingsManager.getManagerUsingAppRoot(PROPERTIES_SUIT);

    // ==================== constructor ====================

    public SuitStartupManager() {
		// Load failures are only logged, so an unreadable file leaves the getters working from
		// empty properties.
		load();
    }

	// ==================== public methods ====================

    public ColorScheme getColorScheme() {
		// The admin GUI module always uses the bright scheme, whatever look-and-feel is stored.
		if (PlatformAppInfo.getModule() == Module.ADMINGUI) {
			return ColorScheme.BRIGHT;
	}
        String lafName = zacinstPropsFile.getProperty(PROP_LAF_CLASS_NAME);
		// Only the two listed look-and-feel class names give the bright scheme; a missing or
		// different value gives dark.
		if (lafName != null && (lafName.equals(BRIGHT_LF) || lafName.equals(METAL_LF))) {
            return ColorScheme.BRIGHT;
        } else {
            return ColorScheme.DARK;
        }
    }

    public FontSizeScheme getFontSizeScheme() {
		String sizeName = zacinstPropsFile.getProperty(PROP_LAF_SIZE);
		FontSizeScheme fsScheme = FontSizeScheme.lookupByFontSchemeName(sizeName);
		// An absent or unknown size name gives the default SMALL scheme.
		if (fsScheme == null) {
			return DEFAULT_FONT_SIZE_SCHEME;
		} else {
			return fsScheme;
        }
    }

	public DomainType getDomainType() {
		return getDomainTypeBySuffix(zacinstPropsFile.getProperty(PROP_LOGIN_SUFFIX));
	}

    public String getTechSupportPhone() {
        // Read and validate tech support phone number
        //
        String storedPhone = zacinstPropsFile.getProperty(PROP_TECHSUPPORT_PHONE);
        String signatureProp = zacinstPropsFile.getProperty(PROP_PHONE_SIGNATURE);
        try {
            // The stored phone is used only if both it and its Base64 signature are present and
            // the signature verifies against the phone text. Otherwise, or if decoding throws, the
            // default phone of the current domain is returned.
            if (storedPhone != null && signatureProp != null) {
                byte[] signature = new BASE64Decoder().decodeBuffer(signatureProp);
                if (SignatureVerifier.DEFAULT.verify(storedPhone, signature)) {
                    // stored phone is valid
                    return storedPhone;
                }
            }
        } catch (IOException e) {
            // Just take default phone
        }
		return getDomainType().getDefaultTechSupportPhone();
    }

	public void setInstallerDomainType(String installerDomain) {
		DomainType domainType = getDomainTypeBySuffix(installerDomain);
		// Writes the default server list, the first address of the resolved domain and its
		// '@'-qualified suffix, then stores both files at once.
		suitPropsFile.setProperty(PROP_SUIT_SERVER, DEFAULT_SUIT_SERVER_URL);
		zacinstPropsFile.setProperty(PROP_APPLICATION_SERVER_URL, getServerURL(domainType));
		zacinstPropsFile.setProperty(PROP_LOGIN_SUFFIX, getLoginSuffix(domainType));
		store();
	}

	public static String getLoginSuffix(DomainType domainType) {
		return getQualifiedLoginSuffix(domainType.getLoginSuffix());
	}
	
	public static String getQualifiedLoginSuffix(String suffix) {
		// Null or empty input gives an empty string, so a domain with no suffix stores no mark.
		// Otherwise the mark is added once; for example, "sg" and "@sg" both give "@sg".
		if (suffix == null || suffix.isEmpty()) {
			return "";
		}
		if (!suffix.startsWith(SUFFIX_MARK)) {
			suffix = SUFFIX_MARK + suffix;
		}
		return suffix;
	}
	
	/**
	 * Uses only the first address of the family, so it relies on the domain's definition having
	 * parsed to at least one address.
	 */
	private static String getServerURL(DomainType domainType) {
		// XXX: shall we reuse all Items instead using them in one client?
		return domainType.getAddressFamily().getAddress(0).getFullAddress();
	}

	// ==================== private methods ====================

	private void load() {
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
	 * Both files are written on every store, even when a setter changed only one of them, and a
	 * failure on one is logged without stopping the other.
	 */
	private void store() {
		try {
			zacinstPropsFile.store(false);
		} catch (IOException e) {
			Logger.getInstance().out(ERROR_WRITING + PROPERTIES_INSTALLATION, e);
		}
		try {
			suitPropsFile.store(false);
		} catch (IOException e) {
			Logger.getInstance().out(ERROR_WRITING + PROPERTIES_SUIT, e);
		}
	}

	/**
	 * Get DomainType by loginSuffix; falls back to HKASIA for the Singapore suffix,
	 * otherwise to THINKORSWIM (ADMIN in the admin GUI).
	 */
	public static DomainType getDomainTypeBySuffix(String suffix) {
		DomainType installerDomainType = DomainTypeUtil.getDomainTypeBySuffix(suffix);
		if (installerDomainType == null) {
			// An unknown suffix that matches SINGAPORE's suffix maps to HKASIA, and any other
			// unknown suffix maps to the default preset.
			installerDomainType = DomainTypeUtil.loginSuffixesMatch(suffix, DomainType.SINGAPORE.getLoginSuffix()) ?
			DomainType.HKASIA : DomainType.THINKORSWIM;
		}
		// Applied after the fallback, so in the admin GUI the default preset becomes ADMIN whether
		// it was matched or defaulted.
		if (PlatformAppInfo.getModule() == Module.ADMINGUI && installerDomainType == DomainType.THINKORSWIM) {
			installerDomainType = DomainType.ADMIN;
	}
		return installerDomainType;
	}

	public void setProxyList(List<String> proxyList) {
        // The list is encoded into one property value and saved at once; getProxyList reverses it
        // with the same encoder.
        zacinstPropsFile.setProperty(PROP_PROXY_LIST, ProxyListEncoder.encode(proxyList));
		store();
	}

	public List<String> getProxyList() {
		String proxyListString = zacinstPropsFile.getProperty(PROP_PROXY_LIST);
        return ProxyListEncoder.decode(proxyListString);
	}
}
