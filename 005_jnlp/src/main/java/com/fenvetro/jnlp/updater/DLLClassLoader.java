/*
 * A class loader that, on Windows, finds native libraries by extracting "<name>.dll" from the
 * classpath into the folder that holds its JAR. Extraction works out the target path from a
 * "jar:file:" resource URL, trying the URL-decoded form first and the raw form second. It copies
 * only when no file exists at that path.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.OsTypeProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;

public class DLLClassLoader extends URLClassLoader {

    private static final Logger log = Logger.getInstance();

    /**
     * When true, resource URLs are percent-decoded before the file path is taken from them, so
     * paths containing escaped characters such as spaces match the real folder.
     */
    private boolean encodedUrls;

    public DLLClassLoader(URL[] urls, boolean encodedUrls) {
        super(urls);
        this.encodedUrls=encodedUrls;
    }

    protected String findLibrary(String libname) {
        if (OsType.WINDOWS != OsTypeProvider.INSTANCE.getCurrentOsType())
            return super.findLibrary(libname);
        File file = unpack(this, libname + ".dll", null, encodedUrls);
        // A null result (resource missing, not in a local JAR, or an I/O error) falls back to the
        // standard lookup.
        return file != null ? file.getAbsolutePath() : super.findLibrary(libname);
    }

    /**
     * Public entry point; it always tries the decoded URL first.
     */
    public static File unpack(ClassLoader cl, String resource, String jarName ) {
      return unpack(cl, resource, jarName, true);
    }

    private static final String UTF8 = "UTF-8";

    private static File unpack(ClassLoader cl, String resource, String jarName, boolean encodedUrls) {
        InputStream is = null;
        OutputStream os = null;
        try {
            URL url = cl.getResource(resource);
            if (url == null)
                return null;
            File f = null;
            if (encodedUrls) {
                f = getJAR(decodeURL(url), resource);
            }
            if (f == null) {
                f = getJAR(url.toExternalForm(), resource); // Fall back to plain old way
            }
            if (f == null)
                return null;
            // Returns null when the resource would be written over the named JAR itself.
            if (jarName != null && f.getName().equalsIgnoreCase(jarName)) {
                return null;
            }
            // Extract the resource next to its JAR unless it is already there
            if (!f.exists()) {
                is = cl.getResourceAsStream(resource);
                os = new FileOutputStream(f);
                IOUtils.copyStream(is, os);
            }
            return f;
        } catch (IOException e) {
            log.out("Error during unpack resource " + resource, e);
            return null;
        } finally {
            IOUtils.close(is);
            IOUtils.close(os);
        }
    }

  private static String getJARName(String url) {
        int end_pos = url.indexOf("!/");
        if (end_pos == -1)
            return null;
        // end_pos - start_pos < 2 rejects an empty name, as in ".../!/x.dll".
        int start_pos = url.lastIndexOf('/', end_pos);
        if (start_pos == -1 || end_pos - start_pos < 2)
            return null;
        return url.substring(start_pos + 1, end_pos);
    }

  private static File getJAR(String url, String resource) {
        if (url == null)
            return null;
        String jar_name = getJARName(url);
        if (jar_name == null)
            return null;
        if (!url.startsWith("jar:file:") || !url.endsWith(jar_name + "!/" + resource))
            return null;
        // For "jar:file:/C:/app/lib/native.jar!/foo.dll" this removes the prefix and the
        // "native.jar!/foo.dll" suffix, giving "/C:/app/lib/", then appends "foo.dll".
        String file = url.substring("jar:file:".length(), url.length() - (jar_name + "!/" + resource).length()) + resource;
        File f = new File(file);
        if (!f.getParentFile().isDirectory())
            return null;
        return f;
    }

    public static String decodeURL(URL url) {
        try {
            // Plus signs are escaped first because URLDecoder turns "+" into a space, which would
            // break paths containing a literal plus.
            return URLDecoder.decode(url.toExternalForm().replace("+", "%2B"), UTF8);
        } catch (UnsupportedEncodingException e) {
            log.out("Error during decode URL " + url, e);
            return null;
        }
    }

}
