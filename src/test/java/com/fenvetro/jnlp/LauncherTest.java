/*
 * Checks launcher.jar on a copy of the built launcher in a temp app root with three suit versions.
 * Each version holds a jar with ProbeSuit and a suit.jnlp naming it as main class. Each test
 * writes index.xml, and sometimes index.xml.bak, then runs the launcher headless from the folder
 * above the root. It then reads probe.out, where ProbeSuit writes the location of the jar it was
 * loaded from and its arguments. The version folder in that path shows which version ran.
 */
package com.fenvetro.jnlp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher.jar picks the suit version, loads its jars and runs its main class. */
class LauncherTest {
    @TempDir
    Path root;
    Path out;

    @BeforeEach
    void installVersions() throws Exception {
        Files.copy(InstalledCopy.BUILT_APP.resolve("launcher.jar"), root.resolve("launcher.jar"));
        for (String version : new String[]{"1.9", "2.0", "1.10"}) {
            InstalledCopy.jar(root.resolve("suit/" + version + "/probe.jar"), ProbeSuit.class);
            InstalledCopy.write(root.resolve("suit/" + version + "/suit.jnlp"), "<jnlp><resources><jar href=\"probe.jar\"/></resources>"
                + "<application-desc main-class=\"com.fenvetro.jnlp.ProbeSuit\"/></jnlp>");
        }
        out = root.resolve("probe.out");
    }

    private InstalledCopy.Result launch(String... extra) throws Exception {
        // Layout: three fixed -D options, then the extra JVM options, then -jar, the launcher path
        // and one program argument. With one extra option there are 7 arguments, and -jar sits at
        // index 4.
        String[] args = new String[extra.length + 6];
        args[0] = "-DappRoot=" + root;
        args[1] = "-Dprobe.out=" + out;
        // Headless, so no window can open during the run.
        args[2] = "-Djava.awt.headless=true";
        System.arraycopy(extra, 0, args, 3, extra.length);
        args[extra.length + 3] = "-jar";
        args[extra.length + 4] = root.resolve("launcher.jar").toString();
        args[extra.length + 5] = "arg1";
        // started from another folder than the app root
        return InstalledCopy.java(root.getParent(), 60, args);
    }

    @Test
    void runsTheVersionThatIndexNamesWithTheArguments() throws Exception {
        InstalledCopy.write(root.resolve("suit/index.xml"), "<index default=\"1.9\"/>");
        // With debug on, the test expects client-env.log in the launcher's working folder, the
        // parent of the root, listing the program arguments.
        launch("-DLauncher.debug=true");
        // ProbeSuit records its code source URL, so the line ends with the loaded version folder's
        // jar and the passed argument.
        assertTrue(Files.readString(out).endsWith("/suit/1.9/probe.jar arg1"), Files.readString(out));
        assertTrue(Files.readString(root.getParent().resolve("client-env.log")).contains("args: [arg1]"));
    }

    @Test
    void fallsBackToIndexBackupThenToTheNewestVersionFolder() throws Exception {
        // No 3.0 folder exists, so index.xml names an unusable version and the backup's 1.10 is
        // expected.
        InstalledCopy.write(root.resolve("suit/index.xml"), "<index default=\"3.0\"/>");
        InstalledCopy.write(root.resolve("suit/index.xml.bak"), "<index default=\"1.10\"/>");
        launch();
        assertTrue(Files.readString(out).endsWith("/suit/1.10/probe.jar arg1"), Files.readString(out));

        Files.delete(root.resolve("suit/index.xml.bak"));
        // Without the backup, the expected choice is the newest installed folder, 2.0.
        launch();
        assertTrue(Files.readString(out).endsWith("/suit/2.0/probe.jar arg1"), Files.readString(out));
    }

    @Test
    void findsItsAppRootInAFolderWhoseNameHasAPlusSign() throws Exception {
        // URLDecoder turns '+' into a space, so a jar location decoded that way would point at a
        // folder that does not exist.
        Path plusRoot = root.resolve("app+1");
        InstalledCopy.copyTree(root.resolve("suit"), plusRoot.resolve("suit"));
        Files.copy(root.resolve("launcher.jar"), plusRoot.resolve("launcher.jar"));
        // Only the copy gets an index; the root's own suit folder has none, so a 1.9 result under
        // app+1 can only come from the copy.
        InstalledCopy.write(plusRoot.resolve("suit/index.xml"), "<index default=\"1.9\"/>");
        // no -DappRoot: the launcher takes its app root from its own jar's location
        InstalledCopy.java(root, 60, "-Dprobe.out=" + out, "-Djava.awt.headless=true",
            "-jar", plusRoot.resolve("launcher.jar").toString(), "arg1");
        assertTrue(Files.readString(out).endsWith("/app+1/suit/1.9/probe.jar arg1"), Files.readString(out));
    }

    @Test
    void aMainClassThatCannotBeLoadedEndsInTheCriticalErrorDialog() throws Exception {
        InstalledCopy.write(root.resolve("suit/index.xml"), "<index default=\"2.0\"/>");
        // Version 2.0 keeps its jnlp but loses its jar, so the main class cannot be loaded.
        Files.delete(root.resolve("suit/2.0/probe.jar"));
        InstalledCopy.Result result = launch();
        // headless, the dialog can't open: the handler got there and the launcher halted
        assertEquals(255, result.exitCode);
        // The output must show the class-loading failure and a stack trace passing through the
        // critical error handler.
        assertTrue(result.output.contains("ClassNotFoundException: com.fenvetro.jnlp.ProbeSuit"), result.output);
        assertTrue(result.output.contains("ErrorMessageProvider.showCriticalError"), result.output);
    }
}
