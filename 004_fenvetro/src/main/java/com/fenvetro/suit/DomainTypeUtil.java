/*
 * Picks the DomainType for a login from a server address string and an optional login suffix, and
 * lists the domain types the current application module may offer. selectDomainIfPossible parses
 * the address and matches both suffix and addresses against the caller's domains. If that fails,
 * it falls back to a suffix-only lookup in ALLOWED_DOMAIN_TYPES. The static adminDomainAllowed
 * flag is read by getAvailableDomainTypes, so enableAdminDomain must run before listing for ADMIN
 * and DEMO_ADMIN to appear.
 */
package com.fenvetro.suit;

import com.fenvetro.jnlp.ApplicationLauncher;
import com.fenvetro.jnlp.settings.Module;
import com.fenvetro.suit.parser.AddressFamily;
import com.fenvetro.suit.parser.AddressParser;
import com.fenvetro.suit.parser.CompoundAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class DomainTypeUtil {

	private static final DomainType[] ALLOWED_DOMAIN_TYPES = {
		DomainType.THINKORSWIM,
		DomainType.INVESTOOLS,
		DomainType.TDW_THINKORSWIM,
		DomainType.TD_AMERITRADE,
		DomainType.HKASIA,
		DomainType.SWIM_ADMIN
	};

	private static final DomainType[] ADMIN_DOMAIN_TYPES = {
		DomainType.THINKORSWIM,
		DomainType.INVESTOOLS,
		DomainType.TD_AMERITRADE,
		DomainType.TDW_THINKORSWIM,
		DomainType.HKASIA,
		DomainType.SWIM_ADMIN
	};
	
	private static final DomainType[] CLIENT_DOMAIN_TYPES = {
		DomainType.THINKORSWIM,
		DomainType.INVESTOOLS,
		DomainType.TD_AMERITRADE,
		DomainType.TDW_THINKORSWIM,
		DomainType.HKASIA
	};

	/**
	 * Process-wide; nothing here ever sets it back to false.
	 */
	private static boolean adminDomainAllowed;
	
	private DomainTypeUtil() {}
	
	public static void enableAdminDomain() {
		adminDomainAllowed = true;
	}

	/*
		returns DomainType if found DomainType that accords both connection string and suffix of serverUrl,
		or accords suffix if DomainType for serverUrl with defined suffix is not found,
		or null if DomainType for serverUrl is not found and suffix is not defined
		suffix may be of format @tos or tos, but serverUrl should be of full format
	 */
	public static DomainType selectDomainIfPossible(String serverUrl, String loginSuffix,
		List<DomainType> domains)
	{
		if (serverUrl != null && !serverUrl.isEmpty()) {
			AddressParser parser = new AddressParser();
			AddressFamily addresses = parser.parse(serverUrl);
			// Without a caller suffix, the domain code parsed from the address is used, and it may
			// itself be null.
			loginSuffix = loginSuffix != null && !loginSuffix.isEmpty() ? loginSuffix : addresses.getDomainCode();
			List<CompoundAddress> caddresses = new ArrayList<CompoundAddress>(addresses.getAddresses());
			// Only the first compound address takes part in matching.
			CompoundAddress ca = caddresses.isEmpty() ? null : caddresses.get(0);
			if (ca == null) {
				return null;
			}
			
			DomainType domainType;
			// With no suffix from either source, domains whose login suffix is "" are preferred
			// first.
			if (loginSuffix == null && (domainType = findDomainBySuffixAndServer("", ca, domains)) != null) {
				return domainType;
			}
			
			DomainType domainForServer;
			// A null suffix skips the suffix test in this call, so the first domain whose
			// connection definition holds every address wins.
			if ((domainForServer = findDomainBySuffixAndServer(loginSuffix, ca, domains)) != null) {
				return domainForServer;
			} 
		}
		// Also reached for a null or empty serverUrl; a null suffix here gives null.
		return getDomainTypeBySuffix(loginSuffix);
	}
	
	/**
	 * Returns the first domain in list order whose login suffix equals one of the suffix variants
	 * and whose connection definition contains every address of ca.
	 */
	private static DomainType findDomainBySuffixAndServer(String loginSuffix, CompoundAddress ca, List<DomainType> domains) {
		nextDomain:
		for (DomainType domainType : domains) {
			if (loginSuffix != null) {
				boolean acceptedSuffix = false;
				for (String suffix : getSuffixesToCheck(loginSuffix)) {
					// Uses |= instead of breaking out, but the outcome equals an any-match over
					// the variants.
					acceptedSuffix |= suffix.equals(domainType.getLoginSuffix());
				}
				if (!acceptedSuffix) {
					continue;
				}
			}
			for (String address : ca.getAddresses()) {
				//TODO - make more precisely approximation
				if (!domainType.getConnectionDef().contains(address)) {
					continue nextDomain;
				}
			}
			return domainType;
		}
		return null;
	}

	/**
	 * Searches only ALLOWED_DOMAIN_TYPES in array order, so custom, ADMIN and DEMO_ADMIN types are
	 * never returned.
	 */
	public static DomainType getDomainTypeBySuffix(String loginSuffix) {
		if (loginSuffix != null) {
			loginSuffix = truncateLeadingAt(loginSuffix);
			for (final DomainType domainType : ALLOWED_DOMAIN_TYPES) {
				for (String suffix : getSuffixesToCheck(loginSuffix)) {
					if (suffix.equals(domainType.getLoginSuffix())) {
						return domainType;
					}
				}
			}
		}
		return null;
	}

	public static String[] getSuffixesToCheck(String loginSuffix) {
		loginSuffix = truncateLeadingAt(loginSuffix);
		// "@tos" becomes "tos" and yields {"", "tos"}, so a domain with an empty login suffix also
		// matches; "@abc" yields {"abc"}.
		return "tos".equals(loginSuffix) ? new String[] {"", loginSuffix} : new String[] {loginSuffix};
	}
	
	/**
	 * Null means either no input or an available type already has exactly this connection
	 * definition.
	 */
	public static DomainType createCustomIfNeeded(String connectionString) {
		if (connectionString == null || connectionString.isEmpty()) {
			return null;
		}
		for (DomainType domainType : getAvailableDomainTypes()) {
			if (connectionString.equals(domainType.getConnectionDef())) {
				return null;
			}
		}
		return DomainType.createCustom(connectionString);
	}
	
	public static List<DomainType> getAvailableDomainTypes() {
		List<DomainType> typesByDomain = Arrays.asList(ALLOWED_DOMAIN_TYPES);
		// The lists differ only in SWIM_ADMIN, so outside the admin GUI module the intersection
		// drops SWIM_ADMIN and keeps ALLOWED_DOMAIN_TYPES order.
		List<DomainType> typesByApplication = Arrays.asList(ApplicationLauncher.checkCurrentModule(Module.ADMINGUI) ? ADMIN_DOMAIN_TYPES : CLIENT_DOMAIN_TYPES);
		// The merge returns a growable ArrayList, which the adds below need; an Arrays.asList view
		// would reject them.
		List<DomainType> result = mergeDomainTypeArrays(typesByDomain, typesByApplication);
		if (adminDomainAllowed) {
			result.add(DomainType.ADMIN);
			result.add(DomainType.DEMO_ADMIN);
		}
		return result;
	}

	/**
	 * IUControl should not contain the default domain (thinkorswim) in the user GUI module
	 */
	public static List<DomainType> getAvailableDomainTypesForIUControl() {
		List<DomainType> domains = new ArrayList<DomainType>(getAvailableDomainTypes());
		if (Module.USERGUI.isCurrentModule()) {
			domains.remove(DomainType.THINKORSWIM);
		}
		return domains;
	}

	/**
	 * Keeps only types1 entries also found in types2, in types1 order.
	 */
	private static List<DomainType> mergeDomainTypeArrays(List<DomainType> types1, List<DomainType> types2) {
		final List<DomainType> mergedDomains = new ArrayList<DomainType>();
		for (DomainType type1 : types1) {
			if (types2.contains(type1)) {
				mergedDomains.add(type1);
			}
		}
		return mergedDomains;
	}

	public static boolean belongsToDomain(AddressFamily addressFamily, DomainType domainType, int domainAddressIndex) {
		AddressFamily domainAddressFamily = domainType.getAddressFamily();
		// An index past the domain's address count yields false; an empty addressFamily yields
		// true.
		if (domainAddressIndex >= domainAddressFamily.size()) {
			return false;
		}
		Collection<String> domainAddresses = domainAddressFamily.getAddress(domainAddressIndex).getAddresses();
		for (CompoundAddress ca : addressFamily.getAddresses()) {
			if (!domainAddresses.containsAll(ca.getAddresses())) {
				return false;
			}
		}
		return true;
	}
	
	private static String truncateLeadingAt(String initial) {
		if (initial == null) {
			return initial;
		}
		// Strips a single leading "@" only, so "@@x" becomes "@x".
		if (initial.startsWith("@")) {
			return initial.substring(1);
		}
		return initial;
	}
	
	public static boolean loginSuffixesMatch(String one, String other) {
		// A null first argument gives false even when both are null; unlike getSuffixesToCheck,
		// "tos" does not match "".
		return one != null && Objects.equals(truncateLeadingAt(one), truncateLeadingAt(other));
	}

}
