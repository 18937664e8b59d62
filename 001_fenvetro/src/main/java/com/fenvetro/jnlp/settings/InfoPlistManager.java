/*
 * Reads and edits an application bundle's Info.plist as a DOM tree so that its JVM options, class
 * path, URL schemes and bundle identifier match what the running module expects. load parses the
 * file into root. The lookup helpers find a plist key element and then the value element that
 * follows it. Every edit goes through setChanged so that a later store writes the tree back.
 * updateVmOptions and patchClasspath load and store on their own, while the other updaters work on
 * whatever root already holds and leave storing to the caller.
 */
package com.fenvetro.jnlp.settings;

import com.fenvetro.jnlp.CurrentModuleUtils;
import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.PlatformProtocol;
import com.fenvetro.jnlp.platform.impl.unix.mac.MacCommandUtils;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.Utils;
import com.fenvetro.jnlp.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Plist layout assumed throughout: inside a dict, each key element is immediately followed by its
 * value element (string, array or dict).
 */
public class InfoPlistManager extends SettingsManager  {
    private final static String INFO_PLIST_PATH = "Contents/Info.plist";
    public static final String VM_OPTIONS_PROP = "VMOptions";
    public static final String VM_OPTION_ARRAY_PROP = "VMOptionArray";
    public static final String CLASSPATH_PROP = "ClassPath";
    public static final String CF_BUNDLE_URL_TYPES_PROP = "CFBundleURLTypes";
    private static final String CF_BUNDLE_URL_NAME = "CFBundleURLName";
    private static final String CF_BUNDLE_URL_SCHEMES = "CFBundleURLSchemes";
    public static final String CF_BUNDLE_IDENTIFIER = "CFBundleIdentifier";
    /**
     * Bundle identifiers compared and written by updateBundleId; their values are used as opaque
     * strings.
     */
    public static final String OLD_BUNDLE_ID = "????";
    public static final String USER_GUI_BUNDLE_ID = "com.install4j.9968-4488-2169-7623.18";
    public static final String ADMIN_GUI_BUNDLE_ID_NEW = "com.install4j.7023-9979-5367-7280.18";
    private static final Logger log = Logger.getInstance();
    private static final String PROPERTY_JVM_VERSION_KEY = "JVMVersion";
    private static final String PROPERTY_JVM_VERSION_VALUE = "1.7+";
    private static final String EL_PLIST = "plist";
    private static final String EL_DICT = "dict";
    private static final String EL_KEY = "key";
    private static final String EL_STRING = "string";
    private static final String EL_ARRAY = "array";
    /**
     * Always merged into VMOptionArray by updateVmOptions and updateInstall4JProperties, on top of
     * whatever the caller or the existing file supplies; the set is unmodifiable so callers copy
     * it before adding.
     */
    private static final Set<String> DEFAULT_VM_OPTIONS;

    public static final String JAVA_PROPS =  "Java";
    public static final String JAVA_VM_PROPS = "JavaVM";
    /**
     * Colon-separated class path with the $APP_PACKAGE placeholder; patchClasspath appends a jar
     * file name, e.g. launcher jar "x.jar" gives this prefix followed by "x.jar".
     */
    public static final String CLASSPATH_PREFIX = "$APP_PACKAGE/../.install4j/i4jruntime.jar:$APP_PACKAGE/../";
    public static final String DEFAULT_APP_CLASSPATH = CLASSPATH_PREFIX + "launcher.jar";
    public static final String UNINSTALLER_CLASSPATH = CLASSPATH_PREFIX + ".install4j/user.jar";

    static {
        Set<String> opts = new HashSet<>();
        opts.add("-Dfile.encoding=UTF-8");
        opts.add("-Dwhitelabel=tos");
        opts.add("-Dinstall4j.launcherId=18");
        opts.add("-Dinstall4j.swt=false");
        opts.add("-Dexe4j.moduleName=$APP_PACKAGE");
        DEFAULT_VM_OPTIONS = Collections.unmodifiableSet(opts);

    }
    /**
     * Parsed document set by load; null until load succeeds, so every lookup and update depends on
     * load having run first.
     */
    Node root;

