/*
 * Starts the application. main may dump the environment for debugging, then runs a Launcher on a
 * new thread named after the class. run loads the suit through SuitLoader and makes the suit's URL
 * class loader the thread's context loader. It then loads the main class named in the suit's JNLP
 * data and calls its public static main with the stored args. Any exception on that thread goes to
 * LauncherUncaughtExceptionHandler instead of propagating.
 */
package com.fenvetro.jnlp;

import com.fenvetro.jnlp.errorhandler.LauncherUncaughtExceptionHandler;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;

public class Launcher implements Runnable {

  @Override
  public void run() {
    try {
      SuitLoader suitLoader = new SuitLoader();
      suitLoader.loadSuit();

      // This is set before the main class is loaded, so suit code that looks up classes or
      // resources through the context loader sees the suit's jars.
      Thread.currentThread().setContextClassLoader(suitLoader.getUrlClassLoader());
      Class mainClass = suitLoader.getUrlClassLoader().loadClass(suitLoader.getSuitJnlp().mainClassName);
      Method mainMethod = mainClass.getMethod("main", String[].class);

      // getMethod finds only public methods, so the static check is the one that can fail here.
      if (!Modifier.isPublic(mainMethod.getModifiers()) || !Modifier.isStatic(mainMethod.getModifiers()))
        throw new Exception("Method main is not 'public static'.");

      // args is wrapped in an Object[] so that invoke passes it as the single String[] parameter
      // instead of spreading its elements as separate arguments.
      mainMethod.invoke(null, new Object[]{args});
    } catch (Exception e) {
      LauncherUncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e);
    }
  }

  /**
   * Stays an empty array when no arguments are supplied.
   */
  String[] args = new String[0];

  public String[] getArgs() {
    return args;
  }

  public void setArgs(String[] args) {
    this.args = args;
  }

  /**
   * Does the same as setArgs but returns this, so it can be chained after construction as main
   * does.
   */
  public Launcher addArgs(String[] args) {
    this.args = args;
    return this;
  }

  /**
   * Entry point for the whole application.
   *
   * <ul>
   * <li>Dumps arguments, system properties and environment to client-env.log,
   * if the property Launcher.debug is "true"</li>
   * <li>Starts a thread that loads the suit and invokes its main class</li>
   * </ul>
   *
   * @param args - arguments passed to the main class of the suit
   */
  public static void main(String[] args) {
    // The comparison ignores case, so TRUE also enables the dump; the default of false keeps it
    // off when the property is absent.
    if ("true".equalsIgnoreCase(System.getProperty("Launcher.debug", "false"))) {
      dumpEnv(args);
    }

    final Launcher launcher = new Launcher();
    launcher.addArgs(args);

    final Thread thread = new Thread(launcher, Launcher.class.getName());
    thread.start();
  }

  // for debug purpose
  private static void dumpEnv(String[] args) {
    PrintStream out = null;
    try {
      // Creates or overwrites the file in the working directory; if it cannot be opened, the
      // exception is swallowed and nothing is written.
      out = new PrintStream("client-env.log");
      out.println("args: " + Arrays.toString(args));
      out.println("\nSystem.getProperties():");
      Enumeration<?> e = System.getProperties().propertyNames();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        out.println(key + "=" + System.getProperty(key));
      }
      out.println("\nSystem.getenv():");
      Map<String, String> env = System.getenv();
      for (Map.Entry<String, String> entry : env.entrySet()) {
        out.println(entry.getKey() + "=" + entry.getValue());
      }
    } catch (FileNotFoundException ignored) {
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (Exception ignored) {
      }
    }
  }

}
