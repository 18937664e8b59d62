/*
 * Wraps the plist manager so that an Exception from any of the four overridden operations is
 * logged through the given logger instead of thrown. Errors that are not Exceptions still
 * propagate. Each override delegates straight to the superclass.
 */
package com.fenvetro.jnlp.settings;

import com.fenvetro.jnlp.utils.Logger;

import java.io.File;

/**
 * This class extends {@link InfoPlistManager} and adds fail safe support of the main popular methods.
 */
public class FailSafeInfoPlistManger extends InfoPlistManager {
    private final Logger logger;

    public FailSafeInfoPlistManger(Logger logger, File pathToInfoPlist, File pathToBackupFile) {
        super(pathToInfoPlist, pathToBackupFile);
        this.logger = logger;
    }

    @Override
    public void createManualBackup() {
        try {
            super.createManualBackup();
        } catch (Exception e) {
            logger.out("Exception occurred in FailSafeInfoPlistManger.createManualBackup()", e);
        }
    }

    @Override
    public void load() {
        try {
            // A failed load is only logged, so callers go on with whatever state the superclass
            // was left in.
            super.load();
        } catch (Exception e) {
            logger.out("Exception occurred in FailSafeInfoPlistManger.load()", e);
        }
    }

    @Override
    public void updateInstall4JProperties(boolean installationStap) {
        try {
            super.updateInstall4JProperties(installationStap);
        } catch (Exception e) {
            logger.out("Exception occurred in FailSafeInfoPlistManger.updateInstall4JProperties(boolean)", e);
        }
    }

    /**
     * Returns the superclass result on success and false when it throws, so callers cannot tell an
     * exception from a plain false result.
     */
    @Override
    public boolean store(boolean appendMode) {
        try {
            return super.store(appendMode);
        } catch (Exception e) {
            logger.out("Exception occurred in FailSafeInfoPlistManger.store(boolean)", e);
        }
        return false;
    }
}
