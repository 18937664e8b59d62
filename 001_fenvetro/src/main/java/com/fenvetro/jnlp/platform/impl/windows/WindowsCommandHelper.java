/*
 * Implements the platform command helper for Windows by running external tools (reg, regsvr32,
 * wmic, taskkill) through CommandUtils and WindowsCommandUtils, and by calling Shell32 through
 * JNA. Most operations first resolve the application root from PlatformAppInfo and return after
 * only logging if that fails, so install steps do not throw to the caller. Protocol registration
 * writes registry keys that point each URL scheme at the whitelabel executable, or at javaw for
 * TOSSC. DLLs bundled as classpath resources are copied into the application folders and then
 * registered, while removal unregisters them before deleting them. No instance state is kept, so
 * the methods can run in any order.
 */
package com.fenvetro.jnlp.platform.impl.windows;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.PlatformBitness;
import com.fenvetro.jnlp.platform.PlatformProtocol;
import com.fenvetro.jnlp.platform.command.CommandHelper;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.platform.impl.windows.shell.SHChangeNotifyEvents;
import com.fenvetro.jnlp.platform.impl.windows.shell.SHChangeNotifyFlags;
import com.fenvetro.jnlp.platform.impl.windows.shell.Shell32;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.Utils;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Failures in most install and removal methods go to the shared Logger instead of being thrown, so
 * callers get no signal beyond the log.
 */
public class WindowsCommandHelper implements CommandHelper {

    // RegSrv32 locations
    private static final String PROC_REGSVR32 = "regsvr32.exe";
    /**
     * regsvr32 switch for silent mode, so a registration result never opens a message box.
     */
    private static final String HIDDEN_PARAM = "/s";
    /**
     * regsvr32 switch that turns the call into unregistration and must come before the DLL path.
     */
    private static final String UNREGISTER_PARAM = "/u";
    // Unregister old (disfunc) version of x32 dlls
    private static final String[] OLD_BROWSER_DLL_X32 = {
        "tossc32.dll",
        "thinktank.dll",
        "thinktank32.dll"
    };

    /**
     * Both keys are passed whole to the registry helpers, root hive included.
     */
    private static final String REG_VERSION_VECTOR_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Internet Explorer\\Version Vector";
    private static final String REG_APP_COMPAT_FLAGS = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers";
    /**
     * Data written under the Version Vector key for each protocol prefix.
     */
    private static final String REG_VERSION_VALUE = "1.0";
    // This marker prohibits an application to be high DPI aware
    private static final String REG_APP_COMPAT_FLAG_VALUE = "~ DPIUNAWARE";

    /**
     * Relative to a JRE root and used both to validate a preferred JRE and to build the Java
     * executable path.
     */
    private static final String WIN_JAVA_LOCATION = "bin\\javaw.exe";
    // RTD server locations
    private static final String RESOURCES_RTD_SERVER_32_PATH = "/resources/rtd32/";
    /**
     * Classpath resource folders, each joined with RTD_SERVER_DLL_NAME, so each folder must ship a
     * DLL of that exact name.
     */
    private static final String RESOURCES_RTD_SERVER_64_PATH = "/resources/rtd64/";
    private static final String RTD_SERVER_DLL_NAME = "RTDService.dll";
    /**
     * Subfolders of the application root where the 32-bit and 64-bit RTD DLLs are written, side by
     * side under the same file name.
     */
    private static final String LIB32_DIR = "lib32";
    private static final String LIB64_DIR = "lib64";

    // WMIC constants
    public static final String PROC_TASKKILL = "taskkill";
    /**
     * taskkill flags: /t also ends child processes, /f forces termination, and /PID must be
     * followed by the numeric id.
     */
    public static final String PROC_TASKKILL_WITH_CHLD = "/t";
    public static final String PROC_TASKKILL_WITH_FORCE = "/f";
    public static final String PROC_TASKKILL_PID = "/PID";

    /**
     * Tokens for wmic command lines, joined in the order each method passes them.
     */
    public static final String PROC_WMIC = "wmic";
    public static final String PROC_WMIC_PROCESS = "process";
    public static final String PROC_WMIC_PATH = "path";
    public static final String PROC_WMIC_GET = "get";
    public static final String PROC_WMIC_FIELDS = "ExecutablePath,ProcessId";
    /**
     * Fields whose values may hold commas but must be kept as one value rather than split.
     */
    public static final List<String> UNIVALUE_WMIC_FIELDS = Arrays.asList("AdapterCompatibility");

