package com.install4j.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetro.jnlp.InstalledCopy;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The installer's scripts run by the install4j engine's stand-in against a copy of the installed program. */
class InstallerHooksTest {
    /**
     * Made absolute against the test's own working folder, because the child process runs in the
     * temporary folder, where a relative path would not find the jar.
     */
    static final Path INSTALLER = Paths.get("target", "installer", "installer.jar").toAbsolutePath();

    @TempDir
    Path tmp;
    Path home;
    Path mine;
    Path copy;

    /** An empty home and a copy of the build's installed copy: the files the installer installs. */
    @BeforeEach
    void emptyHomeAndTheFilesToInstall() throws IOException {
        home = Files.createDirectories(tmp.resolve("home"));
        mine = home.resolve("thinkorswim");
        copy = tmp.resolve("copy");
        InstalledCopy.copyTree(InstalledCopy.BUILT_APP, copy);
    }

    private record Run(int exitCode, String output) {
    }

    /** Runs the installer as a user would, home in the temp folder and no gconftool-2 on the PATH. */
    private Run installer(String... args) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.home=" + home, "-jar", INSTALLER.toString());
        builder.command().addAll(Arrays.asList(args));
        builder.environment().put("HOME", home.toString());
        // PATH is replaced by a folder that the test never creates, so the installer finds no
        // tools such as gconftool-2. Java itself is started by its full path from this JVM's
        // java.home.
        builder.environment().put("PATH", tmp.resolve("no-tools").toString());
        Process process = builder.directory(tmp.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before the wait, so a full pipe cannot stall the child;
        // the timed wait then guards exitValue, which throws for a process that is still running.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new Run(process.exitValue(), output);
    }

    @Test
    void aDesktopDirectoryIsRefusedAndAnUpdateForMeGoesToMyInstallation() throws Exception {
        // no installation: the update screen is not shown, the new installation's screens are
        Run desktop = installer("install", home.resolve("Desktop/thinkorswim").toString(), "updateOption=updateAll");
        assertEquals(1, desktop.exitCode(), desktop.output());
        assertTrue(desktop.output().contains("65 update screen shown: false\n"), desktop.output());
        assertTrue(desktop.output().contains("69 update choice: true, installFor=null, sys.confirmedUpdateInstallation=false\n"), desktop.output());
        assertTrue(desktop.output().contains("answered installFor=all\n"), desktop.output());
        assertTrue(desktop.output().contains("Installing Thinkorswim on Desktop is not permitted."), desktop.output());
        assertTrue(desktop.output().contains("88 directory accepted: false\n"), desktop.output());
        assertFalse(desktop.output().contains("109"), desktop.output());
        assertFalse(Files.exists(home.resolve("Desktop/thinkorswim/suit.properties")));

        // The expected line below reports the copy passed in as allInstallationDir, with only the
        // installation for me present.
        InstalledCopy.write(mine.resolve(".install4j/i4jparams.conf"), ""); // installed for me
        String update = installer("install", copy.toString(), "updateOption=updateMy").output();
        assertTrue(update.contains("62 existing installations: true, allInstallationDir=" + copy
            + ", isAppInstalledForAll=false, isAppInstalledForMe=true, myInstallationDir=" + mine + "\n"), update);
        assertTrue(update.contains("answered updateOption=updateMy\n"), update);
        assertTrue(update.contains("69 update choice: true, installFor=me, sys.confirmedUpdateInstallation=true, installation directory " + mine + "\n"), update);
        assertTrue(update.contains("81 installation type screen shown: false\n"), update);
        assertTrue(update.contains("87 directory screen shown: false\n"), update);
        assertTrue(update.contains("files installed into " + mine + "\n"), update);
        // shortcuts: the launcher only for all users, the icon for me too off Windows
        assertTrue(update.contains("99 shortcut condition: false\n"), update);
        assertTrue(update.contains("102 shortcut condition: true\n"), update);
    }

    @Test
    void onInstallWritesTheSettingsAndIntegratesAndOnUninstallDeintegrates() throws Exception {
        // a new installation for me: the files go to ~/thinkorswim
        Run install = installer("install", copy.toString(), "updateOption=newInstall", "installFor=me",
            "userDomain=tda", "sys.languageId=zh_CN");
        assertEquals(0, install.exitCode(), install.output());
        assertTrue(Files.isRegularFile(mine.resolve("launcher.jar")), install.output());
        assertTrue(install.output().contains("109 onInstall: true\n"), install.output());
        assertFalse(properties(mine.resolve("suit.properties")).getProperty("suit.server").isEmpty());
        Properties zacinst = properties(mine.resolve("zacinst.ini"));
        assertFalse(zacinst.getProperty("application.server_url").isEmpty());
        assertEquals("@tda", zacinst.getProperty("application.login.suffix"));
        assertEquals("zh-CN", zacinst.getProperty("application.language"));
        // With the PATH set above, gconftool-2 cannot be found, so registering the protocols fails
        // and is only logged, while the install still exits with 0.
        assertTrue(logs().contains("registerProtocols failed to execute gconftool-2"), logs());

        Run uninstall = installer("uninstall", mine.toString());
        assertEquals(0, uninstall.exitCode(), uninstall.output());
        assertTrue(uninstall.output().contains("113 onUninstall: true\n"), uninstall.output());
        assertTrue(logs().contains("Calling removeProtocols"), logs());
    }

    private static Properties properties(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            properties.load(in);
        }
        return properties;
    }

    /** The suit's log files in the working folder. */
    private String logs() throws IOException {
        StringBuilder text = new StringBuilder();
        try (Stream<Path> files = Files.list(tmp)) {
            // The child ran with the temporary folder as its working directory, so its .log files
            // land there; logs from both runs in one test add up.
            for (Path log : files.filter(f -> f.toString().endsWith(".log")).collect(Collectors.toList())) {
                text.append(Files.readString(log));
            }
        }
        return text.toString();
    }
}
