/*
 * Places each resource under a per-module folder with one subfolder per normalized resource
 * version, and puts a JNLP file named after its module in the version folder. Lookups and cleanup
 * both list the version subfolders of the module folder and sort them with VersionComparator. The
 * latest-file lookup returns the first sorted folder that holds the named file. Cleanup keeps the
 * first two sorted folders and any excluded names.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.settings.Module;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.VersionComparator;

import java.io.File;
import java.util.Set;

/**
 * Manages location of resources on local disk with the following structure: /&lt;module&gt;/&lt;resource version&gt;/&lt;resource name&gt;
 */
public class TosResourceManager extends AbstractResourceFileManager {

    /**
     * moduleVersion is not used. Module "core", resource "a.jar" and version v give
     * core/./<normalized v>/a.jar.
     */
    public File map(Module module, String name, String resourceVersion, String moduleVersion) {
        return new File(
            module.getName(),
            String.format(".%1$c%2$s%1$c%3$s", File.separatorChar, normalizeVersion(resourceVersion), name));
    }

    /**
     * A descriptor of module "core" with version v maps to core/<normalized v>/core.jnlp. The
     * module's string form is used both as the folder and as the file name.
     */
    public File map(JNLPDescriptor descriptor) {
        return new File(
            String.format(
                "%1$s%2$c%3$s%2$c%1$s.jnlp",
                descriptor.getModule(),
                File.separatorChar,
                normalizeVersion(descriptor.getVersion())));
    }

    public File getLatestLocalFile(ResourceDescriptor rv) {
        // listFiles returns null when the module folder is missing or unreadable, and that case
        // yields null.
        File[] resourcesDir = new File(rv.getModule().getName()).listFiles(DIR_FILTER);
        if (resourcesDir == null) {
            return null;
        }
        VersionComparator.sort(resourcesDir);
        // Folders that lack the resource are skipped, so an incomplete newer version falls back to
        // the next folder in sorted order.
        for (File dir : resourcesDir) {
            File candidateResource = new File(dir, rv.getName());
            if (candidateResource.isFile()) {
                return candidateResource;
            }
        }
        return null;
    }

    public void cleanOldResources(JNLPDescriptor jnlpDescr, Set<String> excludeVersions) {
        File dir = new File(jnlpDescr.getModule().getName());
        File[] resourcesDir = dir.listFiles(DIR_FILTER);
        if (resourcesDir == null) {
            return;
        }
        VersionComparator.sort(resourcesDir);
        // the first two version directories after sorting are always kept
        for (int i = 2; i < resourcesDir.length; i++) {
            File f = resourcesDir[i];
            // Folder names are compared as-is against excludeVersions, so an excluded entry must
            // match the folder name exactly.
            if (!excludeVersions.contains(f.getName())) {
                IOUtils.deleteDirectory(f);
            }
        }
    }

}
