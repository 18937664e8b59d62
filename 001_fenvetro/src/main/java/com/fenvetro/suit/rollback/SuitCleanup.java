package com.fenvetro.suit.rollback;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.SanitizeUtil;

import java.io.File;

/**
 * Deletes the old SUIT directory and restarts the application.
 */
public class SuitCleanup {
    /**
     * Delay in ms before and between cleanup attempts.
     */
    public static final int WAIT_TIME = 250;
    /**
     * Try to cleanup 10 times with 250 ms intervals (max: 10 * 250 ms = 2.5 sec.)
     */
    public static final int TRY_COUNT = 10;

    private SuitCleanup() {
    }

    public static void main(String[] args) throws InterruptedException {
        String currSuitFilePath = args[0];
        String appRoot = args[1];
        System.setProperty("appRoot", appRoot);
        Thread.sleep(WAIT_TIME);
        SanitizeUtil.ensureSafeFilePath(currSuitFilePath, Platform.getInstance().getOsType(),
                PlatformAppInfo.getApplicationRoot().toPath().toString());
        for (int i = 0; i < TRY_COUNT && !IOUtils.deleteDirectory(new File(args[0])); i++) {
            Thread.sleep(WAIT_TIME);
        }
        Platform.getInstance().restartApplication();
    }
}
