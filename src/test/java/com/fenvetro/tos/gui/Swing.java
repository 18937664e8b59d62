/*
 * Helpers shared by the GUI tests. Loading the class installs the UI defaults the widgets look up.
 * call and edt run work on the event dispatch thread and block until it finishes. find walks a
 * component tree depth first, and waitFor polls a condition until it holds or ten seconds pass.
 */
package com.fenvetro.tos.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import com.fenvetro.stubs.widgets.WidgetsExample;

/** Test helpers: run on the event thread, find components, wait for a state. */
public final class Swing {
    static {
        WidgetsExample.installUIDefaults(); // the caller's UI delegates and keys
    }

    private Swing() {}

    public static void init() {
        // loads the class: installs the UI defaults once
    }

    /**
     * Runs the task on the event thread and blocks until it ends. Any Exception the task throws is
     * rethrown in the calling thread; an Error is left to invokeAndWait, which wraps it.
     */
    public static <T> T call(Callable<T> task) throws Exception {
        // The AtomicReferences carry the result and the exception from the event thread back to
        // the caller.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null)
            throw error.get();
        return result.get();
    }

    /**
     * Must not be called from the event thread itself, because invokeAndWait throws an Error
     * there; the same holds for call and disposeWindows.
     */
    public static void edt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    public static void disposeWindows() throws Exception {
        edt(() -> {
            for (Window window : Window.getWindows())
                window.dispose();
        });
    }

    /**
     * Searches depth first and tests the root before its children, so the first match in child
     * order wins. Returns null when nothing matches.
     */
    public static <T extends Component> T find(Component root, Class<T> type, Predicate<T> match) {
        if (type.isInstance(root) && match.test(type.cast(root)))
            return type.cast(root);
        if (root instanceof Container)
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type, match);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** A showing window that holds a matching component. */
    public static <T extends Component> T findInWindows(Class<T> type, Predicate<T> match) {
        // Searches only windows that are currently showing, so hidden or disposed ones are
        // skipped.
        for (Window window : Window.getWindows())
            if (window.isShowing()) {
                T found = find(window, type, match);
                if (found != null)
                    return found;
            }
        return null;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds from now and is checked between 20 ms sleeps, so the
        // condition can be tested about 500 times before the AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
