/*
 * Routes console output into a per-module log, then starts Launcher.main by reflection. The module
 * is resolved and the logger configured first. System.out and System.err are then replaced with an
 * autoflushing UTF-8 stream over LogOutputStream, so the launcher's output lands in that log.
 * Failures to find or run it are logged, not thrown.
 */
package com.fenvetro.jnlp;

import com.fenvetro.jnlp.settings.Module;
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
		String suitModule = System.getProperty("suit.module", "unknown");
		for (String arg : args) {
			// A matching argument overrides the property, and the last match wins. The value is
			// the text after the first '=', or the whole argument if there is none, since indexOf
			// returns -1.
			if (arg.contains("suit.module")) {
				suitModule = arg.substring(arg.indexOf('=') + 1);
			}
		}
		Module currentModule = Module.map(suitModule);

		Logger.configureSuitLogger(currentModule);
		try {
			PrintStream printStream = new PrintStream(new LogOutputStream(currentModule.name()), true, "UTF-8");
			System.setErr(printStream);
			System.setOut(printStream);
		} catch (UnsupportedEncodingException ignored) {
		}
		try {
			Class<?> clazz = ClassLoader.getSystemClassLoader().loadClass(LAUNCHER_MAIN_CLASS);
			Method main = clazz.getMethod("main", String[].class);
			if (!Modifier.isPublic(main.getModifiers()) || !Modifier.isStatic(main.getModifiers()))
				throw new Exception("Method main is not 'public static'.");
			// Casting to Object passes args as the single String[] parameter instead of spreading
			// it as varargs.
			main.invoke(null, (Object) args);
		} catch (Exception e) {
			Logger.getInstance().out(String.format("Failed to invoke main for module %s", currentModule.name()), e);
		}
	}

	private static class LogOutputStream extends OutputStream {

		private final Logger logger;

		LogOutputStream(String suitModule) {
			this.logger = Logger.getInstance(suitModule);
		}

		@Override
		public void write(int b) {
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (b == null) {
				throw new NullPointerException();
			} else if ((off < 0) || (off > b.length) || (len < 0) ||
					(off + len > b.length) || (off + len < 0)) {
				throw new IndexOutOfBoundsException();
			} else if (len == 0) {
				return;
			}
			String out;
			try {
				// Each chunk is decoded as UTF-8 and logged as one message.
				out = new String(b, off, len, "UTF-8");
				logger.out(out);
			} catch (UnsupportedEncodingException ignored) {
			}

		}
	}
}
