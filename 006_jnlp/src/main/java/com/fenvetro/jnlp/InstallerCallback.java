/*
 * Runs installer hooks that live inside the suit. Each static method creates a new SuitLoader,
 * loads the suit, and loads InstallerCallbackInSuit through the loader's URL class loader. It then
 * calls the matching static method by reflection. Nothing is cached, so every call loads the suit
 * again. Any failure is printed and rethrown as a RuntimeException.
 */
package com.fenvetro.jnlp;

import java.lang.reflect.Method;

public class InstallerCallback {

    private static final String INSTALLER_CALLBACK_IN_SUIT = "com.fenvetro.jnlp.installer.InstallerCallbackInSuit";
    public static final String METHOD_ONUNINSTALL = "onUninstall";
    public static final String METHOD_ONINSTALL = "onInstall";

    private InstallerCallback() {
    }

    /**
     * Subroutine for calling {@code InstallerCallbackInSuit.onInstall} from the loaded suit.
     */
    public static void onInstall(boolean isAdmin, String installerDomain, String language) {
        try {
            SuitLoader suitLoader = new SuitLoader();
            suitLoader.loadSuit();
            Class<?> installerCallbackInSuitClass = suitLoader.getUrlClassLoader().loadClass(INSTALLER_CALLBACK_IN_SUIT);
            // The parameter types must match the suit's signature exactly (boolean, String,
            // String). Otherwise getMethod throws NoSuchMethodException, which the catch below
            // wraps.
            Method installerCallbackInSuitOnInstall = installerCallbackInSuitClass.getMethod(
                METHOD_ONINSTALL, boolean.class, String.class, String.class);
            installerCallbackInSuitOnInstall.setAccessible(true);
            // The receiver is null because the target must be static; a null receiver for an
            // instance method makes invoke throw.
            installerCallbackInSuitOnInstall.invoke(null, isAdmin, installerDomain, language);
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapping lets the checked reflection exceptions reach the caller without being
            // declared.
            throw new RuntimeException(e);
        }
    }

    /**
     * Subroutine for calling {@code InstallerCallbackInSuit.onUninstall} from the loaded suit.
     */
    public static void onUninstall(boolean isAdmin) {
        try {
            SuitLoader suitLoader = new SuitLoader();
            suitLoader.loadSuit();
            Class<?> installerCallbackInSuitClass = suitLoader.getUrlClassLoader().loadClass(INSTALLER_CALLBACK_IN_SUIT);
            // Only the boolean admin flag is passed here; the lookup fails if the suit's
            // onUninstall takes other parameters.
            Method installerCallbackInSuitOnUninstall = installerCallbackInSuitClass.getMethod(METHOD_ONUNINSTALL, boolean.class);
            installerCallbackInSuitOnUninstall.setAccessible(true);
            installerCallbackInSuitOnUninstall.invoke(null, isAdmin);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


}
