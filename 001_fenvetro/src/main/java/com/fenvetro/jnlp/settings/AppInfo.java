package com.fenvetro.jnlp.settings;

import com.fenvetro.jnlp.CurrentModuleUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.Utils;

import java.io.File;
import java.io.IOException;

public class AppInfo {
    public static final String INSTALL4J_MODULE_PROPERTY = "exe4j.moduleName";
    public static final String INSTALL4J_MODULE = System.getProperty(INSTALL4J_MODULE_PROPERTY);
    public static final boolean IS_NATIVE_LAUNCHER = getNativeLauncherName() != null;
    private static final Logger log = Logger.getInstance();

    private AppInfo() {
    }

    /**
     * Returns Native Launcher canonical full path.
     * if not started as native returns null
     *
     * @return native launcher full canonical name
     */
    public static String getNativeLauncherFullName() {
        String name = INSTALL4J_MODULE;
        try {
            return name != null ? new File(name).getCanonicalPath() : null;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Returns Native Launcher name(only file name, full path will be trimmed)
     * if not started as native returns null
     *
     * @return native launcher name
     */
    public static String getNativeLauncherName() {
        String name = INSTALL4J_MODULE;
        return name != null ? new File(name).getName() : null;
    }

    /**
     * The getAppModuleName() try to extract name of application from exe4j.moduleName property, if exist.
     * If module name contains '.' in it, everything until first '.' will be used as the name and returned.
     * <p>
     * If app not started as native, return application name and '_admin' suffix, if current module is ADMIN GUI module
     */
    public static String getAppModuleName() {
        String name = getNativeLauncherName();
        log.out("AppInfo: nativeLauncherName=" + name);
        if (name != null) {//strip install4j extension and so on
            int i = name.indexOf('.');
            if (i > 0) {
                name = name.substring(0, i);
            }
        } else {
            name = Utils.getAppName();
            if (CurrentModuleUtils.checkCurrentModule(UIModule.ADMINGUI)) {
                name += "_admin";
            }
            log.out("AppInfo: appName=" + name);
        }
        return name;
    }


}
