/*
 * Builds a new database by reading a SQL script from the class path and running it one statement
 * at a time on the given connection. A check for the people table first leaves an existing
 * database alone.
 */
package com.brivaro.pos.forms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import com.brivaro.pos.ui.DuoSchema;

import lombok.extern.slf4j.Slf4j;

/**
 * Creates the base tables and the rows a new shop starts with, from the
 * schema script shipped with the program.
 */
@Slf4j
public final class AppSchema {

    /** The schema script, on the class path. */
    static final String SCRIPT = "/com/brivaro/pos/scripts/schema.sql";

    private AppSchema() {
    }

    /**
     * Runs the schema script when the database has no {@code people} table,
     * and does nothing otherwise.
     */
    public static void create(Connection cnn) throws SQLException {
        // The people table stands for the whole schema: when it exists nothing is run, even if
        // other tables are absent.
        if (DuoSchema.hasTable(cnn, "people")) {
            return;
        }
        log.info("Creating the database tables");
        try (InputStream in = AppSchema.class.getResourceAsStream(SCRIPT)) {
            // The stream is null when the script is not on the class path.
            if (in == null) {
                throw new SQLException("The schema script " + SCRIPT + " is missing");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder sql = new StringBuilder();
            try (Statement st = cnn.createStatement()) {
                // Example: the lines "CREATE TABLE a (" and "  X INT);" run as one statement,
                // "CREATE TABLE a (\n  X INT)". A ";" in the middle of a line does not split the
                // statement.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Comment lines are left out; a ";" at the end of a line ends the statement.
                    if (line.trim().startsWith("--")) {
                        continue;
                    }
                    String end = line.stripTrailing();
                    if (end.endsWith(";")) {
                        // The closing ";" is cut off, so each execute call gets exactly one
                        // statement without its terminator.
                        sql.append(end, 0, end.length() - 1);
                        st.execute(sql.toString());
                        sql.setLength(0);
                    } else {
                        sql.append(line).append('\n');
                    }
                }
            }
            // Leftover text means the last statement had no closing ";". Statements already run
            // are not undone here.
            if (!sql.toString().isBlank()) {
                throw new SQLException("The schema script ends inside a statement: " + sql);
            }
        } catch (IOException e) {
            throw new SQLException("The schema script could not be read", e);
        }
    }
}
