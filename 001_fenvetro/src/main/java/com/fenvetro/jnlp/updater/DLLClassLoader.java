package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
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

/**
 * An auxiliary class loader which unpacks DLL from JAR into the
 * file system and returns the full path to unpacked file
 *
 */
public class DLLClassLoader extends URLClassLoader {
    private static final Logger log = Logger.getInstance();
    private final boolean encodedUrls;

    /** Creates an new instance of DLLClassLoader */
    public DLLClassLoader(URL[] urls, boolean encodedUrls) {
        super(urls);
        this.encodedUrls = encodedUrls;
    }

    /**
     * Finds a native library by name. On Windows and Mac the library is
     * unpacked from the jar next to it. If the library is not found, delegates search
     * for it to its superclass.
     *
     * @param libname a name of the library.
     * @return a full path to unpacked library if it was found
     *         in URLS of this URLClassLoader.
     *
     */
    @Override
    protected String findLibrary(String libname) {
        // Windows looks for "name.dll" and Mac for "libname.dylib"; if either is not found in a
        // jar, the superclass lookup is used.
        switch (OsTypeProvider.INSTANCE.getCurrentOsType()) {
            case WINDOWS: {
                final File dll = unpack(this, libname + ".dll", null, encodedUrls);
                return dll != null ? dll.getAbsolutePath() : super.findLibrary(libname);
            }
            case MAC: {
                final File dylib = unpack(this, "lib" + libname + ".dylib", null, encodedUrls);
                return dylib != null ? dylib.getAbsolutePath() : super.findLibrary(libname);
            }
            default:
                return super.findLibrary(libname);
        }
    }

    private static final String UTF8 = "UTF-8";

    /**
     * Unpacks resourceName from jar in the given class loader
     * into file in the same directory as jar.
     *
     * @param resource file on jar to be unpacked.
     * @param jarName  name of a file that must not be unpacked into, may be null
     * @return File to which resource is written or null
     *         if the resource is not found.
     */
    public static File unpack(ClassLoader cl, String resource, String jarName) {
        // This public overload always decodes URLs before mapping them.
        return unpack(cl, resource, jarName, true);
    }

    public static void unpackResourcesIfNeed(String jar, String[] resources, ClassLoader classLoader) {
        for (String resource : resources) {
            unpack(classLoader, resource, jar);
        }
    }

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
            // If the decoded form does not map to a file, the raw external form is tried.
            if (f == null) {
                f = getJAR(url.toExternalForm(), resource);
            }
            if (f == null)
                return null;
            // Prevents writing the resource over the jar that holds it.
            if (jarName != null && f.getName().equalsIgnoreCase(jarName))
                return null;
            // An existing file is kept as is and never rewritten.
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
        // backwards search for "jarname!/"
        int end_pos = url.indexOf("!/");
        if (end_pos == -1)
            return null;
        int start_pos = url.lastIndexOf('/', end_pos);
        // A gap under 2 means nothing lies between '/' and "!/", so the jar name would be empty.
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
        // Removes "jarname!/resource" and appends the resource, placing it beside the jar:
        // "jar:file:/opt/app/lib.jar!/foo.dll" with "foo.dll" gives "/opt/app/foo.dll".
        String file = url.substring("jar:file:".length(),
                url.length() - (jar_name + "!/" + resource).length()) + resource;
        File f = new File(file);
        if (!f.getParentFile().isDirectory())
            return null;
        return f;
    }

    //converting encoded spaces(%20) and signs(+) of utf8 urls to normal view
    public static String decodeURL(URL url) {
        try {
            // URLDecoder turns '+' into a space, so a literal plus is escaped first to keep it in
            // the path; %20 still becomes a space.
            return URLDecoder.decode(url.toExternalForm().replace("+", "%2B"), UTF8);
        } catch (UnsupportedEncodingException e) {
            log.out("Error during decode URL " + url, e);
        }
        return null;
    }
}
