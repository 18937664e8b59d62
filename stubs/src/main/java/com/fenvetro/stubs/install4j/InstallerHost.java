package com.fenvetro.stubs.install4j;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.beans.Bean;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.WizardContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.install4j.runtime.installer.helper.Script;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stands in for the install4j engine, which only a compiled installer holds. It makes the installer and
 * uninstaller contexts and the beans (proxies over a variable map, an installation directory and a
 * wizard context that records its calls) and evaluates the installer's scripts (part 008) as the engine
 * does: {@code Script.evaluate(context, bean, extra...)}. It runs in console mode, as an installer
 * started with -c, so messages go to the console.
 *
 * <pre>java -jar target/installer/installer.jar install|uninstall &lt;installation directory&gt; [variable=value ...]</pre>
 *
 * The variables given (as install4j's -Vvariable=value) answer the installer's screens. The directory given
 * to install holds the files to install (an installed copy, such as the build's target/app) and is the
 * installer's initial directory: when the screens settle on another one, the files are copied there, as the
 * engine installs them before its actions run.
 */
public class InstallerHost {

    private final Map<String, Object> variables = new TreeMap<String, Object>();
    private final List<String> wizardCalls = new ArrayList<String>();
    private File installationDirectory;

    /**
     * The engine's wizard context acts on the screens; this one only records each call and returns
     * null.
     */
    private final WizardContext wizardContext = (WizardContext) Proxy.newProxyInstance(
        WizardContext.class.getClassLoader(), new Class<?>[] {WizardContext.class}, (proxy, method, args) -> {
            wizardCalls.add(method.getName() + Arrays.toString(args));
            return null;
        });

    InstallerHost(File installationDirectory) {
        this.installationDirectory = installationDirectory;
        variables.put("sys.adminRights", Util.hasFullAdminRights());
        variables.put("sys.languageId", "en");
        variables.put("sys.programGroupDisabled", false);
        // what the screens are answered with unless given otherwise
        variables.put("updateOption", "newInstall");
        variables.put("installFor", "all");
        variables.put("create_launch", true);
        variables.put("create_icon", true);
        variables.put("programGroup", "group");
        variables.put("userDomain", "tos");
        variables.put("removeIntegration", true);
    }

    /** A context on this host's variables and directory, or a bean (which the scripts only pass on). */
    private <T> T proxy(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getVariable": return variables.get(args[0]);
                case "setVariable": variables.put((String) args[0], args[1]); return null;
                case "getBooleanVariable": return Boolean.TRUE.equals(variables.get(args[0]));
                case "getVariableNames": return variables.keySet();
                case "getInstallationDirectory": return installationDirectory;
                case "setInstallationDirectory": installationDirectory = (File) args[0]; return null;
                case "getLanguageId": return variables.get("sys.languageId");
                case "getWizardContext": return wizardContext;
                case "goBack": wizardCalls.add("goBack" + Arrays.toString(args)); return null;
                // Fixed answers here: scripts always see console mode and never unattended, where
                // the engine reports how it really runs.
                case "isConsole": return true;
                case "isUnattended": return false;
                case "toString": return type.getSimpleName();
                // Any other context method throws, where the engine's contexts implement it.
                default: throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
            }
        }));
    }

    /** Evaluates script number n on a bean of the given type as the engine does, prints what it returned and what changed. */
    private boolean evaluate(int n, String what, Context context, Class<? extends Bean> beanType) throws Exception {
        Map<String, Object> before = new TreeMap<String, Object>(variables);
        File directoryBefore = installationDirectory;
        int calls = wizardCalls.size();

        Script script = (Script) Class.forName("com.install4j.script.I4jScript_Internal_" + n).getDeclaredConstructor().newInstance();
        Object result = script.evaluate(context, proxy(beanType), new Object[0]);

        StringBuilder line = new StringBuilder(n + " " + what + ": " + result);
        TreeSet<String> names = new TreeSet<String>(before.keySet());
        names.addAll(variables.keySet());
        for (String name : names) {
            if (!Objects.equals(before.get(name), variables.get(name))) {
                line.append(", ").append(name).append('=').append(variables.get(name));
            }
        }
        if (!installationDirectory.equals(directoryBefore)) {
            line.append(", installation directory ").append(installationDirectory);
        }
        for (String call : wizardCalls.subList(calls, wizardCalls.size())) {
            line.append(", wizard ").append(call);
        }
        System.out.println(line);
        return Boolean.TRUE.equals(result);
    }

    /**
     * The installer's path: detection, update choice, installation type and directory, the files (the given
     * installed copy), shortcuts, then the callback.
     */
    boolean install() throws Exception {
        InstallerContext context = proxy(InstallerContext.class);
        File files = installationDirectory;
        Object installFor = variables.get("installFor");
        Object updateOption = variables.put("updateOption", "newInstall"); // the update screen's initial answer
        evaluate(62, "existing installations", context, InstallAction.class);
        if (evaluate(65, "update screen shown", context, InstallerScreen.class)) {
            variables.put("updateOption", updateOption);
            System.out.println("   answered updateOption=" + updateOption);
        }
        evaluate(69, "update choice", context, InstallAction.class);
        if (evaluate(81, "installation type screen shown", context, InstallerScreen.class)) {
            variables.put("installFor", installFor);
            System.out.println("   answered installFor=" + installFor);
        }
        evaluate(85, "directory for installFor", context, InstallAction.class);
        if (evaluate(87, "directory screen shown", context, InstallerScreen.class)
            && !evaluate(88, "directory accepted", context, InstallerScreen.class)) {
            return false;
        }
        if (!installationDirectory.equals(files)) {
            installFiles(files, installationDirectory);
            System.out.println("   files installed into " + installationDirectory);
        }
        for (int n = 99; n <= 106; n++) {
            evaluate(n, "shortcut condition", context, InstallAction.class);
        }
        return evaluate(109, "onInstall", context, InstallAction.class);
    }

    /** Installs the files as the engine does before its actions run: a copy of the folder's content. */
    private static void installFiles(File from, File to) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(from.toPath())) {
            files = walk.collect(Collectors.toList());
        }
        for (Path file : files) {
            Path target = to.toPath().resolve(from.toPath().relativize(file).toString());
            if (Files.isDirectory(file)) {
                Files.createDirectories(target);
            } else {
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The uninstaller's path: the de-integration when asked for. */
    boolean uninstall() throws Exception {
        UninstallerContext context = proxy(UninstallerContext.class);
        return !evaluate(112, "remove integration", context, UninstallAction.class)
            || evaluate(113, "onUninstall", context, UninstallAction.class);
    }

    public static void main(String[] args) throws Exception {
        InstallerUtil.setConsole(true);
        InstallerHost host = new InstallerHost(new File(args[1]).getAbsoluteFile());
        for (int i = 2; i < args.length; i++) {
            String[] variable = args[i].split("=", 2);
            boolean flag = "true".equals(variable[1]) || "false".equals(variable[1]);
            host.variables.put(variable[0], flag ? (Object) Boolean.valueOf(variable[1]) : variable[1]);
        }
        System.exit("uninstall".equals(args[0]) ? (host.uninstall() ? 0 : 1) : (host.install() ? 0 : 1));
    }
}