    /**
     * Uses a path relative to the working directory, built from the current module name by
     * getInfoPlist.
     */
    public InfoPlistManager() {
        this(getInfoPlist());
    }

    public InfoPlistManager(File file) {
        this(file,null);
    }

    /**
     * Passes false to setCreateNew and only overrides the inherited backup file when one is given.
     */
    public InfoPlistManager(File file,File backup) {
        this.setCreateNew(false);
        this.setFile(file);
        if(backup != null)
            this.setBackupFile(backup);
    }

    /**
     * Locates the plist inside the application bundle under the application root and pairs it with
     * the default backup file.
     */
    public static InfoPlistManager getInstanceUsingAppRoot() {
        File infoPlist = new File(MacCommandUtils.getAppFile(PlatformAppInfo.getApplicationRoot()), INFO_PLIST_PATH);
        return new InfoPlistManager(infoPlist,IOUtils.getDefaultBackupFile(infoPlist));
    }


    /**
     * Same as getInstanceUsingAppRoot but for the uninstaller bundle, returning
     * FailSafeInfoPlistManger built with the given logger.
     */
    public static InfoPlistManager getUninstallInstanceUsingAppRoot(Logger logger) {
        File infoPlist = new File(MacCommandUtils.getUninstallerAppFile(PlatformAppInfo.getApplicationRoot()), INFO_PLIST_PATH);
        return new FailSafeInfoPlistManger(logger, infoPlist, IOUtils.getDefaultBackupFile(infoPlist));
    }


    /**
     * E.g. module name "abc" gives the relative path abc.app/Contents/Info.plist.
     */
    public static File getInfoPlist() {
        String appDir = AppInfo.getAppModuleName()+".app";
        return new File(appDir, INFO_PLIST_PATH);
    }


    /**
     * Loads the plist document from the given input stream
     */
    @Override
    public void load(InputStream input) throws IOException {
        // Clears inherited state before parsing; root is replaced only when the parse succeeds.
        this.clear();
        try {
            root = XMLUtils.loadDocument(input,true);
        } catch (TransformerException e) {
            // Wraps the transformer error as IOException so callers see the same exception type as
            // for any other failed read.
            throw new IOException(e.getMessageAndLocation());
        }
    }

    @Override
    public void store(OutputStream output) throws IOException {
        try {
            XMLUtils.storeDocument(root,output);
        } catch (TransformerException e) {
            throw new IOException(e.getMessageAndLocation());
        }
    }

    //----------------------------------------------------------------------------------------------------------------------
    // PLIST manipulations
    //----------------------------------------------------------------------------------------------------------------------

    private Node findKeyValueNode(String key,Node rootNode) {
        Node node = XMLUtils.getElementByValue(rootNode,EL_KEY,key);
        if(node == null) {
            log.out("Cannot find \""+key+"\" in file "+getFile().getAbsolutePath());
            return null;
        }
        return XMLUtils.findNextElement(node);
    }

    /**
     * Walks from the value node through its siblings until it reaches a string element or the next
     * key, so a key whose value is an array or dict yields null.
     */
    private Node findStringKeyValueNode(String key,Node rootNode) {
        Node node = findKeyValueNode(key, rootNode);
        while(node != null && !XMLUtils.isElement(EL_KEY,node)) {
            if(XMLUtils.isElement(EL_STRING,node))
                return node;
            node = node.getNextSibling();
        }
        return null;
    }

    @Override
    public String getProperty(String name) {
        return getProperty(name,root);
    }

    /**
     * Looks up under an explicit node, which lets callers read keys inside nested dicts such as a
     * URL-type entry; the text passes through Utils.defaultString.
     */
    public String getProperty(String name, Node root) {
        Node optNode = findStringKeyValueNode(name, root);
        if(optNode == null)
            return null;
        String value = optNode.getTextContent();
        return Utils.defaultString(value);
    }

