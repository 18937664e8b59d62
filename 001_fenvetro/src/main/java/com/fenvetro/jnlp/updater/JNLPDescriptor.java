package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.URLManager;

import java.io.BufferedInputStream;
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

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The <code>JNLPDescriptor</code> encapsulates metadata defined in the JNLP descriptor file in an accessible format.
 */
public class JNLPDescriptor {

    private static final String NEW_PATCH_METHOD_FLAG = "newPatchMethod";

    private final List<ResourceDescriptor> resourceDescriptors = new ArrayList<ResourceDescriptor>();
    private final List<ExtensionDescriptor> extensionDescriptors = new ArrayList<ExtensionDescriptor>();
    private final List<String> startArgs = new ArrayList<String>();
    private final Map<String, String> properties = new HashMap<String, String>();

    private final UIModule module;

    private final byte[] jnlpRawBytes;

    private final boolean extension;

    private boolean newPatchMethod;

    private byte[] jnlpBytes;

    private String version;
    private String codebase;
    private ResourceDescriptor mainJarDescriptor;
    private ResourceDescriptor firstJarDescriptor;

    private String mainClass;

    /**
     * Creates new <code>JNLPDescriptor</code> for the JNLP file available by given path.
     *
     * Note: the JAR marked as main will be chosen as the main resource of the module; if no JAR is marked
     * as main, the first JAR will be used.
     *
     * @param urlManager    urls manager to use
     * @param module        name of the module that corresponds to the specified 'path' argument
     * @param path          path for the JNLP descriptor of the target module
     * @param extension     whether the target module represents regular module or extension
     * @throws IOException if an I/O error occurs
     * @throws ParserConfigurationException if a serious configuration error occurs
     * @throws SAXException if any SAX error occurs during parsing
     */
    public JNLPDescriptor(URLManager urlManager, UIModule module, String path, boolean extension)
        throws IOException, ParserConfigurationException, SAXException
    {
        this.module = module;
        this.extension = extension;
        HttpRequest request = new HttpRequest(urlManager, path);
        HttpResponse response = request.doGetRequest();
        ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
        try {
            InputStream responseStream = response.getInputStream();
            if (responseStream != null) {
                IOUtils.copyStream(responseStream, rawOut);
            }
            rawOut.flush();
            jnlpRawBytes = rawOut.toByteArray();
            String contentEncoding = response.getContentEncoding();
            boolean gzipped = contentEncoding != null && contentEncoding.contains("gzip");
            createDescriptor(new ByteArrayInputStream(jnlpRawBytes), gzipped);
        } finally {
            IOUtils.close(rawOut);
            IOUtils.close(response);
        }
    }

