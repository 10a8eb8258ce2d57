/*
 * Turns a terminal's properties into an open, tested database Session. createSession takes the key
 * prefix of the database in use, builds the JDBC URL and credentials, makes sure the driver class
 * is loaded, and then opens one connection to prove the settings work. Drivers from external jars
 * are registered with DriverManager once per jar and class for the whole process. That
 * registration is tracked in a shared set under its own lock.
 */
package com.brivaro.pos.forms;

import com.brivaro.basic.BasicException;
import com.brivaro.data.loader.Session;
import com.brivaro.pos.util.AltEncrypter;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/** Opens database sessions from a terminal's configuration. */
@Slf4j
public final class AppViewConnection {

    /** Driver jars already registered, as "jar|class", so each is registered once. */
    private static final Set<String> REGISTERED = new HashSet<>();

    private AppViewConnection() {
    }

    /**
     * Opens a new session on the database in use (see {@link DbChoices}).
     * The caller closes it.
     *
     * <p>The driver class is loaded from the jar named by {@code driverlib}
     * when that file exists and is not empty; otherwise from the classpath.
     * URL = {@code URL} + {@code schema} + {@code options}; a password
     * saved as {@code crypt:…} is decrypted with the user's key.</p>
     */
    public static Session createSession(AppProperties props) throws BasicException {
        String p = DbChoices.prefix(DbChoices.active(props));
        // Only driver and driverlib fall back to the db. keys; the URL, schema, options, user and
        // password come from the chosen prefix alone.
        String driver = value(props, p, "driver");
        String url = nz(props.getProperty(p + ".URL")).trim();
        if (url.isEmpty()) {
            throw new BasicException("No database address is configured (" + p + ".URL)");
        }
        url += nz(props.getProperty(p + ".schema")).trim() + nz(props.getProperty(p + ".options")).trim();
        String user = nz(props.getProperty(p + ".user"));
        String password = props.getProperty(p + ".password");
        // Each pass strips one crypt: prefix and decrypts the rest, so a value encrypted more than
        // once is unwrapped. After five passes whatever is left is used as it stands.
        for (int i = 0; i < 5 && password != null && password.startsWith("crypt:"); i++) {
            password = new AltEncrypter("cypherkey" + user).decrypt(password.substring(6));
        }

        loadDriver(value(props, p, "driverlib"), driver);
        Session session = new Session(url, user, nz(password));
        try {
            // Opening a connection here makes bad settings fail at once. The session is closed
            // before the error is thrown, so no half-open session is left behind.
            session.getConnection();
        } catch (SQLException e) {
            session.close();
            throw new BasicException("Database connection failed: " + e.getMessage(), e);
        }
        return session;
    }

    /** The database's own setting, or the first database's when it has none. */
    private static String value(AppProperties props, String prefix, String key) {
        String v = nz(props.getProperty(prefix + "." + key)).trim();
        // Example: with prefix db2 and no db2.driver, db.driver is used. An empty result means no
        // driver class is named.
        return v.isEmpty() ? nz(props.getProperty("db." + key)).trim() : v;
    }

    private static void loadDriver(String lib, String driver) throws BasicException {
        if (driver.isEmpty()) {
            // Without a class name the drivers on the classpath are asked by URL.
            return;
        }
        File jar = lib.isEmpty() ? null : new File(lib);
        try {
            // An empty jar file counts as absent, and the class is then looked up on the classpath
            // instead.
            if (jar != null && jar.isFile() && jar.length() > 0) {
                synchronized (REGISTERED) {
                    // The key holds the absolute jar path, so the same class name from a different
                    // jar is registered again.
                    String key = jar.getAbsolutePath() + "|" + driver;
                    if (!REGISTERED.contains(key)) {
                        // The loader's parent is this class's loader. The loader is never closed,
                        // since classes loaded from it stay in use.
                        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()},
                                AppViewConnection.class.getClassLoader());
                        DriverManager.registerDriver(new DriverWrapper((Driver) Class.forName(driver, true, loader)
                                .getDeclaredConstructor().newInstance()));
                        REGISTERED.add(key);
                        log.info("Driver {} loaded from {}", driver, jar);
                    }
                }
            } else {
                // The class registers itself with DriverManager when it is loaded.
                Class.forName(driver);
            }
        } catch (Exception e) {
            // Any failure, from an unreadable jar to a class that is not a Driver, is reported as
            // a BasicException naming the class.
            throw new BasicException("Database driver " + driver + " not loaded: " + e.getMessage(), e);
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
