/*
 * Gives tests a MariaDB database that starts out empty. Each setting is looked up as a system
 * property first, then as an environment variable, then as a built-in default; serverUrl and url
 * build the JDBC addresses from them. fresh drops and recreates the named database and so wipes
 * whatever an earlier run left in it.
 */
package com.brivaro.pos;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A fresh, empty MariaDB database for a test class.
 *
 * <p>Settings come from system properties, then the environment, then defaults that match
 * scripts/db-start.sh: brivaro.test.db / BRIVARO_TEST_DB (brivaro_test), brivaro.test.host /
 * BRIVARO_TEST_HOST (127.0.0.1:3306), brivaro.test.user / BRIVARO_DB_USER (brivaro),
 * brivaro.test.password / BRIVARO_DB_PASSWORD (brivaro-pw).</p>
 */
public final class TestDb {

    private TestDb() {
    }

    private static String setting(String property, String env, String fallback) {
        // The environment value is only the fallback of getProperty, and an empty result gives the
        // default: with the property unset and the variable set to "x" the result is "x", but with
        // the property set to "" it is the default.
        String v = System.getProperty(property, System.getenv(env));
        return v == null || v.isEmpty() ? fallback : v;
    }

    public static String name() {
        return setting("brivaro.test.db", "BRIVARO_TEST_DB", "brivaro_test");
    }

    public static String user() {
        return setting("brivaro.test.user", "BRIVARO_DB_USER", "brivaro");
    }

    public static String password() {
        return setting("brivaro.test.password", "BRIVARO_DB_PASSWORD", "brivaro-pw");
    }

    /** The server URL without a database, ending with "/". */
    public static String serverUrl() {
        // Ends in "/", so url can simply append the database name.
        return "jdbc:mariadb://" + setting("brivaro.test.host", "BRIVARO_TEST_HOST", "127.0.0.1:3306") + "/";
    }

    /** The URL of the test database. */
    public static String url() {
        return serverUrl() + name();
    }

    /** Drops and creates the test database and returns a connection to it. */
    public static Connection fresh() throws SQLException {
        try (Connection server = DriverManager.getConnection(serverUrl(), user(), password());
                Statement st = server.createStatement()) {
            // IF EXISTS lets the first run, when no database exists yet, go through.
            st.execute("DROP DATABASE IF EXISTS `" + name() + "`");
            // utf8mb4 stores four-byte UTF-8 characters, which the plain utf8 character set
            // cannot.
            st.execute("CREATE DATABASE `" + name() + "` CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci");
        }
        // A new connection to the newly created database; the caller owns it and must close it.
        return DriverManager.getConnection(url(), user(), password());
    }
}
