/*
 * Gives a readable label to a domain built from a custom connection definition by mapping its
 * login suffix, compared without case, to one of three presets. getDomain raises a private checked
 * exception that carries any unmatched suffix, and toString catches it to print that suffix in
 * brackets instead.
 */
package com.fenvetro.suit;

/**
 * Domain type representing a custom Domain
 */
public final class CustomDomainType extends DomainType {
	CustomDomainType(String connectionDef, String svgLogo, String defaultTechSupportPhone) {
		// Name and suffix are null, so the inherited getLoginSuffix uses the domain code parsed
		// from the definition, or else the suffix of the first preset in DomainType.
		super(null, connectionDef, null, svgLogo, defaultTechSupportPhone);
	}
	
	private DomainType getDomain() throws CustomDomainException {
		DomainType domain = null;
		String loginSuffix = getLoginSuffix();
		if (loginSuffix != null) {
			if ("tos".equalsIgnoreCase(loginSuffix) || loginSuffix.length() == 0) {
				domain = THINKORSWIM;
			} else if ("invest".equalsIgnoreCase(loginSuffix)) {
				domain = INVESTOOLS;
			} else if ("tda".equalsIgnoreCase(loginSuffix)) {
				domain = TD_AMERITRADE;
			}
		}
		if (domain == null) {
			throw new CustomDomainException(loginSuffix);
		}
		return domain;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(getDomain());
		} catch (CustomDomainException e) {
			// For example, an unmatched suffix "sg" yields "(sg) custom ('<definition>')", while a
			// null suffix prints the fixed default name.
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
