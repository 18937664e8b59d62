/*
 * Maps module resources and JNLP files to paths under a directory named after the module, relative
 * to the working directory, with one subdirectory per normalized version. It also finds and prunes
 * those version directories, in the order set by VersionComparator.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.settings.Module;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.VersionComparator;

import java.io.File;
import java.util.Set;

/**
 * This class maps files from module dir to local fs:
 * inner-app path is {@code [module-name]/[module-version(normalized)]/[resource-name]}, e.g.:
 * <pre>
 * runto:
 *   runto_Main:
 *     0000.0000.0000:
 *       runto_Main.jar
 *       runto_Main.jar.pack.gz
 *   runto_TradeRoot:
 *     0000.0000.0000:
 *       gson-1.7.1.jar
 *       TradeRoot.jar
 * </pre>
 */
public class TosResourceManager extends AbstractResourceFileManager {

	@Override
	public File map(Module module, String name, String resourceVersion, String moduleVersion) {
		// The child path is ./<normalized resource version>/<name>, so the result keeps a "."
		// segment, for example runto_Main/./<version>/runto_Main.jar.
		return new File(
				module.getName(),
				String.format(".%1$c%2$s%1$c%3$s", File.separatorChar, normalizeVersion(resourceVersion), name));
	}

	@Override
	public File map(JNLPDescriptor descriptor) {
		// The module is formatted twice with %s, once as the top directory and once as the file
		// name before .jnlp.
		return new File(String.format("%1$s%2$c%3$s%2$c%1$s.jnlp",
				descriptor.getModule(), File.separatorChar, normalizeVersion(descriptor.getVersion())));
	}

	@Override
	public File getLatestLocalFile(ResourceDescriptor descriptor) {
		File[] versionDirs = new File(descriptor.getModule().getName()).listFiles(DIR_FILTER);
		// listFiles returns null when the module directory is missing or unreadable, which is
		// treated as having no local copy.
		if (versionDirs == null)
			return null;
		VersionComparator.sort(versionDirs);
		// The first version directory in sorted order that holds the named file is returned.
		for (File versionDir : versionDirs) {
			File candidateResource = new File(versionDir, descriptor.getName());
			if (candidateResource.isFile())
				return candidateResource;
		}
		return null;
	}

	@Override
	public void cleanOldResources(JNLPDescriptor moduleDescriptor, Set<String> versionsToKeep) {
		File[] versionDirs = new File(moduleDescriptor.getModule().getName()).listFiles(DIR_FILTER);
		if (versionDirs == null)
			return;
		VersionComparator.sort(versionDirs);
		// The first two directories in sorted order are always kept. The rest are deleted unless
		// their name is in versionsToKeep, so with two or fewer directories nothing is removed.
		for (int i = 2; i < versionDirs.length; i++) {
			File versionDir = versionDirs[i];
			if (!versionsToKeep.contains(versionDir.getName()))
				IOUtils.deleteDirectory(versionDir);
		}
	}

}
