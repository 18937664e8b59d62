/*
 * Static helpers for reading localized texts, hashing files, reading version info from an index
 * XML (a local file, or fetched through HttpRequest), building a class path from a folder of jars,
 * and reading and writing the JVM system properties that choose the whitelabel and logo. The
 * system properties are the only state these helpers share. updateSystemPropsFromArgs and
 * defineWhitelabelIfNecessary write them, and getWhiteLabel, getAppName, getFrameTitle and
 * isNewLogo read them. Run the writers before the readers, or the readers fall back to their
 * defaults.
 */
package com.fenvetro.jnlp.utils;

import com.fenvetro.jnlp.settings.PropertySettingsManager;
import com.fenvetro.jnlp.updater.HttpRequest;
import com.fenvetro.jnlp.updater.HttpResponse;
import com.fenvetro.jnlp.updater.VersionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.transform.TransformerException;

import org.jetbrains.annotations.NonNls;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Common helpers of the suit: texts, index files, digests, strings and system properties
 */
@NonNls
public final class Utils {
    private static final String STRINGS_BUNDLE = "com.fenvetro.suit.strings";
    private static final String WHITELABEL_PROPERTY = "whitelabel";
    private static final String WHITELABEL_TOS = "tos";
    private static final String WHITELABEL_TDA = "tda";
    private static final String APP_NAME_TOS = "thinkorswim";
    private static final String APP_NAME_TDA = "thinkTDA";
    private static final String NEW_LOGO_PROPERTY = "suit.newLogo";
    private static final String SYSTEM_PROPERTY_ARG_PREFIX = "-D";
    private static final String INDEX_DEFAULT_ATTR = "default";
    private static final String INDEX_DOWNLOAD_ATTR = "download";
    private static final String INDEX_KEEP_ATTR = "keep";
    private static final String DIGEST_ALGORITHM = "MD5";
    private static final String JAR_EXT = ".jar";

    private Utils() {
    }

    /**
     * @return the localized text for the key, or the default one when there is no such resource
     */
    public static String getString_u(String key, String defaultValue) {
        try {
            // getBundle throws MissingResourceException when the bundle is missing, and getString
            // throws it when the key is missing; both cases give the default.
            return ResourceBundle.getBundle(STRINGS_BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }

    /**
     * @return lower-case hex MD5 of the file content, as in the md5 attribute of JNLP resources
     */
    public static String createDigest(File file) throws IOException {
        // The stream is closed by try-with-resources, also when a read fails partway through.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
            byte[] buffer = new byte[IOUtils.BUFFER_SIZE];
            // Only the n bytes actually read are fed to the digest, so a short last chunk does not
            // hash stale buffer content.
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x pads each byte to two hex digits (0x0a gives "0a") and prints negative
                // bytes as unsigned (-1 gives "ff"), so a 16-byte MD5 becomes 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Turned into an IOException so callers handle a single exception type.
            throw new IOException(e);
        }
    }

    /**
     * @return the default version of the local index.xml
     */
    public static String getVersion(File indexFile) throws IOException {
        return getVersionInfo(indexFile).getCurrentVersion();
    }

    /**
     * @return the default version of the index.xml on the update server
     */
    public static String getVersion(URLManager urlManager, String path) throws IOException {
        // The response is closed by try-with-resources as soon as the version is read.
        try (HttpResponse response = new HttpRequest(urlManager, path).doGetRequest()) {
            return readVersionInfo(response.getInputStream()).getCurrentVersion();
        }
    }

    /**
     * Reads {@code <index default="V" download="V1,V2" keep="V3"/>}
     */
    public static VersionInfo getVersionInfo(File indexFile) throws IOException {
        try (InputStream in = new FileInputStream(indexFile)) {
            return readVersionInfo(in);
        }
    }

    private static VersionInfo readVersionInfo(InputStream in) throws IOException {
        Node document;
        try {
            document = XMLUtils.loadDocument(in);
        } catch (TransformerException e) {
            // Only the message with the parse location is kept, not the TransformerException
            // itself.
            throw new IOException(e.getMessageAndLocation());
        }
        // The first child element is used as the index; its element name is not checked.
        Element index = (Element) XMLUtils.findFirstChildElement(document);
        if (index == null) {
            throw new IOException("Empty index file");
        }
        // DOM getAttribute returns an empty string for an absent attribute, so a missing download
        // or keep attribute is passed on as "" rather than null.
        return VersionInfo.createInstance(index.getAttribute(INDEX_DEFAULT_ATTR),
            index.getAttribute(INDEX_DOWNLOAD_ATTR), index.getAttribute(INDEX_KEEP_ATTR));
    }

    /**
     * @return the class path of all jars in the folder
     */
    public static String getClasspathFromFolder(File folder) throws IOException {
        // The suffix check is case-sensitive, so a file named A.JAR is skipped; listFiles returns
        // null when the path is not a readable directory.
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(JAR_EXT));
        if (jars == null) {
            throw new IOException("Cannot list " + folder);
        }
        // Sorting by path makes the class path order the same on every run, whatever order the
        // file system lists the files in.
        Arrays.sort(jars);
        StringBuilder sb = new StringBuilder();
        for (File jar : jars) {
            // Separators go only between entries, so an empty folder gives "" and a single jar
            // gives just its path.
            if (sb.length() > 0) {
                sb.append(File.pathSeparatorChar);
            }
            sb.append(jar.getAbsolutePath());
        }
        return sb.toString();
    }

