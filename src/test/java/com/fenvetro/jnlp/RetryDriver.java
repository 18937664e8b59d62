package com.fenvetro.jnlp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * Runs in the installed copy's JVM in place of the user (UpdateFlowTest): starts the launcher and, in the
 * connection-failed view, first tries a dead proxy, then, once the test has started the server, no proxy.
 */
public class RetryDriver {
    static final String SERVER_UP = "server-up";

    public static void main(String[] args) throws Exception {
        // Launcher.main runs on the main thread and opens the window, so the clicks come from this
        // second thread.
        Thread user = new Thread(() -> {
            try {
                tryAgainWithProxy("127.0.0.1:9");
                // The marker is resolved against the working folder, the installed copy's root.
                // The test creates it only after the server is up, so the second Try Again can
                // reach the server.
                while (!new File(SERVER_UP).exists()) {
                    Thread.sleep(200);
                }
                tryAgainWithProxy("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Daemon, so a driver still polling for the button or the marker never keeps the JVM from
        // exiting.
        user.setDaemon(true);
        user.start();
        Launcher.main(args);
    }

    private static void tryAgainWithProxy(String proxy) throws InterruptedException, InvocationTargetException {
        AbstractButton tryAgain;
        // Polls until a showing Try Again button exists. If none ever shows, this waits forever.
        while ((tryAgain = find(AbstractButton.class, "Try Again")) == null) {
            Thread.sleep(200);
        }
        AbstractButton button = tryAgain;
        // The selection and the click run on the EDT, and both finish before this returns.
        SwingUtilities.invokeAndWait(() -> {
            // If no combo box is showing, this fails inside invokeAndWait, and the catch in main
            // ends the user thread.
            find(JComboBox.class, null).setSelectedItem(proxy);
            button.doClick();
        });
    }

    /** A showing component of the type (with the text) in the frames. */
    private static <T extends Component> T find(Class<T> type, String text) {
        AtomicReference<T> found = new AtomicReference<>();
        for (Frame frame : Frame.getFrames()) {
            find(frame, type, text, found);
        }
        return found.get();
    }

    private static <T extends Component> void find(Component component, Class<T> type, String text, AtomicReference<T> found) {
        // A non-null text requires the type to be an AbstractButton, or the cast throws.
        if (type.isInstance(component) && component.isShowing()
            && (text == null || text.equals(((AbstractButton) component).getText()))) {
            // Later matches overwrite earlier ones, so the last match in frame and tree order is
            // returned.
            found.set(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                find(child, type, text, found);
            }
        }
    }
}
