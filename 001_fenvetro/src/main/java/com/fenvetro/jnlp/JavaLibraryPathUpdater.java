/*
 * Rebuilds java.library.path so that the running JRE's bin folder comes first and entries that
 * look like JDK or JRE folders are dropped. checkAndUpdateJavaLibraryPath builds the new value,
 * and insertToLibraryPath writes it both to the system property and, by reflection, to the path
 * array that ClassLoader caches, because native library lookup reads that array rather than the
 * property.
 */
package com.fenvetro.jnlp;

import com.fenvetro.jnlp.utils.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class JavaLibraryPathUpdater {
    private static final Logger log = Logger.getInstance();
    private static final String JAVA_LIBRARY_PATH = "java.library.path";
    private static final String JAVA_HOME = "java.home";
    private static final String CLASS_LOADER_USR_PATHS = "usr_paths";
    private static final String LIB_FOLDER = "bin";

    private JavaLibraryPathUpdater() {}

    /*
    If java.library.path uses any JRE or JDK, it doesn't matter which one. The correct
    ${java.home}/bin folder is added as the first Java library folder before loading the main app.
     */
    public static void checkAndUpdateJavaLibraryPath() {
        String javaHomeBin = getProperty(JAVA_HOME) + File.separator + LIB_FOLDER;
        String[] pathTokens = getProperty(JAVA_LIBRARY_PATH).split(File.pathSeparator);

        // A HashSet removes duplicates but keeps no defined order, so the remaining entries may
        // come out reordered after the bin folder.
        Set<String> nonJavaTokens = new HashSet<>();
        for (String token : pathTokens) {
            // Matching is by substring: with java.home /opt/jre and path /usr/lib:/opt/jdk/bin the
            // result is /opt/jre/bin:/usr/lib, and a folder such as /home/jreport would be dropped
            // too.
            if (!(token.contains("jdk") || token.contains("jre"))) {
                nonJavaTokens.add(token);
            }
        }

        StringBuilder javaLibraryPathBuilder = new StringBuilder(javaHomeBin);
        for (String token : nonJavaTokens) {
            javaLibraryPathBuilder.append(File.pathSeparator).append(token);
        }

        insertToLibraryPath(javaLibraryPathBuilder.toString());
    }

    private static void insertToLibraryPath(String newPath) {
        try {
            // forcefully set java.library.path
            System.setProperty(JAVA_LIBRARY_PATH, newPath);
            Field field = ClassLoader.class.getDeclaredField(CLASS_LOADER_USR_PATHS);
            field.setAccessible(true);
            String[] newPaths = newPath.split(File.pathSeparator);
            // usr_paths is static, so null is passed as the target; if either step fails it is
            // only logged, and the property has already been changed.
            field.set(null, newPaths);
            log.debug("java.library.path updated: " + getProperty(JAVA_LIBRARY_PATH));
        } catch (IllegalAccessException e) {
            log.out("Failed to get permissions to update java.library.path");
        } catch (NoSuchFieldException e) {
            log.out("Failed to get field handle to update java.library.path");
        }
    }

    private static String getProperty(final String propertyKey) {
        return System.getProperty(propertyKey);
    }
}
