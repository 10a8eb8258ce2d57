/*
 * Drives the automatic backup through its static tick and status calls, passing exact minute
 * timestamps instead of waiting on the clock. Each test writes a schedule into a config file under
 * a temporary home folder and saves it. It then calls tick a minute before the set time and again
 * at the set time. The results are checked by listing the backup folder and reading the status
 * that the service keeps between ticks. All tests share one database, created once for the class
 * with a single ticket row.
 */
package com.brivaro.pos.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestDb;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppSchema;

/**
 * The automatic backup driven the way its minute check drives it: a config file with the
 * schedule, the check run at the time set, and the backup file looked for in the folder.
 */
class AutoBackupServiceTest {

    /**
     * Hours and minutes only, matching the schedule's TIME setting and the minute precision of the
     * timestamps passed to tick.
     */
    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

    private static Connection cnn;

    /**
     * JUnit makes a new folder for each test, so no test sees state files or copies left by
     * another.
     */
    @TempDir
    Path home;

    /**
     * Holds the real user.home between setUp and tearDown, so the redirected value does not leak
     * into later test classes in the same JVM.
     */
    private String realHome;
    private Path folder;
    private AppConfig config;

    @BeforeAll
    static void database() throws SQLException {
        cnn = TestDb.fresh();
        AppSchema.create(cnn);
        try (Statement st = cnn.createStatement()) {
            // This single row is what backupRunsAtTheTimeSet expects the manifest to count for
            // TICKETS.
            st.executeUpdate("INSERT INTO tickets (ID, TICKETTYPE, TICKETID, PERSON) VALUES ('t1', 0, 1, '0')");
        }
    }

    @AfterAll
    static void close() throws SQLException {
        cnn.close();
    }

    /** The state file lives in the user's home folder: a temporary one here. */
    @BeforeEach
    void setUp() throws IOException {
        realHome = System.getProperty("user.home");
        // Set before the config is built and before any tick, so every file the service writes
        // under the home folder goes into the temporary folder.
        System.setProperty("user.home", home.toString());
        folder = home.resolve("copies");
        config = TestApp.config(home.resolve("pos.properties").toFile());
        config.setProperty("db.options", "");
        config.setProperty("machine.hostname", "till-1");
        config.setProperty(BackupSchedule.AUTO, "true");
        config.setProperty(BackupSchedule.FREQUENCY, "daily");
        config.setProperty(BackupSchedule.FOLDER, folder.toString());
        // With KEEP at 2 and three older automatic copies present, one run should leave exactly
        // two automatic files.
        config.setProperty(BackupSchedule.KEEP, "2");
    }

    @AfterEach
    void tearDown() {
        System.setProperty("user.home", realHome);
    }

