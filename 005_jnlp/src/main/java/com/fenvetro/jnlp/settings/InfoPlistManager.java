package com.fenvetro.jnlp.settings;

import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.Utils;
import com.fenvetro.jnlp.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

/**
 * Info.plist controller.
 */
public class InfoPlistManager extends SettingsManager {
	public final static File INFO_PLIST = new File(AppInfo.getNativeLauncherName(Utils.getAppName() + ".app") + File.separator + "Contents" + File.separator + "Info.plist");
	public final static File INFO_PLIST_BACKUP = IOUtils.getDefaultBackupFile(INFO_PLIST);

	/** VM options property */
	public final static String VM_OPTIONS_PROP = "VMOptions";

	/** classpath property */
	public final static String CLASSPATH_PROP = "ClassPath";

	private final static Logger log = Logger.getInstance();

	Node root;

	/**
	 * Creates InfoPlistManager for default file.
	 */
	public InfoPlistManager() {
		setCreateNew(false);
		setFile(INFO_PLIST);
		setBackupFile(INFO_PLIST_BACKUP);
	}

	/**
	 * Creates InfoPlistManager for specified file.
	 * @param file specified file
	 */
	public InfoPlistManager(File file) {
		super(file);
		setCreateNew(false);
	}

	/**
	 * Creates InfoPlistManager for specified file.
	 * @param file specified file
	 */
	public InfoPlistManager(String file) {
		super(file);
		setCreateNew(false);
	}

	@Override
	public void load(InputStream input) throws IOException {
		clear();
		try {
			root = XMLUtils.loadDocument(input);
		} catch (TransformerException e) {
			throw new IOException(e.getMessageAndLocation());
		}
	}

	@Override
	public void store(OutputStream output) throws IOException {
		try {
			XMLUtils.storeDocument(root, output);
		} catch (TransformerException e) {
			throw new IOException(e.getMessageAndLocation());
		}
	}

	private Node findKeyValueNode(String key) {
		Node node = XMLUtils.getElementByValue(root, "key", key);
		if (node == null) {
			log.out("Cannot find \"" + key + "\" in file " + getFile().getAbsolutePath());
			return null;
		}
		for (;node != null;) {
			node = node.getNextSibling();
			if (XMLUtils.isElement("key", node))
				break; //Next key
			if (XMLUtils.isElement("string", node))
				return node;
		}
		return null;
	}

	@Override
	public String getProperty(String name) {
		Node optNode = findKeyValueNode(name);
		if (optNode == null)
			return null;
		String value = optNode.getTextContent();
		return Utils.defaultString(value);
	}

	@Override
	public void setProperty(String name, String value) {
		value = Utils.defaultString(value);
		Node optNode = findKeyValueNode(name);
		if (optNode == null) {
			throw new IllegalArgumentException(name);
		}
		String oldValue = optNode.getTextContent();
		oldValue = Utils.defaultString(oldValue);
		if (oldValue.equals(value))
			return;
		optNode.setTextContent(value);
		setChanged(true);
	}

	/**
	 * getProperty(VM_OPTIONS_PROP)
	 * @return the "VMOptions" value or null if the property isn't found
	 */
	public String getVmOptions() {
		return getProperty(VM_OPTIONS_PROP);
	}

	/**
	 * getProperty(CLASSPATH_PROP)
	 * @return the "ClassPath" value or null if the property isn't found
	 */
	public String getClasspath() {
		return getProperty(CLASSPATH_PROP);
	}

	/**
	 * Updates the "VMOptions" value.
	 * @param options list of options without leading and trailing spaces
	 * @return if the "VMOptions" property is changed
	 */
	public boolean updateVmOptions(List<String> options) {
		try {
			load();
			String oldValue = getProperty(VM_OPTIONS_PROP);
			if (oldValue == null)
				return false;
			StringBuilder sb = new StringBuilder();
			for (String op : options) {
				String oplc = op.toLowerCase().trim();
				if (!Utils.isNotBlank(oplc) || oplc.startsWith("#") || oplc.startsWith("-classpath"))
					continue;
				sb.append(sb.length() > 0 ? " " : "").append(op);
			}
			String newValue = sb.toString();
			if (oldValue.equals(newValue))
				return false;
			setProperty(VM_OPTIONS_PROP, newValue);
			return store(true);
		} catch (Exception e) {
			log.out(e);
			return false;
		}
	}

	/**
	 * Updates the ClassPath property.
	 * @param launcherJar the JAR-file that has to be in ClassPath (only its file name is used).
	 * @return if success (the "ClassPath" property is successfully updated or the "ClassPath" property already has this JAR file)
	 */
	public boolean patchClasspath(File launcherJar) throws IOException {
		load();
		String jarName = launcherJar.getName();
		String oldValue = getProperty(CLASSPATH_PROP);
		if (oldValue == null)
			return false;
		if (oldValue.contains(jarName))
			return true;
		String newCp = oldValue.replaceAll("launcher[^.]*\\.jar", jarName);
		setProperty(CLASSPATH_PROP, newCp);
		return store(true);
	}
}
