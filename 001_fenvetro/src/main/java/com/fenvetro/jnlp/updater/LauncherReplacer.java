/*
 * Replaces a launcher file through a second JVM: runLauncerReplacer starts this class's main in a
 * child process, using the bundled JRE and a classpath built from the suite jar's folder, then
 * halts the current JVM. In the child, main checks both paths with SanitizeUtil against the
 * application root, renames the first file onto the second and restarts the application.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.utils.SanitizeUtil;
import com.fenvetro.jnlp.utils.Utils;

import java.io.File;
import java.io.IOException;

public class LauncherReplacer {

    private LauncherReplacer() {

    }

    public static void main(String[] args) {
        String startFilePath = args[0];
        String destFilePath = args[1];
        SanitizeUtil.ensureSafeFilePath(startFilePath, Platform.getInstance().getOsType(), PlatformAppInfo.getApplicationRoot().toPath().toString());
        SanitizeUtil.ensureSafeFilePath(destFilePath, Platform.getInstance().getOsType(), PlatformAppInfo.getApplicationRoot().toPath().toString());
        new File(startFilePath).renameTo(new File(destFilePath));
        Platform.getInstance().restartApplication();
    }

    public static void runLauncerReplacer(File from, File to) throws IOException {
        String classPath = Utils.getClasspathFromFolder(CommandUtils.getSuitJarFile().getParentFile());
        File jreHome = Platform.getInstance().getCommandHelper().getBundledJreRoot();
        String javaExecutable = Platform.getInstance().getCommandHelper().getJavaExecutable(jreHome).getAbsolutePath();
        // Canonical paths are passed so the child resolves the same files whatever its working
        // directory.
        String[] args = {javaExecutable, "-cp", classPath, LauncherReplacer.class.getCanonicalName(),
                from.getCanonicalPath(), to.getCanonicalPath()};
        CommandUtils.executeProcess(args);
        // halt ends the JVM at once with status 0, without running shutdown hooks.
        Runtime.getRuntime().halt(0);
    }
}
