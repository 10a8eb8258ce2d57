/*
 * Tests DatabaseBackup on two databases of one MySQL server. Setup fills the source with varied
 * rows (accented text, a NULL customer, binary bytes, a timestamp, extra duo_* tables with varied
 * column kinds and a foreign key) and gives the target the same schema plus rows only it has.
 * Tests back up the source, read the manifest and restore into the target, checking values,
 * dropped settings and a safety copy; others feed broken or damaged files and check the messages
 * and that nothing changed. The connections are static, so the target carries changes from one
 * test to the next.
 */
package com.brivaro.pos.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brivaro.pos.TestDb;
import com.brivaro.pos.forms.AppSchema;

/**
 * A backup taken of a database with the schema and a few rows, and restored into a second
 * database that has only the schema and its seed rows.
 */
class DatabaseBackupTest {

    /**
     * Binary content for the IMAGE column, compared byte for byte after the restore.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xFF};
    /**
     * Has seconds, so the restored value is compared exactly.
     */
    private static final Timestamp SOLD = Timestamp.valueOf("2024-03-05 14:30:15");

    private static Connection source;
    private static Connection target;

    /**
     * An instance field, so each test gets a fresh folder for its backup files, while the
     * connections stay shared.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void databases() throws SQLException {
        source = TestDb.fresh();
        AppSchema.create(source);
        try (Statement st = source.createStatement()) {
            st.executeUpdate("INSERT INTO customers (ID, SEARCHKEY, NAME, MAXDEBT, CURDEBT) "
                    + "VALUES ('c1', 'S0001', 'Ana Pérez', 500, 12.5)");
            // t2 has a NULL CUSTOMER, which the restore must keep as NULL.
            st.executeUpdate("INSERT INTO tickets (ID, TICKETTYPE, TICKETID, PERSON, CUSTOMER) "
                    + "VALUES ('t1', 0, 1, '0', 'c1'), ('t2', 0, 2, '0', NULL)");
        }
        try (PreparedStatement st = source.prepareStatement("INSERT INTO products "
                + "(ID, REFERENCE, CODE, NAME, PRICEBUY, PRICESELL, CATEGORY, TAXCAT, IMAGE) "
                + "VALUES ('p1', 'R1', '779000000001', 'Yerba 1kg', 2.25, 3.99, '000', '000', ?)")) {
            st.setBytes(1, IMAGE);
            st.executeUpdate();
        }
        try (PreparedStatement st = source.prepareStatement(
                "INSERT INTO receipts (ID, MONEY, DATENEW, PERSON) VALUES ('r1', 'm1', ?, '0')")) {
            st.setTimestamp(1, SOLD);
            st.executeUpdate();
        }
        // column kinds the program's duo_* tables add to the base schema
        String kinds = "CREATE TABLE duo_kinds (ID VARCHAR(10) NOT NULL PRIMARY KEY, "
                + "AMOUNT DECIMAL(15,2), MADE DATE, USED_ON TIMESTAMP NULL, ACTIVE BOOLEAN, NOTE TEXT)";
        try (Statement st = source.createStatement()) {
            st.execute(kinds);
            // k1 fills every column, including 29 February and a newline inside the text; k2
            // leaves every column but ID null, with ACTIVE false.
            st.executeUpdate("INSERT INTO duo_kinds VALUES ('k1', 1234.50, '2024-02-29', "
                    + "'2024-03-05 14:30:15', TRUE, 'línea 1\nlínea 2'), ('k2', NULL, NULL, NULL, FALSE, NULL)");
        }
        // a table whose foreign key refers to a table that sorts before it
        String shelves = "CREATE TABLE duo_shelf (ID VARCHAR(10) NOT NULL PRIMARY KEY)";
        String items = "CREATE TABLE duo_shelf_item (ID VARCHAR(10) NOT NULL PRIMARY KEY, "
                + "SHELF VARCHAR(10) NOT NULL, FOREIGN KEY (SHELF) REFERENCES duo_shelf (ID))";
        try (Statement st = source.createStatement()) {
            st.execute(shelves);
            st.execute(items);
            st.executeUpdate("INSERT INTO duo_shelf VALUES ('s1')");
            st.executeUpdate("INSERT INTO duo_shelf_item VALUES ('i1', 's1')");
        }
        // The target gets the extra tables empty, then rows only it has: product old and shelf
        // item old on shelf old. The restore must remove them, the child row as well as the shelf
        // it points at.
        target = secondDatabase();
        AppSchema.create(target);
        try (Statement st = target.createStatement()) {
            st.execute(kinds);
            st.execute(shelves);
            st.execute(items);
        }
        try (Statement st = target.createStatement()) {
            st.executeUpdate("INSERT INTO products (ID, REFERENCE, CODE, NAME, CATEGORY, TAXCAT) "
                    + "VALUES ('old', 'OLD', 'OLD', 'Only in the target', '000', '000')");
            st.executeUpdate("INSERT INTO duo_shelf VALUES ('old')");
            st.executeUpdate("INSERT INTO duo_shelf_item VALUES ('old', 'old')");
        }
    }

    /** A second empty database next to the test database, for the restore. */
    private static Connection secondDatabase() throws SQLException {
        // Named after the test database with _restore. It is dropped first in case a previous run
        // left it, then created as utf8mb4 so accented text fits.
        String name = TestDb.name() + "_restore";
        try (Connection server = DriverManager.getConnection(TestDb.serverUrl(), TestDb.user(), TestDb.password());
                Statement st = server.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS `" + name + "`");
            st.execute("CREATE DATABASE `" + name + "` CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci");
        }
        return DriverManager.getConnection(TestDb.serverUrl() + name, TestDb.user(), TestDb.password());
    }

