package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.settings.UIModule;

import java.io.File;
import java.util.Set;

public interface ResourceFileManager {
    /**
     * Matches provided resourceDescriptor to local file path relative to application's home
     *
     * @param resourceDescriptor provided resourceDescriptor
     * @return corresponding file path
     */
    File map(ResourceDescriptor resourceDescriptor);

    /**
     * Matches provided module, resourceName, resourceVersion, descriptorVersion to local file path relative to application's home
     *
     * @param module            module of the resource
     * @param resourceName      name of the resource
     * @param resourceVersion   version of the resource
     * @param descriptorVersion version of the module descriptor
     * @return corresponding file path
     */
    File map(UIModule module, String resourceName, String resourceVersion, String descriptorVersion);

    /**
     * Matches provided jnlpDescriptor to local file path relative to application's home
     *
     * @param jnlpDescriptor provided jnlpDescriptor
     * @return corresponding file path
     */
    File map(JNLPDescriptor jnlpDescriptor);

    /**
     * Returns the latest available version of a resource
     *
     * @param resourceDescriptor provided resourceDescriptor
     * @return the latest available version of a resource
     */
    String getLatestLocalVersion(ResourceDescriptor resourceDescriptor);

    /**
     * Returns the latest available local file of a resource
     *
     * @param resourceDescriptor provided resourceDescriptor
     * @return the latest available local file of a resource
     */
    File getLatestLocalFile(ResourceDescriptor resourceDescriptor);

    /**
     * Cleans all files related to old versions of resources
     *
     * @param moduleDescriptor                JNLPDescriptor of current module version
     * @param descriptorVersionsWithBackupSet set of JNLPDescriptor versions, which are needed to be backed up
     */
    void cleanOldResources(JNLPDescriptor moduleDescriptor, Set<String> descriptorVersionsWithBackupSet);
}
