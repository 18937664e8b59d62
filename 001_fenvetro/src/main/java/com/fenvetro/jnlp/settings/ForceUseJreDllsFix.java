/*
 * On Windows, makes sure Swing's native libraries can load. When the forceUseJreDlls system
 * property is true, it points the Windows DLL search directory at the running JRE's bin folder.
 * Otherwise it touches Swing, and on UnsatisfiedLinkError it saves that property in the VM options
 * and asks the platform to restart, so the next run takes the first branch.
 */
package com.fenvetro.jnlp.settings;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.OsTypeProvider;
import com.fenvetro.suit.winapiproxy.WindowsApiProxy;

import java.io.File;

import javax.swing.UIManager;

public class ForceUseJreDllsFix {
    private static final String PROPERTY_NAME = "forceUseJreDlls";

    /**
     * With java.home C:\jre and separator \, the format gives C:\jre\bin.
     */
    private static final String BIN_FOLDER_FORMAT = "%1$s%2$sbin";
    private static final String JAVA_HOME = "java.home";

    private ForceUseJreDllsFix() {

    }

    public synchronized static void apply() {
        Logger log = Logger.getInstance();
        log.out("ForceUseJreDllsFix: Started");
        if (OsTypeProvider.INSTANCE.getCurrentOsType() != OsType.WINDOWS) {
            log.out("ForceUseJreDllsFix: OS is not Windows, finished");
            return;
        }

        // Boolean.getBoolean is true only when the system property's value equals "true", ignoring
        // case.
        if (Boolean.getBoolean(PROPERTY_NAME)) {
            log.out("ForceUseJreDllsFix: The property exists");
            try {
                WindowsApiProxy windowsApiProxy = new WindowsApiProxy(PlatformAppInfo.getApplicationRoot());
                String javaBinFolder = String.format(BIN_FOLDER_FORMAT, System.getProperty(JAVA_HOME), File.separator);
                log.out(String.format("ForceUseJreDllsFix: The folder is %s", javaBinFolder));
                boolean result = windowsApiProxy.setDllDirectory(javaBinFolder);
                log.out(String.format("ForceUseJreDllsFix: Result of setDllDirectory is %s", result));
                log.out("ForceUseJreDllsFix: Done");
            } catch (Throwable t) {
                log.out("ForceUseJreDllsFix: Troubles with applying the fix", t);
            }
        } else {
            try {
                test();
                log.out("ForceUseJreDllsFix: Test passed");
            } catch (UnsatisfiedLinkError t) {
                log.out("ForceUseJreDllsFix: Test failed", t);
                if (setProperty(log)) {
                    // The restart happens only when the option was stored; otherwise the app
                    // continues without the fix.
                    Platform.getInstance().restartApplication();
                }
            }
        }
    }

    private static void test() throws UnsatisfiedLinkError {
        /* Touches Swing so that a missing native library shows up as UnsatisfiedLinkError */
        UIManager.getLookAndFeel();
    }

    /**
     * Returns true only after the VM options were loaded, updated and stored; any exception is
     * logged and gives false.
     */
    private static boolean setProperty(Logger log) {
        try {
            log.out("ForceUseJreDllsFix: Set property...");
            VmOptionsManager vmo = VmOptionsManager.getInstanceUsingAppRoot();
            vmo.load();
            vmo.setBooleanProperty(PROPERTY_NAME, true);
            if (!vmo.store(true)) {
                return false;
            }
            log.out("ForceUseJreDllsFix: The property has been set");
            return true;
        } catch (Exception e) {
            log.out("ForceUseJreDllsFix: Exception occurred", e);
            return false;
        }
    }
}