    /**
     * Compared with the major part of the os.version property.
     */
    private static final int WINDOWS_10_VERSION = 10;

    /////////////////////////////////////
    /////// PROTOCOLS HANDLING ////////
    /////////////////////////////////////

    @Override
    public void registerProtocols() {
        // Runs in a fixed order: scheme keys first, then the IE Version Vector entries, then the
        // DPI flag, and a failure in one step does not stop the next.
        registerProtocols(PlatformProtocol.values());
         // Register protocols for IE
        registerIEFix(PlatformProtocol.values());
        // fixes for windows 10
        applyHighDpiFix();
    }

    /**
     * Each HKEY_CLASSES_ROOT scheme key is removed independently, so one failure is logged and the
     * rest are still tried. Only the TOSSC prefix is removed from the Version Vector key.
     */
    @Override
    public void removeProtocols() {
        Logger logger = Logger.getInstance();
        // remove protocol related keys
        for (PlatformProtocol pr : PlatformProtocol.values()) {
            if (!WindowsCommandUtils.removeRegKey(false, "HKEY_CLASSES_ROOT\\" + pr.getPrefix())) {
                logger.out("removeProtocols: Failed for " + pr.getPrefix());
            }
        }
        // remove Version Vector fixed results
        if (!WindowsCommandUtils.removeRegKeyX32X64(REG_VERSION_VECTOR_KEY, PlatformProtocol.TOSSC.getPrefix())) {
            logger.out("removeProtocols: Failed removing IE fix");
        }
    }

    //////////////////////////////////
    ///// LEGACY BROWSER PLUGIN /////
    /////////////////////////////////

    @Override
    public void registerBrowserPlugin() {
        // Removes the three legacy 32-bit DLLs before writing new ones.
        Logger logger = Logger.getInstance();

        // Execute only if we know where our app place. Otherwise - registration will fail
        final File appRoot;
        try {
            // Without the root there is no place to copy DLLs to, so the method returns early and
            // registers nothing.
            appRoot = PlatformAppInfo.getApplicationRoot();
        } catch (Exception e) {
            logger.out("registerBrowserPlugin: Failed to get appRoot", e);
            return;
        }

        cleanUpOldBrowserPlugins(appRoot);

        // Install plugins for each protocol with browser plugin
        protocolsLoop: for (PlatformProtocol protocol: CommandHelper.PROTOCOLS_WITH_PLUGINS) {
            try {
                String dllName = WindowsCommandUtils.getDllNameForProtocol(protocol);
                String resourcePath = "/resources/browser/plugins/" + protocol.getPrefix() + "/";
                boolean successfullyRegistered = registerDllFromResource(resourcePath, dllName, appRoot);
                if (!successfullyRegistered) {
                    break protocolsLoop;
                }
                logger.out("registerBrowserPlugin: Ok for " + protocol.getPrefix());
            } catch (Throwable e) {
                logger.out("registerBrowserPlugin: Failed for " + protocol.getPrefix(), e);
            }
        }
    }

    /**
     * Registers the 32-bit DLL before the 64-bit one. If the 32-bit one fails to register, the
     * 64-bit one is never copied.
     */
    @Override
    public void registerRealTimeDataServer() {
        Logger logger = Logger.getInstance();

        final File appRoot;
        try {
            appRoot = PlatformAppInfo.getApplicationRoot();
        } catch (Exception e) {
            logger.out("registerRealTimeDataServer: Failed to get appRoot", e);
            return;
        }

        // Register RTD Server
        try {
            // xi32 dll registration
            File lib32 = new File(appRoot, LIB32_DIR);
            // The mkdir result is ignored. If the folder still cannot be created, the
            // FileOutputStream in registerDllFromResource throws, and the catch below logs it.
            if (!lib32.exists()) {
                 //noinspection ResultOfMethodCallIgnored
                lib32.mkdir();
            }
            boolean successfullyRegistered32 = registerDllFromResource(RESOURCES_RTD_SERVER_32_PATH,
                RTD_SERVER_DLL_NAME, lib32);
            if (!successfullyRegistered32) {
                return;
            }
            logger.out("RTD server 32-bit registered");

            // x64 dll registration
            File lib64 = new File(appRoot, LIB64_DIR);
            if (!lib64.exists()) {
                //noinspection ResultOfMethodCallIgnored
                lib64.mkdir();
            }
            boolean successfullyRegistered64 = registerDllFromResource(RESOURCES_RTD_SERVER_64_PATH,
                RTD_SERVER_DLL_NAME, lib64);
            if (!successfullyRegistered64) {
                return;
            }
            logger.out("RTD server 64-bit registered");
        } catch (Throwable e) {
            logger.out("Failed to register RTD server(s)", e);
        }

    }

