package com.fenvetro.jnlp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetro.jnlp.settings.PropertySettingsManager;
import com.fenvetro.jnlp.updater.BackupFileProvider;
import com.fenvetro.jnlp.updater.ConfigurationBackupPanel;
import com.fenvetro.tos.gui.Swing;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Per-version backups of the workspace files and their restore, manual backups of settings files. */
class ConfigurationBackupTest extends UpdateHarness {

    @AfterAll
    static void removeLog() throws IOException {
        Files.deleteIfExists(Path.of("suit.log")); // the in-process panels log to the working folder
    }

    @Test
    void aUserModuleVersionChangeBacksUpTheWorkspaceWhichCanBeRestored() throws Exception {
        startServer(0);
        startApp(server.getPort(), null);
        awaitModuleStarted();
        // The first run's marker is removed, so the next wait can only be met by the second start.
        stop();
        Files.delete(root.resolve("usergui-started.txt"));
        Files.writeString(root.resolve("workspace.xml"), "<workspace>one</workspace>");
        Files.writeString(root.resolve("layout.ini"), "columns=3");
        // The same release under a newer version number makes the next start a version change,
        // which backs up the workspace.
        InstalledCopy.copyTree(releases.resolve("usergui/1.0"), releases.resolve("usergui/1.1"));

        startServer(0);
        startApp(server.getPort(), null);
        awaitModuleStarted();
        Path backup;
        // The backup folder is named after the old version plus a suffix, so it is found by
        // prefix.
        try (Stream<Path> versions = Files.list(root.resolve("backup"))) {
            backup = versions.filter(dir -> dir.getFileName().toString().startsWith("1.0_")).findFirst().orElseThrow();
        }
        assertEquals("columns=3", Files.readString(backup.resolve("layout.ini")));

        Files.writeString(root.resolve("workspace.xml"), "<workspace>two</workspace>");
        // null means the restore succeeded. It overwrites the changed workspace with the backed-up
        // content.
        assertNull(BackupFileProvider.restore(backup.toFile(), root.toFile()));
        assertEquals("<workspace>one</workspace>", Files.readString(root.resolve("workspace.xml")));
    }

    @Test
    void theBackupDialogBacksUpOnProceedAndAsksForAnotherFolderWhenTheBackupFails() throws Exception {
        Files.writeString(tmp.resolve("workspace.xml"), "<workspace/>");
        assertTrue(showDialogAndPress(tmp, "Proceed with Update", null));
        // The folder name is the version and the number given to BackupFileProvider.
        assertTrue(Files.isRegularFile(tmp.resolve("backup/1.0_0/workspace.xml")));

        Path broken = Files.createDirectories(tmp.resolve("broken"));
        Files.writeString(broken.resolve("workspace.xml"), "<workspace/>");
        // A regular file named backup stops the backup folder from being created, forcing the path
        // that asks for another folder.
        Files.writeString(broken.resolve("backup"), "not a folder");
        Path other = Files.createDirectories(tmp.resolve("other"));
        assertTrue(showDialogAndPress(broken, "Proceed with Update", other));
        assertTrue(Files.isRegularFile(other.resolve("backup/1.0_0/workspace.xml")));

        // Update Later makes showDialog return false.
        assertFalse(showDialogAndPress(tmp, "Update Later", null));
    }

    /** Shows the backup dialog of a background update; presses the button, then, when asked, backs up to the folder. */
    private static boolean showDialogAndPress(Path rootDir, String button, Path manualFolder) throws Exception {
        // Clicks come from another thread because showDialog blocks the test thread until the
        // dialog closes. join() ensures they finished before returning.
        Thread user = new Thread(() -> {
            try {
                press(button);
                if (manualFolder != null) {
                    Swing.waitFor("the manual backup", () -> Swing.findInWindows(AbstractButton.class, b -> "Backup".equals(b.getText())) != null);
                    // The manual backup's folder goes into the only editable text field, set on
                    // the event thread.
                    Swing.edt(() -> Swing.findInWindows(JTextField.class, f -> f.isEditable()).setText(manualFolder.toString()));
                    press("Backup");
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        user.start();
        boolean proceed = ConfigurationBackupPanel.showDialog(rootDir.toFile(), new BackupFileProvider("1.0", 0), true);
        user.join();
        return proceed;
    }

    private static void press(String text) throws Exception {
        // Waits until the button exists before pressing it.
        Swing.waitFor(text, () -> Swing.findInWindows(AbstractButton.class, b -> text.equals(b.getText())) != null);
        // later: a modal dialog that the press opens keeps the event thread busy
        SwingUtilities.invokeLater(() -> Swing.findInWindows(AbstractButton.class, b -> text.equals(b.getText())).doClick());
    }

    @Test
    void aSettingsFileIsBackedUpByHandAndReverted() throws Exception {
        File settings = tmp.resolve("thinkorswim.vmoptions").toFile();
        Files.writeString(settings.toPath(), "-Xmx512m\n");
        PropertySettingsManager manager = new PropertySettingsManager(settings);
        manager.createManualBackup();
        // The manual backup is named "backup." plus the settings file's name, in the same folder.
        assertEquals("-Xmx512m\n", Files.readString(tmp.resolve("backup.thinkorswim.vmoptions")));
        Files.writeString(settings.toPath(), "-Xmx4096m\n");
        manager.revertFromManualBackup();
        assertEquals("-Xmx512m\n", Files.readString(settings.toPath()));
    }
}