    public static String getStringPresentation(Throwable t) {
        StringWriter sw = new StringWriter();
        // printStackTrace writes the whole trace, including its causes, into the string.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static long getTimeSuffix() {
        // Milliseconds since the epoch; two calls in the same millisecond return the same value.
        return System.currentTimeMillis();
    }

    public static String getWhiteLabel() {
        // WHITELABEL_TOS is the value when the property is unset.
        return System.getProperty(WHITELABEL_PROPERTY, WHITELABEL_TOS);
    }

    /**
     * Takes the whitelabel from suit.properties unless it is given as a system property
     */
    public static void defineWhitelabelIfNecessary(PropertySettingsManager settingsManager) {
        String whitelabel = settingsManager.getProperty(WHITELABEL_PROPERTY);
        // A whitelabel set on the command line wins over suit.properties; the file's value is
        // trimmed before it is stored.
        if (System.getProperty(WHITELABEL_PROPERTY) == null && whitelabel != null) {
            System.setProperty(WHITELABEL_PROPERTY, whitelabel.trim());
        }
    }

    private static boolean isTDA() {
        // Compared ignoring case, so any letter case of the tda value matches.
        return WHITELABEL_TDA.equalsIgnoreCase(getWhiteLabel());
    }

    public static String getAppName() {
        // Only the tda whitelabel changes the name; any other value, including an unknown one,
        // gives APP_NAME_TOS.
        return isTDA() ? APP_NAME_TDA : APP_NAME_TOS;
    }

    public static String getFrameTitle() {
        return getAppName();
    }

    public static boolean isNewLogo() {
        // Defaults to true; parseBoolean gives false for any value other than "true" in any case,
        // so "yes" turns the new logo off.
        return Boolean.parseBoolean(System.getProperty(NEW_LOGO_PROPERTY, "true"));
    }

    public static String defaultString(String s) {
        return s == null ? "" : s;
    }

    public static boolean isNotBlank(String s) {
        // A string of whitespace only counts as blank.
        return s != null && !s.trim().isEmpty();
    }

    /**
     * @return the first value that is not null
     */
    public static String coalesce(String... values) {
        // Returns null for an empty array or when every value is null.
        for (String value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public static String removePrefix(String s, String prefix) {
        // Only one leading occurrence is removed: removePrefix("--x", "-") gives "-x".
        return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }

    /**
     * Sets the system properties given as -Dname=value arguments
     *
     * @return the other arguments
     */
    public static String[] updateSystemPropsFromArgs(String[] args) {
        List<String> rest = new ArrayList<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            // eq must lie past the prefix, so the name cannot be empty. "-D=1" and "-Dfoo" (no
            // '=') stay in the remaining arguments. The split is at the first '=', so "-Da=b=c"
            // sets a to "b=c", and "-Dx=" sets x to "".
            if (arg.startsWith(SYSTEM_PROPERTY_ARG_PREFIX) && eq > SYSTEM_PROPERTY_ARG_PREFIX.length()) {
                System.setProperty(arg.substring(SYSTEM_PROPERTY_ARG_PREFIX.length(), eq), arg.substring(eq + 1));
            } else {
                rest.add(arg);
            }
        }
        // The arguments that remain keep their original order.
        return rest.toArray(new String[0]);
    }
}
