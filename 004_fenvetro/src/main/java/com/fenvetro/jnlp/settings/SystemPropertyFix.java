/*
 * Sets JVM options for the running process and can also write them into the application's
 * vmoptions file. updateSystemProperties changes only the current JVM and then runs the
 * library-path check. updateSystemPropertiesAndVMOptions does the same, then loads the vmoptions
 * file and applies VmOptionsManager.fix. It stores the file and restarts the application only when
 * fix reports a change.
 */
package com.fenvetro.jnlp.settings;

import com.fenvetro.jnlp.JavaLibraryPathUpdater;
import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;

import java.util.EnumSet;
import java.util.Set;

public class SystemPropertyFix {
    public static final String PROPERTY_USE_SYSTEM_AA = "awt.useSystemAAFontSettings";
    public static final boolean PROPERTY_USE_SYSTEM_AA_DISABLED = false;
    public static final String PROPERTY_USE_SYSTEM_AA_HRGB = "lcd_hrgb";

    // == constants

    public static final String PROPERTY_ALLOW_RESTRICTED_HEADERS = "sun.net.http.allowRestrictedHeaders";
    public static final boolean PROPERTY_ALLOW_RESTRICTED_HEADERS_VALUE = true;

    /** OSes where the JRE's HiDPI UI scaling is turned off (sun.java2d.uiScale.enabled=false) */
    public static final Set<OsType> HIGH_DPI_DISABLED_OS = EnumSet.of(OsType.WINDOWS);

    private SystemPropertyFix() {
    }

    // == public Java SE logic ...

    public static void updateSystemProperties() {
        // String.valueOf(true) gives "true", so this JVM uses the setting at once, even if
        // patching the file fails later.
        System.setProperty(PROPERTY_ALLOW_RESTRICTED_HEADERS, String.valueOf(PROPERTY_ALLOW_RESTRICTED_HEADERS_VALUE));
        JavaLibraryPathUpdater.checkAndUpdateJavaLibraryPath();
    }

    public static void updateSystemPropertiesAndVMOptions() {
        updateSystemProperties();

        final Logger log = Logger.getInstance();

        try {
            final VmOptionsManager vmo = VmOptionsManager.getInstanceUsingAppRoot();
            vmo.load();
            // The file is stored before the restart so the new process starts with the patched
            // options. An up-to-date file is neither written nor followed by a restart.
            if (vmo.fix()) {
                vmo.store(true);
                log.out("SystemPropertyFix: VMOptions is updated, need restart.");
                Platform.getInstance().restartApplication();
            } else
                log.out("SystemPropertyFix: VMOptions is up-to-date");
        }
        catch (Exception e) {
            // Any failure while locating, loading, fixing or storing is only logged, so the caller
            // goes on with the properties already set above.
            log.out("SystemPropertyFix: Problem while patching VMOptions", e);
        }
    }
}
