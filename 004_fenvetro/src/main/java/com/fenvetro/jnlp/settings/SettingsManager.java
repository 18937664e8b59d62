package com.fenvetro.jnlp.settings;

import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base settings manager class.
 *
 */
public abstract class SettingsManager {
    private static final Logger log = Logger.getInstance();
    private File file;
    private File backupFile;    

    protected SettingsManager() {
    }

    protected SettingsManager(File file) {
        this();
        setFile(file);
    }

    protected SettingsManager(String file) {
        this(new File(file));
    }

    // === bean-like methods ===	

    /**
     * Returns the file for settings data.
     *	 
     */
    public File getFile() {
        return file;
    }

    /**
     * Sets the file for settings data and the default backup file
     * for recovery (see {@link #setRecoverFromBackup(boolean)}).
     *
     */
    public void setFile(File file) {
        this.file = file;
        this.backupFile = IOUtils.getDefaultBackupFile(this.file);
    }

    /**
     * Recovery file for settings data (if recovery is enabled, see {@link #setRecoverFromBackup(boolean)}).
     */
    public File getBackupFile() {
        return backupFile;
    }

    public void setBackupFile(File backupFile) {
        this.backupFile = backupFile;
    }

    /**
     * Creates  manual recovery file for setting data.
     *
     * @throws IOException if error occurred
     */
    public void createManualBackup() throws IOException {
        IOUtils.copyFile(file, IOUtils.getManualBackupFile(file));
    }

    public void revertFromManualBackup() throws IOException {
        IOUtils.copyFile(IOUtils.getManualBackupFile(file), file);
    }    
    
    private boolean recoverFromBackup = true;

    /**
     * Returns true if automatic recovery is enabled.
     *
     */
    public boolean isRecoverFromBackup() {
        return recoverFromBackup;
    }

    public void setRecoverFromBackup(boolean recoverFromBackup) {
        this.recoverFromBackup = recoverFromBackup;
    }

    private boolean createNew = true;

    /**
     * Returns true if file should be created ({@link File#createNewFile()}) for non-existence files.
     *
     */
    public boolean isCreateNew() {
        return createNew;
    }

    public void setCreateNew(boolean createNew) {
        this.createNew = createNew;
    }

    private boolean storeSafely = true;

    /**
     * Returns true if file should be stored safely
     * (through a temporary file and a backup).
     * Used in store routines.
     *
     */
    public boolean isStoreSafely() {
        return storeSafely;
    }

    public void setStoreSafely(boolean storeSafely) {
        this.storeSafely = storeSafely;
    }

    private boolean useLastModified = true;

    /**
     * Returns true if {@link File#lastModified()} is in use.
     *
     */
    public boolean isUseLastModified() {
        return useLastModified;
    }

    public void setUseLastModified(boolean useLastModified) {
        this.useLastModified = useLastModified;
    }

    private long lastModified = -1;

    /**
     * Returns last modified time of file (see {@link File#lastModified()}).
     * If {@link #useLastModified} option is enabled file modification leads to reloading.
     */
    public long getLastModified() {
        return lastModified;
    }

    protected void resetLastModified() {
        lastModified = getFile().lastModified();
    }

    private boolean changed = false;

    public boolean isChanged() {
        return changed;
    }

    protected void setChanged(boolean changed) {
        this.changed = changed;
    }

    protected void resetChangedStatus() {
        this.changed = false;
    }

    // ========= public routes  

    protected void checkFileExist() throws IOException {
        if (!file.isFile()) {
            if (isRecoverFromBackup() && IOUtils.safeCopyFile(backupFile, file))
                log.out("File " + file.getAbsolutePath() + " recovered from backup");
            else if (isCreateNew() && file.createNewFile()) {
                log.out("New file " + file.getAbsolutePath() + " created");
            } else
                throw new IOException("File not found - " + file.getAbsolutePath());
        }
    }

    /**
     * Loads settings from file (if modified) and stores last modified time.
     *
     * @throws IOException
     */
    public void load() throws IOException {
        load(false);
    }

    /**
     * Loads settings from file and stores last modified time. If <code>force</code> parameter
     * is false load will be called only if file is modified.
     */
    public void load(boolean force) throws IOException {
        checkFileExist();
        if (!force && !checkChanges())
            return;
        FileInputStream r = new FileInputStream(getFile());
        try {
            load(r);
            resetLastModified();
        } finally {
            r.close();
        }
    }

    /**
     * Clears all data. Reset all flags.
     */
    public void clear() {
        changed = false;
        lastModified = -1;
    }

    public abstract void load(InputStream input) throws IOException;

    /**
     * Stores settings to file (if modified after last load) and stores last modified time.
     *
     */
    public boolean store(boolean force) throws IOException {
        if (!force && !checkChanges())
            return true;
        boolean res;
        if (isStoreSafely()) {
            checkFileExist();
            File ftmp = IOUtils.createTmpFile(file);
            FileOutputStream fw = new FileOutputStream(ftmp);
            try {
                store(fw);
            } finally {
                fw.close();
            }
            res = IOUtils.safeRenameFile(file, backupFile, ftmp);
            if (!res) {
                // delete orphaned temp file
                IOUtils.deleteFile(ftmp);
            }
        } else {
            // direct store
            FileOutputStream fw = new FileOutputStream(getFile());
            try {
                store(fw);
            } finally {
                fw.close();
            }
            res = true;
        }
        if (res) {
            resetLastModified();
            resetChangedStatus();
        }
        return res;
    }

    public abstract void store(OutputStream output) throws IOException;

    // ========= property methods

    /**
     * Checks whether settings or the settings file are modified
     * and need to be reloaded or stored.
     * */
    public boolean checkChanges() {
        return isChanged() || (isUseLastModified() && lastModified != file.lastModified());
    }

    /**
     * Gets value of property.
     *
     * @param name name of property
     * @return value of property or null
     */
    public abstract String getProperty(String name);

    /**
     * Gets value of property or default value
     * if property are not found.
     *
     * @param name         name of property
     * @param defaultValue default value
     * @return value of property or default value if property values is null
     */
    public String getProperty(String name, String defaultValue) {
        String value = getProperty(name);
        return value != null ? value : defaultValue;
    }

    /**
     * Sets property. Modifies settings.
     */
    public abstract void setProperty(String property, String value);

    /**
     * Update property with loading settings and storing.
     *
     * @return false if errors occurred for load, update or store settings.
     * @see #setProperty(String, String)
     */
    public boolean updateProperty(String property, String value) {
        try {
            load(false);
            setProperty(property, value);
            return store(false);
        } catch (Exception e) {
            log.out(e);
            return false;
        }
    }
}
