/*
 * Handles the file side of a settings store and leaves parsing and writing to subclasses through
 * load(InputStream), store(OutputStream) and the property accessors. Reads and writes are gated by
 * checkChanges, which combines an in-memory changed flag with the file's modification time
 * recorded after each load or store. Before reading or safe writing, checkFileExist restores a
 * missing file from backup or creates it empty, depending on two flags. Safe stores write to a
 * temporary file and pass it, the target and the backup file to a rename step.
 */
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
 * Settings file controller
 */
public abstract class SettingsManager {
	private static final Logger log = Logger.getInstance();

	private File file;
	private File backupFile;

	protected SettingsManager() {}

	protected SettingsManager(File file) {
		this();
		setFile(file);
	}

	protected SettingsManager(String file) {
		this(new File(file));
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
		// Setting a file also resets the backup file to the default derived from it, so
		// setBackupFile takes effect only if called afterwards.
		backupFile = IOUtils.getDefaultBackupFile(this.file);
	}

	public File getBackupFile() {
		return backupFile;
	}

	public void setBackupFile(File backupFile) {
		this.backupFile = backupFile;
	}


	private boolean recoverFromBackup = true;

	public boolean isRecoverFromBackup() {
		return recoverFromBackup;
	}

	public void setRecoverFromBackup(boolean recoverFromBackup) {
		this.recoverFromBackup = recoverFromBackup;
	}


	private boolean createNew = true;

	public boolean isCreateNew() {
		return createNew;
	}

	public void setCreateNew(boolean createNew) {
		this.createNew = createNew;
	}


	private boolean storeSafely = true;

	public boolean isStoreSafely() {
		return storeSafely;
	}

	public void setStoreSafely(boolean storeSafely) {
		this.storeSafely = storeSafely;
	}


	private boolean useLastModified = true;

	public boolean isUseLastModified() {
		return useLastModified;
	}

	public void setUseLastModified(boolean useLastModified) {
		this.useLastModified = useLastModified;
	}


	/**
	 * -1 means not read yet; clear() puts it back, so with useLastModified on, the next
	 * checkChanges sees a difference.
	 */
	private long lastModified = -1;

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
		changed = false;
	}

	protected void checkFileExist() throws IOException {
		if (!file.isFile()) {
			// Recovery from backup is tried first; the file is created empty only if recovery is
			// off or fails, and IOException follows when creation is disabled or fails.
			if (isRecoverFromBackup() && IOUtils.safeCopyFile(backupFile, file)) {
				log.out("File " + file.getAbsolutePath() + " recovered from backup");
			} else if (!isCreateNew() || !file.createNewFile()) {
				throw new IOException("File not found - " + file.getAbsolutePath());
			} else {
				log.out("New file " + file.getAbsolutePath() + " created");
			}
		}
	}


	/**
	 * Reads the file with settings only if this file was changed.
	 */
	public void load() throws IOException {
		load(false);
	}

	/**
	 * Read the file with settings.
	 * @param force if true, file will read even if there are no changes in it
	 */
	public void load(boolean force) throws IOException {
		checkFileExist();
		// The existence check runs even when nothing is read; with force false and no change, the
		// in-memory state is kept and the file is not opened.
		if (!force && !checkChanges())
			return;
		FileInputStream r = new FileInputStream(getFile());
		try {
			load(r);
			// The time is recorded only after load(r) returns, so an exception skips it.
			resetLastModified();
		} finally {
			r.close();
		}
	}

	/**
	 * Forces reload settings file at the next load() call.
	 * Sets changed status to false.
	 */
	public void clear() {
		changed = false;
		lastModified = -1;
	}

	public abstract void load(InputStream input) throws IOException;


	/**
	 * Store settings in the file and check if the file was changed.
	 * @param force if true, file will store even if there are no changes in it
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
			// On failure the temporary file is deleted and the changed status and time stay as
			// they were, so a later store without force still finds changes.
			res = IOUtils.safeRenameFile(file, backupFile, ftmp);
			if (!res)
				IOUtils.deleteFile(ftmp);
		} else {
			// Writes straight over the file, with no existence check and no backup.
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


	public boolean checkChanges() {
		// Example: after clear() sets lastModified to -1, or another process rewrites the file,
		// the times differ and this returns true even without a setter call.
		return (isChanged() || (isUseLastModified() && lastModified != file.lastModified()));
	}


	public abstract String getProperty(String name);


	public String getProperty(String name, String defaultValue) {
		String value = getProperty(name);
		return (value != null ? value : defaultValue);
	}


	public abstract void setProperty(String name, String value);


	public boolean updateProperty(String property, String value) {
		try {
			// Outside edits are picked up only when checkChanges reports them. store(false)
			// returns true without writing if the value was unchanged. Any exception, including
			// IllegalArgumentException from a subclass setter, is logged and reported as false.
			load(false);
			setProperty(property, value);
			return store(false);
		} catch (Exception e) {
			log.out(e);
			return false;
		}
	}
}
