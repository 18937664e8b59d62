/*
 * JDialog whose every constructor passes its arguments to the matching JDialog constructor and
 * then sets DISPOSE_ON_CLOSE, so closing the window disposes of it rather than only hiding it.
 */
package com.fenvetro.tos.gui.widgets;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;

import javax.swing.JDialog;

public class PreconfiguredDialog extends JDialog {
    /**
     * Typed as Frame so that passing it to super selects JDialog(Frame, String, boolean). A bare
     * null would be ambiguous among the Frame, Dialog and Window overloads.
     */
    private static final Frame NULL_FRAME = null;

    public PreconfiguredDialog() throws HeadlessException {
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    /**
     * The owner is a null Frame, so Swing supplies its shared hidden owner frame, as the
     * no-argument form does.
     */
    public PreconfiguredDialog(String title, boolean modal) throws HeadlessException {
        super(NULL_FRAME, title, modal);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    public PreconfiguredDialog(Dialog owner) throws HeadlessException {
        super(owner);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    public PreconfiguredDialog(Dialog owner, String title, boolean modal) throws HeadlessException {
        super(owner, title, modal);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    public PreconfiguredDialog(Frame owner) throws HeadlessException {
        super(owner);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    public PreconfiguredDialog(Frame owner, boolean modal) throws HeadlessException {
        super(owner, modal);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    public PreconfiguredDialog(Frame owner, String title) throws HeadlessException {
        super(owner, title);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    public PreconfiguredDialog(Frame owner, String title, boolean modal) throws HeadlessException {
        super(owner, title, modal);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }
}
