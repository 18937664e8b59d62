/*
 * Builds a module's JNLP descriptor from an HTTP response or a local file, keeps its bytes, and
 * parses them with SAX into resource (jar and nativelib) descriptors, extension descriptors, start
 * arguments, properties, main class, codebase and version. Both constructors first size
 * jnlpRawBytes and then call createDescriptor, which fills that array, unpacks it into jnlpBytes
 * when gzip-encoded, and runs JnlpXmlFileHandler over it. Each element is dispatched by name to a
 * DescriptorElementHandler that writes straight into this object's fields, so document order
 * matters: codebase and the enclosing resources os/arch must be seen before the jars that use
 * them. saveDescriptor writes the decoded bytes back to disk.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.settings.Module;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.URLManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Descriptor of JNLP file for a particular module
 */
class JNLPDescriptor {
	/**
	 * Filled during parsing in document order with both jar and nativelib entries; getResources
	 * returns this live list.
	 */
	private final List<ResourceDescriptor> resourceDescriptors = new ArrayList<ResourceDescriptor>();
	private final List<ExtensionDescriptor> extensionDescriptors = new ArrayList<ExtensionDescriptor>();
	private final List<String> startArgs = new ArrayList<String>();
	private final Map<String, String> properties = new HashMap<String, String>();

	private final Module module;
	/**
	 * Bytes exactly as received, possibly gzip-compressed; its length is fixed by the constructor
	 * before createDescriptor reads into it.
	 */
	private final byte[] jnlpRawBytes;
	private final boolean extension;

	/**
	 * Decoded descriptor bytes: the same array as jnlpRawBytes when not gzipped, otherwise a
	 * freshly unpacked copy.
	 */
	private byte[] jnlpBytes;
	/**
	 * For a non-extension module this is the version shared by all its resources; the parser
	 * rejects a resource whose version differs from the one already stored.
	 */
	private String version;
	private String codebase;
	private ResourceDescriptor mainJarDescriptor;
	/**
	 * Fallback for getMainJarDescriptor: the first non-native jar, used when no jar is marked
	 * main="true".
	 */
	private ResourceDescriptor firstJarDescriptor;
	private String mainClass;

	/**
	 * Downloads the descriptor; a missing body or a zero length makes createDescriptor throw an
	 * IOException, and the response is closed in every case.
	 */
	JNLPDescriptor(URLManager urlManager, Module module, String jnlpHref, boolean isExtension)
		throws IOException, ParserConfigurationException, SAXException
	{
		this.module = module;
		extension = isExtension;
		HttpRequest request = new HttpRequest(urlManager, jnlpHref);
		HttpResponse response = request.doGetRequest();
		try {
			int contentLength = response.getContentLength();
			InputStream in = response.getInputStream();
			// With an unknown length (negative), the whole body is buffered so its size can size
			// jnlpRawBytes; e.g. a chunked 2048-byte reply gives contentLength 2048.
			if (contentLength < 0 && in != null) {
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				IOUtils.copyStream(in, bOut);
				in = new ByteArrayInputStream(bOut.toByteArray());
				contentLength = bOut.size();
			}
			// A negative length with a null stream becomes 0, which createDescriptor then reports
			// as a read error.
			jnlpRawBytes = new byte[Math.max(contentLength, 0)];
			String contentEncoding = response.getContentEncoding();
			// Only the Content-Encoding header decides whether the bytes are unpacked.
			boolean gzipped = contentEncoding != null && contentEncoding.contains("gzip");
			createDescriptor(in, gzipped);
		}
		finally {
			IOUtils.close(response);
		}
	}

	/**
	 * A local file is always treated as uncompressed, and extension status comes from the module
	 * instead of the caller.
	 */
	JNLPDescriptor(Module module, File jnlpFile) throws IOException, ParserConfigurationException, SAXException {
		this.module = module;
		extension = !module.isStandalone();
		jnlpRawBytes = new byte[(int)jnlpFile.length()];
		InputStream in = null;
		try {
			in = new FileInputStream(jnlpFile);
			createDescriptor(in, false);
		}
		finally {
			IOUtils.close(in);
		}
	}

