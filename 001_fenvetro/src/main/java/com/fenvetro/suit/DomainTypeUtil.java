/*
 * Picks a DomainType for a server URL and login suffix, and tests whether an address family fits
 * one of a domain's address entries. selectDomainIfPossible parses the URL into an AddressFamily
 * and takes its first compound address. It then searches the given domains for one whose suffix
 * matches and whose addresses cover every part of that compound address. Failing that, it falls
 * back to a suffix-only lookup among the allowed domain types. Suffix comparisons ignore a leading
 * '@', and the suffix "tos" also accepts an empty suffix. Which domain list counts as available
 * depends on the current UI module.
 */
package com.fenvetro.suit;

import com.fenvetro.jnlp.CurrentModuleUtils;
import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.suit.parser.AddressFamily;
import com.fenvetro.suit.parser.AddressParser;
import com.fenvetro.suit.parser.CompoundAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class DomainTypeUtil {

    public static final int LIVE_TRADING_INDEX = 0;
    public static final int PAPER_MONEY_INDEX = 1;

    private static final String SEPARATOR = "://";

    private DomainTypeUtil() {
    }

    /**
     * Tries to find {@link DomainType} which is corresponds to given url and login suffix.
     * Returns null if the search was unsuccessful.
     */
    public static DomainType selectDomainIfPossible(String serverUrl, String loginSuffix, List<DomainType> domains) {
        // With no URL, only the suffix can decide the domain.
        if (serverUrl == null || serverUrl.isEmpty()) {
            return getDomainTypeBySuffix(loginSuffix);
        }
        AddressFamily addresses = new AddressParser().parse(serverUrl, null);
        if (addresses == null) {
            return null;
        }
        // A null or empty suffix is replaced by the domain code parsed from the URL, which may
        // itself be null.
        loginSuffix = (loginSuffix == null || loginSuffix.isEmpty())
            ? addresses.getDomainCode()
            : loginSuffix;
        List<CompoundAddress> caddresses = new ArrayList<>(addresses.getAddresses());
        // Only the first compound address takes part in matching.
        CompoundAddress ca = caddresses.isEmpty() ? null : caddresses.get(0);
        if (ca == null) {
            return null;
        }

        DomainType domainType;

        // With no suffix, domains with an empty suffix are tried first. The next call then passes
        // null, which skips the suffix filter and accepts any domain whose addresses match. The
        // final fallback returns null for a null suffix.
        if (loginSuffix == null) {
            domainType = findDomainBySuffixAndServer("", ca, domains);
            if (domainType != null) return domainType;
        }
        if ((domainType = findDomainBySuffixAndServer(loginSuffix, ca, domains)) != null) {
            return domainType;
        }
        return getDomainTypeBySuffix(loginSuffix);
    }

    /**
     * Finds {@link DomainType} by login suffix and compound address
     *
     * @param loginSuffix    login suffix
     * @param compoundAddr   should be one to continue checking
     * @param targetDomainTypes available domains to check
     * @return {@link DomainType} or null if the search was unsuccessful
     */
    private static DomainType findDomainBySuffixAndServer(String loginSuffix,
            CompoundAddress compoundAddr, List<DomainType> targetDomainTypes)
    {
        // The label lets the inner address loop skip straight to the next domain.
        domains:
        for (DomainType domainType : targetDomainTypes) {
            if (loginSuffix != null) {
                boolean acceptedSuffix = false;
                // For example, "@tos" yields {"", "tos"}, so a domain with suffix "" or "tos"
                // passes.
                for (String suffix : getSuffixesToCheck(loginSuffix)) {
                    acceptedSuffix |= suffix.equals(domainType.getLoginSuffix());
                }
                if (!acceptedSuffix) continue;
            }
            // Each part is looked up on its own, so the parts may be spread across different
            // compound addresses of the domain's family. The first domain in list order that
            // passes wins.
            for (String address : compoundAddr.getAddresses()) {
                if (!addressFamilyContains(domainType.getAddressFamily(), address)) {
                    // compound address should be registered as one
                    continue domains;
                }
            }
            return domainType;
        }
        return null;
    }

    private static boolean addressFamilyContains(AddressFamily addressFamily, String address) {
        for (CompoundAddress compoundAddress : addressFamily.getAddresses()) {
            if (compoundAddress.getAddresses().contains(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches the allowed domain types, not the list given to selectDomainIfPossible, and returns
     * the first one in that order whose suffix matches.
     */
    public static DomainType getDomainTypeBySuffix(String loginSuffix) {
        if (loginSuffix != null) {
            loginSuffix = truncateLeadingAt(loginSuffix);
            for (DomainType domainType : DomainTypes.getAllowedDomainTypes()) {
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
        return ("tos".equals(loginSuffix))
               ? new String[] {"", loginSuffix}
               : new String[] {loginSuffix};
    }

    /**
     * Returns null for an empty string or one equal to an existing connection definition, so a
     * custom domain is created only for an unknown connection string.
     */
    public static DomainType createCustomIfNeeded(String connectionString) {
        if (connectionString == null || connectionString.isEmpty()) {
            return null;
        }
        for (DomainType domainType : DomainTypeUtil.getAvailableDomainTypes()) {
            if (connectionString.equals(domainType.getConnectionDef())) {
                return null;
            }
        }
        return DomainType.createCustom(connectionString);
    }

    public static List<DomainType> getAvailableDomainTypes() {
        // The admin module gets the admin domain types, and any other module gets the client
        // types.
        if (CurrentModuleUtils.checkCurrentModule(UIModule.ADMINGUI)) {
            return DomainTypes.getAdminDomainTypes();
        } else {
            return DomainTypes.getClientDomainTypes();
        }
    }

    public static List<DomainType> getAvailableDomainTypesForIUControl(LoginStyle.OAuthType oAuthType) {
        if (CurrentModuleUtils.checkCurrentModule(UIModule.USERGUI)) {
            return DomainTypes.getLoginMagicKeyDomainTypes(oAuthType);
        } else {
            return getAvailableDomainTypes();
        }
    }

    /**
     * Checks if given addressFamily equals or contains a part of domain described by given domainType.
     * The check is performed for one of {@link DomainType#getAddressFamily() domainType addresses} with given domainAddressIndex.
     */
    public static boolean belongsToDomain(AddressFamily addressFamily, DomainType domainType, int domainAddressIndex) {
        AddressFamily domainAddressFamily = domainType.getAddressFamily();
        // An index past the end gives false instead of an exception.
        if (domainAddressIndex >= domainAddressFamily.size()) {
            return false;
        }
        Collection<String> domainAddresses =
            clearAddresses(domainAddressFamily.getAddress(domainAddressIndex).getAddresses());
        // Each compound address must be a subset of the chosen domain entry once protocols are
        // stripped. An empty family returns true.
        for (CompoundAddress ca : addressFamily.getAddresses()) {
            if (!domainAddresses.containsAll(clearAddresses(ca.getAddresses()))) {
                return false;
            }
        }
        return true;
    }

    @NotNull
    private static Collection<String> clearAddresses(@NotNull Collection<String> addresses) {
        return addresses.stream()
            .map(DomainTypeUtil::getAddressWithoutProtocol)
            .collect(Collectors.toSet());
    }

    private static String getAddressWithoutProtocol(String address) {
        int index = address.indexOf(SEPARATOR);
        String addr = index >= 0 ? address.substring(index + SEPARATOR.length()) : address;
        return addr.indexOf('+') > 0 ? addr.substring(addr.lastIndexOf('+') + 1) : addr;
    }

    /**
     * Domain suffix can be started with '@', but it's not necessary.
     * A leading '@' is removed.
     */
    private static String truncateLeadingAt(String initial) {
        if (initial != null && initial.startsWith("@")) {
            return initial.substring(1);
        }
        return initial;
    }

    public static boolean loginSuffixesMatch(String one, String other) {
        return (one != null) ? Objects.equals(truncateLeadingAt(one), truncateLeadingAt(other))
                             : false;
    }

}
