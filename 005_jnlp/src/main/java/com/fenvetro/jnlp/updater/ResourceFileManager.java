/*
 * Declares how modules, resources and JNLP descriptors map to local files, how the newest local
 * copy of a resource is found, and how outdated resource versions are removed.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.settings.Module;

import java.io.File;
import java.util.Set;

/**
 * Manages location of resources on local disk.
 */
public interface ResourceFileManager {

    File map(ResourceDescriptor rv);

    File map(Module module, String name, String resourceVersion, String moduleVersion);

    File map(JNLPDescriptor jnlp);

    String getLatestLocalVersion(ResourceDescriptor rv);

    File getLatestLocalFile(ResourceDescriptor rv);

    void cleanOldResources(JNLPDescriptor jnlpDescr, Set<String> excludeVersions);

}
