package com.fenvetro.jnlp;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

class SuitLoader {
    private static final String SUIT = "suit"; // suit folder
    private static final String INDEX_XML = "index.xml"; // index file name
    private static final String INDEX_XML_BAK = "index.xml.bak"; // index backup file name
    private static final String JNLP_EXT = ".jnlp"; // jnlp extension


    private final String appRootDir;

    private Xml suitJnlp;
    private URLClassLoader urlClassLoader;

    SuitLoader() throws Exception {
        File appRoot = LauncherUtil.getApplicationRoot();
        appRootDir = appRoot.getAbsolutePath() + File.separatorChar;
    }

    /**
     * <ul>
     * <li><b>Try load {@link #INDEX_XML index.xml} from {@link #SUIT} folder
     * and</b> try parse suit version via {@link #parseSuit(String)}</li>
     *
     * <li><b>If correct {@link Xml#mainClassName mainClassName} not detected, try load
     * {@link #INDEX_XML_BAK index.xml.bak} from {@link #SUIT} folder</b>
     * and try parse suit version via {@link #parseSuit(String)}</li>
     *
     * <li><b>If correct {@link Xml#mainClassName mainClassName} not detected, try load
     * last version folder from {@link #SUIT} folder</b> and try load suit.jnlp
     * from this folder. If load failed, and correct {@link Xml#mainClassName mainClassName}
     * not detected, try load penultimate version folder from {@link #SUIT} folder and try
     * load suit.jnlp from this folder. Etc.</li>
     *
     * <li>If last described step failed and correct {@link Xml#mainClassName mainClassName}
     * not detected, throw {@link Exception}.</li>
     * </ul>
     */
    @SuppressWarnings("ConstantConditions")
    void loadSuit() throws Exception {
        String suitJnlpName = appRootDir + SUIT + File.separatorChar + INDEX_XML;

        suitJnlp = parseSuit(Xml.parseXml(suitJnlpName).version);

        if (LauncherUtil.isEmpty(suitJnlp.mainClassName)) {
            suitJnlpName = appRootDir + SUIT + File.separatorChar + INDEX_XML_BAK;
            suitJnlp = parseSuit(Xml.parseXml(suitJnlpName).version);
        }
        if (LauncherUtil.isEmpty(suitJnlp.mainClassName)) {
            String[] versions = new File(appRootDir + SUIT).list();
            Arrays.sort(versions, VersionComparator.INSTANCE);
            for (int i = versions.length; --i >=0 && LauncherUtil.isEmpty(suitJnlp.mainClassName);)
                suitJnlp = parseSuit(versions[i]);
        }
        if (LauncherUtil.isEmpty(suitJnlp.mainClassName))
            throw new Exception("Cannot find correct suit descriptor.");

        List<URL> urls = new LinkedList<URL>();
        addSuitClasspath(urls, suitJnlp.jarNames);
        urlClassLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]));
    }

    private void addSuitClasspath(List<URL> urls, List<String> jarNames) throws MalformedURLException {
        String path = appRootDir + SUIT + File.separatorChar + suitJnlp.version + File.separatorChar;
        for (String jarName : jarNames) {
            urls.add(new File(path + jarName).toURI().toURL());
        }
    }

    private Xml parseSuit(String version) {
        Xml xml = LauncherUtil.isEmpty(version) ?
            new Xml() :
            Xml.parseXml(appRootDir + SUIT + File.separatorChar + version + File.separatorChar + "suit.jnlp");
        xml.version = version;
        return xml;
    }

    Xml getSuitJnlp() {
        return suitJnlp;
    }

    URLClassLoader getUrlClassLoader() {
        return urlClassLoader;
    }
}
