/*
 * Drives the launcher's update window through its public calls and checks what appears on screen,
 * against one temporary application root whose suit.properties and zacinst.ini the tests rewrite
 * before they check. Tests find the window among all open frames and walk its component tree with
 * all. Every Swing read or click runs on the event thread through onEdt, and await polls until the
 * UI catches up. The retry test records listener callbacks in a list to check their order. The
 * close test runs in a child process started with the test class path, so the program's exit does
 * not end the test run.
 */
package com.fenvetro.jnlp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetro.suit.DomainType;
import com.fenvetro.suit.ProxyListEncoder;
import com.fenvetro.suit.SuitStartupManager;
import com.fenvetro.suit.SystemPropertyManager;
import com.fenvetro.suit.ui.PredefinedLafId;
import com.fenvetro.suit.ui.controls.ProgressComponent;
import com.fenvetro.suit.ui.controls.SchwabSuitIconButton;
import com.fenvetro.suit.ui.scheme.color.ColorSchemes;
import com.fenvetro.suit.ui.schwab.SchwabTopPanel;
import com.fenvetro.suit.ui.schwab.SchwabUpdateErrorPanel;
import com.fenvetro.suit.ui.schwab.SchwabUpdateFrame;
import com.fenvetro.tos.ui.seahorselaf.scheme.scale.ScaleScheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The updater window that LauncherFrame opens (under Xvfb), themed by zacinst.ini, and its retry flow. */
class UpdaterWindowTest {
    @TempDir
    static Path root;

    @BeforeAll
    static void appRoot() throws Exception {
        InstalledCopy.write(root.resolve("suit.properties"), "module=usergui\n");
        // appRoot is a JVM-wide system property, so every test in this class and everything they
        // construct see the same folder.
        System.setProperty("appRoot", root.toString());
    }

    @AfterAll
    static void removeLog() throws Exception {
        Files.deleteIfExists(Path.of("suit.log")); // the suit logs to suit.log in the working folder
    }

    /**
     * Replaces zacinst.ini as a whole, one line per argument plus a trailing newline; with no
     * arguments the file holds just a newline, which the close test uses to drop earlier settings.
     */
    private static void zacinst(String... lines) throws Exception {
        InstalledCopy.write(root.resolve("zacinst.ini"), String.join("\n", lines) + "\n");
    }

