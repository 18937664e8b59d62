/*
 * Helpers for tests that lay out an installed copy on disk and run it in a separate JVM. write,
 * copyTree and jar build the suit folders, and java starts a child JVM in a chosen working folder.
 * java waits up to a timeout and returns the exit code with the merged standard output and error.
 * The helpers share no state; BUILT_APP is the one fixed location.
 */
package com.fenvetro.jnlp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/** Test helper: files of an installed copy and a JVM started on them. */
public class InstalledCopy {
    /**
     * Resolved once against the test JVM's working directory, so the tests must run from the
     * folder that holds target/app.
     */
    public static final Path BUILT_APP = Paths.get("target", "app").toAbsolutePath();

    public static void write(Path file, String text) throws IOException {
        // Parent folders are created first, so a nested path such as suit/1.9/suit.jnlp can be
        // written into an empty temp folder; an existing file is overwritten.
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Copies a folder with all its content. */
    public static void copyTree(Path from, Path to) throws IOException {
        // Files.walk yields each folder before its content, so every target folder exists before
        // files are copied into it; the stream is closed to release the folder handles.
        try (java.util.stream.Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The relative path is resolved as a string, so the target tree may lie on another
                // file system than the source.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // Files.copy without options fails when the target file already exists, so the
                    // destination must not hold these files yet.
                    Files.copy(file, target);
                }
            }
        }
    }

    /** A jar holding the given test classes. */
    public static void jar(Path jar, Class<?>... classes) throws IOException {
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (Class<?> c : classes) {
                // The entry name is the class's resource path: com.fenvetro.jnlp.ProbeSuit becomes
                // com/fenvetro/jnlp/ProbeSuit.class. Only the listed classes are added, not their
                // nested or dependent classes.
                String name = c.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(name));
                // The bytes come from the class loader of the compiled test class. No manifest is
                // written.
                out.write(c.getClassLoader().getResourceAsStream(name).readAllBytes());
            }
        }
    }

    /** Runs java with the arguments in the folder; returns exit code and output. */
    public static Result java(Path workDir, long timeoutSeconds, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // The child runs on the same Java installation as the test JVM.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(Arrays.asList(args));
        // Output goes to a temp file instead of a pipe, so a child that prints a lot cannot block
        // on a full pipe buffer.
        File log = Files.createTempFile("java", ".out").toFile();
        Process process = new ProcessBuilder(command).directory(workDir.toFile())
            .redirectErrorStream(true).redirectOutput(log).start();
        // On timeout the child is killed and awaited, so exitValue below does not throw; the
        // result then carries the forced exit code.
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        return new Result(process.exitValue(), Files.readString(log.toPath()));
    }

    /**
     * Exit code and combined output of one child JVM run.
     */
    public static class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }
}
