/*
 * Builds the panel shown in a dialog after an automatic or manual configuration backup fails: it
 * displays the wrapped failure reason and lets the user pick another folder for a manual backup.
 * The constructor lays out the components and then attaches listeners. Both decision buttons
 * record the choice in skipBackup and hide the parent dialog. Callers then read isSkipBackup and
 * getBackUpFolder.
 */
package com.fenvetro.jnlp.updater;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The following is panel for manual backup in case automatic backup failed.
 */
@SuppressWarnings("serial")
public class ManualBackupPanel extends JPanel {
	
	public static final String MANUAL = "Manual";
	public static final String AUTOMATIC = "Automatic";
	
	private final JLabel reasonLabel;
	private final JTextArea reasonField  = new JTextArea();

	private final JLabel manualBackupLabel = new JLabel("Manual Backup");
	private final JLabel folderLabel = new JLabel("Select another folder where to place the backup copy of the configuration:");
	private final JTextField folderTextField = new JTextField();
	private final JButton browseButton = new JButton("Browse...");
	private final JLabel instructionsLabel = new JLabel("<html>You can restore this configuration later from the 'Configuration' dialog<br>"+
		"by pressing the button 'Restore from Manual Backup...' and pointing it<br>" +
		"to this folder.");

	private final JButton backupButton = new JButton("Backup");
	private final JButton dontBackupButton = new JButton("Don't Backup");
	
	private JDialog parent;
	
	private boolean skipBackup = false;
	
	public ManualBackupPanel(JDialog parent, String message, String suggestedFolder, boolean automatic) {
		this.parent = parent;
		
		// Assigned in the constructor because the text depends on the automatic flag, and before
		// init, which reads this label's font.
		reasonLabel = new JLabel((automatic ? AUTOMATIC : MANUAL) + " configuration backup attempt failed with the following reason:");
		
		init(message, suggestedFolder);
		initListeners();
	}
	
	private void initListeners() {
		browseButton.addActionListener(new ActionListener() {

			@Override
            public void actionPerformed(ActionEvent e) {
				String dir = folderTextField.getText();
				// A blank or non-directory path becomes null, so the chooser opens at its default
				// directory instead.
				if (!new File(dir).isDirectory())
					dir = null;
				JFileChooser fileChooser = new JFileChooser(dir);
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fileChooser.setDialogTitle("Select backup directory");
				if (fileChooser.showDialog(ManualBackupPanel.this, "Select") == JFileChooser.APPROVE_OPTION) {
					File selected = fileChooser.getSelectedFile();
					// If nothing is selected, the chooser's current directory is used, so
					// approving always writes some path.
					folderTextField.setText((selected != null ? selected : fileChooser.getCurrentDirectory()).getAbsolutePath());
				}
            }
		});
		backupButton.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
				// Resetting to false means that pressing Backup after an earlier Don't Backup
				// still counts as a request to back up.
				skipBackup = false;
				parent.setVisible(false);
			}
		});
		dontBackupButton.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
				skipBackup = true;
				parent.setVisible(false);
			}
		});
	}
	
	private void init(String message, String suggestedFolder) {
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		
		GridBagConstraints c = new GridBagConstraints();
		
		c.insets = new Insets(5, 10, 0, 10);
		c.anchor = GridBagConstraints.LINE_START;
		c.fill = GridBagConstraints.HORIZONTAL;

		Font font = reasonLabel.getFont();
		
		font = font.deriveFont(Font.PLAIN);
		reasonLabel.setFont(font);
		folderLabel.setFont(font);
		instructionsLabel.setFont(font);
		// Derived from the plain font, so the heading differs from the other labels only by being
		// bold.
		font = font.deriveFont(font.getStyle() | Font.BOLD);
		manualBackupLabel.setFont(font);
		
		reasonField.setText(formatMessage(message));
		folderTextField.setText(suggestedFolder);
		folderTextField.setColumns(30);
		reasonField.setColumns(40);
		
		c.gridwidth = GridBagConstraints.REMAINDER;
		addToPanel(gbl, c, reasonLabel);
		addToPanel(gbl, c, new JScrollPane(reasonField, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		// An empty label spanning the whole row acts as a spacer between the reason area and the
		// manual backup section.
		addToPanel(gbl, c, new JLabel());
		
		addToPanel(gbl, c, manualBackupLabel);
		addToPanel(gbl, c, folderLabel);
		// The text field takes three cells and all extra width, while the browse button ends the
		// row at its preferred size.
		c.gridwidth = 3;
		c.weightx = 1;
		addToPanel(gbl, c, folderTextField);
		c.weightx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.LINE_END;
		addToPanel(gbl, c, browseButton);
		c.anchor = GridBagConstraints.LINE_START;
		
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(5, 20, 5, 15);
		addToPanel(gbl, c, instructionsLabel);
		c.insets = new Insets(5, 10, 5, 5);
		addToPanel(gbl, c, new ConfigurationBackupPanel.SmartLine(reasonLabel.getForeground()));
		c.gridwidth = 2;
		c.weightx = 1;
		// The weighted empty label fills the left of the last row and pushes both buttons to the
		// right edge.
		addToPanel(gbl, c, new JLabel());
		c.weightx = 0;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.LINE_END;
		addToPanel(gbl, c, backupButton);
		addToPanel(gbl, c, dontBackupButton);
		
		// Gives all three buttons the width of the widest label, "Don't Backup".
		backupButton.setPreferredSize(dontBackupButton.getPreferredSize());
		browseButton.setPreferredSize(dontBackupButton.getPreferredSize());
		
		reasonField.setEditable(false);
	}
	
	/**
	 * Wraps the message at spaces into lines shorter than 60 characters. For example, with 55
	 * characters on the current line, a 6-character token gives 55+6+1=62, which is not under 60,
	 * so it starts a new line and length becomes 6. Tokens of 60 or more characters are placed on
	 * their own line.
	 */
	private String formatMessage(String message) {
		int limit = 60;
		StringBuilder builder = new StringBuilder();
		int length = 0;
		for (String token : message.split(" ")) {
			if (token.length() >= limit) {
				builder.append("\n").append(token).append("\n");
			} else if (length + token.length() + 1 < limit) {
	        	builder.append(" ").append(token);
	        	length += token.length() + 1;
			} else {
	        	builder.append("\n").append(token);
	        	length = token.length();
			}
        }
		// Each token is preceded by a space or newline, so this drops the separator before the
		// first one. An empty message yields "".
		return builder.substring(1);

	}
	
	private void addToPanel(GridBagLayout gbl, GridBagConstraints c, Component component) {
		// GridBagLayout stores its own copy of the constraints, which lets init keep changing and
		// reusing the single object c.
		gbl.setConstraints(component, c);
		add(component);
	}

	public boolean isSkipBackup() {
	    return skipBackup;
    }
	
	public String getBackUpFolder() {
		// Returns the field text as typed, without checking that it names an existing directory.
		return folderTextField.getText();
	}

}
