/*
 * Describes a login domain: a display name, a connection definition parsed once into an
 * AddressFamily, a suit server list, a login suffix, a logo and a default support phone. Every
 * constructed instance, built-in or custom, appends itself to the shared VALUES list, so the
 * static block fixes the order of the built-in entries and each createCustom call adds one more.
 * getLoginSuffix resolves a suffix from the parsed domain code first, then the stored suffix, then
 * the first built-in domain.
 */
package com.fenvetro.suit;

import com.fenvetro.suit.parser.AddressFamily;
import com.fenvetro.suit.parser.AddressParser;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class DomainType {
    /**
     * Must be initialized before the static block runs, since each constructor call appends to it;
     * Java runs static initializers in textual order, so this declaration comes first.
     */
    public static final List<DomainType> VALUES = new ArrayList();
    private static final String TDA_DEFAULT_TECH_SUPPORT_PHONE = "800-555-0100";
    private static final String TDW_DEFAULT_TECH_SUPPORT_PHONE = "1-877-555-0199";
    public static final DomainType THINKORSWIM;
    public static final DomainType INVESTOOLS;
    public static final DomainType TD_AMERITRADE;
    public static final DomainType TDW_THINKORSWIM;
    public static final DomainType SINGAPORE;
    public static final DomainType HKASIA;
    public static final DomainType ADMIN;
    public static final DomainType DEMO_ADMIN;
    public static final DomainType SWIM_ADMIN;
    private final String name;
    private final String connectionDef;
    private final String suitServer;
    private final AddressFamily addressFamily;
    private final String loginSuffix;
    private final SvgLogo svgLogo;
    private final String defaultTechSupportPhone;

    public static DomainType createCustom(String connectionDef) {
        // Custom domains get the default logo and the same phone literal as
        // TDA_DEFAULT_TECH_SUPPORT_PHONE.
        return new CustomDomainType(connectionDef, SvgLogo.TOS, "800-555-0100");
    }

    protected DomainType(String name, String connectionDef, String suitServer, String loginSuffix, SvgLogo svgLogo, String defaultTechSupportPhone) {
        this.name = name;
        this.connectionDef = connectionDef;
        this.suitServer = suitServer;
        this.loginSuffix = loginSuffix;
        this.svgLogo = svgLogo;
        this.defaultTechSupportPhone = defaultTechSupportPhone;
        // A null definition stores an empty AddressFamily instead of parsing.
        this.addressFamily = connectionDef != null ? (new AddressParser()).parse(connectionDef) : new AddressFamily();
        // There is no duplicate check, so two custom domains with the same definition become two
        // entries.
        VALUES.add(this);
    }

    public String getConnectionDef() {
        return this.connectionDef;
    }

    @Nullable
    public String getSuitServer() {
        return this.suitServer;
    }

    /**
     * A domain code parsed from the connection definition overrides the stored suffix; with
     * neither, the first built-in domain's suffix is used.
     */
    public String getLoginSuffix() {
        String loginSuffix = null;
        if (this.addressFamily != null) {
            loginSuffix = this.addressFamily.getDomainCode();
        }

        if (loginSuffix == null) {
            loginSuffix = this.loginSuffix;
            if (loginSuffix == null) {
                // This recursion stops at the first built-in domain because it was constructed
                // with an empty, non-null stored suffix.
                loginSuffix = THINKORSWIM.getLoginSuffix();
            }
        }

        return loginSuffix;
    }

    public AddressFamily getAddressFamily() {
        return this.addressFamily;
    }

    /**
     * Custom instances pass a null name and override this.
     */
    public String toString() {
        return this.name;
    }

    public SvgLogo getSvgLogo() {
        return this.svgLogo;
    }

    public String getDefaultTechSupportPhone() {
        return this.defaultTechSupportPhone;
    }

    static {
        // Order matters: later entries copy the connectionDef of the first built-in domain and of
        // ADMIN, so those must exist first, and VALUES keeps this order.
        THINKORSWIM = new DomainType("thinkorswim", "(live.trading.example:7002,live.trading.example:443)(paper.trading.example:7002,paper.trading.example:443)", "live.trading.example:7001,paper.trading.example:7001,live.trading.example:80,paper.trading.example:80", "", SvgLogo.TOS, "800-555-0100");
        INVESTOOLS = new DomainType("Investools", "(paper.trading.example:7002,paper.trading.example:443; 'paperMoney')", "live.trading.example:7001,paper.trading.example:7001,live.trading.example:80,paper.trading.example:80", "invest", SvgLogo.INVESTOOLS, "800-555-0100");
        TD_AMERITRADE = new DomainType("TD Ameritrade", "(partner.trading.example:443)(paper.trading.example:443)", "live.trading.example:7001,paper.trading.example:7001,live.trading.example:80,paper.trading.example:80", "tda", SvgLogo.TOS, "800-555-0100");
        TDW_THINKORSWIM = new DomainType("TD Direct Investing", THINKORSWIM.connectionDef, "live.trading.example:7001,paper.trading.example:7001,live.trading.example:80,paper.trading.example:80", "tdw", SvgLogo.TDW, "1-877-555-0199");
        SINGAPORE = new DomainType("Singapore", THINKORSWIM.connectionDef, "live.trading.example:7001,paper.trading.example:7001,live.trading.example:80,paper.trading.example:80", "sg", SvgLogo.SINGAPORE, "800-555-0100");
        HKASIA = new DomainType("Asia", THINKORSWIM.connectionDef, "live.trading.example:7001,paper.trading.example:7001,live.trading.example:80,paper.trading.example:80", "hkasia", SvgLogo.TOS, "+852 5550 0123");
        ADMIN = new DomainType("Live TOS admin", "admin.backoffice.example:7002", "admin.backoffice.example:10443,live.trading.example:7001,paper.trading.example:7001,live.trading.example:80,paper.trading.example:80", "", SvgLogo.TOS, "800-555-0100");
        DEMO_ADMIN = new DomainType("Demo TOS admin", "admin.dr.backoffice.example:7002", "admin.backoffice.example:10443,live.trading.example:7001,paper.trading.example:7001,live.trading.example:80,paper.trading.example:80", "", SvgLogo.TOS, "800-555-0100");
        SWIM_ADMIN = new DomainType("TD Ameritrade Admin", ADMIN.connectionDef, "admin.backoffice.example:10443,live.trading.example:7001,paper.trading.example:7001,live.trading.example:80,paper.trading.example:80", "swimadmin", SvgLogo.TOS, "800-555-0100");
    }
}
