/*
 * Drives the backup page of the settings the way a user would, by clicking and typing into widgets
 * found by their class and position. The page's values are then saved to a config file. The file
 * is read back and given to AutoBackupService.tick to show that the chosen time is when the backup
 * runs. Last, a fresh page loads and saves the file again to check that the schedule survives the
 * round trip unchanged. The database only needs the schema, and user.home is moved to a temporary
 * folder for each test.
 */
package com.brivaro.pos.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestDb;
import com.brivaro.pos.config.JPanelConfigBackup;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppSchema;

/**
 * The backup section of the settings: the automatic backup switched on and its time set on the
 * page, saved to the config file, and the backup then made by the automatic check at that time.
 */
class BackupSettingsPageTest {

    /**
     * Opened once with the schema so that the automatic backup has a database to copy; it is never
     * queried directly.
     */
    private static Connection cnn;

    @TempDir
    Path home;

    private String realHome;

    @BeforeAll
    static void database() throws SQLException {
        cnn = TestDb.fresh();
        AppSchema.create(cnn);
    }

    @AfterAll
    static void close() throws SQLException {
        cnn.close();
    }

    @BeforeEach
    void setUp() {
        realHome = System.getProperty("user.home");
        // The service keeps its state file under the home folder, so this points it at the
        // temporary folder.
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void tearDown() {
        System.setProperty("user.home", realHome);
    }

    /**
     * Walks the component tree depth first in child order. It matches the exact class, so
     * subclasses are excluded; for example the JFormattedTextField inside a JSpinner editor is not
     * counted as a JTextField. The test relies on the first plain JTextField being the folder
     * field and the first JCheckBox being the AUTO switch.
     */
    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (c.getClass() == type) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    @Test
    void timeSetOnThePageIsWhenTheBackupRuns() throws Exception {
        Path file = home.resolve("pos.properties");
        AppConfig config = TestApp.config(file.toFile());
        config.setProperty("db.options", "");
        config.save();

        JPanelConfigBackup page = new JPanelConfigBackup(null);
        page.loadProperties(config);
        // A page just loaded from the config must report no change, or saving unchanged settings
        // would look like an edit.
        assertFalse(page.hasChanged());

        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        Path folder = home.resolve("auto copies");
        // doClick fires the same listeners as a real click, so the page marks itself as changed.
        find(page, JCheckBox.class).get(0).doClick();
        // The time spinner is picked by its DateEditor rather than by its position among the
        // spinners.
        JSpinner time = find(page, JSpinner.class).stream()
                .filter(s -> s.getEditor() instanceof JSpinner.DateEditor).findFirst().get();
        // Converted through the system zone, the same zone the spinner uses when it shows the
        // time, so the saved HH:mm matches now.
        time.setValue(Date.from(now.atZone(ZoneId.systemDefault()).toInstant()));
        find(page, JTextField.class).get(0).setText(folder.toString());
        assertTrue(page.hasChanged());

        // After saveProperties, hasChanged is false again: the saved values become the new
        // baseline.
        page.saveProperties(config);
        config.save();
        assertFalse(page.hasChanged());

        // Reading a new AppConfig from the file shows the values were written to disk, not just
        // held in the page's config object.
        AppConfig saved = new AppConfig(file.toFile());
        assertEquals("true", saved.getProperty(BackupSchedule.AUTO));
        assertEquals(now.format(DateTimeFormatter.ofPattern("HH:mm")), saved.getProperty(BackupSchedule.TIME));
        assertEquals(folder.toString(), saved.getProperty(BackupSchedule.FOLDER));

        AutoBackupService.tick(saved, now.minusMinutes(1));
        // A tick a minute early only records the time and writes nothing, not even the folder.
        assertFalse(Files.exists(folder));
        AutoBackupService.tick(saved, now);
        Path made = folder.resolve("DuoPOS-auto-" + now.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm"))
                + ".duopos-backup");
        assertTrue(Files.isRegularFile(made));
        assertTrue(AutoBackupService.status().ok);

        // opened again, the page shows the saved schedule unchanged
        JPanelConfigBackup again = new JPanelConfigBackup(null);
        again.loadProperties(saved);
        assertTrue(find(again, JCheckBox.class).get(0).isSelected());
        assertFalse(again.hasChanged());
        again.saveProperties(saved);
        assertEquals(now.format(DateTimeFormatter.ofPattern("HH:mm")), saved.getProperty(BackupSchedule.TIME));
    }
}
