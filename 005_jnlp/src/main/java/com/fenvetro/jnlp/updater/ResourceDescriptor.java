package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.settings.Module;
import com.fenvetro.jnlp.utils.Logger;

import java.net.URI;
import java.net.URISyntaxException;

import org.xml.sax.Attributes;

/**
 * Resource descriptor built from the attributes of a JNLP resource element.
 */
class ResourceDescriptor {

    private static final Logger log = Logger.getInstance();

    private final Module module;
    private final String path;
    private final String name;
    private final String version;
    private final String checksum;
    private final int size;
    private String moduleVersion;
    private String os;
    private String arch;
    private boolean nativeLib;
    private boolean main;
    // Note: this field references current state and may be changed.
    private volatile boolean extension;

    ResourceDescriptor(Module module, String codebase, Attributes attributes) {
        this.module = module;

        // path handling
        String path = attributes.getValue("href");
        if (codebase != null) {
            try {
                URI codebaseUri = new URI(codebase);
                if (codebaseUri.getPath() != null) {
                    path = codebaseUri.getPath();

                    if (!path.endsWith("/")) {
                        path += "/";
                    }
                    path += attributes.getValue("href");
                }
            } catch (URISyntaxException e) {
                // A malformed codebase is only logged, and the href alone becomes the path.
                log.out(String.format("Unexpected URISyntaxException occured during JNLP codebase processing (%s): %s",
                        codebase, e.getMessage()));
            }
        }
        this.path = path;

        // name
        int lastPathSeparatorIndex = path.lastIndexOf('/');
        // A path with no slash is used whole as the name.
        name = lastPathSeparatorIndex < 0 ? path : path.substring(lastPathSeparatorIndex + 1);

        // attributes
        version = attributes.getValue("version");
        checksum = attributes.getValue("md5");
        String mainAsString = attributes.getValue("main");
        // A missing value, or any value other than "true" in any case, means not main.
        main = "true".equalsIgnoreCase(mainAsString);
        String sizeAsString = attributes.getValue("size");
        // A missing size gives -1. A non-numeric size throws NumberFormatException out of the
        // constructor.
        size = sizeAsString == null ? -1 : Integer.parseInt(sizeAsString);
    }

    public boolean isExtension() {
        return extension;
    }

    public void setExtension(boolean extension) {
        this.extension = extension;
    }

    /** The version of module */
    public String getModuleVersion() {
        return moduleVersion;
    }

    public void setModuleVersion(String moduleVersion) {
        this.moduleVersion = moduleVersion;
    }

    public boolean isNativeLib() {
        return nativeLib;
    }

    public void setNativeLib(boolean nativeLib) {
        this.nativeLib = nativeLib;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getArch() {
        return arch;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    public Module getModule() {
        return module;
    }

    /**
     * Path of resource: the codebase path (if any) followed by the href attribute.
     *
     * @return path
     */
    public String getPath() {
        return path;
    }

    /**
     * Name of resource, i.e. the last segment of its path.
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Version of resource.
     *
     * @return version
     */
    public String getVersion() {
        return version;
    }

    /**
     * MD5 of resource.
     *
     * @return checksum
     */
    public String getChecksum() {
        return checksum;
    }

    /**
     * Size of resource, <tt>-1</tt> is returned if size is not specified.
     *
     * @return size or -1
     */
    public int getSize() {
        return size;
    }

    public boolean isMain() {
        return main;
    }

    @Override
    public String toString() {
        return "module=" + module +
            ",path=" + path +
            ",name=" + name +
            ",version=" + version +
            ",checksum=" + checksum +
            ",size=" + size +
            ",moduleVersion=" + moduleVersion +
            ",os=" + os +
            ",arch=" + arch +
            ",nativeLib=" + nativeLib +
            ",extension=" + extension;
    }
}
