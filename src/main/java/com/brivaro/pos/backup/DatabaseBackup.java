package com.brivaro.pos.backup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Exports the whole database to a single portable file and imports such a file
 * back, through the same connection the program works with.
 *
 * <p>The file is a ZIP archive containing one JSON-lines file per table, a
 * snapshot of the settings and a manifest with the identity of the source
 * (program version, database definition version, creation time, host).</p>
 *
 * <p>The column types are stored as JDBC type codes, and the values are read
 * back according to the types of the target database's columns.</p>
 */
public final class DatabaseBackup {
    
    /** Version of the file layout. Only numbers that are not newer are read. */
    public static final int FORMAT = 1;
    
    static final String MANIFEST = "manifest.json";
    static final String SETTINGS = "settings.properties";
    static final String TABLE_DIR = "tables/";
    
    private static final int BATCH = 500;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    private DatabaseBackup() {
    }
    
    /**
     * One column of a table, as described in the manifest.
     */
    public static final class Column {
        public String name;
        public int type;
        public boolean identity;
    }
    
    /**
     * One table of the exported database.
     */
    public static final class TableInfo {
        public String name;
        public long rows;
        public List<Column> columns = new ArrayList<Column>();
    }
    
    /**
     * What the file contains and where it came from.
     */
    public static final class Manifest {
        public int format = FORMAT;
        public String app = "DuoPOS";
        /** version of the program that created the file */
        public String appVersion;
        /** version of the database definition in the source database */
        public String databaseVersion;
        public String created;
        public String host;
        public List<TableInfo> tables = new ArrayList<TableInfo>();
        
        /** number of rows of a table, zero when the table is missing */
        public long rowsOf(String table) {
            for (TableInfo t : tables) {
                if (t.name.equalsIgnoreCase(table)) {
                    return t.rows;
                }
            }
            return 0;
        }
    }
    
    /**
     * Outcome of a restore.
     */
    public static final class RestoreResult {
        public int tablesRestored;
        public long rowsRestored;
        public final List<String> skippedTables = new ArrayList<String>();
        public Properties settings = new Properties();
    }
    
    /**
     * Problem with a backup file. The message is meant to be shown to the user.
     */
    public static class BackupException extends Exception {
        public BackupException(String message) {
            super(message);
        }
        
        public BackupException(String message, Throwable cause) {
            super(message, cause);
        }
    }
    
