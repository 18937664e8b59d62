/*
 * Represents a domain built from a user-supplied connection definition, with no name, suit server
 * or fixed login suffix of its own. Its text form maps the inherited resolved login suffix to a
 * built-in domain through getDomain, shows the raw suffix when none matches, then appends the
 * definition.
 */
package com.fenvetro.suit;

public final class CustomDomainType extends DomainType {

    CustomDomainType(String connectionDef, SvgLogo svgLogo, String defaultTechSupportPhone) {
        super(null, connectionDef, null, null, svgLogo, defaultTechSupportPhone);
    }

    private DomainType getDomain() throws CustomDomainException {
        DomainType domain = null;
        String loginSuffix = getLoginSuffix();
        if (loginSuffix != null) {
            // Comparisons ignore case: an empty suffix or "tos" gives the default built-in domain,
            // "invest" and "tda" give their matching constants, and any other value such as "sg"
            // leaves null and so throws.
            domain = !"tos".equalsIgnoreCase(loginSuffix) && !loginSuffix.isEmpty() ? "invest".equalsIgnoreCase(loginSuffix) ? INVESTOOLS : "tda".equalsIgnoreCase(loginSuffix) ? TD_AMERITRADE : null : THINKORSWIM;
        }

        if (domain == null) {
            throw new CustomDomainException(loginSuffix);
        } else {
            return domain;
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        try {
            sb.append(getDomain());
        } catch (CustomDomainException e) {
            // An unmatched suffix is shown in parentheses, so "sg" with definition "x" yields
            // "(sg) custom ('x')".
            if (e.getDomain() != null) {
                sb.append('(').append(e.getDomain()).append(')');
            } else {
                sb.append("thinkorswim");
            }
        }

        sb.append(" custom");
        if (getConnectionDef() != null) {
            sb.append(" ('").append(getConnectionDef()).append("')");
        }

        return sb.toString();
    }

    /**
     * Private, so it only carries the unmatched suffix from getDomain to toString.
     */
    private static class CustomDomainException extends Exception {
        private static final long serialVersionUID = 9004829130988294115L;
        private final String domain;

        private CustomDomainException(String domain) {
            this.domain = domain;
        }

        public String getDomain() {
            return this.domain;
        }
    }
}
