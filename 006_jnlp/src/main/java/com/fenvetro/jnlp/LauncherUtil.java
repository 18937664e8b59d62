package com.fenvetro.jnlp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;

public class LauncherUtil {

    /**
     * Protocol for files. Used to check that location refers to a file.
     */
    private static final String PROTOCOL_FILE = "file";
    /**
     * UTF_8 encoding. Used to decode file paths that might contain special symbols.
     */
    private static final String ENC_UTF_8 = "UTF-8";

    private LauncherUtil() {}

    public static boolean isEmpty(String s) {
        // A string of only whitespace counts as empty.
        return s == null || s.trim().length() == 0;
    }

    /**
     * @param clazz - Class to find it location (probably loaded
     * from a JAR)
     * @return File with class location, eg directory or jar
     * archive
     */
    public static File getJarFile(Class<?> clazz) throws IOException {
        URL url = clazz.getProtectionDomain().getCodeSource().getLocation();

        // Only a local file location can be mapped to a File; any other protocol is rejected.
        if(!PROTOCOL_FILE.equals(url.getProtocol())){
            throw new IOException("Jar location is not a file: " + url);
        }

        // URLDecoder turns "+" into a space, so a literal plus in the path is escaped first to
        // keep it through decoding.
        String location = URLDecoder.decode(url.toExternalForm().replace("+", "%2B"), ENC_UTF_8);
        // remove prefix "file:"
        location = location.substring(PROTOCOL_FILE.length() + 1);

        // The canonical form resolves "." and ".." segments before the parent directory is taken.
        return new File(location).getCanonicalFile();
    }

    /**
     * Return location of the launcher jar.
     * Note: You cannot use getLauncherJarFile() to get location
     * of current application, use {@link #getJarFile(Class)}
     * for this. In the other words, its always return jar of
     * launcher, even if you called it from inside some another
     * class.
     *
     * @return File of the launcher jar
     */
    public static File getLauncherJarFile() throws IOException {
        return LauncherUtil.getJarFile(LauncherUtil.class);
    }

    /**
     * <p>Used to detect rootDirectory of application (the directory
     * containing the launcher jar)</p>
     *
     * <p>The detected rootDirectory can be overridden
     * with the property "appRoot"
     * e.g. -DappRoot=/path/to/app</p>
     *
     *
     * @return rootDirectory
     * @throws Exception if the root directory cannot be determined
     */
    public static File getApplicationRoot() throws Exception {
        String appRootOverride = System.getProperty("appRoot");
        // The override is returned as given and skips the directory check below.
        if (appRootOverride != null) {
            return new File(appRootOverride);
        }

        File jarName;
        try {
            jarName = LauncherUtil.getLauncherJarFile();
        } catch (Exception e) {
            throw new Exception("Failed to get jar name", e);
        }

        File appRoot;

        try {
            appRoot = jarName.getParentFile();
        } catch (Exception e) {
            throw new Exception("Failed to get application root", e);
        }

        if (!appRoot.isDirectory() || !appRoot.exists()) {
            throw new IOException("Root direcotry is not exist. " + appRoot.getAbsolutePath());
        }

        return appRoot;
    }
}
