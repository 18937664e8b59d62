/*
 * Tests that run Program's main in separate JVMs inside a fresh installed copy from
 * Program.install, whose suit/index.xml names 2.0, and then check the files those JVMs leave
 * behind. A restart started by the program runs the probe suit in suit/2.0, which writes
 * probe.out. The word returned in the output means the call came back instead of halting for a
 * restart. Shell scripts on the PATH and in the copy record the arguments of the commands the
 * program runs.
 */
package com.fenvetro.jnlp.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetro.jnlp.InstalledCopy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OS integration, restart and platform facts of the installed copy on this Linux machine. */
class PlatformTest {
    @TempDir
    Path root;

    @BeforeEach
    void installed() throws Exception {
        Program.install(root, "2.0");
    }

    @Test
    void aChangedLauncherJarIsPutInPlaceWithTheVmOptionsAndTheInstalledCopyStartsAgain() throws Exception {
        // The build's launcher goes into suit/1.0, and the top-level launcher.jar becomes plain
        // text, so a replaced launcher can be told apart by its content.
        Files.copy(InstalledCopy.BUILT_APP.resolve("launcher.jar"), root.resolve("suit/1.0/launcher.jar"));
        InstalledCopy.write(root.resolve("launcher.jar"), "the old launcher");
        // VM options with the legacy and metaspace options and an old class path, which the update
        // must rewrite.
        InstalledCopy.write(root.resolve("thinkorswim.vmoptions"),
            "-Xmx2048m\n-XX:MaxPermSize=256m\n-XX:MetaspaceSize=128m\n-classpath old.jar\n-Dapplication.oauth.enabled=true\n");

        // Program.main prints returned only after updateLauncherJar comes back.
        String output = Program.output(Program.program(root, "update-launcher"));
        assertFalse(output.contains("returned"), output); // halted for the restart

        // LauncherReplacer moved launcher-first.jar over launcher.jar and started the installed copy again
        assertTrue(Program.await(root.resolve("probe.out")).endsWith("/suit/2.0/probe.jar "), Files.readString(root.resolve("probe.out")));
        // mismatch returns -1 only for identical contents, so the new launcher must now sit at the
        // top level.
        assertEquals(-1, Files.mismatch(root.resolve("launcher.jar"), root.resolve("suit/1.0/launcher.jar")));
        assertFalse(Files.exists(root.resolve("launcher-first.jar")));
        // the launcher's class path in the VM options; the legacy and metaspace options and the old class path dropped
        assertEquals("-Xmx2048m\n-Dapplication.oauth.enabled=true\n-classpath/p launcher-first.jar\n",
            Files.readString(root.resolve("thinkorswim.vmoptions")));
        // The original options survive in a .bak file beside the rewritten one.
        assertTrue(Files.readString(root.resolve("thinkorswim.vmoptions.bak")).contains("-classpath old.jar"));
    }

    @Test
    void startedNativelyItRegistersItsLinksWithGconftoolAndRestartsThroughItsLauncherScript() throws Exception {
        // gconftool-2 and the install4j launcher script record their arguments
        Path tools = Files.createDirectories(root.resolve("tools"));
        // Each call appends one line with every argument in brackets, so the file holds one line
        // per gconftool-2 call.
        script(tools.resolve("gconftool-2"), "for a in \"$@\"; do printf '[%s]' \"$a\"; done >> " + root.resolve("gconftool.txt") + "; echo >> " + root.resolve("gconftool.txt"));
        script(root.resolve("thinkorswim"), "echo \"$@\" > " + root.resolve("restarted.txt"));

        // tools goes ahead of the inherited PATH, so the recording script is found before any
        // installed gconftool-2; the two properties tell the program it was started natively, from
        // root.
        String output = Program.output(Program.program(root, List.of(tools.toString()),
            List.of("-Dexe4j.moduleName=" + root.resolve("thinkorswim"), "-Dinstall4j.appDir=" + root),
            "integrate", "AutologinLink", "x"));
        assertFalse(output.contains("returned"), output);

        // The arguments after integrate come back unchanged in the restart through the launcher
        // script.
        assertEquals("AutologinLink x\n", Program.await(root.resolve("restarted.txt")));
        String registered = Program.await(root.resolve("gconftool.txt"));
        for (PlatformProtocol protocol : PlatformProtocol.values()) {
            // Each protocol sets three keys: the command that calls the launcher script with its
            // parameter, needs_terminal set to false, and enabled set to true.
            String key = "[/desktop/gnome/url-handlers/" + protocol.getPrefix();
            assertTrue(registered.contains("[-t][string][-s]" + key + "/command][" + root.resolve("thinkorswim") + " "
                + protocol.getCommandlineParameter() + " %s]\n"), registered);
            assertTrue(registered.contains("[-s]" + key + "/needs_terminal][false][-t][bool]\n"), registered);
            assertTrue(registered.contains("[-t][bool][-s]" + key + "/enabled][true]\n"), registered);
        }
        assertEquals(6, registered.lines().count(), registered); // deintegrate removes nothing on Linux
        assertTrue(Files.readString(root.resolve("suit.log")).contains("removeProtocols: we do not have remove protocols code now"));
    }

    @Test
    void platformInfoOfThisMachine() throws Exception {
        String output = Program.output(Program.program(root, "info"));
        assertTrue(output.contains("OS: linux "), output);

        String cpuInfo = Files.readString(Path.of("/proc/cpuinfo"));
        // The first model name line, with everything up to its last colon removed and the rest
        // trimmed; Unknown when there is no such line.
        String model = cpuInfo.lines().filter(l -> l.startsWith("model name")).map(l -> l.replaceAll(".*:", "").trim()).findFirst().orElse("Unknown");
        assertTrue(output.contains("cpu=" + model), output);

        // MemTotal is in kB; integer division by 1024 gives MB, for example 16384000 kB gives
        // 16000.
        long memTotalKb = Long.parseLong(Files.readString(Path.of("/proc/meminfo")).replaceAll("(?s).*MemTotal:\\s*(\\d+).*", "$1"));
        assertTrue(output.contains("ramMb=" + memTotalKb / 1024 + "\n"), output);

        String network = output.replaceAll("(?s).*network=([^\n]*)\n.*", "$1");
        assertFalse(network.isEmpty() || network.equals("Unknown"), output);
        // Only when neither lshw nor lspci is found on the PATH must the network info name an
        // interface of this machine.
        if (Stream.of("lshw", "lspci").noneMatch(PlatformTest::onPath)) {
            // no hardware listing: the interfaces that are up
            assertTrue(java.net.NetworkInterface.networkInterfaces().anyMatch(i -> network.contains(i.getDisplayName())), output);
        }
    }

    private static boolean onPath(String tool) {
        // Splits PATH on the colon, as on Linux, and looks for an executable file of that name in
        // each folder.
        return Stream.of(System.getenv("PATH").split(":")).anyMatch(dir -> Files.isExecutable(Path.of(dir, tool)));
    }

    private static void script(Path file, String body) throws Exception {
        InstalledCopy.write(file, "#!/bin/sh\n" + body + "\n");
        // Made executable so that its shebang line lets the program run it.
        file.toFile().setExecutable(true);
    }
}
