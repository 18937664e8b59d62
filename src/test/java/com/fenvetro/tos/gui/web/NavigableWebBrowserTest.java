/*
 * Drives the browser with local HTML files. A JLabel showing each page's title signals that a load
 * has finished, so the test polls for that label instead of assuming setURL has completed. Back,
 * Forward and Home are clicked on the event thread, and their effect is read back through the same
 * title label.
 */
package com.fenvetro.tos.gui.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenvetro.tos.gui.Swing;

/** The navigable web browser on local pages (headless). */
class NavigableWebBrowserTest {
    @TempDir
    Path dir;

    /**
     * Writes a minimal page whose title and heading carry the same text, and returns its file:
     * URL.
     */
    private URL page(String name, String title) throws Exception {
        Path file = dir.resolve(name);
        Files.writeString(file, "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>");
        return file.toUri().toURL();
    }

    private static void waitForTitle(NavigableWebBrowser browser, String title) throws InterruptedException {
        // Polls from the test thread for any JLabel in the browser whose text equals the title.
        Swing.waitFor("the title " + title, () -> Swing.find(browser, JLabel.class, l -> title.equals(l.getText())) != null);
    }

    private static JButton button(NavigableWebBrowser browser, String text) {
        return Swing.find(browser, JButton.class, b -> text.equals(b.getText()));
    }

    @Test
    void opensPagesGoesBackForwardAndHome() throws Exception {
        URL one = page("one.html", "Page one");
        URL two = page("two.html", "Page two");
        NavigableWebBrowser browser = Swing.call(() -> new NavigableWebBrowser(false));
        // The first page is opened with true and the second with false; Home later leads back to
        // the first page.
        browser.setURL(one, true);
        waitForTitle(browser, "Page one");
        browser.setURL(two, false);
        waitForTitle(browser, "Page two");
        JButton back = button(browser, "Back");
        JButton forward = button(browser, "Forward");
        // The test waits for this, because the button's state changes only after the second load.
        Swing.waitFor("Back enabled", back::isEnabled);

        Swing.edt(back::doClick);
        waitForTitle(browser, "Page one");
        Swing.waitFor("Forward enabled", forward::isEnabled);
        // The editor pane holds the current page's HTML, so its text confirms that page one was
        // loaded again.
        assertTrue(((JEditorPane) Swing.find(browser, JEditorPane.class, p -> true)).getText().contains("Page one"));

        Swing.edt(forward::doClick);
        waitForTitle(browser, "Page two");
        Swing.edt(button(browser, "Home")::doClick);
        waitForTitle(browser, "Page one");
        // the status bar, with its (blank) security icon, lays out
        Swing.edt(() -> browser.getPreferredSize());
    }
}
