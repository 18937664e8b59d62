/*
 * Shared helpers for resource file managers that map a resource descriptor to a local file and
 * read versions from directory names.
 */
package com.fenvetro.jnlp.updater;

import java.io.File;
import java.io.FileFilter;

/**
 * This class contains common and convenient methods for the resource manager implementations.
 */
public abstract class AbstractResourceFileManager implements ResourceFileManager {
    protected static final FileFilter DIR_FILTER = new FileFilter() {
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    public File map(ResourceDescriptor descriptor) {
        return map(descriptor.getModule(), descriptor.getName(), descriptor.getVersion(), descriptor.getModuleVersion());
    }

    protected static String normalizeVersion(String version) {
        return version == null ? "unversioned" : version;
    }

    /**
     * The version is the name of the latest file's parent directory, so files sit under one
     * directory per version; null when no local file exists.
     */
    public String getLatestLocalVersion(ResourceDescriptor descriptor) {
        File latestFile = getLatestLocalFile(descriptor);
        return latestFile == null ? null : latestFile.getParentFile().getName();
    }
}