    @AfterAll
    static void close() throws SQLException {
        try (Statement st = target.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS `" + TestDb.name() + "_restore`");
        }
        target.close();
        source.close();
    }

    private static String one(Connection cnn, String sql) throws SQLException {
        try (Statement st = cnn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // The first column of the first row as text, or null when there is no row; a NULL
            // value also comes back as null.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private Path backupOfSource() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("shop.name", "Almacén Don Luis");
        // Put in the saved settings so the test can check that the restore leaves it out.
        settings.setProperty("db.password", "secret");
        Path file = dir.resolve("shop.duopos-backup");
        // The version and host passed here come back as the manifest's appVersion and host.
        DatabaseBackup.create(source, file, settings, "6.0.06", "till-1");
        return file;
    }

    @Test
    void backupIsRestoredIntoAnotherDatabase() throws Exception {
        Path file = backupOfSource();
        assertTrue(Files.isRegularFile(file));
        // The .part file must be gone once create returns.
        assertFalse(Files.exists(dir.resolve("shop.duopos-backup.part")));

        DatabaseBackup.Manifest manifest = DatabaseBackup.read(file);
        assertEquals("6.0.06", manifest.appVersion);
        assertEquals("till-1", manifest.host);
        // Names are asked in upper and lower case, so rowsOf must match them without regard to
        // case.
        assertEquals(2, manifest.rowsOf("TICKETS"));
        assertEquals(1, manifest.rowsOf("customers"));
        assertEquals(1, manifest.rowsOf("PRODUCTS"));

        long productsBefore = Long.parseLong(one(target, "SELECT COUNT(*) FROM products"));
        long ticketsBefore = Long.parseLong(one(target, "SELECT COUNT(*) FROM tickets"));
        Path safety = dir.resolve("before-restore.duopos-backup");
        // safety names the file that receives a backup of the target as it was, checked at the
        // end.
        DatabaseBackup.RestoreResult result = DatabaseBackup.restore(target, file, "6.0.06", safety,
                new Properties(), "till-2");

        assertEquals(manifest.tables.size(), result.tablesRestored);
        assertTrue(result.skippedTables.isEmpty());
        assertEquals("2", one(target, "SELECT COUNT(*) FROM tickets"));
        assertEquals("c1", one(target, "SELECT CUSTOMER FROM tickets WHERE ID = 't1'"));
        assertNull(one(target, "SELECT CUSTOMER FROM tickets WHERE ID = 't2'"));
        assertEquals("Ana Pérez", one(target, "SELECT NAME FROM customers WHERE ID = 'c1'"));
        // 12.5 reads back as 12.5, and a products count of 1 shows the target's own old product
        // was removed.
        assertEquals("12.5", one(target, "SELECT CURDEBT FROM customers WHERE ID = 'c1'"));
        assertEquals("1", one(target, "SELECT COUNT(*) FROM products"));
        assertEquals("3.99", one(target, "SELECT PRICESELL FROM products WHERE ID = 'p1'"));
        try (Statement st = target.createStatement();
                ResultSet rs = st.executeQuery("SELECT IMAGE FROM products WHERE ID = 'p1'")) {
            assertTrue(rs.next());
            assertArrayEquals(IMAGE, rs.getBytes(1));
        }
        try (Statement st = target.createStatement();
                ResultSet rs = st.executeQuery("SELECT DATENEW FROM receipts WHERE ID = 'r1'")) {
            assertTrue(rs.next());
            assertEquals(SOLD, rs.getTimestamp(1));
        }

        // CONCAT_WS joins with a bar: the decimal keeps two places, the boolean reads as 1 and the
        // newline survives. For k2 every column but ACTIVE is NULL and skipped, leaving just 0.
        assertEquals("1234.50|2024-02-29|2024-03-05 14:30:15|1|línea 1\nlínea 2", one(target,
                "SELECT CONCAT_WS('|', AMOUNT, MADE, USED_ON, ACTIVE, NOTE) FROM duo_kinds WHERE ID = 'k1'"));
        assertEquals("0", one(target, "SELECT CONCAT_WS('|', AMOUNT, MADE, USED_ON, ACTIVE, NOTE) "
                + "FROM duo_kinds WHERE ID = 'k2'"));
        // Only i1 on s1 remains, so the target's old shelf item is gone.
        assertEquals("i1|s1", one(target, "SELECT GROUP_CONCAT(ID, '|', SHELF) FROM duo_shelf_item"));

        // the settings come back without the source's database connection
        assertEquals("Almacén Don Luis", result.settings.getProperty("shop.name"));
        assertNull(result.settings.getProperty("db.password"));

        // the safety copy holds the target as it was before
        assertEquals(productsBefore, DatabaseBackup.read(safety).rowsOf("PRODUCTS"));
        assertEquals(ticketsBefore, DatabaseBackup.read(safety).rowsOf("TICKETS"));
    }

    /** Copies a backup file, replacing the entry {@code name} with {@code content}. */
    private Path withEntry(Path file, String name, String content) throws IOException {
        // Slashes in the entry name become dashes, so an entry inside a folder still gives a flat
        // file name.
        Path copy = dir.resolve("changed-" + name.replace('/', '-') + ".duopos-backup");
        try (ZipFile in = new ZipFile(file.toFile());
                OutputStream raw = Files.newOutputStream(copy);
                ZipOutputStream out = new ZipOutputStream(raw)) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                // Each entry is written under a new ZipEntry with the same name, so sizes and
                // checksums are worked out afresh for the replaced content.
                out.putNextEntry(new ZipEntry(entry.getName()));
                if (entry.getName().equals(name)) {
                    out.write(content.getBytes(StandardCharsets.UTF_8));
                } else {
                    try (InputStream data = in.getInputStream(entry)) {
                        data.transferTo(out);
                    }
                }
                out.closeEntry();
            }
        }
        return copy;
    }

    /**
     * Three refusals: bytes that are not a zip, a zip with only readme.txt, and a manifest
     * declaring format 2, which read must reject as made by a newer program.
     */
    @Test
    void brokenFilesAreRefused() throws Exception {
        Path text = dir.resolve("notes.duopos-backup");
        Files.writeString(text, "not a zip file");
        assertTrue(assertThrows(DatabaseBackup.BackupException.class, () -> DatabaseBackup.read(text))
                .getMessage().startsWith("The file cannot be read as a DuoPOS backup"));

        Path zip = dir.resolve("plain.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("hello".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        assertEquals("Not a DuoPOS backup file",
                assertThrows(DatabaseBackup.BackupException.class,
                        () -> DatabaseBackup.restore(target, zip, "6.0.06", null, null, "till-2")).getMessage());

        Path good = backupOfSource();
        // The manifest is replaced with format 2 and an empty table list, so the refusal comes
        // from the format alone.
        Path newer = withEntry(good, DatabaseBackup.MANIFEST, "{\"format\": 2, \"tables\": []}");
        assertTrue(assertThrows(DatabaseBackup.BackupException.class, () -> DatabaseBackup.read(newer))
                .getMessage().startsWith("The backup was made by a newer program"));
    }

    /**
     * A products entry cut off inside a row must fail the restore with a message naming the table
     * and leave the target as before, with auto-commit on again afterwards.
     */
    @Test
    void damagedRowLeavesTheDatabaseUnchanged() throws Exception {
        try (Statement st = target.createStatement()) {
            st.executeUpdate("DELETE FROM customers");
            st.executeUpdate("DELETE FROM tickets");
            // A lone ticket keep and an empty customers table mark the target's state, which must
            // still hold after the failed restore.
            st.executeUpdate("INSERT INTO tickets (ID, TICKETID, PERSON) VALUES ('keep', 7, '0')");
        }
        // The array stops inside a string, so the line can't be parsed as JSON.
        Path damaged = withEntry(backupOfSource(), DatabaseBackup.TABLE_DIR + "products.jsonl",
                "[\"p1\", \"R1\", \"7790");

        DatabaseBackup.BackupException e = assertThrows(DatabaseBackup.BackupException.class,
                () -> DatabaseBackup.restore(target, damaged, "6.0.06", null, null, "till-2"));
        assertEquals("The backup file is damaged in table products", e.getMessage());
        // customers and people come before products and were rolled back, tickets never reached
        assertEquals("keep", one(target, "SELECT ID FROM tickets"));
        assertEquals("0", one(target, "SELECT COUNT(*) FROM customers"));
        assertTrue(target.getAutoCommit());
    }
}
