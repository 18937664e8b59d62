/*
 * Locates the installation root and reads suit.properties there to set the white-label and UI
 * module, then derives the base name of application files. Static fields initialise in source
 * order. APPLICATION_ROOT is set first, the static block then reads properties from it and
 * computes APPLICATION_FILE_NAME from the white-label. getApplicationFile joins these into a path.
 */
package com.fenvetro.jnlp.platform;

import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class PlatformAppInfo {

    public static final String APP_ROOT_PROPERTY = "appRoot";
    private static final String SUIT_PROPERTIES = "suit.properties";
    private static final String PROPERTY_WHITELABEL = "whitelabel";
    private static final String WHITELABEL_TOS = "tos";
    private static final String WHITELABEL_TDA = "tda";
    private static final String PROPERTY_MODULE = "module";
    private static final String MODULE_VALUE_USERGUI = "usergui";
    private static final String MODULE_VALUE_ADMINGUI = "admingui";
    private static final String APP_SUFFIX_ADMIN = "admin";
    public static final String APP_NAME_TOS = "thinkorswim";
    private static final String APP_NAME_TDA = "thinkTDA";

    /**
     * Must stay declared above the static block, because initFromSuitProperties reads it through
     * getApplicationRoot.
     */
    private static final File APPLICATION_ROOT = initApplicationRoot();
    private static final String APPLICATION_FILE_NAME;
    private static UIModule module;
    private static String whitelabel;

    static {
        initFromSuitProperties();
        APPLICATION_FILE_NAME = getAppFileName();
    }

    private PlatformAppInfo() {
    }


    public static File getApplicationRoot() {
        return APPLICATION_ROOT;
    }

    public static String getWhitelabel() {
        return whitelabel;
    }

    public static UIModule getModule() {
        return module;
    }

    /**
     * For the admin module it tries "<name>_admin<ext>", then "<name> admin<ext>", and returns
     * null if neither exists. Other modules get "<name><ext>" without an existence check.
     */
    public static File getApplicationFile(File appRoot, String ext) {
        File appFile;

        if (module == UIModule.ADMINGUI) {
            appFile = new File(appRoot, APPLICATION_FILE_NAME + "_" + APP_SUFFIX_ADMIN + ext);
            if (!appFile.exists()) {
                Logger.getInstance().out("getApplicationFile: new notation file is not found: " + appFile.getAbsolutePath());

                File oldAppFile = new File(appRoot, APPLICATION_FILE_NAME + " " + APP_SUFFIX_ADMIN + ext);
                if (oldAppFile.exists()) {
                    Logger.getInstance().out("getApplicationFile: old notation file is exist, use it");
                    appFile = oldAppFile;
                } else {
                    Logger.getInstance().out("getApplicationFile: old notation is not found too, broken installation");
                    appFile = null;
                }
            }
        } else {
            appFile = new File(appRoot, APPLICATION_FILE_NAME + ext);
        }

        return appFile;
    }

    /**
     * The appRoot system property overrides the search. Otherwise the root is three directory
     * levels above the suit jar. For /opt/app/lib/x/suit.jar that gives /opt/app/lib/x, then
     * /opt/app/lib, then /opt/app. Each failure is logged together with the path trail collected
     * so far, and null is returned.
     */
    private static File initApplicationRoot() {
        try {
            String appRootOverride = System.getProperty(APP_ROOT_PROPERTY);

            if (appRootOverride != null) {
                return new File(appRootOverride);
            }

            StringBuilder errorInfo = new StringBuilder();
            File jarFile;

            try {
                jarFile = CommandUtils.getSuitJarFile();

                if (jarFile == null) {
                    throw new NullPointerException("Suit jar name is null");
                }
                String jarName = jarFile.getAbsolutePath();
                Logger.getInstance().out("Current suit jar is " + jarName);
                errorInfo.append("Suit jar name is ").append(jarName).append('\n');
            } catch (Exception e) {
                Logger.getInstance().out(errorInfo + "\nFailed to get jar name", e);
                return null;
            }

            File appRoot;

            try {
                for (int i = 0; i < 3; i++) {
                    // If the jar sits fewer than three levels deep, getParentFile yields null and
                    // the next call throws, which the catch turns into a null result.
                    jarFile = jarFile.getParentFile();
                    errorInfo.append("parent ").append(i + 1).append(" level - ").append(jarFile).append('\n');
                }
                appRoot = jarFile;

                if (appRoot == null) {
                    throw new NullPointerException("App root is null");
                }
                Logger.getInstance().out("App root is " + appRoot.getAbsolutePath());
            } catch (Exception e) {
                Logger.getInstance().out(errorInfo + "\nFailed to get application root", e);
                return null;
            }

            if (appRoot.isDirectory() && appRoot.exists()) {
                return appRoot;
            } else {
                Logger.getInstance().out(errorInfo + "\nRoot direcotry is not exist.");
            }
        } catch (Exception e) {
            Logger.getInstance().out("Problem while init appRoot", e);
        }

        return null;
    }

    /**
     * Returns null for any white-label other than the two known values, so APPLICATION_FILE_NAME
     * is null in that case.
     */
    private static String getAppFileName() {
        String appName;

        if (WHITELABEL_TOS.equalsIgnoreCase(whitelabel)) {
            appName = APP_NAME_TOS;
        } else if (WHITELABEL_TDA.equals(whitelabel)) {
            appName = APP_NAME_TDA;
        } else {
            Logger.getInstance().out("Unknown whilelabel: " + whitelabel);
            return null;
        }

        return appName;
    }

    /**
     * Any read failure is only logged. Afterwards the missing white-label defaults to
     * WHITELABEL_TOS and the missing module to USERGUI, so both getters are non-null after class
     * loading. With a null root, new File(null, name) resolves suit.properties against the working
     * directory.
     */
    private static void initFromSuitProperties(){
        try {
            Properties prop = new Properties();
            FileInputStream fis = new FileInputStream(new File(getApplicationRoot(), SUIT_PROPERTIES));

            prop.load(fis);

            fis.close();

            whitelabel = prop.getProperty(PROPERTY_WHITELABEL);

            String moduleName = prop.getProperty(PROPERTY_MODULE);

            if (MODULE_VALUE_USERGUI.equals(moduleName)) {
                module = UIModule.USERGUI;
            } else if (MODULE_VALUE_ADMINGUI.equals(moduleName)){
                module = UIModule.ADMINGUI;
            }
        } catch (Exception e) {
            Logger.getInstance().out("Problem while reading suit properties", e);
        }

        if (whitelabel == null) {
            whitelabel = WHITELABEL_TOS;
        }

        if (module == null) {
            module = UIModule.USERGUI;
        }
    }
}
