/*
 * Runs LoggedLauncher directly on a class path made of the temp launcher.jar and the built
 * marketdesk.jar. Suit version 2.0 is ProbeSuit, and the test reads usergui.log in the app root.
 * One test gives the module name as a system property, the other as a program argument.
 */
package com.fenvetro.jnlp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The logged start writes what the suit prints into the module's log, then starts the suit. */
class LoggedLauncherTest {
    @TempDir
    Path root;

    @BeforeEach
    void installSuit() throws Exception {
        Files.copy(InstalledCopy.BUILT_APP.resolve("launcher.jar"), root.resolve("launcher.jar"));
        InstalledCopy.jar(root.resolve("suit/2.0/probe.jar"), ProbeSuit.class);
        InstalledCopy.write(root.resolve("suit/2.0/suit.jnlp"), "<jnlp><resources><jar href=\"probe.jar\"/></resources>"
            + "<application-desc main-class=\"com.fenvetro.jnlp.ProbeSuit\"/></jnlp>");
        InstalledCopy.write(root.resolve("suit/index.xml"), "<index default=\"2.0\"/>");
    }

    /** Starts LoggedLauncher as the launched module's JVM does and returns the module's log. */
    private String loggedStart(String jvmOption, String arg) throws Exception {
        // marketdesk.jar comes from the built app, not the temp root; both jars are needed on the
        // class path.
        String classPath = root.resolve("launcher.jar") + File.pathSeparator
            + InstalledCopy.BUILT_APP.resolve("suit/1.0/marketdesk.jar");
        InstalledCopy.java(root, 60, jvmOption, "-DappRoot=" + root, "-Dprobe.out=" + root.resolve("probe.out"),
            "-cp", classPath, "com.fenvetro.jnlp.LoggedLauncher", arg);
        return Files.readString(root.resolve("usergui.log"));
    }

    @Test
    void moduleFromThePropertyLogsTheSuitsOutput() throws Exception {
        // Both ProbeSuit output lines must land in the log, and probe.out shows the suit itself
        // ran.
        String log = loggedStart("-Dsuit.module=usergui", "x");
        assertTrue(log.contains("probe out x"), log);
        assertTrue(log.contains("probe err x"), log);
        assertTrue(Files.isRegularFile(root.resolve("probe.out")));
    }

    @Test
    void moduleFromAnArgument() throws Exception {
        // -Dunused=1 only fills the JVM option slot. The module option after the class name is a
        // program argument; the log is still usergui.log, and the suit still receives the option
        // as an argument.
        String log = loggedStart("-Dunused=1", "-Dsuit.module=usergui");
        assertTrue(log.contains("probe out -Dsuit.module=usergui"), log);
    }
}
