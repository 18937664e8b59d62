/*
 * Downloads a module's index.xml from the server into a temporary file and works out which
 * versions to download and which to keep. Each public getter first calls initializeIfNecessary, so
 * whichever getter runs first does the download and parsing, and later calls return the same file
 * and sets. After a successful download, the server reported by the URL manager is saved to
 * suit.properties. If the download throws an IOException, the URL manager's onError is told and
 * the exception is rethrown, leaving the object uninitialized, so the next getter call tries
 * again.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.settings.PropertySettingsManager;
import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.URLManager;
import com.fenvetro.jnlp.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ApplicationVersionManager {
    private static final Logger log = Logger.getInstance();

    /**
     * Keeps insertion order, so the current version always comes first and the server's download
     * versions follow. A version listed twice appears only once.
     */
    private final Set<String> versionsToDownload = new LinkedHashSet<String>();
    private final Set<String> versionsToKeep = new HashSet<String>();

    private final URLManager urlManager;
    private final ModuleRegistry registry;
    private final UIModule module;
    private final File moduleDir;
    /**
     * When true, only the current version is queued, and the server's extra download versions are
     * ignored.
     */
    private final boolean interestedInCurrentVersionOnly;

    private File indexFile;
    private boolean initialized;

    public ApplicationVersionManager(final URLManager urlManager, final ModuleRegistry registry, final UIModule module, final boolean interestedInCurrentVersionOnly) {
        this.urlManager = urlManager;
        this.registry = registry;
        this.module = module;
        this.interestedInCurrentVersionOnly = interestedInCurrentVersionOnly;

        // A relative path resolved against the working directory. loadIndexFile creates its
        // temporary file here, which fails with an IOException if the directory does not exist.
        this.moduleDir = new File(module.getName());
    }

    public Set<String> getVersionsToDownload() throws IOException, SAXException, ParserConfigurationException {
        initializeIfNecessary();
        return versionsToDownload;
    }

    public Set<String> getVersionsToKeep() throws IOException, SAXException, ParserConfigurationException {
        initializeIfNecessary();
        return versionsToKeep;
    }

    public File getApplicationIndexFile() throws IOException, SAXException, ParserConfigurationException {
        initializeIfNecessary();
        return indexFile;
    }

    private void initializeIfNecessary() throws IOException, SAXException, ParserConfigurationException {
        if (initialized) {
            return;
        }
        registry.setCurrentState(module, "Loading index file.");
        try {
            this.indexFile = loadIndexFile();
            // Runs only after the index has downloaded, so the settings file records a server that
            // actually answered.
            new PropertySettingsManager("suit.properties").updateProperty("suit.server", this.urlManager.onSuccess());
        } catch (IOException e) {
            this.urlManager.onError(e);
            throw e;
        }
        // Logger configuration waits until the index has arrived, so the version info below is
        // logged under the module's own logger.
        Logger.configureSuitLogger(module);
        log.setContentSensitive();
        log.out("initializeIfNecessary - getVersionInfo:");

        VersionInfo versionInfo = Utils.getVersionInfo(indexFile);
        log.out("Server side: " + module + "; " + versionInfo);

        String currentVersion = versionInfo.getCurrentVersion();
        versionsToDownload.add(currentVersion);
        if (!interestedInCurrentVersionOnly) {
            versionsToDownload.addAll(versionInfo.getDownloadVersions());
        }
        // Keep versions are added whatever the interestedInCurrentVersionOnly flag says.
        versionsToKeep.addAll(versionInfo.getKeepVersions());
        initialized = true;
    }

    private File loadIndexFile() throws IOException {
        // The empty suffix gives names like index.xml.tmp12345. The file is not deleted here;
        // callers get it through getApplicationIndexFile.
        File result = File.createTempFile("index.xml.tmp", "", moduleDir);
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = new HttpRequest(urlManager, module + "/index.xml").doGetRequest().getInputStream();
            out = new FileOutputStream(result);
            IOUtils.copyStream(in, out);
        } finally {
            IOUtils.close(in);
            IOUtils.close(out);
        }

        return result;
    }
}
