package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.VersionComparator;

import java.io.File;
import java.util.Set;

/**
 * The <code>ExtensionResourceManager</code> is able to provide correct mapping <code>&lt;module, file name, file version&gt;</code>
 * to local file.
 * <p>
 * Resources are mapped in the following format:
 * <code>${moduleName}/${moduleVersion}/${resourceName}/${resourceVersion}/${resourceName}</code>.
 * Here:
 * <ul>
 *     <li><code>${moduleName}</code> - name of the module for which given resource is required;</li>
 *     <li><code>${moduleVersion}</code> - normalized version of the module for which given resource is required;</li>
 *     <li><code>${resourceName}</code> - name of the resource that is being mapped;</li>
 *     <li><code>${resourceVersion}</code> - normalized version of the resource that is being mapped.</li>
 * </ul>
 * Module descriptors are mapped as <code>${module}/${moduleVersion}/${module}.jnlp</code>.
 * <p>
 * Since resource version might differ from module version, {@link ExtensionResourceManager#getLatestLocalFile(ResourceDescriptor)}
 * traverses all version dirs of the resource and returns the first existing file after sorting them by version.
 *
 * @see AbstractResourceFileManager
 */
public class ExtensionResourceManager extends AbstractResourceFileManager {

    @Override
    public File map(UIModule module, String name, String resourceVersion, String moduleVersion) {
        return new File(
                module.getName(),
                String.format("%1$s%2$c%3$s%2$c%4$s%2$c%3$s",
                        normalizeVersion(moduleVersion), File.separatorChar, name,
                        normalizeVersion(resourceVersion)));
    }

    @Override
    public File map(JNLPDescriptor descriptor) {
        return new File(
                String.format("%1$s%2$c%3$s%2$c%1$s.jnlp",
                        descriptor.getModule(), File.separatorChar, normalizeVersion(descriptor.getVersion())));
    }

    @Override
    public File getLatestLocalFile(ResourceDescriptor descriptor) {
        File baseResourceDir = map(descriptor).getParentFile().getParentFile();
        if (!baseResourceDir.isDirectory()) {
            return null;
        }

        File[] resourceVersionDirs = baseResourceDir.listFiles(DIR_FILTER);
        if (resourceVersionDirs == null) {
            return null;
        }
        VersionComparator.sort(resourceVersionDirs);
        for (File resourceVersionDir : resourceVersionDirs) {
            File candidateResourceFile = new File(resourceVersionDir, descriptor.getName());
            if (candidateResourceFile.isFile()) {
                return candidateResourceFile;
            }
        }
        return null;
    }

    @Override
    public void cleanOldResources(JNLPDescriptor moduleDescriptor, Set<String> versionsToKeep) {
        UIModule module = moduleDescriptor.getModule();
        if (UIModule.SUIT == module) {
            return;
        }

        // Keep only the two latest versions of the module plus the versions listed in versionsToKeep
        File[] moduleVersionDirs = new File(module.getName()).listFiles(DIR_FILTER);
        if (moduleVersionDirs == null) {
            return;
        }
        VersionComparator.sort(moduleVersionDirs);
        for (int i = 2; i < moduleVersionDirs.length; i++) {
            if (!versionsToKeep.contains(moduleVersionDirs[i].getName())) {
                IOUtils.deleteDirectory(moduleVersionDirs[i]);
            }
        }

        // Under each remaining module version folder keep only the two latest versions of every resource
        for (File moduleVersionDir : moduleVersionDirs) {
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
                for (int i = 2; i < resourceVersionDirs.length; i++) {
                    IOUtils.deleteDirectory(resourceVersionDirs[i]);
                }
            }
        }
    }
}
