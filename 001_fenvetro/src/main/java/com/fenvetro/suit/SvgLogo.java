/*
 * Lists the logo choices, each naming SVG resources for dark and bright themes, whether those are
 * colored, and a separate old resource with its own colored flag. Callers pick a constant and read
 * the resource name for the theme they need.
 */
package com.fenvetro.suit;

/**
 * Available logo icons for TOS GUI, name and whether it contains colors
 */
public enum SvgLogo {
    /**
     * The first five constants have distinct dark and bright names and are colored, and all five
     * share one old resource. The last three use the same name for both themes and are not
     * colored.
     */
    TOS("tos_schwab_dark_logo", "tos_schwab_bright_logo", true, "tos_logo",  false),
    TOS_LMS("tos-lms-dark", "tos-lms-light", true, "tos_logo",  false),
    TOS_LEGACY("tos-legacy-dark", "tos-legacy-light", true, "tos_logo",  false),
    TOS_PAPER_MONEY("tos-paperMoney-dark", "tos-paperMoney-light", true, "tos_logo",  false),
    TOS_GUEST_PASS("tos_guest_pass_reversed", "tos_guest_pass", true, "tos_logo",  false),
    INVESTOOLS("invest_logo", "invest_logo", false, "invest_logo", false),
    TDW("tdw_logo", "tdw_logo", false, "tdw_logo", false),
    SINGAPORE("sg_logo", "sg_logo", false, "sg_logo", false)
    ;

    private final String resourceDark;
    private final String resourceBright;
    private final boolean colored;
    private final String oldResource;
    /**
     * False for every constant defined here.
     */
    private final boolean oldColored;

    SvgLogo(String resourceDark, String resourceBright, boolean colored, String oldResource, boolean oldColored) {
        this.resourceDark = resourceDark;
        this.resourceBright = resourceBright;
        this.colored = colored;
        this.oldResource = oldResource;
        this.oldColored = oldColored;
    }

    public String getResourceDark() {
        return resourceDark;
    }

    public String getResourceBright() {
        return resourceBright;
    }

    public boolean isColored() {
        return colored;
    }

    /**
     * @return old resource name
     */
    public String getOldResource() {
        return oldResource;
    }

    /**
     * Whether the old resource contains colors
     */
    public boolean isOldColored() {
        return oldColored;
    }

}
