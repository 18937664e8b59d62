/*
 * Holds one resource entry read from the XML attributes of a descriptor element. The constructor
 * builds the resource path from the codebase and href, derives the file name, and reads the
 * version, md5 checksum, size, main flag and platform filters. Platform fields and the
 * native-library, extension and module-version flags can be changed afterwards through setters;
 * the rest are fixed at construction.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.utils.Logger;

import java.net.URI;
import java.net.URISyntaxException;

import org.xml.sax.Attributes;

public class ResourceDescriptor {
    private static final Logger log = Logger.getInstance();

    private final UIModule module;
    private final String path;
    private final String name;
    private final String version;
    private final String checksum;
    private final int size;

    private String moduleVersion;
    private String os;
    private String arch;
    private String osBitness;
    private String jreBitness;

    private boolean nativeLib;
    private boolean main;
    /**
     * volatile makes a setExtension call on one thread visible to later isExtension reads on other
     * threads without locking.
     */
    private volatile boolean extension;

    public ResourceDescriptor(UIModule module, String codebase, Attributes attributes) {
        this.module = module;

        // When the codebase parses as a URI with a path, the path becomes that URI path joined to
        // href. A slash is added only when the codebase does not end with one and href does not
        // start with one. Example: codebase app/libs and href a.jar give app/libs/a.jar, as does
        // codebase app/libs/. A codebase that fails to parse is logged and the raw href is kept.
        String path = attributes.getValue("href");
        if (codebase != null) {
            try {
                URI codebaseUri = new URI(codebase);
                // getPath is null for an opaque URI, and then href stays the path.
                if (codebaseUri.getPath() != null) {
                    path = codebaseUri.getPath();
                    if (!(codebase.endsWith("/") || (attributes.getValue("href") != null && attributes.getValue("href").startsWith("/"))))
                        path += "/";
                    path += attributes.getValue("href");
                }
            } catch (URISyntaxException e) {
                log.out(String.format("Unexpected URISyntaxException occured during JNLP codebase processing (%s): %s",
                        codebase,
                        e.getMessage()));
            }
        }
        this.path = path;
        // The name is the text after the last slash, or the whole path when there is none:
        // app/libs/a.jar gives a.jar.
        int lastPathSeparatorIndex = path.lastIndexOf('/');
        this.name = lastPathSeparatorIndex < 0 ? path : path.substring(lastPathSeparatorIndex + 1);
        this.version = attributes.getValue("version");
        this.checksum = attributes.getValue("md5");
        String mainAsString = attributes.getValue("main");
        // Only the value true, in any letter case, marks the main resource; an absent or different
        // value gives false.
        this.main = "true".equalsIgnoreCase(mainAsString);
        String sizeAsString = attributes.getValue("size");
        // Size is -1 when the attribute is absent; a non-numeric value makes parseInt throw
        // NumberFormatException out of the constructor.
        this.size = sizeAsString == null ? -1 : Integer.parseInt(sizeAsString);
        this.os = attributes.getValue("os");
        this.arch = attributes.getValue("arch");
        this.osBitness = attributes.getValue("osBitness");
        this.jreBitness = attributes.getValue("jreBitness");
    }

    public boolean isExtension() {
        return extension;
    }

    public void setExtension(boolean extension) {
        this.extension = extension;
    }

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

    public String getOsBitness() {
        return osBitness;
    }

    public void setOsBitness(String osBitness) {
        this.osBitness = osBitness;
    }

    String getJreBitness() {
        return jreBitness;
    }

    void setJreBitness(String jreBitness) {
        this.jreBitness = jreBitness;
    }

    public UIModule getModule() {
        return module;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getChecksum() {
        return checksum;
    }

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
