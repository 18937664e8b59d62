package com.fenvetro.suit.rollback;

import com.fenvetro.jnlp.platform.Platform;

/**
 * Standalone entry point that rolls back the JRE and install4j update.
 */
public class InstallationRollback {

    private InstallationRollback() {
    }

    public static void main(String... args) {
        Platform.getInstance().performRollbackJreAndInstall4JUpdate();
    }
}
