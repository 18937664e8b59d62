package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.settings.Module;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.xml.sax.Attributes;

/**
 * Represents description of the JNLP extension. Encapsulates algorithm of distinguishing if it's extension for {@link com.fenvetro.jnlp.settings.Module modules} application
 * distributes.
 * <p/>
 * Extensions must define their names; relative urls are resolved against the parent descriptor codebase.
 */
public class ExtensionDescriptor {

    private final Module module;
    private final URL    extensionUrl;
    private final String version;

    public ExtensionDescriptor(String parentDescriptorCodebase, Attributes attributes) throws IllegalArgumentException {
        module = Module.map(attributes.getValue("name"));
        if (module == null) {
            throw new IllegalArgumentException(String.format(
                    "Can't create extension descriptor object for the JNLP extension. Reason: extension name is undefined. "
                            + "Extension url: %s",
                    attributes.getValue("href")));
        }
        extensionUrl = parseExtensionUrl(parentDescriptorCodebase, attributes.getValue("href"));

        version = attributes.getValue("version");
    }

    public Module getModule() {
        return module;
    }

    public URL getExtensionUrl() {
        return extensionUrl;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "extensionUrl=" + extensionUrl + ",module=" + module + ",version=" + version;
    }

    private URL parseExtensionUrl(String parentDescriptorCodebase,
                                  String extensionHref) throws IllegalArgumentException {
        // The following algorithm is used:
        // 1. Try to create absolute url from the given extension href and return it if succeed
        // 2. Assume that given extension href is relative to the parent descriptor codebase and try to create absolute url
        try {
            URI extensionUri = new URI(extensionHref);
            if (extensionUri.isAbsolute()) {
                return extensionUri.toURL();
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(
                    String.format("Can't create extension descriptor object for the extension with name %s. "
                            + "Reason: can't parse extension url (%s)", module, extensionHref), e);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(
                    String.format("Can't create extension descriptor object for the extension with name %s. "
                            + "Reason: can't parse extension url (%s)", module, extensionHref), e);
        }

        // We're alive only in case of non-absolute url, do some more work then.
        if (parentDescriptorCodebase == null) {
            throw new IllegalArgumentException(String.format("Can't create extension descriptor object for the extension with name %s. "
                    + "Reason: specified url is not absolute (%s) and codebase of the parent JNLP descriptor is undefined",
                    module, extensionHref));
        }
        String resultUrlCandidate = parentDescriptorCodebase;
        if (!parentDescriptorCodebase.endsWith("/") && !extensionHref.startsWith("/")) {
            resultUrlCandidate = resultUrlCandidate + "/";
        }
        resultUrlCandidate = resultUrlCandidate + extensionHref;
        try {
            URL result = new URL(resultUrlCandidate);
            return result;
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(String.format("Can't create extension descriptor object for the extension with name %s. "
                    + "Reason: specified url is not absolute (%s) and automatically constructed one is invalid (%s)",
                    module, extensionHref, resultUrlCandidate));
        }
    }
}
