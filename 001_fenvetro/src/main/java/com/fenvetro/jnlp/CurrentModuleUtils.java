/*
 * Keeps the current UI module in the system property suit.module and reads it back as a UIModule.
 * assignCurrentModule first lets the launch arguments update system properties, then falls back to
 * defModule through Utils.coalesce, so getCurrentModule returns null until one of them supplies a
 * value.
 */
package com.fenvetro.jnlp;

import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.utils.Utils;

public class CurrentModuleUtils {

    public static final String MODULE_PROP = "suit.module";

    private CurrentModuleUtils() {}

    public static String[] assignCurrentModule(String[] mainArgs, String defModule) {
        mainArgs = Utils.updateSystemPropsFromArgs(mainArgs);
        String module = Utils.coalesce(System.getProperty(CurrentModuleUtils.MODULE_PROP), defModule);
        if (module != null) {
            System.setProperty(CurrentModuleUtils.MODULE_PROP, module);
        }
        return mainArgs;
    }

    public static UIModule getCurrentModule() {
        String moduleProperty = System.getProperty(MODULE_PROP);
        return moduleProperty == null ? null : UIModule.map(moduleProperty);
    }

    public static boolean checkCurrentModule(UIModule module) {
        if (module == null) {
            throw new NullPointerException("Cannot check current module");
        }
        // Compares by reference, so this is true only when map yields the same instance as module.
        return getCurrentModule() == module;
    }

    public static void setCurrentModule(UIModule module) {
        System.setProperty(MODULE_PROP, module.getName());
    }
}