    JNLPDescriptor(UIModule module, File jnlpFile) throws IOException, ParserConfigurationException, SAXException {
        this.module = module;
        extension = !module.isStandalone();
        jnlpRawBytes = new byte[(int)jnlpFile.length()];
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(jnlpFile));
            createDescriptor(in, false);
        } finally {
            IOUtils.close(in);
        }
    }

    public boolean isNewPatchMethod() {
        return newPatchMethod;
    }

    public void saveDescriptor(File file) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(jnlpBytes);
        } finally {
            IOUtils.close(fos);
        }
    }

    /**
     * Exposes the module the current descriptor corresponds to.
     *
     * @return module the current descriptor corresponds to
     */
    public UIModule getModule() {
        return module;
    }

    /**
     * Returns the list of resources defined in the descriptor
     * @return resource list
     */
    public List<ResourceDescriptor> getResources() {
        return resourceDescriptors;
    }

    /**
     * Provides information about extensions this descriptor depends on
     *
     * @return   extensions this descriptor depends on
     */
    public List<ExtensionDescriptor> getExtensions() {
        return extensionDescriptors;
    }

    /**
     * Returns the version of the descriptor. For a non-extension module it is taken from the <code>version</code>
     * attribute of its <code>jar</code> and <code>nativelib</code> elements, e.g. for
     * <br/><code>jar version="100*" required="true" href="jars/myre.jar"</code> version is <code>"100*"</code>.
     * It can also be set via {@link #setVersion(String)}.
     *
     * @return  version of the descriptor
     * @see ExtensionDescriptor
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
        for (ResourceDescriptor resourceDescriptor : resourceDescriptors) {
            resourceDescriptor.setModuleVersion(version);
        }
    }


    /**
     * Returns fully-qualified main class name of the current module.
     *
     * @return fully-qualified main class name
     */
    public String getMainClass() {
        return mainClass;
    }

    /**
     * Exposes the resource that must be used to start current module: the jar marked as main or,
     * if there is none, the first jar.
     * @return  main module jar resource
     */
    public ResourceDescriptor getMainJarDescriptor() {
        return mainJarDescriptor == null ? firstJarDescriptor : mainJarDescriptor;
    }

    /**
     * Returns JNLP start arguments
     * @return startArgs JNLP start arguments
     */
    public List<String> getStartArgs() {
        return startArgs;
    }

    /**
     * Returns JNLP properties
     * @return properties JNLP properties
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Checks if current descriptor corresponds to an extension.
     *
     * @return      <code>true</code> if current descriptor corresponds to the extension; <code>false</code>
     *              if it corresponds to the regular module
     */
    public boolean isExtension() {
        return extension;
    }

    private void createDescriptor(InputStream in, boolean gzipped) throws IOException, SAXException,
            ParserConfigurationException {
        int length = jnlpRawBytes.length, free = 0, read;
        if (in == null || length == 0) {
            throw new IOException("JNLP file read error!");
        }

        while (length - free > 0 && (read = in.read(jnlpRawBytes, free, length - free)) != -1) {
            free += read;
        }

        XMLReader rd = IOUtils.newSafeSAXParserFactory().newSAXParser().getXMLReader();
        JnlpXmlFileHandler visitor = new JnlpXmlFileHandler();
        rd.setContentHandler(visitor);

        ByteArrayInputStream bIn = new ByteArrayInputStream(jnlpRawBytes);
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

        InputStream streamForParsing = gzipped ? new ByteArrayInputStream(jnlpBytes) : bIn;
        try {
            rd.parse(new InputSource(streamForParsing));
        } finally {
            IOUtils.close(streamForParsing);
        }
    }

    private interface DescriptorElementHandler {
        void handle(String elementName, Attributes attributes);
    }

    private class JnlpXmlFileHandler extends DefaultHandler {
        private final Map<String, DescriptorElementHandler> handlers = new HashMap<>();
        private final StringBuilder buffer;
        private boolean storeText;

        private JnlpXmlFileHandler() {
            // Associate descriptor elements with descriptor fields/objects
            handlers.put("jnlp", new DescriptorElementHandler() {
                @Override
                public void handle(String elementName, Attributes attributes) {
                    codebase = attributes.getValue("codebase");
                }
            });
            handlers.put(NEW_PATCH_METHOD_FLAG, new DescriptorElementHandler() {
                @Override
                public void handle(String elementName, Attributes attributes) {
                    newPatchMethod = true;
                }
            });
            handlers.put("resources", new DescriptorElementHandler() {
                @Override
                public void handle(String elementName, Attributes attributes) {
                    // there are nothing to parse, cause we process only inner <jar> or <nativelib> items - see below
                }
            });
            DescriptorElementHandler resourceHandler = new DescriptorElementHandler() {
                @Override
                public void handle(String elementName, Attributes attributes) {
                    if (!extension) {
                        // Only one version for the TOS can be specified in the JNLP descriptor ...
                        String resourceVersion = attributes.getValue("version");
                        if (version != null && !version.equals(resourceVersion)) {
                            throw new IllegalArgumentException(String.format("Detected invalid JNLP descriptor of"
                                            + " the module %s. Reason: the module is TOS module (not extension)"
                                            + " and it's resources have different versions - '%s' vs '%s'", module,
                                    version, attributes.getValue("version")));
                        }
                        version = resourceVersion;
                    }
                    ResourceDescriptor descriptor = new ResourceDescriptor(module, codebase, attributes);
                    descriptor.setModuleVersion(version);
                    descriptor.setExtension(extension);
                    descriptor.setNativeLib("nativelib".equals(elementName));

                    resourceDescriptors.add(descriptor);
                    if (descriptor.isNativeLib()) {
                        return;
                    }

                    if (Boolean.parseBoolean(attributes.getValue("main"))) {
                        if (mainJarDescriptor != null) {
                            throw new IllegalArgumentException(String.format("Detected invalid JNLP descriptor of"
                                            + " the module %s. Reason: the descriptor may contain at most one jar"
                                            + " descriptor marked as main (<jar href='...' main='true'>). However,"
                                            + " there are at least two such descriptors: {%s} and {%s}",
                                    module, mainJarDescriptor, descriptor));
                        }
                        mainJarDescriptor = descriptor;
                    }

                    if (firstJarDescriptor == null) {
                        firstJarDescriptor = descriptor;
                    }
                }
            };
            handlers.put("jar", resourceHandler);
            handlers.put("nativelib", resourceHandler);
            handlers.put("application-desc", new DescriptorElementHandler() {
                @Override
                public void handle(String elementName, Attributes attributes) {
                    String parsedMainClass = attributes.getValue("main-class");
                    if (mainClass != null) {
                        throw new IllegalArgumentException(String.format("Detected invalid JNLP descriptor"
                                        + " of the module %s. Reason: the descriptor may define at most one"
                                        + " main class (defined via 'main-class' attribute of the 'application-desc'"
                                        + " element). However, there ate at least two main classes defined - %s"
                                        + " and %s", module, mainClass, parsedMainClass));
                    }
                    mainClass = parsedMainClass;
                }
            });
            handlers.put("extension", new DescriptorElementHandler() {
                @Override
                public void handle(String elementName, Attributes attributes) {
                    extensionDescriptors.add(new ExtensionDescriptor(codebase, attributes));
                }
            });
            handlers.put("argument", new DescriptorElementHandler() {
                @Override
                public void handle(String elementName, Attributes attributes) {
                    storeText = true;
                }
            });
            handlers.put("property", new DescriptorElementHandler() {
                @Override
                public void handle(String elementName, Attributes attributes) {
                    properties.put(attributes.getValue("name"), attributes.getValue("value"));
                }
            });
            buffer = new StringBuilder();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            buffer.setLength(0);
            DescriptorElementHandler handler = handlers.get(qName);
            if (handler != null) {
                handler.handle(qName, attributes);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if ("argument".equals(qName)) {
                startArgs.add(buffer.toString());
                storeText = false;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (storeText)
                buffer.append(ch, start, length);
        }
    }
}
