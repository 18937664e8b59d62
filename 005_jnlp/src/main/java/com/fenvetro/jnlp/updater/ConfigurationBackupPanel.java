/*
 * Asks the user, in a modal dialog shown before an update, whether to update now or later, and
 * optionally backs up configuration files first. The Proceed button runs backup() when the
 * checkbox is ticked. backup() uses the BackupFileProvider to copy files into the root directory
 * or a user-chosen folder. On failure it opens a ManualBackupPanel and retries recursively until
 * the copy succeeds or the user skips. switchConfigPanel() swaps one row between the checkbox and
 * a read-only field showing the folder used. showDialog() blocks until the dialog closes and
 * reports whether the user chose to update later in background mode.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ConfigurationBackupPanel extends JPanel {
    private Logger log = Logger.getInstance();

    private final JLabel  topLabel                  = new JLabel("There is a new version of ExampleTrader now available.");
    private final JLabel  proceedLabel              = new JLabel("<html>The application will be updated to the latest version<br> and then will launch normally.");
    private final JLabel  configurationBackupLabel  = new JLabel("Backup Configuration:");
    private final JLabel  backupInfoLabel           = new JLabel("<html>Login's dialog 'Configure...' button provides a way<br> to revert to a previous configuration.");
    private final JLabel  exitLabel                 = new JLabel("<html>Please note that you will need to update to <br> the new version in order to launch ExampleTrader.");
    private final JLabel  backupFolderLabel         = new JLabel("Stored at: ");

    private final JButton proceed            = new JButton("Proceed with Update");
    private final JButton exit               = new JButton("Update Later");
    private final JCheckBox backupCheckBox = new JCheckBox("Backup Configuration Prior to the Update", true);
    private final JTextField backupFolderTextField = new JTextField();

    /**
     * Row whose contents switchConfigPanel() toggles: either the backup checkbox, or the "Stored
     * at" label with the folder field.
     */
    private JPanel configBackupPanel;

    private JDialog parent;
    private File backupRoot;
    private BackupFileProvider backupFileProvider;
    /**
     * Set only by the Update Later button in background mode, and read by showDialog() once the
     * modal dialog has closed.
     */
    private boolean canceled = false;

    /**
     * parent is the hosting dialog, which this panel packs, repaints and disposes; background
     * picks between closing the dialog and exiting the JVM when Update Later is pressed.
     */
    public ConfigurationBackupPanel(JDialog parent, File rootDir, BackupFileProvider backupFileProvider, final boolean background) {
        super();
        this.parent = parent;
        this.backupRoot = rootDir;
        this.backupFileProvider = backupFileProvider;
        initLayout();
        initListeners(background);
    }

    private void initListeners(final boolean background) {
        proceed.addActionListener (new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (backupCheckBox.isSelected()) {
                    // A failed backup that the user skipped returns here without disposing, so the
                    // dialog stays open. backup() has already cleared the checkbox, so the next
                    // click proceeds without a backup.
                    if (!backup(null)) return;
                }
                parent.dispose();
            }
        });

        exit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                log.out("Terminate update by user.");
                // In background mode only the dialog closes and showDialog() returns false;
                // otherwise the whole JVM exits with status 0.
                if (background) {
                    canceled = true;
                    parent.dispose();
                } else {
                    System.exit(0);
                }
            }
        });
    }

    /**
     * Returns true once files are backed up, or when there is nothing to back up. A null folder
     * means an automatic backup into backupRoot; a non-null one is a folder the user picked.
     */
    private boolean backup(String manualBackupFolder) {
        final boolean automatic = manualBackupFolder == null;
        final String message = backUpFiles(manualBackupFolder);

        if (message == null) {
            // After an automatic success the checkbox row stays; after a manual success the folder
            // actually used is shown instead.
            switchConfigPanel(manualBackupFolder != null, manualBackupFolder);
            return true;
        }

        JDialog manualBackupDialog = new JDialog(this.parent, true);
        // The failure dialog is pre-filled with the provider's default backup directory on the
        // first, automatic attempt, or with the folder that just failed.
        manualBackupFolder = manualBackupFolder == null ? backupFileProvider.getBackupDirectory(backupRoot) : manualBackupFolder;
        final ManualBackupPanel manualBackupPanel = new ManualBackupPanel(manualBackupDialog, message, manualBackupFolder, automatic);

        final String title = automatic ? ManualBackupPanel.AUTOMATIC : ManualBackupPanel.MANUAL;
        showDialogWithPanel(manualBackupDialog, title + " Backup Failed", manualBackupPanel);

        final boolean skip = manualBackupPanel.isSkipBackup();
        // Skipping clears the checkbox so the backup is not retried; choosing a folder keeps it
        // ticked.
        backupCheckBox.setSelected(!skip);
        if (skip) {
            switchConfigPanel(false, null);
            return false;
        }

        // Retries with the folder chosen in the failure dialog. This repeats, one nested modal
        // dialog per failure, until a copy succeeds or the user skips.
        return backup(manualBackupPanel.getBackUpFolder());
    }

    /**
     * Returns null on success and the exception message on failure. An empty file list counts as
     * success without calling the provider's copy.
     */
    private String backUpFiles(String backupFolder) {
        List<File> filesToBackup = backupFileProvider.getFilesToBackup(backupRoot);
        if (!filesToBackup.isEmpty()) {
            // A null or empty folder string falls back to backupRoot, so "" behaves like an
            // automatic backup.
            File toBackup = backupFolder == null || backupFolder.length() == 0 ? backupRoot : new File(backupFolder);
            try {
                backupFileProvider.backUpFiles(toBackup, filesToBackup);
            } catch (RuntimeException e) {
                // Only RuntimeException is caught; checked exceptions cannot come out of this
                // call, so any other error propagates to the button handler.
                return e.getMessage();
            }
        }

        return null;
    }

    private void initLayout() {
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        GridBagConstraints c = new GridBagConstraints();

        c.insets = new Insets(5,10,5,5);
        c.ipadx = 5;
        c.ipady = 5;
        c.anchor = GridBagConstraints.LINE_START;
        c.fill = GridBagConstraints.BOTH;

        Font font = configurationBackupLabel.getFont();
        // All labels share a plain variant of the default label font, and the headings and buttons
        // share a bold variant of it.
        font = font.deriveFont(Font.PLAIN);
        topLabel.setFont(font);
        proceedLabel.setFont(font);
        backupInfoLabel.setFont(font);
        exitLabel.setFont(font);
        backupFolderLabel.setFont(font);

        Font boldFont =  font.deriveFont(font.getStyle() | Font.BOLD);
        configurationBackupLabel.setFont(boldFont);
        proceed.setFont(boldFont);
        exit.setFont(boldFont);

        backupFolderTextField.setColumns(30);

        // REMAINDER ends the grid row after this component, while gridwidth 1 puts a button or
        // label in the left column. gridheight 2 gives the two-line HTML labels two rows.
        c.gridwidth = GridBagConstraints.REMAINDER;
        addToPanel(gbl, c, topLabel);

        c.gridwidth = 1;
        addToPanel(gbl, c, proceed);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 2;
        addToPanel(gbl,c, proceedLabel);

        c.gridheight = 1;
        configBackupPanel = new JPanel(){
            @Override
            public Dimension getPreferredSize() {
                Dimension preferredSize = super.getPreferredSize();
                // The width follows the row's contents, but the height is pinned to the folder
                // field's current height, so the row keeps one height whether the checkbox or the
                // folder field is visible.
                return new Dimension(preferredSize.width, backupFolderTextField.getHeight());
            }
        };

        c.gridwidth = 1; c.fill = GridBagConstraints.NONE; c.anchor = GridBagConstraints.LINE_END;
        addToPanel(gbl, c, configurationBackupLabel);
        c.fill = GridBagConstraints.BOTH; c.anchor = GridBagConstraints.LINE_START; c.gridwidth = GridBagConstraints.REMAINDER;
        addToPanel(gbl, c, configBackupPanel);

        c.gridwidth = 1;
        // An empty label fills the left column so the info text lines up under the backup row.
        addToPanel(gbl, c, new JLabel());
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 2;
        addToPanel(gbl,c, backupInfoLabel);

        c.gridheight = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        // No internal padding, so the SmartLine separator stays one pixel high while fill BOTH
        // stretches it across the row.
        c.ipady = 0;
        addToPanel(gbl, c, new SmartLine(exitLabel.getForeground()));

        c.ipady = 5;
        c.gridwidth = 1;
        addToPanel(gbl, c, exit);

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 2;
        addToPanel(gbl,c, exitLabel);

        configBackupPanel.setLayout(new BoxLayout(configBackupPanel, BoxLayout.LINE_AXIS));

        configBackupPanel.add(backupFolderLabel);

        configBackupPanel.add(backupFolderTextField);

        configBackupPanel.add(backupCheckBox);

        backupFolderTextField.setEditable(false);

        // Starts in checkbox mode with no folder text.
        switchConfigPanel(false, null);
    }

    /**
     * GridBagLayout.setConstraints stores a copy of c, so callers can keep changing the same
     * constraints object between additions.
     */
    private void addToPanel(GridBagLayout gbl, GridBagConstraints c, Component component) {
        gbl.setConstraints(component, c);
        add(component);
    }

    private void switchConfigPanel(boolean isManual, String text) {
        if (isManual) {
            backupFolderLabel.setVisible(true);
            backupFolderTextField.setVisible(true);
            backupCheckBox.setVisible(false);
        } else {
            backupFolderLabel.setVisible(false);
            backupFolderTextField.setVisible(false);
            backupCheckBox.setVisible(true);
        }

        backupFolderTextField.setText(text);
        // Pack is needed because showing or hiding components changes the panel's preferred size.
        this.parent.pack();
        this.parent.repaint();
    }

    /**
     * Returns false only when Update Later was pressed in background mode. Closing the window by
     * other means hides it under JDialog's default close operation, and then returns true.
     */
    public static boolean showDialog(File rootDir, BackupFileProvider backupFileProvider, boolean background) {
        // Uses the first existing AWT frame as owner, or no owner if none exists.
        Frame parent = (Frame.getFrames().length > 0 ? Frame.getFrames()[0] : null);
        JDialog backupDialog = new JDialog(parent);
        ConfigurationBackupPanel configurationBackupPanel = new ConfigurationBackupPanel(backupDialog, rootDir, backupFileProvider, background);
        showDialogWithPanel(backupDialog, Utils.getFrameTitle() + " autoupdate", configurationBackupPanel);


        return !configurationBackupPanel.canceled;
    }

    private static void showDialogWithPanel(JDialog dialog, String title, JPanel panel) {
        dialog.setTitle(title);
        dialog.setModal(true);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        dialog.pack();
        center(dialog);
        dialog.setResizable(false);
        // The dialog is modal, so this call blocks until the dialog is disposed or hidden.
        dialog.setVisible(true);
    }

    /**
     * Centers on the default screen size; a dialog larger than the screen gets negative
     * coordinates.
     */
    private static void center(JDialog dialog) {
        Rectangle r = dialog.getBounds();
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        r.x = (d.width  - r.width)  / 2;
        r.y = (d.height - r.height) / 2;
        dialog.setBounds(r);
    }

    /**
     * One-pixel separator that fills its whole bounds with the given colour; its width comes from
     * the layout stretching it.
     */
    public static class SmartLine extends JComponent {
        private final Color color;

        public SmartLine(Color color) {
            this.color = color;
        }

        public Dimension getPreferredSize() {
            return new Dimension(1,1);
        }

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D) g;
            Color oldColor = g2d.getColor();
            g2d.setColor(this.color);
            g2d.fill(new Rectangle(getSize()));
            g2d.setColor(oldColor);
        }
    }

}