    /**
     * Both DLLs are processed even if one of them is missing or fails.
     */
    @Override
    public void removeRealTimeDataServer() {
        Logger logger = Logger.getInstance();

        final File appRoot;
        try {
            appRoot = PlatformAppInfo.getApplicationRoot();
        } catch (Exception e) {
            // This message uses the browser-plugin method name even though it comes from RTD
            // removal.
            logger.out("removeBrowserPlugin: Failed to get appRoot", e);
            return;
        }
        // for x32
        File lib32 = new File(appRoot, LIB32_DIR);
        File dll32 = new File(lib32, RTD_SERVER_DLL_NAME);
        unregisterAndDeleteDll(dll32);
        // for x64
        File lib64 = new File(appRoot, LIB64_DIR);
        File dll64 = new File(lib64, RTD_SERVER_DLL_NAME);
        unregisterAndDeleteDll(dll64);
    }

    /**
     * Unregisters before deleting, because after deletion regsvr32 would have no file to load. The
     * regsvr32 result is not checked.
     */
    private static void unregisterAndDeleteDll(File dll) {
        Logger logger = Logger.getInstance();
        executeDllRegistrator(dll, false);
        // try to delete
        String fileName = dll.getName();
        //noinspection ResultOfMethodCallIgnored
        if (!dll.delete()) {
            // When delete returns false (for example, the DLL is still loaded), the JVM is asked
            // to remove it at shutdown instead.
            dll.deleteOnExit();
            logger.out("Failed to remove dll, delete on exit:" + fileName);
        } else {
            logger.out("Dll removed:" + fileName);
        }
    }

    /**
     * Overwrites any existing file of that name in the target folder. It returns true only when
     * regsvr32 reports success, and copy errors are thrown as IOException, not returned as false.
     */
    private boolean registerDllFromResource(String resourcePath, String dllName, File appRoot)
        throws IOException
    {
        InputStream plugin = null;
        FileOutputStream outputStream = null;

        File dll = null;
        try {
            // Copy resource and save to application directory
            plugin = getClass().getResourceAsStream(resourcePath + dllName);
            dll = new File(appRoot, dllName);
            outputStream = new FileOutputStream(dll);
            IOUtils.copyStream(plugin, outputStream);
        } finally {
            // Closes both streams in finally, so the DLL file is released before regsvr32 loads it
            // on the next step.
            IOUtils.close(plugin);
            IOUtils.close(outputStream);
        }

        // Reached only when the copy did not throw.
        return executeDllRegistrator(dll, true);
    }

    @Override
    public void removeBrowserPlugin() {
        Logger logger = Logger.getInstance();

        final File appRoot;
        try {
            appRoot = PlatformAppInfo.getApplicationRoot();
        } catch (Exception e) {
            logger.out("removeBrowserPlugin: Failed to get appRoot", e);
            return;
        }

        // Uses the same per-protocol DLL names as registration, so a removal targets exactly the
        // files that registration wrote.
        for (PlatformProtocol protocol: CommandHelper.PROTOCOLS_WITH_PLUGINS) {
            File dll = new File(appRoot, WindowsCommandUtils.getDllNameForProtocol(protocol));
            unregisterAndDeleteDll(dll);
        }
    }

    //////////////////////////////////////
    /////////// UTILS METHODS          ///
    //////////////////////////////////////

    private static boolean executeDllRegistrator(File dll, boolean register) {
        // For unregistration the list is, for example, ["regsvr32.exe", "/s", "/u",
        // "C:\App\lib64\RTDService.dll"]. For registration the "/u" entry is left out.
        List<String> args = new ArrayList<>();
        args.add(PROC_REGSVR32);
        args.add(HIDDEN_PARAM);
        if (!register) {
            args.add(UNREGISTER_PARAM);
        }
        args.add(dll.getAbsolutePath());
        String[] stringArgs = args.toArray(new String[args.size()]);
        // The absolute path is passed as one argument, so paths with spaces need no extra quoting
        // here.
        return CommandUtils.executeProcess(stringArgs);
    }

