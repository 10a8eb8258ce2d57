/*
 * Reads and writes through the application's shared session connection, which every other call
 * gets from connection. rows binds parameters with bind and copies each result row into an Object
 * array. value and number narrow that to one cell, and the s, d and time converters turn such
 * cells into text, doubles and date-times. Writes are first built with sql as Statement objects
 * and then run together by write, which turns auto-commit off for the batch and restores it
 * afterwards.
 */
package com.brivaro.pos.ui;

import com.brivaro.pos.forms.AppView;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Small JDBC helper for the pages: reads rows as {@code Object[]}, writes
 * batches of statements in one transaction, and turns raw column values
 * into text, numbers and times.
 *
 * <p>All calls use the application's session connection, which stays open
 * and keeps the auto-commit mode it had.</p>
 */
public final class DuoDb {

    private DuoDb() {
    }

    /** One SQL statement with its parameters, to be run by {@link #write}. */
    public static final class Statement {

        /**
         * Set once at construction and read only by write, inside its transaction.
         */
        private final String sql;
        private final List<Object> params;

        private Statement(String sql, Object[] params) {
            this.sql = sql;
            // A null array gives an empty list. Otherwise the values are copied into an
            // unmodifiable list, so later changes to the caller's array do not reach the
            // statement.
            this.params = params == null ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(Arrays.asList(params)));
        }
    }

    /** The application's shared connection; callers must not close it. */
    public static Connection connection(AppView app) throws SQLException {
        // A null connection becomes an SQLException here, so every caller fails the same way
        // instead of later on a null.
        Connection c = app.getSession().getConnection();
        if (c == null) {
            throw new SQLException("No database connection");
        }
        return c;
    }

    /**
     * Runs a query and returns its rows, each as the column values in
     * select order.
     *
     * @param maxRows most rows to read; 0 for all
     */
    public static List<Object[]> rows(AppView app, int maxRows, String sql, Object... params)
            throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = connection(app).prepareStatement(sql)) {
            // Zero or a negative count leaves the driver's limit unset. The loop below applies the
            // same cap itself, so at most maxRows rows are returned.
            if (maxRows > 0) {
                ps.setMaxRows(maxRows);
            }
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                // Every row gets an array as long as the select list, and cells keep the driver's
                // own Java types, which the converters below accept.
                int n = rs.getMetaData().getColumnCount();
                while (rs.next() && (maxRows <= 0 || rows.size() < maxRows)) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The first column of the first row as a number; no row or NULL gives 0. */
    public static double number(AppView app, String sql, Object... params) throws SQLException {
        return d(value(app, sql, params));
    }

    /** The first column of the first row, or null when there is no row. */
    public static Object value(AppView app, String sql, Object... params) throws SQLException {
        List<Object[]> rows = rows(app, 1, sql, params);
        // A row with no columns counts as no row.
        return rows.isEmpty() || rows.get(0).length == 0 ? null : rows.get(0)[0];
    }

    /** A statement for {@link #write}; nothing runs yet. */
    public static Statement sql(String sql, Object... params) {
        return new Statement(sql, params);
    }

    /**
     * Runs the statements in one transaction: all are committed, or on an
     * error all are rolled back and the error is thrown. Null entries are
     * skipped; no statements is no work.
     */
    public static void write(AppView app, Statement... statements) throws SQLException {
        // An empty array, or one holding only nulls, returns before the connection is fetched, so
        // no transaction starts.
        if (statements == null || Arrays.stream(statements).allMatch(s -> s == null)) {
            return;
        }
        Connection c = connection(app);
        // Each call of write locks the shared connection, so two calls do not interleave their
        // statements or commits on it.
        synchronized (c) {
            // The earlier mode is kept so the finally block can restore it, whether the batch
            // commits or fails.
            boolean auto = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                for (Statement s : statements) {
                    if (s == null) {
                        continue;
                    }
                    try (PreparedStatement ps = c.prepareStatement(s.sql)) {
                        // The params list goes back to an array for bind, so each value is bound
                        // by its 1-based position.
                        bind(ps, s.params.toArray());
                        ps.executeUpdate();
                    }
                }
                c.commit();
            } catch (SQLException | RuntimeException e) {
                // Runtime errors roll back as well as SQL errors. If the rollback itself fails,
                // that failure is attached as a suppressed exception to the one rethrown.
                try {
                    c.rollback();
                } catch (SQLException r) {
                    e.addSuppressed(r);
                }
                throw e;
            } finally {
                c.setAutoCommit(auto);
            }
        }
    }

    /** A new unique id for a row. */
    public static String newId() {
        return UUID.randomUUID().toString();
    }

    /** A column value as text; null gives "". */
    public static String s(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof byte[]) {
            // Byte columns are read as UTF-8 text.
            return new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8);
        }
        return String.valueOf(v);
    }

    /**
     * A column value as a number: null, or text that is not a number,
     * gives 0; true gives 1.
     */
    public static double d(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        try {
            // The text is trimmed first, so " 12.5 " gives 12.5, while "abc" reaches the catch and
            // gives 0.
            return Double.parseDouble(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A column value as a date-time; null, or text that is not a date, gives null. */
    public static LocalDateTime time(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof LocalDateTime) {
            return (LocalDateTime) v;
        }
        if (v instanceof Timestamp) {
            return ((Timestamp) v).toLocalDateTime();
        }
        if (v instanceof java.sql.Date) {
            // java.sql.Date is tested before java.util.Date because it is a subclass; taking its
            // local date keeps the day at midnight instead of converting an instant.
            return ((java.sql.Date) v).toLocalDate().atStartOfDay();
        }
        if (v instanceof Date) {
            // Other java.util.Date values hold an instant and are read in the system default time
            // zone.
            return LocalDateTime.ofInstant(((Date) v).toInstant(), ZoneId.systemDefault());
        }
        if (v instanceof LocalDate) {
            return ((LocalDate) v).atStartOfDay();
        }
        String t = String.valueOf(v).trim();
        try {
            // Text of at most ten characters is parsed as an ISO date at the start of the day.
            // Longer text has every space turned into 'T', so a date and time written with a space
            // parse as an ISO local date-time.
            return t.length() <= 10 ? LocalDate.parse(t).atStartOfDay()
                    : LocalDateTime.parse(t.replace(' ', 'T'));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        // Values bind to 1-based positions in array order.
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p == null) {
                // A null is bound with Types.NULL rather than the column's type.
                ps.setNull(i + 1, Types.NULL);
            } else if (p instanceof LocalDateTime) {
                ps.setTimestamp(i + 1, Timestamp.valueOf((LocalDateTime) p));
            } else if (p instanceof LocalDate) {
                // A LocalDate is bound as a timestamp at midnight of that day.
                ps.setTimestamp(i + 1, Timestamp.valueOf(((LocalDate) p).atStartOfDay()));
            } else if (p instanceof Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)
                    && !(p instanceof java.sql.Time)) {
                // Plain java.util.Date values become Timestamps with the same milliseconds. Its
                // SQL subclasses are excluded above and reach setObject unchanged.
                ps.setTimestamp(i + 1, new Timestamp(((Date) p).getTime()));
            } else if (p instanceof byte[]) {
                ps.setBytes(i + 1, (byte[]) p);
            } else if (p instanceof Blob) {
                ps.setBlob(i + 1, (Blob) p);
            } else {
                ps.setObject(i + 1, p);
            }
        }
    }
}
