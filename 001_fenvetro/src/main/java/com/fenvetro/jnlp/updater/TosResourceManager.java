/*
 * Maps module resources and JNLP descriptors to files in a module/version folder layout relative
 * to the working directory, finds a local copy of a resource across version folders, and deletes
 * old version folders. Both map methods accept only versions made of digits and dots or ending in
 * SNAPSHOT, and pass the built path with the application root to SanitizeUtil before returning it.
 * Version folders are sorted with VersionComparator and walked in that order both when searching
 * and when cleaning.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.SanitizeUtil;
import com.fenvetro.jnlp.utils.VersionComparator;
import com.fenvetro.updaterbase.OldVersionJarFinder;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class TosResourceManager extends AbstractResourceFileManager {
    private static final Logger log = Logger.getInstance();
    /**
     * Number of leading version folders, in sorted order, that cleanup never deletes.
     */
    private static final int CLEANUP_STARTING_INDEX = 2;
    private static final int OVERRIDES_CLEANUP_STARTING_INDEX = 4;
    /**
     * Per-module override of that count; modules absent here use CLEANUP_STARTING_INDEX.
     */
    private static final Map<UIModule, Integer> CLEANUP_OVERRIDES = new EnumMap<>(UIModule.class);

    static {
        CLEANUP_OVERRIDES.put(UIModule.USERGUI, OVERRIDES_CLEANUP_STARTING_INDEX);
        CLEANUP_OVERRIDES.put(UIModule.ADMINGUI, OVERRIDES_CLEANUP_STARTING_INDEX);
    }

    @Override
    public File map(UIModule module, String name, String resourceVersion, String moduleVersion) {
        // Accepts values such as 1.2.3 or 1.2-SNAPSHOT; letters, slashes or other characters are
        // rejected before any path is built.
        if (!resourceVersion.matches("[0-9.]+") && !resourceVersion.matches("[0-9.-]+SNAPSHOT"))
            throw new IllegalArgumentException("Invalid Version Format - " + resourceVersion + ", Invalid Characters found");

        // guard against path traversal out of the application root
        final String fileName = String.format(
                ".%1$c%2$s%1$c%3$s", File.separatorChar, normalizeVersion(resourceVersion), name);

        SanitizeUtil.ensureSafeFilePath(new File(fileName).getAbsolutePath(), PlatformAppInfo.getApplicationRoot().toPath().toString());

        // The result is module/./version/name, relative to the working directory.
        return new File(module.getName(), fileName);
    }

    @Override
    public File map(JNLPDescriptor descriptor) {
        if (!descriptor.getVersion().matches("[0-9.]+") && !descriptor.getVersion().matches("[0-9.-]+SNAPSHOT"))
            throw new IllegalArgumentException("Invalid Version Format - " + descriptor.getVersion() +", Invalid Characters found");

        // Argument 1 is the module and argument 3 the normalized version, giving
        // module/version/module.jnlp.
        final String fileName = String.format(
                "%1$s%2$c%3$s%2$c%1$s.jnlp", descriptor.getModule(), File.separatorChar, normalizeVersion(descriptor.getVersion()));
        SanitizeUtil.ensureSafeFilePath(new File(fileName).getAbsolutePath(), PlatformAppInfo.getApplicationRoot().toPath().toString());

        return new File(fileName);
    }

    /**
     * Searches for the latest old version file if it's not present in the current version's directory
     *
     * @param descriptor - the descriptor of the file, which should be found
     * @return A resource file of the latest version available on the filesystem
     */
    @Override
    public File getLatestLocalFile(ResourceDescriptor descriptor) {
        final File moduleRootFolder = new File(descriptor.getModule().getName());
        final File[] versionDirs = moduleRootFolder.listFiles(DIR_FILTER);
        // listFiles returns null when the module folder is missing or cannot be read, which here
        // means no local copy.
        if (versionDirs == null)
            return null;

        VersionComparator.sort(versionDirs);
        for (File versionDir : versionDirs) {
            final String name = descriptor.getName();
            File candidateResource = new File(versionDir, name);
            // A file with the same name in this version folder is returned at once.
            if (candidateResource.isFile())
                return candidateResource;

            String oldVersion = versionDir.getName();
            String newVersion = descriptor.getVersion();
            // The requested version's own folder gets no further search; for any other folder
            // OldVersionJarFinder searches from the module root with both versions, and an I/O
            // error only skips that folder.
            if (!Objects.equals(oldVersion, newVersion)) {
                try {
                    candidateResource = new OldVersionJarFinder(log::out).find(
                            moduleRootFolder, descriptor.getName(), newVersion, oldVersion);
                } catch (IOException e) {
                    log.out("Exception occurred while finding old version file", e);
                    continue;
                }
                if (candidateResource != null && candidateResource.isFile())
                    return candidateResource;
            }
        }
        return null;
    }

    @Override
    public void cleanOldResources(JNLPDescriptor moduleDescriptor, Set<String> versionsToKeep) {
        UIModule module = moduleDescriptor.getModule();
        final File[] versionDirs = new File(module.getName()).listFiles(DIR_FILTER);
        if (versionDirs == null)
            return;

        VersionComparator.sort(versionDirs);
        // With sorted folders a, b, c, d, e and the default of 2, only c, d and e can be deleted,
        // and only if their names are not in versionsToKeep.
        int cleanupStartingIndex = CLEANUP_OVERRIDES.getOrDefault(module, CLEANUP_STARTING_INDEX);

        for (int i = cleanupStartingIndex; i < versionDirs.length; i++) {
            File versionDir = versionDirs[i];
            // versionsToKeep is compared with the raw folder names, not normalized versions.
            if (!versionsToKeep.contains(versionDir.getName()))
                IOUtils.deleteDirectory(versionDir);
        }
    }
}