    /**
     * Writes a backup to the given file. The changes are written to a temporary
     * file first and moved over the target only after everything succeeded, so
     * an interrupted backup never replaces a good one.
     *
     * @param connection connection to the source database
     * @param file       target file
     * @param settings   settings to store (may be null)
     * @param appVersion version of the program
     * @param host       name of this installation
     * @return the manifest as it was written
     */
    public static Manifest create(Connection connection, Path file,
            Properties settings, String appVersion, String host)
            throws SQLException, IOException {
        
        Manifest manifest = new Manifest();
        manifest.appVersion = appVersion;
        manifest.host = host;
        manifest.created = LocalDateTime.now().withNano(0).toString();
        manifest.databaseVersion = readDatabaseVersion(connection);
        
        // run the backup in one transaction, so tables that are read later
        // cannot see changes made after the first table was read; engines
        // that do not support it run without one
        boolean autoCommit = connection.getAutoCommit();
        int isolation = connection.getTransactionIsolation();
        boolean consistent = false;
        try {
            connection.setAutoCommit(false);
            connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            consistent = true;
        } catch (SQLException ignored) {
            connection.setAutoCommit(autoCommit);
        }
        
        Path tmp = file.resolveSibling(file.getFileName() + ".part");
        try (OutputStream raw = Files.newOutputStream(tmp);
                ZipOutputStream zip = new ZipOutputStream(raw)) {
            
            for (String table : tableNames(connection)) {
                manifest.tables.add(writeTable(connection, zip, table));
            }
            
            // settings (not data, but part of the program state)
            zip.putNextEntry(new ZipEntry(SETTINGS));
            StringWriter text = new StringWriter();
            (settings == null ? new Properties() : settings).store(text, "DuoPOS settings");
            zip.write(text.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            
            // manifest last, once the row counts are known
            zip.putNextEntry(new ZipEntry(MANIFEST));
            zip.write(GSON.toJson(manifest).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException | SQLException | RuntimeException e) {
            Files.deleteIfExists(tmp);
            throw e;
        } finally {
            if (consistent) {
                connection.rollback();
                connection.setTransactionIsolation(isolation);
                connection.setAutoCommit(autoCommit);
            }
        }
        Files.move(tmp, file,
                StandardCopyOption.REPLACE_EXISTING);
        return manifest;
    }
    
    private static String readDatabaseVersion(Connection connection) {
        try (Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery("SELECT VERSION FROM applications")) {
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            return null;
        }
    }
    
    /** Quotes an identifier the way the engine of this connection expects it. */
    private static String quote(Connection connection, String name) throws SQLException {
        String q = connection.getMetaData().getIdentifierQuoteString();
        return q == null || q.trim().isEmpty() ? name : q + name + q;
    }
    
    /**
     * Names of the tables in the catalog and schema of the connection, sorted.
     */
    static List<String> tableNames(Connection connection) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        String catalog = null;
        String schema = null;
        try {
            catalog = connection.getCatalog();
        } catch (SQLException ignored) {
        }
        try {
            schema = connection.getSchema();
        } catch (SQLException | AbstractMethodError ignored) {
        }
        List<String> names = new ArrayList<String>();
        try (ResultSet rs = meta.getTables(catalog, schema, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME"));
            }
        }
        Collections.sort(names);
        return names;
    }
    
    private static TableInfo writeTable(Connection connection, ZipOutputStream zip, String table)
            throws SQLException, IOException {
        
        TableInfo info = new TableInfo();
        info.name = table;
        zip.putNextEntry(new ZipEntry(TABLE_DIR + table + ".jsonl"));
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(zip, StandardCharsets.UTF_8));
        
        try (Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM " + quote(connection, table))) {
            
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            for (int i = 1; i <= count; i++) {
                Column column = new Column();
                column.name = meta.getColumnName(i);
                column.type = meta.getColumnType(i);
                column.identity = meta.isAutoIncrement(i);
                info.columns.add(column);
            }
            while (rs.next()) {
                JsonArray row = new JsonArray();
                for (int i = 1; i <= count; i++) {
                    row.add(encode(rs, i, info.columns.get(i - 1).type));
                }
                out.write(row.toString());
                out.write('\n');
                info.rows++;
            }
        }
        out.flush();
        zip.closeEntry();
        return info;
    }
    
    /** Stores one value. Everything is written as text, so that the
     * declared column type decides how it is read back later. */
    private static JsonElement encode(ResultSet rs, int i, int type) throws SQLException {
        switch (type) {
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                byte[] bytes = rs.getBytes(i);
                return bytes == null ? JsonNull.INSTANCE
                        : new JsonPrimitive(Base64.getEncoder().encodeToString(bytes));
            case Types.BOOLEAN:
            case Types.BIT:
                boolean b = rs.getBoolean(i);
                return rs.wasNull() ? JsonNull.INSTANCE : new JsonPrimitive(Boolean.toString(b));
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                Timestamp ts = rs.getTimestamp(i);
                return ts == null ? JsonNull.INSTANCE : new JsonPrimitive(ts.toString());
            case Types.DECIMAL:
            case Types.NUMERIC:
                BigDecimal number = rs.getBigDecimal(i);
                return number == null ? JsonNull.INSTANCE : new JsonPrimitive(number.toPlainString());
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                double d = rs.getDouble(i);
                return rs.wasNull() ? JsonNull.INSTANCE : new JsonPrimitive(Double.toString(d));
            default:
                String s = rs.getString(i);
                return s == null ? JsonNull.INSTANCE : new JsonPrimitive(s);
        }
    }
    
    // ------------------------------------------------------------------ read
    
