/*
 * Defines a fixed registry of connection domains. Each pairs a display name, a connection
 * definition, a suit server list, a fixed login suffix, a logo and a support phone. Every instance
 * appends itself to VALUES in its constructor, including those created at runtime through
 * createCustom, so the list grows with each custom creation. The constructor parses the connection
 * definition into an AddressFamily, whose domain code, when present, takes priority over the fixed
 * suffix. OAuth type and logo are then decided from the instance together with the current module,
 * the UI-scheme flag and a LoginStyle.
 */
package com.fenvetro.suit;

import com.fenvetro.jnlp.CurrentModuleUtils;
import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.suit.parser.AddressFamily;
import com.fenvetro.suit.parser.AddressParser;
import com.fenvetro.suit.ui.scheme.SchwabUIScheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class DomainType {
    private static final String TDA_DEFAULT_TECH_SUPPORT_PHONE = "800-555-0101";
    private static final String TDW_DEFAULT_TECH_SUPPORT_PHONE = "1-877-555-0102";
    private static final String SCHW_DEFAULT_TECH_SUPPORT_PHONE = "800-555-0103";

    public static final DomainType[] EMPTY_ARRAY = new DomainType[0];
    /**
     * Must stay declared above the constants: static fields initialize in textual order, and the
     * constants' constructors call VALUES.add, which would fail on a null list. Order ends up as
     * constants in declaration order, then custom instances in creation order.
     */
    public static final List<DomainType> VALUES = new ArrayList<>();

    public static final DomainType SCHWAB = new DomainType("Brokerage One",
            "(desktop1.brokerage-one.example:443,desktop2.brokerage-one.example:443,desktop3.brokerage-one.example:443)" +
                    "(paper-desktop.brokerage-one.example:443)",
            "desktop1.brokerage-one.example:443,desktop2.brokerage-one.example:443",
            "schwab",
            SvgLogo.TOS_LMS,
            SCHW_DEFAULT_TECH_SUPPORT_PHONE);
    public static final DomainType GUEST_PASS = new DomainType("Guest Pass",
            "paper-desktop.brokerage-one.example:443",
            "desktop1.brokerage-one.example:443,desktop2.brokerage-one.example:443",
            "guest",
            SvgLogo.TOS_GUEST_PASS,
            SCHW_DEFAULT_TECH_SUPPORT_PHONE);
    public static final DomainType PROSPECT = new DomainType("PaperTrade\u00AE",
            "(paper-desktop.brokerage-one.example:443)",
            "desktop1.brokerage-one.example:443,desktop2.brokerage-one.example:443",
            "prospect",
            SvgLogo.TOS_PAPER_MONEY,
            SCHW_DEFAULT_TECH_SUPPORT_PHONE);

    public static final DomainType SCHWAB_ADMIN = new DomainType("Live Brokerage One platform admin",
            "(admin.secured.brokerage-one.example:7002)",
            "admin.secured.brokerage-one.example:10443",
            "schwab",
            SvgLogo.TOS_LMS,
            SCHW_DEFAULT_TECH_SUPPORT_PHONE);
    public static final DomainType DEMO_SCHWAB_ADMIN = new DomainType("Demo Brokerage One platform admin",
            "(admin-pm.secured.brokerage-one.example:7002)",
            "admin-pm.secured.brokerage-one.example:10443",
            "schwab",
            SvgLogo.TOS_LMS,
            SCHW_DEFAULT_TECH_SUPPORT_PHONE);

    public static final DomainType THINKORSWIM = new DomainType("Trading Platform",
            "(team.platform-two.example:7002,team.platform-two.example:443)" +
                    "(demo.platform-two.example:7002,demo.platform-two.example:443)",
            "team.platform-two.example:7001,demo.platform-two.example:7001,team.platform-two.example:80,demo.platform-two.example:80",
            "",
            SvgLogo.TOS,
            TDA_DEFAULT_TECH_SUPPORT_PHONE);
    public static final DomainType TD_AMERITRADE = new DomainType("Brokerage Two",
            "(broker.platform-two.example:443)" +
                    "(demo.platform-two.example:443)",
            "team.platform-two.example:7001,demo.platform-two.example:7001,team.platform-two.example:80,demo.platform-two.example:80",
            "tda",
            SvgLogo.TOS,
            TDA_DEFAULT_TECH_SUPPORT_PHONE);
    /**
     * Copies the default constant's connectionDef, so this declaration must stay below that
     * constant, as must SINGAPORE and HKASIA.
     */
    public static final DomainType TDW_THINKORSWIM = new DomainType("Brokerage Three",
            THINKORSWIM.connectionDef,
            "team.platform-two.example:7001,demo.platform-two.example:7001,team.platform-two.example:80,demo.platform-two.example:80",
            "tdw",
            SvgLogo.TDW,
            TDW_DEFAULT_TECH_SUPPORT_PHONE);
    public static final DomainType SINGAPORE = new DomainType("Singapore",
            THINKORSWIM.connectionDef,
            "team.platform-two.example:7001,demo.platform-two.example:7001,team.platform-two.example:80,demo.platform-two.example:80",
            "sg",
            SvgLogo.SINGAPORE,
            TDA_DEFAULT_TECH_SUPPORT_PHONE);
    public static final DomainType HKASIA = new DomainType("Asia",
            THINKORSWIM.connectionDef,
            "team.platform-two.example:7001,demo.platform-two.example:7001,team.platform-two.example:80,demo.platform-two.example:80",
            "hkasia",
            SvgLogo.TOS,
            "+852 5550 0104");

    public static final DomainType ADMIN = new DomainType("Live platform admin",
            "admin.internal.example:7002",
            "admin.internal.example:10443,team.platform-two.example:7001,demo.platform-two.example:7001,team.platform-two.example:80,demo.platform-two.example:80",
            "",
            SvgLogo.TOS,
            TDA_DEFAULT_TECH_SUPPORT_PHONE);
    public static final DomainType DEMO_ADMIN = new DomainType("Demo platform admin",
            "admin.dr.internal.example:7002",
            "admin.internal.example:10443,team.platform-two.example:7001,demo.platform-two.example:7001,team.platform-two.example:80,demo.platform-two.example:80",
            "",
            SvgLogo.TOS,
            TDA_DEFAULT_TECH_SUPPORT_PHONE);
    /**
     * Reuses ADMIN's connectionDef, so it must stay declared after ADMIN.
     */
    public static final DomainType SWIM_ADMIN = new DomainType("Brokerage Two Admin",
            ADMIN.connectionDef,
            "admin.internal.example:10443,team.platform-two.example:7001,demo.platform-two.example:7001,team.platform-two.example:80,demo.platform-two.example:80",
            "swimadmin",
            SvgLogo.TOS,
            TDA_DEFAULT_TECH_SUPPORT_PHONE);

    /**
     * Create instance of CustomDomainType from custom connectionDefString.
     */
    public static DomainType createCustom(String connectionDef) {
        // Each call builds a new instance, which registers itself in VALUES, with the default logo
        // and the default phone.
        return new CustomDomainType(connectionDef, SvgLogo.TOS, TDA_DEFAULT_TECH_SUPPORT_PHONE);
    }

    /**
     * Declared after all five constants so Set.of gets non-null elements. Set.of rejects nulls and
     * duplicates, and these are five distinct objects.
     */
    private static final Set<DomainType> SCHWAB_DOMAINS = Set.of(
            SCHWAB, GUEST_PASS, PROSPECT, SCHWAB_ADMIN, DEMO_SCHWAB_ADMIN);

    /**
     * Null for custom instances, which override toString.
     */
    private final String name;
    private final String connectionDef;
    /**
     * Null for custom instances.
     */
    private final String suitServer;
    private final AddressFamily addressFamily;
    /**
     * Fixed fallback suffix, used only when the parsed domain code is null. It is null for custom
     * instances.
     */
    private final String loginSuffix;
    private final SvgLogo svgLogo;
    private final String defaultTechSupportPhone;

    protected DomainType(String name, String connectionDef, String suitServer, String loginSuffix, SvgLogo svgLogo,
        String defaultTechSupportPhone)
    {
        this.name = name;
        this.connectionDef = connectionDef;
        this.suitServer = suitServer;
        this.loginSuffix = loginSuffix;
        this.svgLogo = svgLogo;
        this.defaultTechSupportPhone = defaultTechSupportPhone;

        AddressFamily defaultAF = new AddressFamily();
        // A null connectionDef skips parsing and keeps the fresh default AddressFamily, so the
        // field is never null.
        this.addressFamily = connectionDef != null ? new AddressParser().parse(connectionDef, defaultAF) : defaultAF;
        VALUES.add(this);
    }

    public String getConnectionDef() {
        return connectionDef;
    }

    @Nullable
    public String getSuitServer() {
        return suitServer;
    }

    public boolean isSchwabDomain() {
        // equals is not overridden, so membership means identity with one of the five constants. A
        // custom instance qualifies only through its isGuestPass override.
        return SCHWAB_DOMAINS.contains(this) || isGuestPass();
    }

    public boolean isGuestPass() {
        return this == GUEST_PASS;
    }

    @Nullable
    public LoginStyle.OAuthType getOAuthType() {
        // For example, PROSPECT gives WORKFORCE inside the ADMINGUI module and LMS anywhere else.
        // TD_AMERITRADE gives NONE.
        if (isSchwabDomain()) {
            return CurrentModuleUtils.checkCurrentModule(UIModule.ADMINGUI)
                    ? LoginStyle.OAuthType.WORKFORCE
                    : LoginStyle.OAuthType.LMS;
        } else {
            return LoginStyle.OAuthType.NONE;
        }
    }

    public String getLoginSuffix() {
        // Priority is the domain code parsed from connectionDef, then the fixed suffix, then the
        // default constant's own result.
        String loginSuffix = null;
        if (addressFamily != null) {
            loginSuffix = addressFamily.getDomainCode();
        }
        if (loginSuffix == null) {
            loginSuffix = this.loginSuffix;
            if (loginSuffix == null) {
                // The recursion stops at once, because the default constant's fixed suffix is
                // non-null.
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

    public SvgLogo getSvgLogo(LoginStyle loginStyle) {
        // Checked before the switch so a custom instance whose suffix maps to guest pass also gets
        // this logo.
        if (isGuestPass()) {
            return SvgLogo.TOS_GUEST_PASS; // loginStyle doesn't affect the guest pass logo
        }

        // TOS switches to a login-style logo only when the UI-scheme flag is on. TOS_LMS always
        // switches, and any other logo is returned unchanged.
        switch (svgLogo) {
            case TOS:
                if (SchwabUIScheme.isSchwabUIEnabled()) {
                    return calcSchwabUiLogo(loginStyle);
                }
                return SvgLogo.TOS;
            case TOS_LMS:
                return calcSchwabUiLogo(loginStyle);
            default:
                return svgLogo;
        }
    }

    private static SvgLogo calcSchwabUiLogo(LoginStyle loginStyle) {
        // Paper trading wins over OAuth. LoginStyle.LMS, which is live with OAuth, gives TOS_LMS.
        // DEFAULT, which is live with no OAuth, gives TOS_LEGACY, and any non-live style gives
        // TOS_PAPER_MONEY.
        if (!loginStyle.isLiveTrading()) {
            return SvgLogo.TOS_PAPER_MONEY;
        }
        if (loginStyle.isOAuth()) {
            return SvgLogo.TOS_LMS;
        }
        return SvgLogo.TOS_LEGACY;
    }

    public String getDefaultTechSupportPhone() {
        return defaultTechSupportPhone;
    }
}
