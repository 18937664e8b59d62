/*
 * Works out which DomainType a login should use from a server URL, a login suffix and a list of
 * candidates, and builds the list of domain types the current UI module may offer. The arrays
 * filled in the static block are intersected by getAvailableDomainTypes. The static
 * adminDomainAllowed flag, once set by enableAdminDomain, adds two admin types to every later
 * result. Suffix lookups drop one leading '@', and address comparisons strip the protocol and any
 * '+'-joined prefix before matching.
 */
package com.fenvetro.suit;

import com.fenvetro.jnlp.CurrentModuleUtils;
import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.suit.parser.AddressFamily;
import com.fenvetro.suit.parser.AddressParser;
import com.fenvetro.suit.parser.CompoundAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class DomainTypeUtil {
    private static final DomainType[] ALLOWED_DOMAIN_TYPES;
    private static final DomainType[] ADMIN_DOMAIN_TYPES;
    private static final DomainType[] CLIENT_DOMAIN_TYPES;
    /**
     * Starts false and nothing in this class resets it, so enabling lasts for the rest of the
     * process.
     */
    private static boolean adminDomainAllowed;
    private static final String SEPARATOR = "://";

    private DomainTypeUtil() {
    }

    public static void enableAdminDomain() {
        adminDomainAllowed = true;
    }

    /**
     * With no URL, only the suffix decides. Otherwise only the first compound address of the
     * parsed URL is matched against the caller's list, before falling back to a suffix lookup over
     * the allowed types.
     */
    public static DomainType selectDomainIfPossible(String serverUrl, String loginSuffix, List<DomainType> domains) {
        if (serverUrl != null && !serverUrl.isEmpty()) {
            AddressParser parser = new AddressParser();
            AddressFamily addresses = parser.parse(serverUrl);
            // An empty or null suffix is replaced by the domain code parsed from the URL, which
            // may itself be null.
            loginSuffix = loginSuffix != null && !loginSuffix.isEmpty() ? loginSuffix : addresses.getDomainCode();
            List<CompoundAddress> caddresses = new ArrayList(addresses.getAddresses());
            CompoundAddress ca = caddresses.isEmpty() ? null : caddresses.get(0);
            if (ca == null) {
                return null;
            } else {
                DomainType domainType;
                // With no suffix at all, candidates with an empty login suffix are tried first.
                if (loginSuffix == null && (domainType = findDomainBySuffixAndServer("", ca, domains)) != null) {
                    return domainType;
                } else {
                    // If loginSuffix is still null here, the search applies no suffix filter, and
                    // the fallback then returns null.
                    return (domainType = findDomainBySuffixAndServer(loginSuffix, ca, domains)) != null ? domainType : getDomainTypeBySuffix(loginSuffix);
                }
            }
        } else {
            return getDomainTypeBySuffix(loginSuffix);
        }
    }

    /**
     * Returns the first domain, in list order, whose suffix is accepted and whose connection
     * definition contains every address as a substring. A null suffix accepts any domain.
     */
    private static DomainType findDomainBySuffixAndServer(String loginSuffix, CompoundAddress ca, List<DomainType> domains) {
        for (DomainType domainType : domains) {
            if (loginSuffix != null) {
                boolean acceptedSuffix = false;
                for (String suffix : getSuffixesToCheck(loginSuffix)) {
                    // Uses |= so that a match on any of the candidate suffixes accepts the domain.
                    acceptedSuffix |= suffix.equals(domainType.getLoginSuffix());
                }

                if (!acceptedSuffix) {
                    continue;
                }
            }

            // every address of the compound address must appear in the domain's connection definition
            boolean foundDef = true;
            for (String address : ca.getAddresses()) {
                if (!domainType.getConnectionDef().contains(address)) {
                    foundDef = false;
                    break;
                }
            }

            if (foundDef) {
                return domainType;
            }
        }

        return null;
    }

    public static DomainType getDomainTypeBySuffix(String loginSuffix) {
        if (loginSuffix != null) {
            loginSuffix = truncateLeadingAt(loginSuffix);
            // Searches only ALLOWED_DOMAIN_TYPES, not the caller's list, and returns the first one
            // in array order.
            for (DomainType domainType : ALLOWED_DOMAIN_TYPES) {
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
        // For example, "@tos" becomes "tos" and yields {"", "tos"}, so a domain with an empty
        // login suffix also matches. Any other suffix yields just itself.
        return "tos".equals(loginSuffix) ? new String[]{"", loginSuffix} : new String[]{loginSuffix};
    }

    /**
     * Returns null when the string is empty or exactly equals an available domain's connection
     * definition. Only an unknown connection string produces a custom type.
     */
    public static DomainType createCustomIfNeeded(String connectionString) {
        if (connectionString != null && !connectionString.isEmpty()) {
            for (DomainType domainType : getAvailableDomainTypes()) {
                if (connectionString.equals(domainType.getConnectionDef())) {
                    return null;
                }
            }

            return DomainType.createCustom(connectionString);
        } else {
            return null;
        }
    }

    public static List<DomainType> getAvailableDomainTypes() {
        List<DomainType> typesByDomain = Arrays.asList(ALLOWED_DOMAIN_TYPES);
        List<DomainType> typesByApplication = Arrays.asList(CurrentModuleUtils.checkCurrentModule(UIModule.ADMINGUI) ? ADMIN_DOMAIN_TYPES : CLIENT_DOMAIN_TYPES);
        // The result is a new ArrayList and not the fixed-size Arrays.asList view, which the adds
        // below require.
        List<DomainType> result = mergeDomainTypeArrays(typesByDomain, typesByApplication);
        if (adminDomainAllowed) {
            // These two are appended after the intersection, so they appear even though none of
            // the arrays lists them.
            result.add(DomainType.ADMIN);
            result.add(DomainType.DEMO_ADMIN);
        }

        return result;
    }

    public static List<DomainType> getAvailableDomainTypesForIUControl() {
        List<DomainType> domains = new ArrayList(getAvailableDomainTypes());
        if (CurrentModuleUtils.checkCurrentModule(UIModule.USERGUI)) {
            // Removes one constant from the copy only when running as the user GUI, leaving the
            // shared arrays untouched.
            domains.remove(DomainType.THINKORSWIM);
        }

        return domains;
    }

    /**
     * Keeps the elements of types1 that also occur in types2, in types1's order; duplicates in
     * types1 are kept.
     */
    private static List<DomainType> mergeDomainTypeArrays(List<DomainType> types1, List<DomainType> types2) {
        List<DomainType> mergedDomains = new ArrayList();
        for (DomainType type1 : types1) {
            if (types2.contains(type1)) {
                mergedDomains.add(type1);
            }
        }

        return mergedDomains;
    }

    /**
     * True only if every compound address of addressFamily is a subset of the domain's address at
     * the given index, after normalising. An empty family returns true.
     */
    public static boolean belongsToDomain(AddressFamily addressFamily, DomainType domainType, int domainAddressIndex) {
        AddressFamily domainAddressFamily = domainType.getAddressFamily();
        // An index past the domain's address count means no match rather than an exception.
        if (domainAddressIndex >= domainAddressFamily.size()) {
            return false;
        } else {
            Collection<String> domainAddresses = clearAddresses(domainAddressFamily.getAddress(domainAddressIndex).getAddresses());
            for (CompoundAddress ca : addressFamily.getAddresses()) {
                if (!domainAddresses.containsAll(clearAddresses(ca.getAddresses()))) {
                    return false;
                }
            }

            return true;
        }
    }

    @NotNull
    private static Collection<String> clearAddresses(@NotNull Collection<String> addresses) {
        // Collecting to a set drops duplicates, so containsAll compares distinct normalised
        // addresses.
        return addresses.stream().map(DomainTypeUtil::getAddressWithoutProtocol).collect(Collectors.toSet());
    }

    // strips the protocol and anything up to the last '+' from the address
    private static String getAddressWithoutProtocol(String address) {
        int index = address.indexOf("://");
        String addr = index >= 0 ? address.substring(index + "://".length()) : address;
        return addr.indexOf(43) > 0 ? addr.substring(addr.lastIndexOf(43) + 1) : addr;
    }

    private static String truncateLeadingAt(String initial) {
        return initial != null && initial.startsWith("@") ? initial.substring(1) : initial;
    }

    public static boolean loginSuffixesMatch(String one, String other) {
        // A null first argument always gives false. Otherwise "@x" and "x" match.
        return one != null && Objects.equals(truncateLeadingAt(one), truncateLeadingAt(other));
    }

    static {
        // The allowed list alone contains SWIM_ADMIN among the client types; only the admin GUI's
        // intersection keeps it.
        ALLOWED_DOMAIN_TYPES = new DomainType[]{DomainType.THINKORSWIM, DomainType.INVESTOOLS, DomainType.TDW_THINKORSWIM, DomainType.TD_AMERITRADE, DomainType.HKASIA, DomainType.SWIM_ADMIN};
        ADMIN_DOMAIN_TYPES = new DomainType[]{DomainType.THINKORSWIM, DomainType.INVESTOOLS, DomainType.TD_AMERITRADE, DomainType.TDW_THINKORSWIM, DomainType.HKASIA, DomainType.SWIM_ADMIN};
        CLIENT_DOMAIN_TYPES = new DomainType[]{DomainType.THINKORSWIM, DomainType.INVESTOOLS, DomainType.TD_AMERITRADE, DomainType.TDW_THINKORSWIM, DomainType.HKASIA};
    }
}
