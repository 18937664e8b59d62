/*
 * Supplies the lists of selectable domains for different screens. Each getter reads the UI-scheme
 * flag on every call and returns a list from one of two nested holders, so results follow the flag
 * if it changes. The admin lists also depend on a static switch that enableAdminDomain turns on
 * and that nothing here turns off, so it must be called before getAdminDomainTypes for the
 * extended lists. All lists come from List.of, so callers cannot modify them.
 */
package com.fenvetro.suit;

import com.fenvetro.suit.ui.scheme.SchwabUIScheme;

import java.util.List;

public class DomainTypes {

    /**
     * As nested holders, each class is initialized on first access, which lazily builds only the
     * set of lists the flag actually selects.
     */
    private static class LegacyTypes {
        public static final List<DomainType> ALLOWED_DOMAIN_TYPES = List.of(
            DomainType.THINKORSWIM,
            DomainType.TDW_THINKORSWIM,
            DomainType.TD_AMERITRADE,
            DomainType.HKASIA,
            DomainType.SWIM_ADMIN
        );
        /**
         * The same list object as ALLOWED_DOMAIN_TYPES, not a copy.
         */
        public static final List<DomainType> ADMIN_DOMAIN_TYPES = LegacyTypes.ALLOWED_DOMAIN_TYPES;

        /**
         * This is the admin list plus ADMIN and DEMO_ADMIN.
         */
        public static final List<DomainType> EXTENDED_ADMIN_DOMAIN_TYPES = List.of(
            DomainType.THINKORSWIM,
            DomainType.TDW_THINKORSWIM,
            DomainType.TD_AMERITRADE,
            DomainType.HKASIA,
            DomainType.SWIM_ADMIN,
            DomainType.ADMIN,
            DomainType.DEMO_ADMIN
        );

        public static final List<DomainType> CLIENT_DOMAIN_TYPES = List.of(
            DomainType.THINKORSWIM,
            DomainType.TDW_THINKORSWIM,
            DomainType.TD_AMERITRADE,
            DomainType.HKASIA
        );
        public static final List<DomainType> LOGIN_MAGIC_KEY_DOMAIN_TYPES = List.of(
            DomainType.TDW_THINKORSWIM,
            DomainType.TD_AMERITRADE,
            DomainType.HKASIA);
    }


    private static class SchwabTypes {
        public static final List<DomainType> ALLOWED_DOMAIN_TYPES = List.of(
            DomainType.THINKORSWIM,
            DomainType.SCHWAB,
            DomainType.GUEST_PASS,
            DomainType.TDW_THINKORSWIM,
            DomainType.PROSPECT,
            DomainType.TD_AMERITRADE,
            DomainType.HKASIA,
            DomainType.SWIM_ADMIN,
            DomainType.SCHWAB_ADMIN,
            DomainType.DEMO_SCHWAB_ADMIN
        );

        public static final List<DomainType> ADMIN_DOMAIN_TYPES = List.of(
            DomainType.THINKORSWIM,
            DomainType.TDW_THINKORSWIM,
            DomainType.TD_AMERITRADE,
            DomainType.HKASIA,
            DomainType.SWIM_ADMIN,
            DomainType.SCHWAB_ADMIN,
            DomainType.DEMO_SCHWAB_ADMIN
        );

        public static final List<DomainType> EXTENDED_ADMIN_DOMAIN_TYPES = List.of(
            DomainType.THINKORSWIM,
            DomainType.TDW_THINKORSWIM,
            DomainType.TD_AMERITRADE,
            DomainType.HKASIA,
            DomainType.SWIM_ADMIN,
            DomainType.ADMIN,
            DomainType.DEMO_ADMIN,
            DomainType.SCHWAB_ADMIN,
            DomainType.DEMO_SCHWAB_ADMIN
        );

        public static final List<DomainType> CLIENT_DOMAIN_TYPES = List.of(
            DomainType.THINKORSWIM,
            DomainType.SCHWAB,
            DomainType.GUEST_PASS,
            DomainType.PROSPECT,
            DomainType.TDW_THINKORSWIM,
            DomainType.TD_AMERITRADE,
            DomainType.HKASIA
        );

        public static final List<DomainType> LOGIN_MAGIC_KEY_DOMAIN_TYPES = List.of(
            DomainType.SCHWAB,
            DomainType.GUEST_PASS,
            DomainType.TD_AMERITRADE,
            DomainType.TDW_THINKORSWIM,
            DomainType.HKASIA
        );

        /**
         * Only this holder has login-settings lists, and getLoginSettingsDomainTypes uses them
         * whatever the UI scheme.
         */
        public static final List<DomainType> LOGIN_SETTINGS_DOMAIN_TYPES = List.of(
            DomainType.SCHWAB,
            DomainType.TD_AMERITRADE,
            DomainType.HKASIA
        );

        public static final List<DomainType> LMS_LOGIN_SETTINGS_DOMAIN_TYPES = List.of(
            DomainType.SCHWAB,
            DomainType.GUEST_PASS,
            DomainType.TD_AMERITRADE
        );
    }

    /**
     * False until enableAdminDomain is called. Once set, it stays true for the life of the class.
     */
    private static boolean adminDomainAllowed;

    private DomainTypes() {
    }

    public static void enableAdminDomain() {
        adminDomainAllowed = true;
    }

    public static List<DomainType> getAllowedDomainTypes() {
        return SchwabUIScheme.isSchwabUIEnabled()
               ? SchwabTypes.ALLOWED_DOMAIN_TYPES
               : LegacyTypes.ALLOWED_DOMAIN_TYPES;
    }

    /**
     * With the flag on and admin enabled there are 9 entries. With the flag off and admin not
     * enabled there are 5.
     */
    public static List<DomainType> getAdminDomainTypes() {
        if (adminDomainAllowed) {
            return SchwabUIScheme.isSchwabUIEnabled()
                   ? SchwabTypes.EXTENDED_ADMIN_DOMAIN_TYPES
                   : LegacyTypes.EXTENDED_ADMIN_DOMAIN_TYPES;
        } else {
            return SchwabUIScheme.isSchwabUIEnabled()
                   ? SchwabTypes.ADMIN_DOMAIN_TYPES
                   : LegacyTypes.ADMIN_DOMAIN_TYPES;
        }
    }

    public static List<DomainType> getClientDomainTypes() {
        return SchwabUIScheme.isSchwabUIEnabled()
               ? SchwabTypes.CLIENT_DOMAIN_TYPES
               : LegacyTypes.CLIENT_DOMAIN_TYPES;
    }

    public static List<DomainType> getLoginMagicKeyDomainTypes(LoginStyle.OAuthType oAuthType) {
        return SchwabUIScheme.isSchwabUIEnabled()
               ? SchwabTypes.LOGIN_MAGIC_KEY_DOMAIN_TYPES
               : LegacyTypes.LOGIN_MAGIC_KEY_DOMAIN_TYPES;
    }

    public static List<DomainType> getLoginSettingsDomainTypes(LoginStyle.OAuthType oAuthType) {
        // Only LMS gets the list that has GUEST_PASS in place of HKASIA. NONE, WORKFORCE and null
        // all get the other list, and a null compares unequal without throwing.
        return oAuthType == LoginStyle.OAuthType.LMS
               ? SchwabTypes.LMS_LOGIN_SETTINGS_DOMAIN_TYPES
               : SchwabTypes.LOGIN_SETTINGS_DOMAIN_TYPES;
    }
}
