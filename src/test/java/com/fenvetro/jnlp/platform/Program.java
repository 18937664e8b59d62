package com.fenvetro.jnlp.platform;

import com.fenvetro.jnlp.InstalledCopy;
import com.fenvetro.jnlp.ProbeSuit;
import com.fenvetro.jnlp.UpdateManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test helper: an installed copy in a temp folder (suit/1.0 holds the program's jars, suit/2.0 the probe suit,
 * which records its start in probe.out) and JVMs started in it. Its main makes the program's calls that the
 * tests follow, in a JVM of its own (they restart or halt it).
 */
public class Program {
    /**
     * Relative to the working folder, so the tests must run from the project folder. The test
     * classes join every program classpath so that Program and ProbeSuit load.
     */
    static final Path TEST_CLASSES = Paths.get("target", "test-classes").toAbsolutePath();

    /** The build's installed copy with the probe suit beside it; suit/index.xml names the given version. */
    static void install(Path root, String defaultVersion) throws Exception {
        Files.createDirectories(root.resolve("suit/1.0"));
        Files.copy(InstalledCopy.BUILT_APP.resolve("launcher.jar"), root.resolve("launcher.jar"));
        Files.copy(InstalledCopy.BUILT_APP.resolve("suit.properties"), root.resolve("suit.properties"));
        try (Stream<Path> jars = Files.list(InstalledCopy.BUILT_APP.resolve("suit/1.0"))) {
            for (Path jar : (Iterable<Path>) jars::iterator) {
                Files.copy(jar, root.resolve("suit/1.0").resolve(jar.getFileName()));
            }
        }
        // Suit 2.0 is only the probe. It records its own start, which is how the tests see that
        // the installed copy started again.
        InstalledCopy.jar(root.resolve("suit/2.0/probe.jar"), ProbeSuit.class);
        InstalledCopy.write(root.resolve("suit/2.0/suit.jnlp"), "<jnlp><resources><jar href=\"probe.jar\"/></resources>"
            + "<application-desc main-class=\"com.fenvetro.jnlp.ProbeSuit\"/></jnlp>");
        // The version named here is the suit the launcher goes to first.
        InstalledCopy.write(root.resolve("suit/index.xml"), "<index default=\"" + defaultVersion + "\"/>");
        // Every started JVM gets this folder as user.home, so nothing is written to the real home.
        Files.createDirectories(root.resolve("home"));
    }

    /**
     * Starts java in the installed copy; every JVM it starts in turn (restarts) gets the probe's output file and
     * the temp home through JAVA_TOOL_OPTIONS.
     */
    static Process java(Path root, List<String> path, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(Arrays.asList(args));
        // Error output is merged into the read stream, so output() also holds stack traces, which
        // RepairTest matches.
        ProcessBuilder builder = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true);
        // Every JVM reads JAVA_TOOL_OPTIONS at startup, including the ones restarted by the
        // program. Options on the command line would reach only the first JVM.
        builder.environment().put("JAVA_TOOL_OPTIONS", "-Dprobe.out=" + root.resolve("probe.out") + " -Duser.home=" + root.resolve("home"));
        // The given folders come before the inherited PATH, so their programs are found first.
        List<String> dirs = new ArrayList<>(path);
        dirs.add(System.getenv("PATH"));
        builder.environment().put("PATH", String.join(File.pathSeparator, dirs));
        return builder.start();
    }

    /** Runs this class's main on the program's jars of the installed copy. */
    static Process program(Path root, String... args) throws Exception {
        return program(root, List.of(), List.of(), args);
    }

    static Process program(Path root, List<String> path, List<String> jvmOptions, String... args) throws Exception {
        List<String> command = new ArrayList<>(jvmOptions);
        command.addAll(List.of("-Djava.io.tmpdir=" + Files.createDirectories(root.resolve("tmp")),
            "-cp", root.resolve("suit/1.0/*") + File.pathSeparator + TEST_CLASSES, Program.class.getName()));
        command.addAll(Arrays.asList(args));
        return java(root, path, command.toArray(new String[0]));
    }

    /** The process's output once it has ended (ended after 60 s). */
    static String output(Process process) throws Exception {
        // A process still running after 60 s is killed, and its output is read anyway for the
        // assertion message.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        // Decoded with the platform charset. Read only after the process has ended.
        return new String(process.getInputStream().readAllBytes());
    }

    /** Waits for a file that a started process writes. */
    static String await(Path file) throws Exception {
        // Polls up to 600 × 100 ms = 60 s. If the file never appears, readString throws
        // NoSuchFileException.
        for (int i = 0; i < 600 && !Files.exists(file); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200); // written through
        return Files.readString(file);
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the command and the rest are its arguments. With no arguments args[0] throws.
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        Platform platform = Platform.getInstance();
        switch (args[0]) {
            case "info":
                System.out.println(platform.getLogInfo());
                PlatformInfo info = platform.gatherPlatformInfo();
                System.out.println("cpu=" + info.getCpuInfo().getCpuDescription());
                System.out.println("gpu=" + info.getGpuInfo());
                System.out.println("network=" + info.getNetworkInfo().getInternetAdapter());
                System.out.println("ramMb=" + info.getRamInfo().getMbAmount());
                break;
            case "integrate":
                platform.integrate();
                platform.deintegrate();
                platform.restartApplication(rest);
                break;
            case "update-launcher":
                UpdateManager.updateLauncherJar();
                break;
            case "cleanup":
                // rest[0] is the suit version to remove.
                platform.cleanupSuitAndRestartApplication(rest[0]);
                break;
            case "rollback":
                platform.executeRollback();
                break;
            default:
                throw new IllegalArgumentException(args[0]);
        }
        // Printed only if the call comes back. The tests look for its absence to see that the call
        // halted this JVM.
        System.out.println("returned");
        // Ends the JVM even if Platform left non-daemon threads running.
        System.exit(0);
    }
}
