/*
 * Opens real dialogs and presses their buttons on the event thread. showError is started with
 * invokeLater, and its return value arrives through a future the test waits on. The
 * OK/Cancel/Apply panel is checked by counting how often its handler runs and whether the dialog
 * is still displayable.
 */
package com.fenvetro.tos.gui.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fenvetro.tos.gui.Swing;

/** The standard dialogs and the OK/Cancel/Apply bar (real windows, under Xvfb). */
class DialogsTest {

    @AfterEach
    void closeWindows() throws Exception {
        // Every window is disposed after each test, so no dialog left open can match the next
        // test's search.
        Swing.disposeWindows();
    }

    @Test
    void errorWithTheCallersIconHasItsOkButtonAndOkAnswersOk() throws Exception {
        Icon icon = new ArrowIcon(ArrowIcon.Direction.UP);
        CompletableFuture<Integer> answer = new CompletableFuture<>();
        // invokeLater keeps the test thread free while the dialog is up, and the answer reaches
        // the future whenever showError returns.
        SwingUtilities.invokeLater(() -> answer.complete(Dialogs.showError(null, "The order was rejected.", "Error", icon, false)));

        Swing.waitFor("the error dialog", () -> Swing.findInWindows(JOptionPane.class, pane -> true) != null);
        // Because of the after-each disposal, the first JOptionPane found in a showing window
        // belongs to this dialog.
        JOptionPane pane = Swing.findInWindows(JOptionPane.class, p -> true);
        assertSame(icon, pane.getIcon());
        JButton ok = Swing.find(pane, JButton.class, b -> "OK".equals(b.getText()));
        assertTrue(ok != null, "the dialog has an OK button");
        Swing.edt(ok::doClick);
        // Waits up to ten seconds for showError to return after the click.
        assertEquals(Dialogs.OK_OPTION, answer.get(10, TimeUnit.SECONDS));
    }

    @Test
    void okAndApplyRunTheHandlerCancelDoesNotOkAndCancelCloseTheDialog() throws Exception {
        AtomicInteger handled = new AtomicInteger();
        JDialog dialog = Swing.call(() -> new PreconfiguredDialog("Order", false));
        OkCancelPanel.State state = Swing.call(() -> {
            // Built on the event thread together with the packing. The handler counts its calls so
            // the test can tell which buttons ran it.
            OkCancelPanel.State s = OkCancelPanel.create(dialog, new JButton(OkCancelPanel.OK), handled::incrementAndGet, true);
            dialog.add(OkCancelPanel.createBottomPanel(s.panel));
            dialog.pack();
            return s;
        });

        // Apply runs the handler and leaves the dialog displayable. OK then runs it a second time
        // and disposes the dialog.
        Swing.edt(state.applyButton::doClick);
        assertEquals(1, handled.get());
        assertTrue(dialog.isDisplayable(), "Apply leaves the dialog open");
        Swing.edt(state.okButton::doClick);
        assertEquals(2, handled.get());
        assertFalse(dialog.isDisplayable(), "OK closes the dialog");

        // Packing makes the disposed dialog displayable again, which gives Cancel an open dialog
        // to close. The count staying at 2 shows that Cancel does not run the handler.
        Swing.edt(dialog::pack);
        Swing.edt(state.cancelButton::doClick);
        assertEquals(2, handled.get());
        assertFalse(dialog.isDisplayable(), "Cancel closes the dialog");
    }
}
