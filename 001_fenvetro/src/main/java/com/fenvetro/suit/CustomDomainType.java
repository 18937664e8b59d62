/*
 * Represents a domain made from an arbitrary connection definition, with no display name, no suit
 * server and no fixed login suffix. It works out which predefined domain it stands for from the
 * login suffix, which usually comes from the domain code parsed out of the connection definition.
 * The suffix lookup maps a few known codes to predefined constants. Any other suffix is signalled
 * by a private checked exception that carries the suffix, and isGuestPass and toString catch it to
 * fall back.
 */
package com.fenvetro.suit;

import org.jetbrains.annotations.Nullable;

/**
 * Represent "Custom" option.
 */
public final class CustomDomainType extends DomainType {

    CustomDomainType(String connectionDef, SvgLogo svgLogo, String defaultTechSupportPhone) {
        // The null name, suit server and fixed suffix are why toString is overridden.
        // getLoginSuffix therefore falls back to the parsed domain code or to the default
        // constant's suffix.
        super(null, connectionDef, null, null, svgLogo, defaultTechSupportPhone);
    }

    @Override
    @Nullable
    public LoginStyle.OAuthType getOAuthType() {
        // Returns null rather than one of the enum values, so callers must handle null here.
        return null;
    }

    @Override
    public boolean isGuestPass() {
        try {
            // The base check compares identity with GUEST_PASS, which a custom instance never is.
            // Only a suffix that maps to GUEST_PASS makes this true, and an unknown suffix gives
            // false.
            return getDomainBySuffix() == GUEST_PASS || super.isGuestPass();
        } catch (CustomDomainException e) {
            return false;
        }
    }

    private DomainType getDomainBySuffix() throws CustomDomainException {
        DomainType domain = null;
        String loginSuffix = getLoginSuffix();
        if (loginSuffix != null) {
            // The suffix is lowercased first, so "QA-Guest" becomes "qa-guest" and matches
            // GUEST_PASS.
            switch (loginSuffix.toLowerCase()) {
                case "":
                case "tos":
                    domain = THINKORSWIM;
                    break;
                case "tda":
                    domain = TD_AMERITRADE;
                    break;
                case "qa-guest":
                    domain = GUEST_PASS;
                    break;
            }
        }
        // A null or unmatched suffix is thrown as the payload so toString can still show it.
        if (domain == null) {
            throw new CustomDomainException(loginSuffix);
        }
        return domain;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(getDomainBySuffix());
        } catch (CustomDomainException e) {
            // With an unknown suffix "abc" and connectionDef "x:443", the result is "(abc) custom
            // ('x:443')".
            if (e.getDomain() != null) {
                sb.append('(').append(e.getDomain()).append(')');
            } else {
                sb.append("Trading Platform");
            }
        }
        sb.append(" custom");
        if (getConnectionDef() != null) {
            sb.append(" ('").append(getConnectionDef()).append("')");
        }
        return sb.toString();
    }

    /**
     * Checked exception used only to signal an unmatched suffix. Its domain field holds that
     * suffix.
     */
    private static class CustomDomainException extends Exception {
        private static final long serialVersionUID = 9004829130988294115L;

        private final String domain;

        private CustomDomainException(String domain) {
            this.domain = domain;
        }

        public String getDomain() {
            return domain;
        }
    }
}