    /////////////////////////////////////
    /////// EXECUTABLES / LAUNCHING ///////
    /////////////////////////////////////

    @Override
    public File getApplicationFile() throws Exception {
        // On Windows the application file and the launcher executable are the same file.
        return getExecutablePath();
    }

    @Override
    public File getExecutablePath() throws Exception {
        return WindowsCommandUtils.getExeFileForWhitelabel(PlatformAppInfo.getApplicationRoot());
    }

    @Override
    public void replaceExecutable(Path currentExePath, InputStream replacementStream) throws Exception {
        // Overwrites the executable in place with the stream's full contents.
        Files.copy(replacementStream, currentExePath, StandardCopyOption.REPLACE_EXISTING);
        // SHCNE_ASSOCCHANGED with SHCNF_IDLIST tells the shell that file associations changed, so
        // Explorer refreshes cached icons. The two item arguments are unused for this event and
        // are passed as NULL.
        Shell32.INSTANCE.SHChangeNotify(SHChangeNotifyEvents.SHCNE_ASSOCCHANGED.getWEvent(),
            SHChangeNotifyFlags.SHCNF_IDLIST.getUFlag(),
            createNullPointer(),
            createNullPointer()
        );

    }

    /**
     * Returns a new LPVOID that wraps the JNA NULL pointer on every call.
     */
    public WinDef.LPVOID createNullPointer() {
        return new WinDef.LPVOID(Pointer.NULL);
    }

    @Override
    public Collection<String> getExecutableCommand(String... args) throws Exception {

        // The executable's canonical path is always the first element, followed by args in the
        // order given. The returned list is mutable.
        List<String> appArgs = new LinkedList<>();
        appArgs.add(getExecutablePath().getCanonicalPath());

        // Add passed arguments
        Collections.addAll(appArgs, args);
        return appArgs;
    }

    @Override
    public File getBundledJreRoot() {
        Logger logger = Logger.getInstance();
        // Both the default path and the config path are built first, so every fallback below
        // returns the same application-root\jre folder.
        File defaultJre = new File(PlatformAppInfo.getApplicationRoot(), getJreFolderName());
        File preferredJreConfig = new File(CommandUtils.getInstall4JConfigFolder(), "pref_jre.cfg");
        if (preferredJreConfig.exists()) {
            try {
                List<String> lines = Files.readAllLines(preferredJreConfig.toPath());
                if (lines.isEmpty()) {
                    logger.out(String.format("WindowsCommandHelper.getBundledJreRoot: File %s was empty",
                        preferredJreConfig.getAbsolutePath()));
                    return defaultJre;
                }
                // Only the first line of pref_jre.cfg is used, with no trimming. For example, a
                // line "D:\jre11" is accepted only if D:\jre11\bin\javaw.exe is an existing file.
                File jreRoot = new File(lines.get(0));
                File jreExecutable = new File(jreRoot, WIN_JAVA_LOCATION);
                if (!jreExecutable.isFile()) {
                    logger.out(String.format("WindowsCommandHelper.getBundledJreRoot: %s is not a file",
                        jreExecutable.getAbsolutePath()));
                    return defaultJre;
                }
                return jreRoot;
            } catch (IOException e) {
                logger.out(String.format("WindowsCommandHelper.getBundledJreRoot: Error while reading %s",
                    preferredJreConfig.getAbsolutePath()), e);
                return defaultJre;
            }
        } else {
            logger.out(String.format("WindowsCommandHelper.getBundledJreRoot: File %s doesn't exists",
                preferredJreConfig.getAbsolutePath()));
            return defaultJre;
        }
    }

    @Override
    public File getJavaExecutable(File jreRoot) {
        return new File(jreRoot, WIN_JAVA_LOCATION);
    }

    @Override
    public String getJreFolderName() {
        return "jre";
    }

    @Override
    public String escapePath(String path) {
        // Only adds surrounding double quotes. Quotes inside the path are not escaped, so
        // C:\Program Files\x becomes "C:\Program Files\x".
        return "\"" + path + "\"";
    }

    @Override
    public void fixInstalledFilesIfNeeded() {
       // NOP
    }

