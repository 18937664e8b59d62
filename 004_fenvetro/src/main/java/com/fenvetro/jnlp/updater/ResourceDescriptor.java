package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.settings.Module;
import com.fenvetro.jnlp.utils.Logger;

import java.net.URI;
import java.net.URISyntaxException;

import org.xml.sax.Attributes;

/**
 * info about the resource, representing by a &lt;jar&gt;
 * element in the jnlp-file
 */
@SuppressWarnings("ConstantConditions,FieldCanBeLocal,UnusedDeclaration")
class ResourceDescriptor {
	private static final Logger log = Logger.getInstance();

	private final Module module;
	private final String path;
	private final String name;
	private final String version; // resource version

	private final String checksum;
	private final int size;

	private String moduleVersion;

	private String os;
	private String arch;
	private String osBitness;
	private String jreBitness;

	private boolean nativeLib;
	private boolean main;

	private volatile boolean extension;

	/**
	 * create new instance from the parsed info of jnlp file
	 *
	 * @param module - module owner of the resource
	 * @param codebase - jnlp's codebase attribute, if any
	 * @param attributes - jar-element attributes
	 */
	ResourceDescriptor(Module module, String codebase, Attributes attributes) {
		this.module = module;

		String path = attributes.getValue("href");
		if (codebase != null) {
			try {
				URI codebaseUri = new URI(codebase);
				String uriPath = codebaseUri.getPath();
				// getPath() is null for an opaque URI such as "mailto:x", and then the href is
				// used unchanged.
				if (uriPath != null) {
					path = uriPath;
					if (!path.endsWith("/"))
						path += "/";
					path += attributes.getValue("href");
				}
			} catch (URISyntaxException e) {
				log.out(String.format("Unexpected URISyntaxException occured during JNLP codebase processing (%s): %s", codebase, e.getMessage()));
			}
		}
		this.path = path;
		// The name is the text after the last '/', or the whole path when it has no '/'.
		int lastPathSeparatorIndex = path.lastIndexOf('/');
		name = lastPathSeparatorIndex < 0 ? path : path.substring(lastPathSeparatorIndex + 1);

		version = attributes.getValue("version");

		checksum = attributes.getValue("md5");
		String mainAsString = attributes.getValue("main");
		// Only "true", in any letter case, marks the main jar; an absent attribute gives false.
		main = "true".equalsIgnoreCase(mainAsString);
		String sizeAsString = attributes.getValue("size");
		// A missing size becomes -1, but a non-numeric value makes parseInt throw
		// NumberFormatException out of the constructor.
		size = sizeAsString == null ? -1 : Integer.parseInt(sizeAsString);

		os = attributes.getValue("os");
		arch = attributes.getValue("arch");
		osBitness = attributes.getValue("osBitness");
		jreBitness = attributes.getValue("jreBitness");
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

	/**
	 * @return module owner of the resource
	 */
	public Module getModule() {
		return module;
	}

	/**
	 * @return path of the resource, based on the jnlp's codebase
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @return filename of the resource
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return version of the resource, may be null
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return checksum of jar file, may be null
	 */
	@SuppressWarnings("UnusedDeclaration")
	public String getChecksum() {
		return checksum;
	}

	/**
	 * @return size of the resource (jar file), -1 if unknown
	 */
	@SuppressWarnings("UnusedDeclaration")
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