    /**
     * The folder is created only when a copy is written, and Files.list would throw on a missing
     * folder, so an absent folder counts as empty.
     */
    private List<String> copies() throws IOException {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            // Sorted by name so the result can be compared with List.of; the date-first naming
            // puts automatic copies in time order, oldest first.
            return files.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    /**
     * The expected name for a run at the given minute, for example the run at 21:30 ends in
     * "-2130"; two runs in the same minute would get the same name.
     */
    private static String autoName(LocalDateTime time) {
        return "DuoPOS-auto-" + time.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")) + ".duopos-backup";
    }

    @Test
    void backupRunsAtTheTimeSet() throws Exception {
        // Seconds and nanoseconds are cleared because schedule, file name and status.time all work
        // to the minute, and status.time is compared with equals.
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        config.setProperty(BackupSchedule.TIME, now.format(HH_MM));
        config.save();

        // the program was already running a minute before: that check only notes the time
        AutoBackupService.tick(config, now.minusMinutes(1));
        assertEquals(List.of(), copies());
        assertNull(AutoBackupService.status());

        // Only this tick reaches the set minute, so the copy it makes is named after now itself.
        AutoBackupService.tick(config, now);
        Path file = folder.resolve(autoName(now));
        assertEquals(List.of(file.getFileName().toString()), copies());
        DatabaseBackup.Manifest manifest = DatabaseBackup.read(file);
        assertEquals("till-1", manifest.host);
        assertEquals(1, manifest.rowsOf("TICKETS"));

        // The status records the outcome of the last run: success, the minute of the run, and the
        // file path as its detail.
        AutoBackupService.Status status = AutoBackupService.status();
        assertTrue(status.ok);
        assertEquals(now, status.time);
        assertEquals(file.toString(), status.detail);

        // a minute later the day's backup is done: nothing more
        AutoBackupService.tick(config, now.plusMinutes(1));
        assertEquals(1, copies().size());
    }

    @Test
    void onlyTheNewestAutomaticCopiesAreKept() throws Exception {
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        config.setProperty(BackupSchedule.TIME, now.format(HH_MM));
        config.save();
        Files.createDirectories(folder);
        // Writes copies dated 3, 2 and 1 days back; after today's run, KEEP 2 should leave
        // yesterday's copy and today's, so the two oldest are deleted.
        for (int days = 3; days >= 1; days--) {
            Files.writeString(folder.resolve(autoName(now.minusDays(days))), "old copy");
        }
        // This name does not follow the automatic pattern, so pruning must leave it alone whatever
        // KEEP is.
        Files.writeString(folder.resolve("DuoPOS-backup-by-hand.duopos-backup"), "made by hand");

        AutoBackupService.tick(config, now.minusMinutes(1));
        AutoBackupService.tick(config, now);

        // Expected sorted order: yesterday, today, then the hand-made file, because "auto" sorts
        // before "backup".
        assertEquals(List.of("DuoPOS-auto-" + now.minusDays(1).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm"))
                + ".duopos-backup", autoName(now), "DuoPOS-backup-by-hand.duopos-backup"), copies());
    }

    @Test
    void failedBackupIsShownAndRetriedAfterAWhile() throws Exception {
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        config.setProperty(BackupSchedule.TIME, now.format(HH_MM));
        // Points the backup at a schema that does not exist, so the run fails; the test expects
        // the status detail to name that schema.
        config.setProperty("db.schema", TestDb.name() + "_missing");
        config.save();

        AutoBackupService.tick(config, now.minusMinutes(1));
        AutoBackupService.tick(config, now);
        AutoBackupService.Status status = AutoBackupService.status();
        assertNotNull(status);
        assertFalse(status.ok);
        assertEquals(now, status.time);
        assertTrue(status.detail.contains("_missing"), status.detail);
        // No file with the backup extension may remain after a failed run.
        assertFalse(copies().stream().anyMatch(n -> n.endsWith(".duopos-backup")));

        // the database is back, but the next tries wait 15 minutes
        config.setProperty("db.schema", TestDb.name());
        config.save();
        // At 14 minutes the retry wait has not passed, so the status still shows the failure; at
        // 15 the retry runs, and the copy is named after the retry minute, not the scheduled one.
        AutoBackupService.tick(config, now.plusMinutes(14));
        assertFalse(AutoBackupService.status().ok);
        AutoBackupService.tick(config, now.plusMinutes(15));
        assertTrue(AutoBackupService.status().ok);
        assertEquals(List.of(autoName(now.plusMinutes(15))), copies());
    }

    @Test
    void switchingOffForgetsTheState() throws Exception {
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        config.setProperty(BackupSchedule.TIME, now.format(HH_MM));
        config.save();
        AutoBackupService.tick(config, now.minusMinutes(1));
        AutoBackupService.tick(config, now);
        assertNotNull(AutoBackupService.status());

        // Turning AUTO off is expected to clear the status and leave the copy already made where
        // it is.
        config.setProperty(BackupSchedule.AUTO, "false");
        config.save();
        AutoBackupService.tick(config, now.plusDays(1));
        assertNull(AutoBackupService.status());
        assertEquals(1, copies().size());
    }
}