    @SuppressWarnings("Duplicates")
    @Override
    public Collection<Integer> getProcessIdsOfExecutable(String executable) {
        // Runs "wmic process get ExecutablePath,ProcessId" and leaves matching the lines to the
        // given executable to WindowsProcessOutputParser.
        List<String> lines = CommandUtils.executeProcessAndReadOutput(PROC_WMIC, PROC_WMIC_PROCESS, PROC_WMIC_GET,
            PROC_WMIC_FIELDS);
        return new WindowsProcessOutputParser(executable, lines).parse();
    }

    /**
     * Returns a map from each requested field to all values found, collected across every instance
     * that wmic lists. Fields that never appear have no key, and a null output gives an immutable
     * empty map.
     */
    public Map<String, List<String>> executeWmic(String wmicClass, List<String> wmicFields) {
        Map<String, List<String>> result = new HashMap<>();
        try {
            StringBuilder builder = new StringBuilder();
            for (String s: wmicFields) {
                builder.append(s).append(",");
            }
            // Drops the trailing comma, so ["A","B"] becomes "A,B". An empty field list makes this
            // throw, and the catch below logs it and returns an empty map.
            builder.deleteCharAt(builder.length() - 1);
            // Runs, for example, "wmic path Win32_VideoController get A,B /format:value", which
            // prints one Key=Value line per field and instance.
            List<String> lines = CommandUtils.executeProcessAndReadOutput(PROC_WMIC, PROC_WMIC_PATH, wmicClass,
                PROC_WMIC_GET, builder.toString(), "/format:value");
            if (lines == null) {
                return Collections.emptyMap();
            }
            for (String output: lines) {
                output = output.trim();
                if (output.length() <= 0) {
                    continue;
                }
                // Values that hold '=' split into more than two parts and are skipped. "Key=" with
                // an empty value splits into one part and is skipped too.
                String[] keyVal = output.split("=");
                if (keyVal.length != 2) {
                    continue;
                }
                String key = keyVal[0];
                String val = keyVal[1];
                // Lines for fields that were not requested are ignored.
                if (wmicFields.contains(key)) {
                    List<String> vals = result.get(key);
                    if (vals == null) {
                        result.put(key, vals = new ArrayList<>());
                    }
                    // Strips braces and double quotes from array-style output, so {"a","b"}
                    // becomes a,b before splitting.
                    val = val.replaceAll("(\\{)|(\\})|(\")", "");
                    // For a field outside UNIVALUE_WMIC_FIELDS, a,b adds "a" and "b" as separate
                    // values. For AdapterCompatibility, the same text stays as one value.
                    if (!UNIVALUE_WMIC_FIELDS.contains(key) && val.contains(",")) {
                        vals.addAll(Arrays.asList(val.split(",")));
                    } else {
                        vals.add(val);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.getInstance().out("Failed to execute WMIC for class:" + wmicClass +
                " with fields:" + wmicFields + " due to:" + e);
        }
        return result;
    }

    @Override
    public void killProcessById(int id) {
        // Blocks until taskkill exits. The /t flag also ends the process tree started by that id.
        CommandUtils.executeAndWaitProcess(PROC_TASKKILL, PROC_TASKKILL_WITH_CHLD, PROC_TASKKILL_WITH_FORCE,
            PROC_TASKKILL_PID, String.valueOf(id));
    }

    ///////////////////////////////////
    ////// CLEAN UP ///////////////////
    //////////////////////////////////

    private static void cleanUpOldBrowserPlugins(File appRoot) {
        Logger logger = Logger.getInstance();
        logger.out("cleanUpOldBrowserPlugins: Start");

        // Only files that exist are unregistered and deleted, so a fresh install just logs the
        // start and end messages.
        for (String oldPlugin: OLD_BROWSER_DLL_X32) {
            File oldPluginFile = new File(appRoot, oldPlugin);
            if (oldPluginFile.exists()) {
                logger.out("cleanUpOldBrowserPlugins: cleanup " + oldPlugin);
                unregisterAndDeleteDll(oldPluginFile);
            }
        }

        logger.out("cleanUpOldBrowserPlugins: Ok");
    }

    /////////////////////////////////////
    //////// REGISTERING METHODS ////////
    /////////////////////////////////////

    /**
     * Registers the given protocols in the registry with the application executable as their handler.
     */
    public void registerProtocols(PlatformProtocol ... protocols) {
        // Public so a caller can register a subset of protocols, while registerProtocols() passes
        // every PlatformProtocol value.
        Logger logger = Logger.getInstance();

        // Execute only if we know where our app place. Otherwise - registration will fail
        final File appRoot;
        try {
            appRoot = PlatformAppInfo.getApplicationRoot();
        } catch (Exception e) {
            logger.out("registerProtocols: Failed to get appRoot", e);
            return;
        }

        final String fullExeName;
        try {
            // The handler command points at this absolute path, so moving the install leaves the
            // scheme keys stale until this runs again.
            fullExeName = WindowsCommandUtils.getExeFileForWhitelabel(appRoot).getAbsolutePath();
        } catch (Exception e) {
            logger.out("registerProtocols: Failed to get fullExeName", e);
            return;
        }

        try {
            String regPath = WindowsCommandUtils.getRegPath(true);

            // Writes three keys per protocol, in this order. Their boolean results are ignored,
            // and only an exception stops the loop, which leaves any remaining protocols
            // unregistered.
            for (PlatformProtocol pr : protocols) {
                registerUrl(regPath, pr);
                registerUrlProtocol(regPath, pr);
                registerHandler(regPath, pr, fullExeName);
            }

        } catch (Exception e) {
            logger.out("registerProtocols failed to register", e);
            return;
        }

        logger.out("registerProtocols ok");
    }

    /**
     * eg: reg add HKEY_CLASSES_ROOT\tossc /f /ve /t REG_SZ /d "URL:jFIX"
     */
    private static boolean registerUrl(@NotNull String regPath, @NotNull PlatformProtocol pr) {
        // Writes the key's default value as "URL:" followed by the protocol description, in
        // quotes.
        WindowsRegistryCommandBuilder rb = WindowsRegistryCommandBuilder.add(regPath).
            withRootPrefix(pr.getPrefix()).withValue("\"URL:" + pr.getDescription() + "\"");
        return CommandUtils.executeProcess(rb.buildAsArray());
    }

    /**
     * eg: reg add HKEY_CLASSES_ROOT\tossc /f /v "URL Protocol" /t REG_SZ /d ""
     */
    private static boolean registerUrlProtocol(@NotNull String regPath, @NotNull PlatformProtocol pr) {

        // Adds an empty "URL Protocol" value, which is the marker Windows needs to treat the key
        // as a URL scheme.
        WindowsRegistryCommandBuilder rb = WindowsRegistryCommandBuilder.add(regPath).
            withRootPrefix(pr.getPrefix()).withName("\"URL Protocol\"");
        return CommandUtils.executeProcess(rb.buildAsArray());
    }

    /**
     * eg: reg add "HKEY_CLASSES_ROOT\tossc\shell\open\command" /f /ve /t REG_SZ /d
     * "\"C:\Program Files\Awesome Client\whitelabel_client.exe\" -tossc %1"
     */
    private static boolean registerHandler(@NotNull String regPath, @NotNull PlatformProtocol pr, @NotNull String fullExeName)
        throws Exception
    {
        // Writes the command line that Windows runs when a link of this scheme is opened. The
        // value is built by getProtocolHandler.
        WindowsRegistryCommandBuilder rb = WindowsRegistryCommandBuilder.add(regPath).
            withRootPrefix(pr.getPrefix() + "\\shell\\open\\command").withValue(getProtocolHandler(pr, fullExeName));
        return CommandUtils.executeProcess(rb.buildAsArray());
    }

    /**
     * Registers each protocol prefix with value 1.0 under the Internet Explorer Version Vector key
     * (both 32-bit and 64-bit registry views).
     */
    private static void registerIEFix(PlatformProtocol[] protocols) {
        Logger logger = Logger.getInstance();
        // A failed entry is logged and the loop continues, so later prefixes are still written.
        for (PlatformProtocol pr : protocols) {
            if (!WindowsCommandUtils.addRegKeyX32X64(REG_VERSION_VECTOR_KEY, pr.getPrefix(), REG_VERSION_VALUE)) {
                logger.out("registerIEFix: failed to add reg entry for " + pr.getPrefix());
            }
        }
        logger.out("registerProtocols IE fix finished");
    }

    // the following fix relates to the application behavior on high DPI screens on windows 10
    private void applyHighDpiFix() {
        Logger logger = Logger.getInstance();
        logger.out("applyHighDpiFix");

        // Uses the major part of os.version, so "10.0" gives 10 and the fix runs, while "6.3"
        // gives 6 and it is skipped.
        final String version = System.getProperty("os.version");
        final int osVersion;
        try {
            osVersion = Integer.parseInt(version.split("\\.")[0]);
        } catch (NumberFormatException e) {
            logger.out(String.format("applyHighDpiFix: failed to determine OS version: %s", version), e);
            return;
        }
        if (osVersion >= WINDOWS_10_VERSION) {
            logger.out(String.format("applyHighDpiFix: os.version is %s", osVersion));

            try {
                boolean isX64 = Platform.getInstance().getOSBitness() == PlatformBitness.X64;
                String exeFullPath = getExecutablePath().getAbsolutePath();
                // The value name is the executable path. The fix counts as applied when any output
                // line of the read contains that path, which avoids writing it twice.
                boolean fixApplied = WindowsCommandUtils.readRegKey(isX64, REG_APP_COMPAT_FLAGS, exeFullPath).stream()
                    .anyMatch(s -> s.contains(exeFullPath));
                if (!fixApplied) {
                    logger.out("applyHighDpiFix: fix started");
                    // The first argument carries whether the OS is 64-bit. The last argument true
                    // is passed through to the registry helper with the "~ DPIUNAWARE" data.
                    if (WindowsCommandUtils.addRegKey(isX64, REG_APP_COMPAT_FLAGS, exeFullPath,
                        REG_APP_COMPAT_FLAG_VALUE, true))
                    {
                        logger.out("applyHighDpiFix: fix finished successfully");
                    } else {
                        logger.out(String.format("applyHighDpiFix: failed to add reg entry for exe: %s", exeFullPath));
                    }
                } else {
                    logger.out("applyHighDpiFix: fix already applied");
                }
            } catch (Exception e) {
                logger.out("applyHighDpiFix: failed with exception", e);
            }
        } else {
            logger.out(String.format("applyHighDpiFix: skipped, os.version is %s", version));
        }
    }

    ///////////////////////////////////
    ////////  HELPER METHODS ////////
    //////////////////////////////////

    private static String getProtocolHandler(PlatformProtocol protocol, String fullExeName) throws Exception {
        // TOSSC links run through javaw from the Java home with a classpath built from the folder
        // of the suite JAR. The main class is WindowsSharedConfigurationLauncher, so they do not
        // go through the native executable.
        if (protocol == PlatformProtocol.TOSSC) {
            String launcher = WindowsCommandUtils.getJavaHome() + File.separator + "bin" + File.separator + "javaw.exe";
            String javaParam = "-cp " +
                preparePathForRegFile(Utils.getClasspathFromFolder(CommandUtils.getSuitJarFile().getParentFile())) +
                " " + WindowsSharedConfigurationLauncher.class.getName();
            return preparePathForRegFile(launcher) + " " + javaParam + " " +
                PlatformProtocol.TOSSC.getCommandlineParameter() + " %1";
        } else {
            // With fullExeName C:\App\client.exe, this gives \"C:\App\client.exe\" followed by the
            // protocol's command-line parameter and %1. Windows replaces %1 with the clicked URL.
            return preparePathForRegFile(fullExeName) + " " + protocol.getCommandlineParameter() + " %1";
        }
    }

    /**
     * Used to represent paths correctly in WIN *.reg files.
     * eg.
     * "\"C:\\Program Files\"" + " \"test param\"" + "file.txt"
     * will be translated to:
     * "\\\"C:\\\\Program Files\\\"" + " \\\"test param\\\"" + "file.txt"
     */
    private static String preparePathForRegFile(String path) {
        // Only wraps the text in backslash-escaped quotes and leaves the backslashes inside
        // unchanged. For example, C:\a b\x.exe becomes \"C:\a b\x.exe\", so the quotes survive the
        // reg command line.
        return "\\" + "\"" + path + "\\" + "\"";
    }

    /**
     * Check if native launcher right thing
     */
    private static boolean checkNativeLauncher(String nativeLauncherName) {
        // A relative name resolves against the working directory. The result is true only for an
        // existing regular file, not a folder.
        File lf = new File(nativeLauncherName);
        return lf.isFile();
    }

}
