/*
 * Maps modules and resources to relative paths laid out as module, module version, resource name
 * and resource version, finds a stored resource file, and prunes old version directories. Both map
 * overloads build paths with normalized versions. getLatestLocalFile scans a resource's version
 * directories in VersionComparator order. cleanOldResources first prunes module-version
 * directories, then resource-version directories inside the ones that remain.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.settings.Module;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.VersionComparator;

import java.io.File;
import java.util.Set;

public class ExtensionResourceManager extends AbstractResourceFileManager {

    /**
     * <module>/<moduleVersion>/<name>/<resourceVersion>/<name>
     */
    public File map(final Module module,
                    final String name,
                    final String resourceVersion,
                    final String moduleVersion) {
        // Format index 3 (name) appears twice, as the directory and as the file inside it, so
        // module "m" and name "a.jar" yield m/<moduleVer>/a.jar/<resVer>/a.jar.
        return new File(
                module.getName(),
                String.format("%1$s%2$c%3$s%2$c%4$s%2$c%3$s",
                        normalizeVersion(moduleVersion),
                        File.separatorChar,
                        name,
                        normalizeVersion(resourceVersion)));
    }

    /**
     * <product>/<version>/<product>.jnlp
     */
    public File map(final JNLPDescriptor descriptor) {
        // Index 1 (the module) is used both as the top directory and as the file's base name.
        return new File(String.format(
                "%1$s%2$c%3$s%2$c%1$s.jnlp",
                descriptor.getModule(),
                File.separatorChar,
                normalizeVersion(descriptor.getVersion())));
    }

    public File getLatestLocalFile(final ResourceDescriptor descriptor) {
        // traverse directory structure up-wards to get proper parent directory
        File baseResourceDir = map(descriptor).getParentFile().getParentFile();
        if (!baseResourceDir.isDirectory()) {
            // Null means no local copy exists.
            return null;
        }

        File[] resourceVersionDirs = baseResourceDir.listFiles(DIR_FILTER);
        if (resourceVersionDirs == null) {
            return null;
        }

        VersionComparator.sort(resourceVersionDirs);
        // The first directory in sorted order that holds a file with the descriptor's name wins,
        // so versions without that file are skipped.
        for (File resourceVersionDir : resourceVersionDirs) {
            File candidateResourceFile = new File(resourceVersionDir, descriptor.getName());
            if (candidateResourceFile.isFile()) {
                return candidateResourceFile;
            }
        }
        return null;
    }

    public void cleanOldResources(final JNLPDescriptor moduleDescriptor, final Set<String> versionsToKeep) {
        Module module = moduleDescriptor.getModule();
        // SUIT module directories are never pruned.
        if (Module.SUIT == module) {
            return;
        }
        File[] moduleVersionDirs = new File(module.getName()).listFiles(DIR_FILTER);
        if (moduleVersionDirs == null) {
            return;
        }

        VersionComparator.sort(moduleVersionDirs);
        // The first two sorted entries are always kept, and so is any name in versionsToKeep; with
        // five directories, only indices 2 to 4 can be deleted.
        for (int i = 2; i < moduleVersionDirs.length; i++) {
            if (versionsToKeep.contains(moduleVersionDirs[i].getName())) {
                continue;
            }
            IOUtils.deleteDirectory(moduleVersionDirs[i]);
        }

        for (File moduleVersionDir : moduleVersionDirs) {
            // The array still lists directories deleted above, so this check skips them.
            if (!moduleVersionDir.exists()) {
                continue;
            }
            File[] resourceDirs = moduleVersionDir.listFiles(DIR_FILTER);
            if (resourceDirs == null) {
                continue;
            }
            for (File resourceDir : resourceDirs) {
                File[] resourceVersionDirs = resourceDir.listFiles(DIR_FILTER);

                VersionComparator.sort(resourceVersionDirs);
                // Unlike module versions, resource versions beyond the first two are deleted
                // without consulting versionsToKeep.
                for (int i = 2; i < resourceVersionDirs.length; i++) {
                    IOUtils.deleteDirectory(resourceVersionDirs[i]);
                }
            }
        }
    }
}
