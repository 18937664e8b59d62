package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.settings.UIModule;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.xml.sax.Attributes;

/**
 * The <code>ExtensionDescriptor</code> encapsulates information defined for the JNLP extensions in the target
 * JNLP descriptor file. The benefit is that it allows to process only entities/elements heeded for us
 * here and leaves out all other features listed as <code>&lt;extension&gt;</code> items, e.g. it includes
 * url of the dedicated extension JNLP file, but doesn't include listing of its JAR's and natives.
 *
 * @see JNLPDescriptor
 */
public class ExtensionDescriptor {

    private final UIModule module;
    private final URL extensionUrl;
    private final String version;

    /**
     * Creates new descriptor object for the extension configured in the JNLP descriptor element
     * <code>&lt;extension&gt;</code> with the given attributes.
     * <p>
     * Specified 'codebase' argument corresponds to the jnlp file where given <code>&lt;extension&gt;</code> entity
     * is defined, is used to find out extension URL if it is not absolute.
     *
     * @param codebase  the server URL for the codebase of the current JNLP file
     * @param atts      the attributes of the <code>&lt;extension&gt;</code> element
     * @throws IllegalArgumentException if extension name is not specified in the <code>atts</code> (is <code>null</code>)
     *                                  or extension URL can't be created based on the given data
     */
    public ExtensionDescriptor(String codebase, Attributes atts) throws IllegalArgumentException {
        module = UIModule.map(atts.getValue("name"));
        if (module == null) {
            throw new IllegalArgumentException(
                String.format("Can't create extension descriptor object for the JNLP extension. Reason: extension "
                            + "name is undefined. Extension url: %s", atts.getValue("href")));
        }
        extensionUrl = parseExtensionUrl(codebase, atts.getValue("href"));
        version = atts.getValue("version");
    }

    /**
     * Exposes the extension name/module/
     *
     * @return  extension name
     */
    public UIModule getModule() {
        return module;
    }

    /**
     * Returns the url to fetch the dedicated JNLP descriptor file for the current extension.
     *
     * @return url to fetch the dedicated JNLP descriptor file for the current extension
     */
    public URL getExtensionUrl() {
        return extensionUrl;
    }

    /**
     * Provides the extension version. It may be <code>null</code>.
     *
     * @return  extension version
     */
    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "extensionUrl=" + extensionUrl + ",module=" + module + ",version=" + version;
    }

    private URL parseExtensionUrl(String codebase, String href) throws IllegalArgumentException {
        // Try to treat given href as an absolute url ...
        try {
            URI uri = new URI(href);
            if (uri.isAbsolute()) {
                return uri.toURL();
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(
                String.format("Can't create extension descriptor object for the extension with name %s. Reason: "
                        + "can't parse extension url (%s)", module, href), e);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(
                String.format("Can't create extension descriptor object for the extension with name %s. Reason: "
                    + "can't parse extension url (%s)", module, href), e);
        }

        // ... otherwise resolve it against the codebase of the parent descriptor
        if (codebase == null) {
            throw new IllegalArgumentException(
                String.format("Can't create extension descriptor object for the extension with name %s. Reason: "
                    + "specified url is not absolute (%s) and codebase of the parent JNLP descriptor is undefined",
                    module, href));
        }

        String value = codebase;
        if (!codebase.endsWith("/") && !href.startsWith("/")) {
            value += "/";
        }
        value = value + href;

        try {
            return new URL(value);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(
                String.format("Can't create extension descriptor object for the extension with name %s. Reason: "
                    + "specified url is not absolute (%s) and automatically constructed one is invalid (%s)",
                    module, href, value));
        }
    }
}
