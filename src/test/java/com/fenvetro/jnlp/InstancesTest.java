/*
 * Checks the instance lock, the link handoff and the autologin token on the installed copy, using
 * a user home under tmp. The first test binds a free port and releases it, so nothing answers, and
 * starts the app with RetryDriver so it waits in the connection-failed view. A second launcher
 * must exit 0 after handing over a link. Only then is the server started, and the driver retries.
 */
package com.fenvetro.jnlp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The suit's start holds the instance's lock, hands a link to a running instance, passes the autologin token on. */
class InstancesTest extends UpdateHarness {

    @Test
    void theFirstStartHoldsItsLockAndASecondStartHandsItsLinkToIt() throws Exception {
        Path instances = Files.createDirectories(tmp.resolve(".thinkorswim"));
        // A leftover lock file; the first start is expected to remove it and create its own,
        // leaving exactly one.
        Path stale = Files.createFile(instances.resolve("1.lock")); // left by an instance that is gone
        int port;
        // Binding port 0 picks a free port; closing the socket leaves that port unanswered, so the
        // first start cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // the server is down: the first start waits in the connection-failed view
        startApp(port, RetryDriver.class.getName());
        await("the first start's lock", () -> !Files.exists(stale) && lockFiles(instances).size() == 1);

        // The second start uses the same user home and finds the first instance's lock; exit code
        // 0 plus the log line show it handed the link over.
        InstalledCopy.Result second = InstalledCopy.java(root, 60, "-Duser.home=" + tmp, "-jar", "launcher.jar",
            "SharedConfigurationLink", "tossc:abc123");
        assertEquals(0, second.exitCode, second.output);
        assertTrue(read("suit.usergui.log").contains("saveLinkForActiveInstance Ok, link tossc:abc123"));

        startServer(port);
        // The marker file releases RetryDriver's second retry with no proxy; the server is already
        // listening, so that retry connects.
        Files.createFile(root.resolve(RetryDriver.SERVER_UP));
        awaitModuleStarted();
        // The module gets the force flag and the bare token abc123, without the link's scheme.
        assertTrue(read("usergui-started.txt").contains("[ForceUseThisInstanceSharedConfigurationLink, abc123]"),
            read("usergui-started.txt"));
        // Once the module runs, no lock file remains.
        assertTrue(lockFiles(instances).isEmpty(), lockFiles(instances).toString()); // released for the module
    }

    @Test
    void theAutologinTokenIsPassedToTheUserModule() throws Exception {
        startServer(0);
        // The scheme is dropped on the way: the module should record AutologinLink, token1 and
        // arg1.
        startApp(server.getPort(), null, "AutologinLink", "thinkorswim:token1", "arg1");
        awaitModuleStarted();
        assertTrue(read("usergui-started.txt").contains("[AutologinLink, token1, arg1]"), read("usergui-started.txt"));
    }

    private static List<Path> lockFiles(Path instances) {
        try (Stream<Path> files = Files.list(instances)) {
            // Only names ending in .lock count. Failures are rethrown unchecked, so callers,
            // including the await condition, need not handle them.
            return files.filter(f -> f.toString().endsWith(".lock")).toList();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
