/*
 * Entry point that sends all console output of the named Launcher class into the module's log.
 * main works out the module and configures the logger for it. It then replaces System.out and
 * System.err with a UTF-8 PrintStream over LogOutputStream, and only after that loads and invokes
 * Launcher.main with the same arguments by reflection.
 */
package com.fenvetro.jnlp;

import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.utils.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class LoggedLauncher {

    public static final String LAUNCHER_MAIN_CLASS = "com.fenvetro.jnlp.Launcher";

    public static void main(String[] args) {
        String moduleName = System.getProperty(CurrentModuleUtils.MODULE_PROP, "unknown");
        // An argument such as -Dsuit.module=x overrides the property, and the last matching
        // argument wins; an argument without '=' is taken whole because indexOf returns -1.
        for (String s : args) {
            if (s.contains(CurrentModuleUtils.MODULE_PROP)) {
                moduleName = s.substring(s.indexOf('=') + 1);
            }
        }
        UIModule module = UIModule.map(moduleName);
        Logger.configureSuitLogger(module);

        // Redirect standard output and error streams to the module log, decoded as UTF-8.
        try {
            PrintStream logOutputStream = new PrintStream(new LogOutputStream(module.getName()), true, "UTF-8");
            System.setErr(logOutputStream);
            System.setOut(logOutputStream);
        } catch (UnsupportedEncodingException e) {
            // impossible: UTF-8 is always supported
        }

        try {
            Class<?> mainClass = ClassLoader.getSystemClassLoader().loadClass(LAUNCHER_MAIN_CLASS);
            Method mainMethod = mainClass.getMethod("main", String[].class);
            if (!Modifier.isPublic(mainMethod.getModifiers()) ||
                    !Modifier.isStatic(mainMethod.getModifiers()))
            {
                throw new Exception("Method main is not 'public static'.");
            }
            // The array is wrapped in Object[] so invoke passes it as the single String[]
            // parameter rather than spreading it as varargs.
            mainMethod.invoke(null, new Object[]{args});
        } catch (Exception e) {
            // Exceptions thrown inside Launcher.main arrive here wrapped in
            // InvocationTargetException and are only logged.
            Logger.getInstance().out(String.format("Failed to invoke main for module %s", module.name()), e);
        }
    }

    private static class LogOutputStream extends OutputStream {

        private final Logger logger;

        LogOutputStream(String module) {
            logger = Logger.getInstance(module);
        }

        @Override
        public void write(int b) {
            // do nothing
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (b == null) {
                throw new NullPointerException();
            } else if ((off < 0) || (off > b.length) || (len < 0) ||
                    ((off + len) > b.length) || ((off + len) < 0)) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return;
            }
            try {
                // Each block is decoded and logged as one message.
                String message = new String(b, off, len, "UTF-8");
                logger.out(message);
            } catch (UnsupportedEncodingException e) {
                // impossible: pass
            }
        }
    }

}
