package com.fenvetro.jnlp.platform;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetro.jnlp.InstalledCopy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J8: one running instance, shared-configuration links handed to it, autologin token for the module's start. */
class InstancesTest {
    @TempDir
    Path root;

    @Test
    void theFirstInstanceHoldsItsLockAndASecondHandsItsLinkToIt() throws Exception {
        Program.install(root, "1.0");
        Path instances = Files.createDirectories(root.resolve("home/.thinkorswim"));
        Path stale = instances.resolve("1.lock"); // left by an instance that is gone
        InstalledCopy.write(stale, "");
        List<String> userModule = List.of("-Dsuit.module=usergui");

        // none runs: the link starts this instance and is passed to the module
        Process first = Program.program(root, List.of(), userModule, "instance", "SharedConfigurationLink", "tossc:first");
        for (int i = 0; i < 300 && first.isAlive() && (Files.exists(stale) || lockFiles(instances).isEmpty()); i++) {
            Thread.sleep(100);
        }
        assertFalse(Files.exists(stale));
        assertTrue(first.isAlive() && lockFiles(instances).size() == 1, lockFiles(instances).toString());

        String second = Program.output(Program.program(root, List.of(), userModule, "instance", "SharedConfigurationLink", "tossc:second"));
        assertTrue(second.contains("link handed to the running instance"), second);

        String firstOutput = Program.output(first);
        assertTrue(firstOutput.contains("started with [ForceUseThisInstanceSharedConfigurationLink, first]\n"), firstOutput);
        assertTrue(firstOutput.contains("link second\n"), firstOutput);
        assertTrue(lockFiles(instances).isEmpty(), lockFiles(instances).toString()); // released on shutdown
    }

    @Test
    void theAutologinTokenIsPassedToTheUserModule() throws Exception {
        // the installed copy with the user module and a server that is never asked (skip_update)
        Program.install(root, "1.0");
        Files.copy(InstalledCopy.BUILT_APP.resolveSibling("releases/usergui/1.0/usergui.jar"),
            Files.createDirectories(root.resolve("usergui/1.0")).resolve("usergui.jar"));
        InstalledCopy.write(root.resolve("usergui/index.xml"), "<index default=\"1.0\"/>");
        InstalledCopy.write(root.resolve("usergui/1.0/usergui.jnlp"), "<jnlp codebase=\"https://127.0.0.1:1/usergui/\"><resources>"
            + "<jar href=\"usergui.jar\" version=\"1.0\" main=\"true\"/></resources>"
            + "<application-desc main-class=\"com.fenvetro.stubs.usergui.Main\"/></jnlp>");
        InstalledCopy.write(root.resolve("suit.properties"), "module=usergui\nsuit.server=127.0.0.1:1\n");

        Process launcher = Program.java(root, List.of(), "-Dcom.fenvetro.jnlp.autologin.AutologinManager=token1",
            "-jar", "launcher.jar", "skip_update");
        try {
            String started = Program.await(root.resolve("usergui-started.txt"));
            assertTrue(started.contains("usergui started with arguments [AutologinLink, token1, skip_update]"), started);
        } finally {
            launcher.destroyForcibly().waitFor();
        }
    }

    private static List<Path> lockFiles(Path instances) throws Exception {
        try (Stream<Path> files = Files.list(instances)) {
            return files.filter(f -> f.toString().endsWith(".lock")).toList();
        }
    }
}