    @Test
    void showsProgressLogAndConnectionFailedViewAndRetriesThroughTheListener() throws Exception {
        // Bright look and one saved proxy, encoded as the proxy.list value, so the error panel's
        // proxy list can be checked below.
        zacinst("application.plaf=" + PredefinedLafId.BRIGHT.getId(),
            "proxy.list=" + ProxyListEncoder.encode(List.of("saved.proxy:80")));
        // Callbacks may arrive off the test thread, hence a copy-on-write list that await can read
        // while listener code appends to it.
        List<String> calls = new CopyOnWriteArrayList<>();
        LauncherFrame launcherFrame = new LauncherFrame("first.proxy:3128", new LauncherFrameListener() {
            public void retryUpdate() { calls.add("retryUpdate"); }
            public void cancelUpdate() { calls.add("cancelUpdate"); }
            public void exitApplication() { calls.add("exitApplication"); }
            public void proxyChanged(String proxyUrl) { calls.add("proxyChanged " + proxyUrl); }
        });
        launcherFrame.addMessage("Checking for new version of usergui");
        launcherFrame.addMessage("Downloading");
        launcherFrame.setTitleLabelText("Installing 2.0");
        // The window may not exist yet when the constructor returns, so the test polls
        // Frame.getFrames before holding a reference to it.
        await(() -> window() != null);
        JFrame frame = window();
        await(() -> frame.isShowing() && showingTexts(frame).contains("Installing 2.0"));

        onEdt(() -> {
            assertEquals(ColorSchemes.BRIGHT.getPanelColorScheme().getBackgroundColor(), frame.getContentPane().getBackground());
            assertTrue(all(frame, JProgressBar.class).get(0).isIndeterminate());
            assertTrue(showingTexts(frame).contains(DomainType.THINKORSWIM.getDefaultTechSupportPhone()), showingTexts(frame).toString());
            // Messages are joined with a newline in the order they were added, with no trailing
            // newline.
            assertEquals("Checking for new version of usergui\nDownloading", all(frame, JTextArea.class).get(0).getText());
            // a click on the status text slides the log panel out
            int width = frame.getWidth();
            // The label is picked by its text because the frame holds several labels; get() fails
            // the test if none matches.
            JLabel status = all(frame, JLabel.class).stream().filter(l -> "Installing 2.0".equals(l.getText())).findFirst().get();
            // A single left click with click count 1, dispatched directly on the event thread so
            // the listener runs before the width check.
            status.dispatchEvent(new MouseEvent(status, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
            assertTrue(frame.getWidth() > width);
        });

        // Try Again with the proxy unchanged
        launcherFrame.setRetryState(true);
        // errorPanel looks the panel up by type, so it has to be in the tree even while hidden;
        // only its showing state is awaited.
        await(() -> errorPanel(frame).isShowing());
        Thread.sleep(500); // the manager polls its system properties every 200 ms
        onEdt(() -> {
            JComboBox<?> proxies = all(errorPanel(frame), JComboBox.class).get(0);
            // The combo box starts on the proxy passed to the constructor, and the saved proxy
            // from zacinst.ini is the entry at index 1.
            assertEquals("first.proxy:3128", proxies.getSelectedItem());
            assertEquals("saved.proxy:80", proxies.getItemAt(1));
            // The selection is unchanged, so only retryUpdate is expected and no proxyChanged.
            tryAgain(frame).doClick();
        });
        // Waiting for the panel to hide as well as for the callback means the second setRetryState
        // starts from the progress view.
        await(() -> calls.size() == 1 && !errorPanel(frame).isShowing());
        assertEquals(List.of("retryUpdate"), calls);

        // Try Again with another proxy of the list
        launcherFrame.setRetryState(true);
        await(() -> errorPanel(frame).isShowing());
        Thread.sleep(500);
        onEdt(() -> {
            // Choosing the saved proxy before Try Again makes the frame report proxyChanged ahead
            // of retryUpdate, three calls in total.
            all(errorPanel(frame), JComboBox.class).get(0).setSelectedItem("saved.proxy:80");
            tryAgain(frame).doClick();
        });
        await(() -> calls.size() == 3);
        assertEquals(List.of("retryUpdate", "proxyChanged saved.proxy:80", "retryUpdate"), calls);

        // The first icon button of the top panel minimises the window; the close test clicks the
        // second.
        onEdt(() -> all(all(frame, SchwabTopPanel.class).get(0), SchwabSuitIconButton.class).get(0).doClick());
        await(() -> frame.getState() == Frame.ICONIFIED);
        // Disposing through the launcher frame must hide the window it opened.
        launcherFrame.dispose();
        await(() -> !frame.isVisible());
    }

    @Test
    void aPropertyIsWatchedAgainWhenAListenerIsAddedAfterTheLastWasRemoved() throws Exception {
        // as the retry property of a manager without the frame: its retry handler removes itself on Try Again
        SystemPropertyManager property = new SystemPropertyManager("UpdaterWindowTest.readded");
        // Brings the property to zero listeners before the second one is added, which is the case
        // under test.
        ChangeListener first = e -> { };
        property.addChangeListener(first);
        property.removeChangeListener(first);
        CountDownLatch fired = new CountDownLatch(1);
        ChangeListener second = e -> fired.countDown();
        property.addChangeListener(second);
        // The latch waits for a notification that may arrive on another thread, and the test fails
        // after 5 seconds without it.
        property.setValue("changed");
        assertTrue(fired.await(5, TimeUnit.SECONDS));
        // Leaves the property with no listener again once the test is done.
        property.removeChangeListener(second);
    }

    @Test
    void theProgressStripeFillsAWiderBarAndStopsMovingWhenItsWindowIsDisposed() throws Exception {
        ProgressComponent progress = new ProgressComponent(20, Color.WHITE, Color.BLUE, Color.GRAY, Color.DARK_GRAY);
        progress.setSize(100, 20);
        // Paints once at width 100 so the component has been drawn at a narrower size before it is
        // widened.
        painted(progress);
        progress.setSize(200, 20);
        // The top byte of an ARGB pixel is its alpha; non-zero at x 190 means the paint covers
        // that part of the wider bar.
        assertNotEquals(0, painted(progress).getRGB(190, 10) >>> 24); // inside the border, right of the first width

        JFrame frame = new JFrame();
        onEdt(() -> {
            // Showing the component in a frame lets its stripe run; disposing the frame must then
            // stop it.
            frame.add(progress);
            frame.setVisible(true);
        });
        onEdt(() -> {
            frame.dispose();
            // The resize runs in the same event-thread task right after dispose, so any repaint it
            // causes comes after the window is gone.
            progress.setSize(200, 20);
        });
        // Snapshot of all 200 by 20 pixels in row order; each of three later snapshots, 100 ms
        // apart, must match it exactly.
        int[] first = painted(progress).getRGB(0, 0, 200, 20, null, 0, 200);
        for (int i = 0; i < 3; i++) {
            Thread.sleep(100); // the stripe moves every 40 ms while it runs
            assertArrayEquals(first, painted(progress).getRGB(0, 0, 200, 20, null, 0, 200));
        }
    }

    private static BufferedImage painted(ProgressComponent progress) throws Exception {
        // A fresh transparent ARGB image on each call, sized to the component, so pixels left
        // unpainted keep alpha 0.
        BufferedImage image = new BufferedImage(progress.getWidth(), progress.getHeight(), BufferedImage.TYPE_INT_ARGB);
        onEdt(() -> progress.paint(image.getGraphics()));
        return image;
    }

    @Test
    void closeButtonEndsTheProgram() throws Exception {
        // An empty zacinst.ini keeps the settings written by other tests from reaching the child
        // process.
        zacinst();
        // Exit code 0 means the close button ended the program before the 10 s fallback; the
        // child's output is shown if it fails.
        InstalledCopy.Result result = InstalledCopy.java(root, 60, "-DappRoot=" + root,
            "-cp", System.getProperty("java.class.path"), CloseButton.class.getName());
        assertEquals(0, result.exitCode, result.output);
    }

    /** Opens the window as the program does and clicks its close button; exits 3 when it stays. */
    static class CloseButton {
        public static void main(String[] args) throws Exception {
            // No listener is given; the close button has to end the program without one.
            new LauncherFrame("first.proxy:3128", null);
            await(() -> window() != null && window().isShowing());
            // The second icon button of the top panel is the close button; the first minimises, as
            // the retry test checks.
            onEdt(() -> all(all(window(), SchwabTopPanel.class).get(0), SchwabSuitIconButton.class).get(1).doClick());
            // If the click did not end the program within 10 seconds, the child exits with 3 and
            // the parent's exit-code check fails.
            Thread.sleep(10000);
            System.exit(3);
        }
    }

    @Test
    void themeAndScaleComeFromZacinstIni() throws Exception {
        zacinst("application.plaf=" + PredefinedLafId.HIGH_CONTRAST_BRIGHT.getId(), "application.lafsize=XL");
        SuitStartupManager startupManager = new SuitStartupManager();
        // The high-contrast bright look yields the plain bright colour scheme, compared by
        // identity.
        assertSame(ColorSchemes.BRIGHT, startupManager.getColorScheme());
        assertSame(ScaleScheme.XL, startupManager.getScaleScheme());

        // The size name Huge yields SMALL here, while XL above maps to its own scheme.
        zacinst("application.plaf=" + PredefinedLafId.DARK.getId(), "application.lafsize=Huge");
        // A new manager is built to see the rewritten file.
        startupManager = new SuitStartupManager();
        assertSame(ColorSchemes.DARK, startupManager.getColorScheme());
        assertSame(ScaleScheme.SMALL, startupManager.getScaleScheme());
    }

    /**
     * Returns the first update frame in Frame.getFrames, or null while none exists; getFrames also
     * lists frames that are disposed but not yet collected.
     */
    private static SchwabUpdateFrame window() {
        for (Frame frame : Frame.getFrames())
            if (frame instanceof SchwabUpdateFrame)
                return (SchwabUpdateFrame) frame;
        return null;
    }

    /**
     * Takes the first error panel found depth-first; the frame is expected to hold one.
     */
    private static SchwabUpdateErrorPanel errorPanel(JFrame frame) {
        return all(frame, SchwabUpdateErrorPanel.class).get(0);
    }

    /**
     * Finds the button by its text; get() throws NoSuchElementException if no button carries that
     * text.
     */
    private static JButton tryAgain(JFrame frame) {
        return all(errorPanel(frame), JButton.class).stream().filter(b -> "Try Again".equals(b.getText())).findFirst().get();
    }

    private static List<String> showingTexts(Container c) {
        // Keeps only labels that are showing, so texts of hidden views are left out; a null text
        // stays in the list as null.
        return all(c, JLabel.class).stream().filter(Component::isShowing).map(JLabel::getText).collect(Collectors.toList());
    }

    /** The components of a type in the tree under c, in tree order. */
    private static <T> List<T> all(Container c, Class<T> type) {
        // Depth-first preorder: a component is added before its descendants, and a matching
        // container is searched further, so nested matches are included.
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(all((Container) child, type));
        }
        return found;
    }

    private static void onEdt(Runnable r) throws Exception {
        // invokeAndWait blocks until r finishes and must not be called from the event thread
        // itself; an assertion failing inside r arrives wrapped in InvocationTargetException,
        // which still fails the test.
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits up to 10 s until the condition, checked on the EDT, holds; true or a failed assertion. */
    private static boolean await(BooleanSupplier condition) throws Exception {
        // 100 tries 100 ms apart give the 10 s limit; each check is one invokeAndWait.
        for (int i = 0; i < 100; i++) {
            // A one-element array carries the result out of the lambda, whose captured locals must
            // be effectively final.
            boolean[] holds = new boolean[1];
            onEdt(() -> holds[0] = condition.getAsBoolean());
            if (holds[0])
                return true;
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in 10 s");
    }
}
