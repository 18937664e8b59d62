/*
 * Base for tests that run an installed copy of the program in its own JVM against a local
 * UpdateServer. Once per class, a server is started and stopped so that its trust store exists
 * under STORE before any client reads it. Before each test, the built app and its releases folder
 * are copied into a JUnit temp folder. Subclasses then call startServer and startApp with the same
 * port and poll files the app writes, through await and read. After each test, the app's process
 * tree is killed and the server is stopped.
 */
package com.fenvetro.jnlp;

import static org.junit.jupiter.api.Assertions.fail;

import com.fenvetro.stubs.updateserver.UpdateServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Test helper: an installed copy of the program, started as a user does against the update server replacement. */
abstract class UpdateHarness {
    /**
     * Folder beside the built app that holds the server's stores. It is shared by every test, and
     * the client finds the trust store in it through javax.net.ssl.trustStore.
     */
    static final Path STORE = InstalledCopy.BUILT_APP.resolveSibling("test-server");

    @TempDir
    Path tmp;
    /**
     * The copied app: the client's working folder and the folder that read looks in.
     */
    Path root;
    Path releases;
    /**
     * Both stay null when a test never starts them, which stop checks.
     */
    UpdateServer server;
    Process app;

    @BeforeAll
    static void serverCertificate() throws Exception {
        // the client reads its trust store once: the server's certificate must be there before the client starts
        new UpdateServer(InstalledCopy.BUILT_APP.resolveSibling("releases").toFile(), STORE.toFile(), 0).stop();
    }

    @BeforeEach
    void installedCopyAndReleases() throws IOException {
        root = tmp.resolve("app");
        releases = tmp.resolve("releases");
        // Fresh copies per test, so a test may change the app or its releases without touching the
        // build output.
        InstalledCopy.copyTree(InstalledCopy.BUILT_APP, root);
        InstalledCopy.copyTree(InstalledCopy.BUILT_APP.resolveSibling("releases"), releases);
    }

    @AfterEach
    void stop() {
        if (app != null) {
            // Destroying the parent does not end the processes it started, so these are killed
            // first, while they can still be found as its descendants.
            app.descendants().forEach(ProcessHandle::destroyForcibly);
            app.destroyForcibly();
        }
        if (server != null) {
            server.stop();
        }
    }

    void startServer(int port) throws Exception {
        server = new UpdateServer(releases.toFile(), STORE.toFile(), port);
    }

    /** Starts the installed copy as a user does, against 127.0.0.1:port. */
    void startApp(int port, String mainClass, String... args) throws Exception {
        // Rewritten on each start, replacing the copied file, so the client talks to this port on
        // loopback.
        Files.writeString(root.resolve("suit.properties"), "module=usergui\nsuit.server=127.0.0.1:" + port + "\n");
        // The test's own java binary, the server's trust store, and a user.home inside the temp
        // folder so the program's per-user files stay out of the real home.
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Djavax.net.ssl.trustStore=" + STORE.resolve(UpdateServer.TRUST_STORE),
            "-Djavax.net.ssl.trustStorePassword=" + UpdateServer.STORE_PASSWORD, "-Duser.home=" + tmp));
        if (mainClass == null) {
            // No main class means the program starts as a user starts it.
            command.addAll(List.of("-jar", "launcher.jar"));
        } else {
            // the test's own classes beside launcher.jar: the program's classes come from the installed copy
            String testClasses = Paths.get(RetryDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
            // launcher.jar is relative and resolves against the working folder, the copy under
            // root.
            command.addAll(List.of("-cp", "launcher.jar" + File.pathSeparator + testClasses, mainClass));
        }
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout and goes to console.log, which await prints on a timeout.
        app = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true)
            .redirectOutput(root.resolve("console.log").toFile()).start();
    }

    void await(String what, BooleanSupplier condition) throws Exception {
        // The condition is checked before each 200 ms sleep, so one that already holds returns at
        // once; the limit is 120 s.
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (condition.getAsBoolean()) {
                return;
            }
        }
        // The failure message carries both logs, so a timeout shows what the program did.
        fail("timed out waiting for " + what + "\n" + read("console.log") + read("suit.usergui.log"));
    }

    String read(String file) {
        try {
            // A missing or unreadable file reads as an empty string, so polling conditions can run
            // before the file exists.
            return Files.isRegularFile(root.resolve(file)) ? Files.readString(root.resolve(file)) : "";
        } catch (IOException e) {
            return "";
        }
    }

    void awaitModuleStarted() throws Exception {
        await("the user module's start", () -> read("usergui-started.txt").contains("started"));
    }
}
