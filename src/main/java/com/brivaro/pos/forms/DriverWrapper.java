/*
 * Wraps another Driver and forwards every call to it unchanged. The wrapper object can be
 * registered in the driver's place while the wrapped driver does all the work.
 */
package com.brivaro.pos.forms;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Hands a JDBC driver loaded from a separate jar to {@link java.sql.DriverManager},
 * which only uses drivers whose class the application's class loader can see.
 */
public class DriverWrapper implements Driver {

    /**
     * The wrapped driver. The constructor does not check it for null, so a null here fails on the
     * first forwarded call.
     */
    private final Driver driver;

    public DriverWrapper(Driver driver) {
        this.driver = driver;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // Returns whatever the wrapped driver returns, including null for a URL it does not
        // handle.
        return driver.connect(url, info);
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        return driver.acceptsURL(url);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return driver.getPropertyInfo(url, info);
    }

    @Override
    public int getMajorVersion() {
        return driver.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return driver.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return driver.jdbcCompliant();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return driver.getParentLogger();
    }
}
