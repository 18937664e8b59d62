/*
 * End-to-end update tests that start the installed copy against an update server and read files
 * the app and the stub user module leave in the root. The flow cases are: a fresh update followed
 * by a launch without the server, an empty server setting, a newer suit release, skip_launch, a
 * down server retried by RetryDriver, and an HTTPS server whose jar is refused. Two in-process
 * tests cover URLManager on unusable addresses and JarDiffPatcher.
 */
package com.fenvetro.jnlp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.updater.JarDiffPatcher;
import com.fenvetro.jnlp.utils.URLManager;
import com.fenvetro.stubs.updateserver.UpdateServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

/** The installed copy updates the suit and the user module from the update server and launches the module. */
class UpdateFlowTest extends UpdateHarness {

    @Test
    void freshCopyUpdatesAndLaunchesTheUserModuleAndSkipUpdateLaunchesItWithoutTheServer() throws Exception {
        // Port 0 lets the server pick a free port, which is read back from server when starting
        // the app.
        startServer(0);
        startApp(server.getPort(), null, "arg1");
        awaitModuleStarted();
        assertTrue(read("usergui-started.txt").contains("[arg1]"), read("usergui-started.txt"));
        assertTrue(read("usergui/index.xml").contains("default=\"1.0\""));
        assertTrue(Files.isRegularFile(root.resolve("usergui/1.0/usergui.jar")));

        // Second phase: the server is stopped and port 1 is given, so nothing answers; skip_update
        // must still launch the module installed in phase one.
        stop();
        server = null;
        // The first launch's record is removed, so the file read below comes from the second
        // launch.
        Files.delete(root.resolve("usergui-started.txt"));
        startApp(1, null, "skip_update", "arg2");
        awaitModuleStarted();
        assertTrue(read("usergui-started.txt").contains("arg2"), read("usergui-started.txt"));
    }

    @Test
    void withNoServerConfiguredTheProgramEndsAtOnce() throws Exception {
        // An empty suit.server value leaves no server to contact; the program must exit 0 within
        // 30 seconds without creating the usergui folder.
        Files.writeString(root.resolve("suit.properties"), "module=usergui\nsuit.server=\n");
        InstalledCopy.Result result = InstalledCopy.java(root, 30, "-Duser.home=" + tmp, "-jar", "launcher.jar");
        assertEquals(0, result.exitCode, result.output);
        assertFalse(Files.exists(root.resolve("usergui")));
    }

    @Test
    void aNewerSuitIsUpdatedFirstAndRelaunched() throws Exception {
        // Copying release 1.0 to 1.1 on the server side offers a newer suit; the copy must install
        // 1.1 and make it the default before the module starts.
        InstalledCopy.copyTree(releases.resolve("suit/1.0"), releases.resolve("suit/1.1"));
        startServer(0);
        startApp(server.getPort(), null);
        awaitModuleStarted();
        assertTrue(read("suit/index.xml").contains("default=\"1.1\""), read("suit/index.xml"));
        assertTrue(Files.isRegularFile(root.resolve("suit/1.1/marketdesk.jar")));
    }

    @Test
    void skipLaunchUpdatesOnly() throws Exception {
        startServer(0);
        startApp(server.getPort(), null, "skip_launch");
        // After this log line the process must end on its own within 30 seconds, with the module
        // installed but never started.
        await("the end of the update", () -> read("suit.usergui.log").contains("Update finished successfully!"));
        assertTrue(app.waitFor(30, TimeUnit.SECONDS), "the program ends by itself");
        assertTrue(Files.isRegularFile(root.resolve("usergui/1.0/usergui.jar")));
        assertFalse(Files.exists(root.resolve("usergui-started.txt")));
    }

    @Test
    void withTheServerDownTheWindowOffersRetryAndAProxyChangeIsSaved() throws Exception {
        // Bound and released, so the app starts against a port where nothing listens.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        startApp(port, RetryDriver.class.getName());
        // Properties.store escapes the colon, so both spellings of the saved proxy are accepted.
        await("the proxy change", () -> read("suit.properties").contains("proxy=127.0.0.1\\:9")
            || read("suit.properties").contains("proxy=127.0.0.1:9"));
        // Started on the port the app keeps trying; the marker then lets RetryDriver retry with no
        // proxy.
        startServer(port);
        Files.createFile(root.resolve(RetryDriver.SERVER_UP));
        awaitModuleStarted();
        // After the successful retry the server address is saved in suit.properties.
        assertTrue(read("suit.properties").contains("suit.server=127.0.0.1:" + port), read("suit.properties"));
    }