    @Override
    public void setProperty(String name, String value) {
        setProperty(name,value,root);
    }

    /**
     * Returns true when the key was created or its value differed. A missing key is appended,
     * together with a new string element, at the end of the given node; an existing one is updated
     * through setProperty.
     */
    public boolean setPropertyIfChanged(String name, Node root, String value) {
        String oldValue = getProperty(name);
        if(oldValue == null) {
            Element key;
            root.appendChild(key = root.getOwnerDocument().createElement(EL_KEY));
            key.setTextContent(name);
            Element valueNode;
            root.appendChild(valueNode = root.getOwnerDocument().createElement(EL_STRING));
            valueNode.setTextContent(value);
            setChanged(true);
            Logger.getInstance().out("setPropertyIfChanged("+name+"): key is created");
            return true;
        }
        if(!oldValue.equals(value)) {
            setProperty(name,value);
            setChanged(true);
            return true;
        }
        return false;
    }

    /**
     * Throws IllegalArgumentException when the key has no string value, so it only updates
     * existing keys; an equal value leaves the changed flag untouched.
     */
    public void setProperty(String name, String value, Node root) {
        value = Utils.defaultString(value);
        Node optNode = findStringKeyValueNode(name, root);
        if(optNode == null)
            throw new IllegalArgumentException(name);
        String oldValue = optNode.getTextContent();
        oldValue = Utils.defaultString(oldValue);
        if(oldValue.equals(value))
            return;
        optNode.setTextContent(value);
        setChanged(true);
    }

    /**
     * Makes the array's children match the collection. Existing [a,b] with values [b,c]: a is not
     * found in toAdd and is marked for removal, b is found and leaves toAdd as [c], so the result
     * is [b,c]. Kept elements stay in place and new ones are appended. A repeated existing value
     * beyond the count in values is removed, e.g. [a,a] with [a] keeps one a.
     */
    public boolean setArrayProperty(String name,Node root,Collection<String> values) {
        if(root == null) {
            Logger.getInstance().out("setArrayProperty("+name+"): root is null");
            return false;
        }
        Node arrayNode = findKeyValueNode(name,root);
        if(arrayNode == null) {
            Element key;
            root.appendChild(key = root.getOwnerDocument().createElement(EL_KEY));
            key.setTextContent(name);
            root.appendChild(arrayNode = root.getOwnerDocument().createElement(EL_ARRAY));
            setChanged(true);
            Logger.getInstance().out("setArrayProperty("+name+"): key is created");
        }
        // Removal is deferred until after the walk because a detached child has no next sibling,
        // and removing it mid-walk would end the loop early.
        Node child = XMLUtils.findFirstChildElement(arrayNode);
        List<String> toAdd = new LinkedList<>(values);
        List<Node> toRemove = new LinkedList<>();
        while(child != null) {
            String value = child.getTextContent();
            if(toAdd.contains(value))
                toAdd.remove(value);
            else
                toRemove.add(child);
            child = XMLUtils.findNextElement(child);
        }
        // Leaves the changed flag alone when the array already matches.
        if(toRemove.isEmpty() && toAdd.isEmpty())
            return false;
        for(Node node:toRemove)
            arrayNode.removeChild(node);
        Document document = arrayNode.getOwnerDocument();
        for(String value:toAdd) {
            Node valueNode = document.createElement(EL_STRING);
            valueNode.setTextContent(value);
            arrayNode.appendChild(valueNode);
        }
        setChanged(true);
        return true;
    }

    /**
     * Returns null when the key is missing and an empty list for an empty array; every child
     * element's text is read whatever its element type.
     */
    public Collection<String> getArrayProperty(String name, Node root) {
        Node arrayNode = findKeyValueNode(name,root);
        if(arrayNode == null)
            return null;
        Node child = XMLUtils.findFirstChildElement(arrayNode);
        List<String> values = new LinkedList<>();
        while(child != null) {
            values.add(child.getTextContent());
            child = XMLUtils.findNextElement(child);
        }
        return values;
    }