	/**
	 * Writes the decoded bytes, so a gzip download is stored uncompressed.
	 */
	public void saveDescriptor(File file) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(jnlpBytes);
		} finally {
			IOUtils.close(fos);
		}
	}

	public Module getModule() {
		return module;
	}

	public List<ResourceDescriptor> getResources() {
		return resourceDescriptors;
	}

	public List<ExtensionDescriptor> getExtensions() {
		return extensionDescriptors;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Also pushes the new version into every resource already parsed, keeping them consistent with
	 * getVersion.
	 */
	public void setVersion(String version) {
		this.version = version;
		for (ResourceDescriptor resourceDescriptor : resourceDescriptors) {
			resourceDescriptor.setModuleVersion(version);
		}
	}

	public String getCodebase() {
		return codebase;
	}

	public String getMainClass() {
		return mainClass;
	}

	/**
	 * Native libraries never qualify, since the resource handler returns before setting either
	 * field for them.
	 */
	public ResourceDescriptor getMainJarDescriptor() {
		return mainJarDescriptor == null ? firstJarDescriptor : mainJarDescriptor;
	}

	public List<String> getStartArgs() {
		return startArgs;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public boolean isExtension() {
		return extension;
	}

	private void createDescriptor(InputStream in, boolean gzipped)
		throws IOException, SAXException, ParserConfigurationException
	{
		int length = jnlpRawBytes.length;
		// Rejects a null stream and an empty descriptor before any parsing starts.
		if (in == null || length == 0)
			throw new IOException("JNLP file read error!");
		// read may return fewer bytes than asked, so the loop keeps reading until the array is
		// full or the stream ends.
		for (int offset = 0; length - offset > 0; ) {
			int readed = in.read(jnlpRawBytes, offset, length - offset);
			if (readed == -1)
				break;
			offset += readed;
		}
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		// Do not resolve external entities or DTDs of the downloaded descriptor
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// The SAX reader is built per call, and the handler is fresh so its per-parse state starts
		// empty.
		XMLReader rd = parserFactory.newSAXParser().getXMLReader();
		JnlpXmlFileHandler visitor = new JnlpXmlFileHandler();
		rd.setContentHandler(visitor);
		ByteArrayInputStream bIn = new ByteArrayInputStream(jnlpRawBytes);
		// The compressed bytes are fully unpacked into memory first, so jnlpBytes holds the
		// decoded form for both parsing and saveDescriptor.
		if (gzipped) {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			GZIPInputStream gzippedOut = new GZIPInputStream(bIn);
			try {
				IOUtils.copyStream(gzippedOut, bOut);
				bOut.flush();
				jnlpBytes = bOut.toByteArray();
			} finally {
				IOUtils.close(bOut);
				IOUtils.close(gzippedOut);
			}
		} else {
			jnlpBytes = jnlpRawBytes;
		}
		// The parser must read the decoded bytes; for plain input bIn already wraps the same
		// array.
		InputStream streamForParsing = gzipped
			? new ByteArrayInputStream(jnlpBytes)
			: bIn;
		try {
			rd.parse(new InputSource(streamForParsing));
		} finally {
			IOUtils.close(streamForParsing);
		}
	}

	/**
	 * Maps element names to handlers and keeps the state that spans several SAX callbacks: the
	 * text of the current argument and the os/arch of the enclosing resources element.
	 */
	private class JnlpXmlFileHandler extends DefaultHandler {
		private final Map<String, DescriptorElementHandler> handlers = new HashMap<String, DescriptorElementHandler>();
		private final StringBuilder buffer;
		/**
		 * Set only between an argument's start and end tags, so text of any other element is
		 * ignored.
		 */
		private boolean storeText;

		/**
		 * Copied onto every jar or nativelib inside the current resources element and cleared when
		 * it closes, so resources outside it get null.
		 */
		private String resourceOs;
		private String resourceArch;

		private JnlpXmlFileHandler() {
			// Only codebase is kept from the root element; resource and extension descriptors
			// built later receive it.
			handlers.put("jnlp", new DescriptorElementHandler() {   //TODO what about other attributes???
				public void handle(String elementName, Attributes attributes) {
					codebase = attributes.getValue("codebase");
				}
			});
			//* os="Windows XP" arch="x86_64" >
			handlers.put("resources", new DescriptorElementHandler() {
				public void handle(String elementName, Attributes attributes) {
					resourceOs = attributes.getValue("os");
					resourceArch = attributes.getValue("arch");
				}
			});

			// Shared by jar and nativelib; the element name decides the native flag.
			DescriptorElementHandler resourceHandler = new DescriptorElementHandler() {
				public void handle(String elementName, Attributes attributes) {
					if (!extension) {
						final String resourceVersion = attributes.getValue("version");
						// The first resource sets version, and each later one must match; e.g.
						// versions 1.2 then 1.3 raise IllegalArgumentException and stop parsing.
						if (version != null && !version.equals(resourceVersion)) {
							throw new IllegalArgumentException(String.format("Detected invalid JNLP descriptor of the module %s. Reason: the module is TOS module (not extension) and it's resources have different versions - '%s' vs '%s'", module, version, attributes.getValue("version")));
						}
						version = resourceVersion;
					}
					ResourceDescriptor descriptor = new ResourceDescriptor(module, codebase, attributes);
					descriptor.setModuleVersion(version);
					descriptor.setExtension(extension);
					descriptor.setNativeLib("nativelib".equals(elementName));
					descriptor.setOs(resourceOs);
					descriptor.setArch(resourceArch);
					resourceDescriptors.add(descriptor);

					// Native libraries are recorded but take no part in choosing the main or first
					// jar.
					if (descriptor.isNativeLib()) {
						return;
					}
					// A missing or non-"true" main attribute parses as false.
					if (Boolean.parseBoolean(attributes.getValue("main"))) {
						if (mainJarDescriptor != null) {
							throw new IllegalArgumentException(String.format("Detected invalid JNLP descriptor of the module %s. Reason: the descriptor may contain at most one jar descriptor marked as main (<jar href='...' main='true'>). However, there are at least two such descriptors: {%s} and {%s}", module, mainJarDescriptor, descriptor));
						} else {
							mainJarDescriptor = descriptor;
						}
					}
					if (firstJarDescriptor == null) {
						firstJarDescriptor = descriptor;
					}
				}
			};
			handlers.put("jar", resourceHandler);
			handlers.put("nativelib", resourceHandler);

			// A second application-desc raises an error even if it names the same class.
			handlers.put("application-desc", new DescriptorElementHandler() {
				public void handle(String elementName, Attributes attributes) {
					String parsedMainClass = attributes.getValue("main-class");
					if (mainClass == null) {
						mainClass = parsedMainClass;
					} else {
						throw new IllegalArgumentException(String.format("Detected invalid JNLP descriptor of the module %s. Reason: the descriptor may define at most one main class (defined via 'main-class' attribute of the 'application-desc' element). However, there ate at least two main classes defined - %s and %s", module, mainClass, parsedMainClass));
					}
				}
			});

			handlers.put("extension", new DescriptorElementHandler() {
				public void handle(String elementName, Attributes attributes) {
					extensionDescriptors.add(new ExtensionDescriptor(codebase, attributes));
				}
			});

			// Only turns on text capture; endElement adds the collected text to startArgs.
			handlers.put("argument", new DescriptorElementHandler() {
				public void handle(String elementName, Attributes attributes) {
					storeText = true;
				}
			});

			// A repeated property name keeps the last value seen.
			handlers.put("property", new DescriptorElementHandler() {
				public void handle(String elementName, Attributes attributes) {
					properties.put(attributes.getValue("name"), attributes.getValue("value"));
				}
			});

			buffer = new StringBuilder();
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Clears collected text at every element start, so an argument's buffer holds only its
			// own text.
			buffer.setLength(0);
			DescriptorElementHandler handler = handlers.get(qName);
			if (handler != null) {
				handler.handle(qName, attributes);
			}
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Closing resources ends the os/arch scope; closing argument commits its text and
			// stops capture.
			if ("resources".equals(qName)) {
				resourceOs = null;
				resourceArch = null;
			} else if ("argument".equals(qName)) {
				startArgs.add(buffer.toString());
				storeText = false;
			}
		}

		/**
		 * SAX may split text into several calls, so the pieces are appended rather than replaced.
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (storeText) {
				buffer.append(ch, start, length);
			}
		}
	}

	private interface DescriptorElementHandler {
		void handle(String elementName, Attributes attributes);
	}
}
