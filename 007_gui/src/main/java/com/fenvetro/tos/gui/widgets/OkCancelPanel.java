/*
 * Builds the OK, optional Apply and Cancel button row for a dialog and wraps it in bottom panels.
 * OK and Cancel share one listener that runs the handler only for OK and then disposes the dialog.
 * Apply runs the handler and leaves the dialog open. State hands the buttons back so callers can
 * toggle them.
 */
package com.fenvetro.tos.gui.widgets;

import com.fenvetro.tos.gui.widgets.adaptive.AdaptiveMatteBorder;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Creates panel with buttons: OK and Cancel.
 */
public class OkCancelPanel {
	
	public static final String OK = "OK";
	public static final String APPLY = "Apply";
	public static final String CANCEL = "Cancel";
	
	/**
	 * applyButton is null when the row was built without Apply.
	 */
	public static class State {
		public final JButton okButton;
        public final JButton applyButton;
        public final JButton cancelButton;
		public final JPanel panel;

		public State(JButton okButton, JButton applyButton, JButton cancelButton, JPanel panel) {
			this.okButton = okButton;
            this.applyButton = applyButton;
            this.cancelButton = cancelButton;
            this.panel = panel;
		}
		
		/**
		 * Cancel stays enabled, and a missing Apply button is skipped.
		 */
		public void setEnabled(boolean enabled) {
			okButton.setEnabled(enabled);
            if(applyButton != null) applyButton.setEnabled(enabled);
		}

        public boolean isOkEnabled() {
            return okButton.isEnabled();
        }

        public void setOkEnabled(boolean isEnabled) {
            okButton.setEnabled(isEnabled);
        }

        /**
         * Needs an Apply button; without one the null field throws NullPointerException, as in
         * setApplyEnabled.
         */
        public boolean isApplyEnabled() {
            return applyButton.isEnabled();
        }

        public void setApplyEnabled(boolean isEnabled) {
            applyButton.setEnabled(isEnabled);
        }
    }

    public static final int BUTTONS_HGAP = 10;

	/**
	 * Creates panel with given parent dialog and for given okForm. You will get a panel with 2 buttons: OK and cancel.
	 * @param parent parent dialog
	 * @param okForm ok action that will be executed inside {@link OkButtonHandler#handleOkButton()}
	 * @return the panel with the buttons
	 */
	public static JPanel create(final JDialog parent, final OkButtonHandler okForm) {
		// Uses the default OK text and returns only the panel, so the buttons cannot be toggled
		// later.
		return create(parent, OK, okForm).panel;
	}

	public static State create(final JDialog parent, final JButton okButton, final OkButtonHandler handler, final boolean hasApply) {
        // With rows fixed at one, GridLayout adds columns as needed, so Apply gets a third equal
        // cell and the buttons keep their add order: OK, Apply, Cancel.
        JPanel panel = new JPanel(new GridLayout(1, 2, BUTTONS_HGAP, 0));
        JButton applyButton;
		final JButton cancelButton = new JButton(CANCEL);
			
		ActionListener buttonAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (okButton == e.getSource()) {
					handler.handleOkButton();
                }
                // Runs for both OK and Cancel; if the handler throws, the dialog stays open.
                parent.dispose();
			}
		};
		
		panel.add(okButton, BorderLayout.WEST);

        applyButton = null;
        if (hasApply) {
            ActionListener applyAction = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Same handler as OK, but the dialog is not disposed.
                    handler.handleOkButton();
                }
            };
            applyButton = new JButton(APPLY);
            applyButton.addActionListener(applyAction);
            panel.add(applyButton, BorderLayout.CENTER);
        }

		panel.add(cancelButton, BorderLayout.EAST);

		// A caller-supplied OK button keeps any listeners it already had, and this one is added to
		// them.
		okButton.addActionListener(buttonAction);
		cancelButton.addActionListener(buttonAction);

        return new State(okButton, applyButton, cancelButton, panel);			
	}

	public static State create(final JDialog parent, final String okButtonText, final OkButtonHandler handler) {
		return create(parent, new JButton(okButtonText), handler, false);
	}

    public static JPanel createBottomPanel(JComponent okCancel) {
        JPanel bottomPanel = createSimpleBottomPanel(okCancel);
        // Adds a one-pixel border along the top edge only, given by the colour key.
        bottomPanel.setBorder(new AdaptiveMatteBorder(1, 0, 0, 0, "ComboBox.popupBorderColor"));
        return bottomPanel;
    }

    public static JPanel createSimpleBottomPanel(JComponent okCancel) {
        // Trailing alignment pushes the row to the right edge in left-to-right layouts, with
        // 10-pixel horizontal and 5-pixel vertical gaps.
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 10, 5));
        bottomPanel.add(okCancel);
        return bottomPanel;
    }
}