    public String getVmOptions() {
        return getProperty(VM_OPTIONS_PROP);
    }

    public String getClasspath() {
        return getProperty(CLASSPATH_PROP);
    }

    /**
     * Reloads from disk, then filters and writes the options. Blank entries, entries starting with
     * "#" or "-classpath", and any containing "metaspace" are skipped, tested case-insensitively
     * after trimming while the untrimmed original is kept. E.g. ["-Xmx1g", "# note",
     * "-XX:MaxMetaspaceSize=256m", "-Dx=1"] gives VMOptions "-Xmx1g -Dx=1". Exceptions are logged
     * and reported as false.
     */
    public boolean updateVmOptions(Collection<String> allOptions) {
        try {
            load();
            StringBuilder sb = new StringBuilder();
            Set<String> options = new HashSet<>();
            for (String op : allOptions) {
                String oplc = op.toLowerCase().trim();
                if (!Utils.isNotBlank(oplc) || oplc.startsWith("#") || oplc.startsWith("-classpath") || oplc.contains("metaspace"))
                    continue;
                sb.append(sb.length() > 0 ? " " : "").append(op);
                options.add(op);
            }
            Node javaVMNode = getJavaVMDictNode();
            setPropertyIfChanged(VM_OPTIONS_PROP, javaVMNode, sb.toString());
            // The defaults go only into VMOptionArray; the space-joined VMOptions string holds
            // just the caller's options.
            options.addAll(DEFAULT_VM_OPTIONS);
            setArrayProperty(VM_OPTION_ARRAY_PROP, javaVMNode, options);
            // The changed flag is read before store(false) and returned as the result.
            boolean changed = isChanged();
            store(false);
            return changed;
        } catch(Exception e) {
            log.out(e);
            return false;
        }
    }

    /**
     * Rewrites ClassPath inside the JavaVM dict to the prefix plus the jar's file name, then
     * returns the result of store(false).
     */
    public boolean patchClasspath(File launcherJar) throws IOException {
        load();
        final String newClassPath = CLASSPATH_PREFIX+launcherJar.getName();
        setPropertyIfChanged(CLASSPATH_PROP, getJavaVMDictNode(), newClassPath);
        return store(false);
    }

    /**
     * root, then its plist child, then that child's dict; null at any missing step because
     * findChildNodeByName accepts a null node.
     */
    private Node getRootDictNode() {
        return findChildNodeByName(findChildNodeByName(root,EL_PLIST),EL_DICT);
    }

    /**
     * Makes CFBundleURLTypes hold one valid dict per PlatformProtocol constant. Entries with an
     * unknown name, a protocol already seen, or a scheme array that fails deepCheckProtocolNode
     * are removed, and protocols still left in the set are appended. Returns false without change
     * when the plist has no root dict.
     */
    public boolean updateURLTypes() throws ParserConfigurationException {
        Node node = getRootDictNode();
        if(node == null)
            return false;
        Document document = node.getOwnerDocument();
        // find 'urlTypes' array
        Node urlTypes = XMLUtils.getElementByValue(node,EL_KEY,CF_BUNDLE_URL_TYPES_PROP);
        Node array;
        if(urlTypes == null) {
            Element key;
            node.appendChild(key = document.createElement(EL_KEY));
            key.setTextContent(CF_BUNDLE_URL_TYPES_PROP);
            node.appendChild(array = document.createElement(EL_ARRAY));
            setChanged(true);
        } else
            array = XMLUtils.findNextElement(urlTypes);
        Set<PlatformProtocol> protocols = EnumSet.allOf(PlatformProtocol.class);
        Node child = XMLUtils.findFirstChildElement(array);
        while(child != null) {
            String protocolDescription = getProperty(CF_BUNDLE_URL_NAME,child);
            PlatformProtocol protocol = PlatformProtocol.findByDescription(protocolDescription);
            Node removeNode = null;
            // A second entry for the same protocol is removed because the first match already took
            // the protocol out of the set.
            if(protocol == null || !protocols.contains(protocol) || !deepCheckProtocolNode(child,protocol))
                removeNode = child;
            else
                protocols.remove(protocol);
            // The next sibling is fetched before the current child is removed, since a removed
            // node loses its sibling links.
            child = XMLUtils.findNextElement(child);
            if(removeNode != null) {
                array.removeChild(removeNode);
                setChanged(true);
            }
        }
        if(!protocols.isEmpty()) {
            setChanged(true);
            for(PlatformProtocol protocol:protocols) {
                // add protocol node
                Element dict;
                // Each new entry mirrors what deepCheckProtocolNode accepts: a CFBundleURLName
                // string plus a CFBundleURLSchemes array with exactly one string, the protocol
                // prefix.
                array.appendChild(dict = document.createElement(EL_DICT));
                Element key,el;
                // urlName
                dict.appendChild(key = document.createElement(EL_KEY));
                key.setTextContent(CF_BUNDLE_URL_NAME);
                dict.appendChild(key = document.createElement(EL_STRING));
                key.setTextContent(protocol.getDescription());
                // prefix
                dict.appendChild(key = document.createElement(EL_KEY));
                key.setTextContent(CF_BUNDLE_URL_SCHEMES);
                dict.appendChild(el = document.createElement(EL_ARRAY));
                el.appendChild(key = document.createElement(EL_STRING));
                key.setTextContent(protocol.getPrefix());
            }
        }
        return isChanged();
    }


