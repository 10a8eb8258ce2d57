package com.brivaro.pos.ui;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes sure the tables and columns a view relies on exist, creating the
 * missing ones.
 *
 * <p>Answers are remembered per connection, so the catalogue is not read
 * again for a table or column already found or made.</p>
 *
 * <p>A table or a column that cannot be made is logged and otherwise
 * ignored.</p>
 */
public final class DuoSchema {

    private static final Logger log = LoggerFactory.getLogger(DuoSchema.class);

    private static final Pattern CREATE = Pattern.compile(
            "^\\s*CREATE\\s+TABLE\\s+([A-Za-z0-9_]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Keyed weakly by connection, so an entry goes once its connection is no longer referenced.
     * WeakHashMap is not thread-safe, so every access goes through the synchronized known,
     * remember and forget.
     */
    private static final Map<Connection, Set<String>> KNOWN = new WeakHashMap<>();

    private DuoSchema() {
    }

    /**
     * Make sure each table exists, running its {@code CREATE TABLE} if it
     * does not.
     *
     * <p>The table name is taken from the statement itself.</p>
     */
    public static void tables(Connection cnn, String... statements) {
        for (String statement : statements) {

            Matcher match = CREATE.matcher(statement);
            if (!match.find()) {
                throw new IllegalArgumentException("not a CREATE TABLE statement: " + statement);
            }
            String table = match.group(1);
            // The prefix keeps table keys apart from column keys, and lower case makes "Orders"
            // and "ORDERS" one entry.
            String remembered = "t:" + table.toLowerCase(Locale.ROOT);
            if (known(cnn, remembered)) {
                continue;
            }

            try {
                if (!hasTable(cnn, table)) {
                    run(cnn, statement);
                }
                // Remembered whether the table was made here or was already there.
                remember(cnn, remembered);
            } catch (SQLException ex) {
                // The table may exist after all; remember it if so.
                try {
                    // A failed CREATE is forgiven if the table is present now, for instance made
                    // by another connection in between.
                    if (hasTable(cnn, table)) {
                        remember(cnn, remembered);
                        continue;
                    }
                } catch (SQLException ignore) {
                    // the original failure is logged below
                }

                log.warn("Table {} not made: {}", table, ex.getMessage());
            }
        }
    }

    /**
     * Add any columns of {@code table} that are not already there.
     *
     * @param cnn open database connection
     * @param table table to extend
     * @param columns column definitions as they would appear in a {@code CREATE TABLE}
     */
    public static void columns(Connection cnn, String table, String... columns) {
        Set<String> present = null;

        for (String column : columns) {
            // The name is the first word of the definition: "price DECIMAL(10,2) NOT NULL" gives
            // "price".
            String name = column.trim().split("\\s+")[0];
            String remembered = "c:" + table.toLowerCase(Locale.ROOT)
                            + "." + name.toLowerCase(Locale.ROOT);
            if (known(cnn, remembered)) {
                continue;
            }

            try {
                // The catalogue is read lazily, and only when some column is not already
                // remembered.
                if (present == null) {
                    present = columnsOf(cnn, table);
                }

                if (!present.contains(name.toLowerCase(Locale.ROOT))) {
                    run(cnn, "ALTER TABLE " + table + " ADD COLUMN " + column.trim());
                    // Recorded so that a repeated definition in the same call is not added twice.
                    present.add(name.toLowerCase(Locale.ROOT));
                }

                remember(cnn, remembered);
            } catch (SQLException ex) {
                log.warn("Column {}.{} not added: {}", table, name, ex.getMessage());
                // Re-read the columns for the next definition.
                present = null;
            }
        }
    }

    /** Whether the table exists, according to the catalogue. */
    public static boolean hasTable(Connection cnn, String table) throws SQLException {

        DatabaseMetaData md = cnn.getMetaData();
        for (String name : names(table)) {
            // The table name given to getTables is a pattern in which "_" matches any character,
            // so each row is checked for an exact, case-blind match.
            try (ResultSet tbls = md.getTables(catalog(cnn), schema(cnn), name, null)) {
                while (tbls.next()) {
                    if (table.equalsIgnoreCase(tbls.getString("TABLE_NAME"))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /** The columns a table has, folded to lower case. */
    public static Set<String> columnsOf(Connection cnn, String table) throws SQLException {

        Set<String> present = new HashSet<>();

        DatabaseMetaData md = cnn.getMetaData();
        for (String name : names(table)) {
            try (ResultSet ch = md.getColumns(catalog(cnn), schema(cnn), name, null)) {
                while (ch.next()) {
                    if (table.equalsIgnoreCase(ch.getString("TABLE_NAME"))) {
                        present.add(ch.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                    }
                }
            }
            // The first spelling that returns any columns wins. A table found under none of them
            // gives an empty set.
            if (!present.isEmpty()) {
                break;
            }
        }

        return present;
    }

    /**
     * Forget everything remembered, so tables and columns are checked again.
     */
    public static synchronized void forget() {
        // Clears the entries of every connection, not just one.
        KNOWN.clear();
    }

    private static synchronized boolean known(Connection cnn, String key) {
        Set<String> s = KNOWN.get(cnn);
        return s != null && s.contains(key);
    }

    private static synchronized void remember(Connection cnn, String key) {
        KNOWN.computeIfAbsent(cnn, c -> new HashSet<>()).add(key);
    }

    private static void run(Connection cnn, String sql) throws SQLException {
        try (Statement st = cnn.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    private static String[] names(String table) {
        // Catalogue lookups may be case-sensitive, so try the name as given
        // and then its other cases.
        String up = table.toUpperCase(Locale.ROOT);
        String low = table.toLowerCase(Locale.ROOT);
        // For example, "orders" gives {"orders", "ORDERS"} and "Orders" gives {"Orders", "ORDERS",
        // "orders"}.
        return table.equals(up) || table.equals(low)
                ? new String[] {table, table.equals(up) ? low : up}
                : new String[] {table, up, low};
    }

    private static String catalog(Connection cnn) throws SQLException {
        String s = cnn.getCatalog();
        // A null catalog leaves the catalog out of the lookup, while an empty one would ask only
        // for tables without a catalog.
        return s == null || s.isEmpty() ? null : s;
    }

    private static String schema(Connection cnn) throws SQLException {
        // MySQL and MariaDB are looked up without a schema.
        String product = cnn.getMetaData().getDatabaseProductName();
        if (product != null && (product.toLowerCase(Locale.ROOT).contains("mysql")
                || product.toLowerCase(Locale.ROOT).contains("mariadb"))) {
            return null;
        }

        try {
            return cnn.getSchema();
        } catch (SQLException | AbstractMethodError e) {
            return null;
        }
    }
}