    @Test
    void aJarWhoseMd5DoesNotMatchIsRefused() throws Exception {
        // An HTTPS server on a free loopback port. It serves only the paths in answers and returns
        // 404 for any other path.
        HttpsServer lying = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = lying.getAddress().getPort();
        String index = "<index default=\"1.0\"/>";
        // The codebase points back at this server, so usergui.jar is fetched from it along with
        // the checksum given here.
        String jnlp = "<jnlp codebase=\"https://127.0.0.1:" + port + "/usergui/\"><resources>"
            + "<jar href=\"usergui.jar\" version=\"1.0\" md5=\"00000000000000000000000000000000\" main=\"true\"/>"
            + "</resources><application-desc main-class=\"com.fenvetro.stubs.usergui.Main\"/></jnlp>";
        Map<String, byte[]> answers = Map.of("/suit/index.xml", index.getBytes(StandardCharsets.UTF_8),
            "/usergui/index.xml", index.getBytes(StandardCharsets.UTF_8),
            "/usergui/usergui.jnlp", jnlp.getBytes(StandardCharsets.UTF_8),
            "/usergui/usergui.jar", Files.readAllBytes(releases.resolve("usergui/1.0/usergui.jar")));
        lying.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        lying.createContext("/", exchange -> {
            byte[] body = answers.get(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".jar")
                ? "application/java-archive" : "text/xml");
            // A length of -1 sends the 404 with no body; otherwise the exact body length is
            // declared before writing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        lying.start();
        try {
            startApp(port, null);
            // Once the refusal is logged, neither the installed jar nor the module's start record
            // may exist.
            await("the refusal", () -> read("suit.usergui.log").contains("Bad resource file usergui.jar"));
            assertFalse(Files.exists(root.resolve("usergui/1.0/usergui.jar")));
            assertFalse(Files.exists(root.resolve("usergui-started.txt")));
        } finally {
            // Stops at once, even when an assertion above fails.
            lying.stop(0);
        }
    }

    @Test
    void aServerListWithNoUsableAddressEndsInTheConnectionFailedStateInsteadOfHanging() {
        // Each entry has a non-numeric port, so no URL can be built. getURL must throw and onError
        // must return within 10 seconds, leaving errorOnLastURL true.
        URLManager urlManager = new URLManager("host1:port, host2:port", null, UIModule.SUIT, "none");
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            MalformedURLException error = assertThrows(MalformedURLException.class, () -> urlManager.getURL("suit/index.xml"));
            urlManager.onError(error);
        });
        assertTrue(urlManager.errorOnLastURL());
    }

    @Test
    void aJarDiffReplacesTheChangedEntriesOfTheOldJar() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Path oldJar = tmp.resolve("old.jar");
        Path diff = tmp.resolve("diff.jar");
        Path patched = tmp.resolve("new.jar");
        // The old jar has a manifest and two entries; the diff holds only the index and a new
        // a.txt.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(oldJar), manifest)) {
            putEntry(out, "a.txt", "old");
            putEntry(out, "b.txt", "kept");
        }
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(diff))) {
            // The index holds only the version header; the test expects a.txt from the diff and
            // b.txt kept from the old jar.
            putEntry(out, JarDiffPatcher.INDEX_NAME, JarDiffPatcher.VERSION_HEADER + "\n");
            putEntry(out, "a.txt", "new");
        }
        new JarDiffPatcher(oldJar.toFile(), diff.toFile(), patched.toFile()).applyPatch();
        try (JarFile jar = new JarFile(patched.toFile())) {
            assertEquals("new", new String(jar.getInputStream(jar.getJarEntry("a.txt")).readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("kept", new String(jar.getInputStream(jar.getJarEntry("b.txt")).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void putEntry(JarOutputStream out, String name, String text) throws IOException {
        out.putNextEntry(new JarEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        // Each entry is closed before the next putNextEntry.
        out.closeEntry();
    }

    /**
     * Server-side TLS context built from the stub update server's key store and password. Null
     * trust managers and null random take the platform defaults.
     */
    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(STORE.resolve(UpdateServer.KEY_STORE).toFile())) {
            keyStore.load(in, UpdateServer.STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, UpdateServer.STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
