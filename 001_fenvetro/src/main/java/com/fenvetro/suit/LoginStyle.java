/*
 * Immutable pair of an OAuth type and a live-or-paper flag, read when choosing logos. Both presets
 * are live; DEFAULT uses no OAuth and LMS uses the LMS type.
 */
package com.fenvetro.suit;

/**
 * Describes how to login including:
 * - login using OAuth or not?
 * - connect trading server as LiveTrading or PaperTrading server?
 */
public class LoginStyle {

    public static final LoginStyle DEFAULT = new LoginStyle(OAuthType.NONE, true);
    public static final LoginStyle LMS = new LoginStyle(OAuthType.LMS, true);

    private final OAuthType oAuthType;
    private final boolean isLiveTrading;

    public LoginStyle(OAuthType oAuthType, boolean isLiveTrading) {
        this.oAuthType = oAuthType;
        this.isLiveTrading = isLiveTrading;
    }


    public boolean isOAuth() {
        // Requires a non-null OAuth type from the constructor, otherwise this call throws
        // NullPointerException.
        return oAuthType.isOAuth();
    }

    public OAuthType getOAuthType() {
        return oAuthType;
    }

    public boolean isLiveTrading() {
        return isLiveTrading;
    }

    @Override
    public String toString() {
        return "{OAuth=" + oAuthType + ", live=" + isLiveTrading + "}";
    }

    public enum OAuthType {
        NONE,
        LMS,
        WORKFORCE;

        public boolean isOAuth() {
            // Only NONE is non-OAuth; LMS and WORKFORCE both count as OAuth.
            return this != NONE;
        }
    }
}
