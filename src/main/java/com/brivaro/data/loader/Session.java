/*
 * Opens one JDBC connection through DriverManager only when it is first needed, then returns that
 * same object on each call until it is closed; a connection found closed is replaced. Both methods
 * lock on the session, so getConnection and close never interleave.
 */
package com.brivaro.data.loader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;

/**
 * One database connection, opened on first use and handed out again on
 * every call, so callers can run a transaction across several calls.
 * A connection found closed is opened anew.
 */
@Slf4j
public class Session {

    private final String url;
    private final String user;
    private final String password;

    private Connection connection;

    /**
     * @param url the full JDBC address, schema and options included
     */
    public Session(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /** The session's connection, opened now if it is not open yet. */
    public synchronized Connection getConnection() throws SQLException {
        // isClosed can throw, and that exception reaches the caller just like a failed open would.
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(url, user, password);
        }
        return connection;
    }

    /** Closes the connection; a failure to close is only logged. */
    public synchronized void close() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            log.warn("Connection not closed: {}", e.getMessage());
        } finally {
            // Cleared even when closing failed, so the next getConnection always opens a new
            // connection.
            connection = null;
        }
    }
}