    /**
     * Valid only if the schemes value is an array whose first and only child element is a string
     * equal to the protocol's prefix.
     */
    private boolean deepCheckProtocolNode(Node dict,PlatformProtocol protocol) {
        Node schemes = findKeyValueNode(CF_BUNDLE_URL_SCHEMES,dict);
        if(schemes == null || !XMLUtils.isElement(EL_ARRAY,schemes))
            return false;
        Node cld = XMLUtils.findFirstChildElement(schemes);
        if(cld == null || !XMLUtils.isElement(EL_STRING,cld))
            return false;
        return protocol.getPrefix().equals(cld.getTextContent()) && XMLUtils.findNextElement(cld) == null;
    }

    /**
     * The admin module replaces the old or the user identifier with the admin one, the user module
     * replaces only the old one, and other modules change nothing. A missing identifier matches
     * neither constant, so setProperty is only reached when the key exists.
     */
    public boolean updateBundleId() throws ParserConfigurationException {
        String newBundleId = null;
        String currentId = getProperty(CF_BUNDLE_IDENTIFIER);
        if(CurrentModuleUtils.getCurrentModule() == UIModule.ADMINGUI) {
            if(OLD_BUNDLE_ID.equals(currentId) || USER_GUI_BUNDLE_ID.equals(currentId))
                newBundleId = ADMIN_GUI_BUNDLE_ID_NEW;
        } else if(CurrentModuleUtils.getCurrentModule() == UIModule.USERGUI && OLD_BUNDLE_ID.equals(currentId))
            newBundleId = USER_GUI_BUNDLE_ID;
        if(newBundleId != null) {
            setProperty(CF_BUNDLE_IDENTIFIER, newBundleId);
            setChanged(true);
            return true;
        }
        return false;
    }

    /**
     * Checks direct children only and compares names case-insensitively, returning the first
     * match.
     */
    public static Node findChildNodeByName(Node node, String name) {
        if(node == null || name == null)
            return null;
        NodeList childs = node.getChildNodes();
        for(int i = 0;i < childs.getLength();i++) {
            Node child = childs.item(i);
            if(child != null && name.equalsIgnoreCase(child.getNodeName()))
                return child;
        }
        return null;
    }

    /**
     * Returns the element after the JavaVM key, expected to be its dict.
     */
    public Node getJavaVMDictNode() {
        // dict node following the JavaVM key
        Node javaVMNode = XMLUtils.getElementByValue(root, EL_KEY, JAVA_VM_PROPS);
        return XMLUtils.findNextElement(javaVMNode);
    }