    /** Reads the manifest of a backup file, nothing of the data itself. */
    public static Manifest read(Path file) throws BackupException {
        try (ZipFile zip = new ZipFile(file.toFile())) {
            ZipEntry entry = zip.getEntry(MANIFEST);
            if (entry == null) {
                throw new BackupException("Not a DuoPOS backup file");
            }
            try (InputStream in = zip.getInputStream(entry)) {
                Manifest manifest = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Manifest.class);
                if (manifest == null || manifest.tables == null) {
                    throw new BackupException("Not a DuoPOS backup file");
                }
                if (manifest.format > FORMAT) {
                    throw new BackupException("The backup was made by a newer program (file format "
                            + manifest.format + ")");
                }
                return manifest;
            }
        } catch (IOException | JsonParseException e) {
            throw new BackupException("The file cannot be read as a DuoPOS backup: " + e.getMessage(), e);
        }
    }
    
    /**
     * Whether one version number is higher than the other. Versions are split
     * into their numeric parts, so "2.10" is higher than "2.9" and text such as
     * "development" counts as zero.
     */
    public static boolean isNewer(String backup, String current) {
        int[] a = numbers(backup);
        int[] b = numbers(current);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
    
    private static int[] numbers(String version) {
        if (version == null) {
            return new int[0];
        }
        String[] parts = version.trim().split("[^0-9]+");
        List<Integer> values = new ArrayList<Integer>();
        for (String part : parts) {
            if (!part.isEmpty()) {
                values.add(Integer.parseInt(part));
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }
    
    /**
     * Replaces the content of every table of the database with the content of
     * the backup. Everything is done in one transaction; when the backup is
     * broken half way through, nothing was changed.
     *
     * @param connection     connection to the database
     * @param file           backup file
     * @param currentVersion version of the program, stored in the safety copy
     * @param safetyCopy     file a backup is written to before anything is
     *                       changed, or null for no such copy
     * @param settingsOf     settings to create the safety copy with
     * @param host           name of this installation
     */
    public static RestoreResult restore(Connection connection, Path file,
            String currentVersion, Path safetyCopy, Properties settingsOf, String host)
            throws BackupException, SQLException, IOException {
        
        Manifest manifest = read(file);
        
        // the safety copy is taken from the unchanged database, with the same
        // connection that will be used for writing
        if (safetyCopy != null) {
            create(connection, safetyCopy, settingsOf, currentVersion, host);
        }
        
        RestoreResult result = new RestoreResult();
        
        // tables of the database, matched by name in a way that does not
        // depend on the case the engine used when the file was written
        Map<String, String> databaseTables = new LinkedHashMap<String, String>();
        for (String name : tableNames(connection)) {
            databaseTables.put(name.toUpperCase(), name);
        }
        
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        // tables are emptied and refilled in name order, so foreign keys are checked only
        // once all of them are back
        foreignKeyChecks(connection, false);
        try (ZipFile zip = new ZipFile(file.toFile())) {
            for (TableInfo saved : manifest.tables) {
                String table = databaseTables.get(saved.name.toUpperCase());
                ZipEntry entry = zip.getEntry(TABLE_DIR + saved.name + ".jsonl");
                if (table == null || entry == null) {
                    result.skippedTables.add(saved.name);
                    continue;
                }
                result.rowsRestored += restoreTable(connection, zip, entry, saved, table);
                result.tablesRestored++;
            }
            connection.commit();
        } catch (BackupException | SQLException | IOException | RuntimeException e) {
            connection.rollback();
            throw e;
        } finally {
            foreignKeyChecks(connection, true);
            connection.setAutoCommit(autoCommit);
        }
        
        // the settings are read after the database was committed
        try (ZipFile zip = new ZipFile(file.toFile())) {
            ZipEntry settings = zip.getEntry(SETTINGS);
            if (settings != null) {
                Properties all = new Properties();
                try (InputStream in = zip.getInputStream(settings)) {
                    all.load(new StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
                // the database connection settings of the source are not
                // taken over, only the other preferences
                for (String key : all.stringPropertyNames()) {
                    if (!key.startsWith("db.")) {
                        result.settings.setProperty(key, all.getProperty(key));
                    }
                }
            }
        }
        return result;
    }
    
    private static boolean derby(Connection connection) throws SQLException {
        return connection.getMetaData().getDatabaseProductName().toLowerCase().contains("derby");
    }
    
    /** Switches a MariaDB or MySQL session's foreign key checks; Derby has no such switch. */
    private static void foreignKeyChecks(Connection connection, boolean on) throws SQLException {
        if (!derby(connection)) {
            try (Statement st = connection.createStatement()) {
                st.execute(on ? "SET FOREIGN_KEY_CHECKS = 1" : "SET FOREIGN_KEY_CHECKS = 0");
            }
        }
    }
    
    private static long restoreTable(Connection connection, ZipFile zip, ZipEntry entry,
            TableInfo saved, String table) throws SQLException, IOException, BackupException {
        
        // columns of the current database, keyed by the upper-case name
        Map<String, Integer> databaseColumns = new LinkedHashMap<String, Integer>();
        Map<String, String> databaseNames = new LinkedHashMap<String, String>();
        boolean derby = derby(connection);
        try (Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM " + quote(connection, table) + " WHERE 1 = 0")) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // on Derby, auto-increment columns are left to the engine
                if (derby && meta.isAutoIncrement(i)) {
                    continue;
                }
                databaseColumns.put(meta.getColumnName(i).toUpperCase(), meta.getColumnType(i));
                databaseNames.put(meta.getColumnName(i).toUpperCase(), meta.getColumnName(i));
            }
        }
        
        // columns that exist both in the backup and in the database
        List<Integer> positions = new ArrayList<Integer>();
        List<Column> used = new ArrayList<Column>();
        for (int i = 0; i < saved.columns.size(); i++) {
            Column column = saved.columns.get(i);
            if (databaseColumns.containsKey(column.name.toUpperCase())) {
                positions.add(i);
                used.add(column);
            }
        }
        
        // the table is emptied first, even when no column can be restored
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("DELETE FROM " + quote(connection, table));
        }
        if (used.isEmpty()) {
            return 0;
        }
        
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Column column : used) {
            if (names.length() > 0) {
                names.append(", ");
                marks.append(", ");
            }
            names.append(quote(connection, databaseNames.get(column.name.toUpperCase())));
            marks.append('?');
        }
        String sql = "INSERT INTO " + quote(connection, table)
                + " (" + names + ") VALUES (" + marks + ")";
        
        long rows = 0;
        try (PreparedStatement insert = connection.prepareStatement(sql);
                BufferedReader in = new BufferedReader(
                new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8))) {
            
            int pending = 0;
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                JsonArray row = JsonParser.parseString(line).getAsJsonArray();
                for (int k = 0; k < positions.size(); k++) {
                    decode(insert, k + 1, used.get(k).type, row.get(positions.get(k)));
                }
                insert.addBatch();
                rows++;
                if (++pending >= BATCH) {
                    insert.executeBatch();
                    pending = 0;
                }
            }
            if (pending > 0) {
                insert.executeBatch();
            }
        } catch (JsonParseException | IllegalStateException e) {
            throw new BackupException("The backup file is damaged in table " + saved.name, e);
        }
        return rows;
    }
    
    private static void decode(PreparedStatement st, int index, int type, JsonElement value) throws SQLException {
        if (value == null || value.isJsonNull()) {
            st.setNull(index, type == Types.BLOB ? Types.BLOB : type);
            return;
        }
        String text = value.getAsString();
        switch (type) {
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                st.setBytes(index, Base64.getDecoder().decode(text));
                break;
            case Types.BOOLEAN:
            case Types.BIT:
                st.setBoolean(index, Boolean.parseBoolean(text) || "1".equals(text));
                break;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                st.setTimestamp(index, Timestamp.valueOf(text));
                break;
            case Types.DATE:
                st.setDate(index, Date.valueOf(text));
                break;
            case Types.TIME:
                st.setTime(index, Time.valueOf(text));
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                st.setBigDecimal(index, new BigDecimal(text));
                break;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                st.setDouble(index, Double.parseDouble(text));
                break;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                st.setInt(index, Integer.parseInt(text));
                break;
            case Types.BIGINT:
                st.setLong(index, Long.parseLong(text));
                break;
            default:
                st.setString(index, text);
        }
    }
}
