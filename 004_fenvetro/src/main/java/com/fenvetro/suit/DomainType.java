/*
 * Describes each login domain the client can connect to: a display name, a connection definition
 * parsed into an AddressFamily on construction, a login suffix, a logo key and a default support
 * phone. The constructor registers every instance in VALUES, presets and custom ones alike.
 * getLoginSuffix lets the parsed definition override the stored suffix. CustomDomainType extends
 * this class for definitions entered outside the presets, and createCustom builds them.
 */
package com.fenvetro.suit;

import com.fenvetro.suit.parser.AddressFamily;
import com.fenvetro.suit.parser.AddressParser;

import java.util.ArrayList;
import java.util.List;

public class DomainType {

    private static final String TDA_DEFAULT_TECH_SUPPORT_PHONE = "800-555-0100";
    private static final String TDW_DEFAULT_TECH_SUPPORT_PHONE = "1-877-555-0101";

    /**
     * Declared before the presets because static fields initialize in order, and each preset's
     * constructor appends to this list; declared lower, it would still be null when the first
     * preset is built.
     */
    public static final List<DomainType> VALUES = new ArrayList<DomainType>();

    public static final DomainType THINKORSWIM = new DomainType("thinkorswim",
		"(live.trading.example:7002,live.trading.example:443)(paper.trading.example:7002,paper.trading.example:443)",
		"", "tos", "800-555-0100");
	
	public static final DomainType INVESTOOLS = new DomainType("Investools",
		"(paper.trading.example:7002,paper.trading.example:443; 'paperMoney')",
		"invest", "invest", "800-555-0100");

	public static final DomainType TD_AMERITRADE = new DomainType("TD Ameritrade",
		"(partner.trading.example:443)(paper.trading.example:443)",
		"tda", "tos", "800-555-0100");

	/**
	 * The presets from here on reuse earlier presets' definitions or logos, so they must stay
	 * below the constants they read.
	 */
	public static final DomainType TDW_THINKORSWIM = new DomainType("TD Direct Investing",
		THINKORSWIM.getConnectionDef(), "tdw", "tdw", TDW_DEFAULT_TECH_SUPPORT_PHONE);

	public static final DomainType SINGAPORE = new DomainType("Singapore",
		THINKORSWIM.getConnectionDef(), "sg", "sg", "800-555-0100");

	public static final DomainType HKASIA = new DomainType("Asia",
		THINKORSWIM.getConnectionDef(), "hkasia", TD_AMERITRADE.getSvgLogo(), "+852 5555 0102");

	public static final DomainType ADMIN = new DomainType("Live TOS admin",
		"admin.trading.example:7002", "", "tos", "800-555-0100");

	public static final DomainType DEMO_ADMIN = new DomainType("Demo TOS admin",
		"admin-dr.trading.example:7002", "", "tos", "800-555-0100");
	
	public static final DomainType SWIM_ADMIN = new DomainType("TD Ameritrade Admin",
		ADMIN.getConnectionDef(), "swimadmin", "tos", "800-555-0100");
	
    private final String name;
    private final String connectionDef;
    private final AddressFamily addressFamily;
    private final String loginSuffix;
    private final String svgLogo;
    private final String defaultTechSupportPhone;

    /**
     * Each call creates a new instance, which the constructor also appends to VALUES. The logo is
     * taken from the preset whose suffix is "tda".
     */
    public static DomainType createCustom(String connectionDef) {
        return new CustomDomainType(connectionDef, TD_AMERITRADE.getSvgLogo(), "800-555-0100");
    }

    protected DomainType(String name, String connectionDef, String loginSuffix, String svgLogo, String defaultTechSupportPhone) {
        this.name = name;
        this.connectionDef = connectionDef;
        this.loginSuffix = loginSuffix;
        this.svgLogo = svgLogo;
        this.defaultTechSupportPhone = defaultTechSupportPhone;
        // A null definition is not parsed; an empty AddressFamily is used instead.
        addressFamily = connectionDef != null ? new AddressParser().parse(connectionDef) : new AddressFamily();
        VALUES.add(this);
    }

    public String getConnectionDef() {
        return connectionDef;
    }
	
	/**
	 * Precedence is the domain code parsed from the definition, then the constructor's suffix,
	 * then the first preset's result. For example, SINGAPORE returns "sg" unless its parsed
	 * definition carries a domain code, and a custom domain with no parsed code gets the first
	 * preset's suffix.
	 */
	public String getLoginSuffix() {
		String loginSuffix = null;
		if (addressFamily != null) {
			loginSuffix = addressFamily.getDomainCode();
		}
		if (loginSuffix == null) {
			loginSuffix = this.loginSuffix;
			if (loginSuffix == null) {
				loginSuffix = THINKORSWIM.getLoginSuffix();
			}
		}
		return loginSuffix;
	}

    public AddressFamily getAddressFamily() {
        return addressFamily;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getSvgLogo() {
        return svgLogo;
    }

    public String getDefaultTechSupportPhone() {
        return defaultTechSupportPhone;
    }
}