    /**
     * Renames a Java key to JavaVM, then merges any existing VMOptionArray in the following dict
     * with the defaults. It also writes three launcher properties into the root dict and sets
     * ClassPath and MainClass, which throws IllegalArgumentException if either string key is
     * absent.
     */
    public void updateInstall4JProperties(boolean uninstaller) {
        final Logger logger = Logger.getInstance();
        Node javaVMNode = XMLUtils.getElementByValue(root, EL_KEY, JAVA_PROPS);
        // rename a 'Java' key to 'JavaVM'
        if (javaVMNode != null) {
            javaVMNode.setTextContent(JAVA_VM_PROPS);
            setChanged(true);
        } else {
            javaVMNode = XMLUtils.getElementByValue(root, EL_KEY, JAVA_VM_PROPS);
        }

        if (javaVMNode != null) {
            Node javaVMArrayNode = XMLUtils.findNextElement(javaVMNode);
            // The merge only runs when the element after the key really is a dict, so a
            // differently shaped value is left untouched and logged.
            if (javaVMArrayNode != null && EL_DICT.equals(javaVMArrayNode.getNodeName())) {
                Collection<String> props = getArrayProperty(VM_OPTION_ARRAY_PROP, javaVMArrayNode);
                Set<String> newProps = new HashSet<>(DEFAULT_VM_OPTIONS);
                if (props != null) {
                    newProps.addAll(props);
                }
                setArrayProperty(VM_OPTION_ARRAY_PROP, javaVMArrayNode, newProps);
            } else {
                logger.out("updateInstall4JProperties: dict node is not next to JavaVM node");
            }
        } else {
            logger.out("updateInstall4JProperties: no JavaVM node");
        }

        // HashMap iteration order is unspecified, so when several of these keys are missing they
        // are appended in no fixed order.
        Map<String,String> props = new HashMap<>();
        props.put("i4j.baseDir", "$APP_PACKAGE/../");
        props.put("LSMinimumSystemVersion", "10.6");
        props.put("i4j.minVersion","1.7");

        final Node dict = getRootDictNode();
        for(Map.Entry<String,String> entry : props.entrySet()) {
            final Node optNode = findStringKeyValueNode(entry.getKey(),root);
            final String value =  entry.getValue();
            if(optNode == null) {
                addStringProperty(dict,entry.getKey(),entry.getValue());
            } else if(!optNode.getTextContent().equals(value)) {
                optNode.setTextContent(value);
            }
        }

        setProperty(CLASSPATH_PROP,uninstaller ? UNINSTALLER_CLASSPATH : DEFAULT_APP_CLASSPATH);
        setProperty("MainClass","com.install4j.runtime.launcher.MacLauncher");
    }

    /**
     * Sets JVMVersion inside the JavaVM dict, creating the key there if absent; a missing dict is
     * only logged.
     */
    public void fixJVMVersion() {
        // dict node following the JavaVM key
        Node javaVMNode = XMLUtils.getElementByValue(root, EL_KEY, JAVA_VM_PROPS);
        javaVMNode = XMLUtils.findNextElement(javaVMNode);
        if(javaVMNode != null) {
            setPropertyIfChanged(PROPERTY_JVM_VERSION_KEY,javaVMNode,PROPERTY_JVM_VERSION_VALUE);
        } else
            Logger.getInstance().out("fixJVMVersion: missing JavaVM node");
    }

    /**
     * Appends key then string at the end of the node, keeping the key and value adjacent so that
     * findKeyValueNode pairs them.
     */
    private static void addStringProperty(Node node,String key,String value) {
        if(node == null)
            throw new IllegalArgumentException("node cannot be null");
        Logger.getInstance().out("addStringProperty: Creating key "+key);
        Document document = node.getOwnerDocument();
        // key
        Node keyNode = document.createElement(EL_KEY);
        keyNode.setTextContent(key);
        node.appendChild(keyNode);
        // value
        Node valueNode = document.createElement(EL_STRING);
        valueNode.setTextContent(value);
        node.appendChild(valueNode);
    }
}
