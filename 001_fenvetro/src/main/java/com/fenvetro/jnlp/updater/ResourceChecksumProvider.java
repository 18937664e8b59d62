/*
 * Supplies checksums for resource files, preferring the value listed in the JNLP descriptor for
 * the resource's version and computing a digest of the file contents only when none is listed. The
 * version is taken from the name of the resource's parent folder and mapped to a JNLP file by the
 * supplied function. Parsed descriptors are cached by that JNLP file's path so several resources
 * of one version share one parse.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class ResourceChecksumProvider {

    private final UIModule module;
    private final Function<String, File> jnlpFileSupplier;
    private final Map<String, JNLPDescriptor> cache = new HashMap<>();

    public ResourceChecksumProvider(UIModule module, Function<String, File> jnlpFileSupplier) {
        this.module = module;
        this.jnlpFileSupplier = jnlpFileSupplier;
    }

    public String getChecksum(File resource) {
        // Missing paths and non-regular files return null without touching the cache.
        if (resource == null || !resource.isFile())
            return null;

        String result = getChecksumFromDescriptor(resource);
        if (result == null) {
            try {
                // If computing the digest fails, the error is logged and null is returned.
                return Utils.createDigest(resource);
            } catch (IOException e) {
                Logger.getInstance().out(String.format(
                        "Failed to get checksum for resource (%s). Reason: %s",
                        resource.getAbsolutePath(),
                        e.getMessage()
                ));
            }
        }
        return result;
    }

    private String getChecksumFromDescriptor(File resource) {
        // Expects a version/name layout: a resource at 1.2.3/app.jar looks up the descriptor for
        // version 1.2.3.
        File versionFolder = resource.getParentFile();
        if (versionFolder == null)
            return null;

        String version = versionFolder.getName();
        File jnlpFile = jnlpFileSupplier.apply(version);
        // A descriptor that fails to load yields null, which computeIfAbsent does not store, so it
        // is parsed again on the next call.
        JNLPDescriptor moduleDescriptor = cache.computeIfAbsent(
                jnlpFile.getPath(),
                path -> getJnlpDescriptor(resource, jnlpFile)
        );
        if (moduleDescriptor != null) {
            for (ResourceDescriptor resourceDescriptor : moduleDescriptor.getResources()) {
                // Matches by bare file name only, and the first matching entry wins.
                if (resourceDescriptor.getName().equals(resource.getName()))
                    return resourceDescriptor.getChecksum();
            }
        }

        return null;
    }

    @Nullable
    private JNLPDescriptor getJnlpDescriptor(File resource, File jnlpFile) {
        try {
            return new JNLPDescriptor(module, jnlpFile);
        } catch (Exception e) {
            Logger.getInstance().out(String.format(
                    "Failed to get descriptor for resource (%s). Reason: %s",
                    resource.getAbsolutePath(),
                    e.getMessage()
            ));
        }
        return null;
    }
}
