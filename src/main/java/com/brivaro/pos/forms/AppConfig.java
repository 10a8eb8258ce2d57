/*
 * Keeps the till's settings in a Properties object layered over fixed database defaults and tied
 * to one file chosen at construction. The constructor reads the file, getProperty and getHost read
 * the merged values, setProperty edits them in memory, and save writes only the keys held in the
 * object itself. getInstance builds one shared object lazily over the file picked by defaultFile.
 * defaultFile reads system properties at that first call, so they must be set before it.
 */
package com.brivaro.pos.forms;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * The terminal's configuration: a plain {@code .properties} file.
 *
 * <p>The file is read when the object is made, so changing one key and
 * saving keeps every other key. Keys that are not in the file fall back to
 * the database defaults below (the MariaDB on this machine that
 * scripts/db-start.sh prepares); those defaults
 * are never written to the file by themselves.</p>
 *
 * <p>Where the file lives: the system property {@code brivaro.config} when it
 * is set; otherwise, once {@link EditionChoice} has set {@code brivaro.isolated}
 * and {@code brivaro.datafolder}, the folder of that name under
 * {@code %LOCALAPPDATA%} (or {@code ~/.duopos-<folder>} without it); otherwise
 * the user's home folder.</p>
 */
@Slf4j
public class AppConfig implements AppProperties {

    /** System property naming the config file to use instead of the default one. */
    public static final String CONFIG_PROPERTY = "brivaro.config";
    /** The config file's name, the same one the NAS and share set-ups look for. */
    public static final String FILE_NAME = "unicentaopos.properties";

    /**
     * Chained as the defaults of every instance's values: a key removed or never loaded is looked
     * up here, and Properties.store leaves these entries out of the saved file.
     */
    private static final Properties DEFAULTS = new Properties();

    static {
        DEFAULTS.setProperty("db.engine", "MariaDB");
        DEFAULTS.setProperty("db.driver", "org.mariadb.jdbc.Driver");
        DEFAULTS.setProperty("db.URL", "jdbc:mariadb://localhost:3306/");
        DEFAULTS.setProperty("db.schema", "brivaro");
        DEFAULTS.setProperty("db.options", "?zeroDateTimeBehavior=convertToNull");
        DEFAULTS.setProperty("db.user", "brivaro");
        DEFAULTS.setProperty("db.password", "brivaro-pw");
    }

    /**
     * Built on the first getInstance call and kept for the rest of the run.
     */
    private static AppConfig instance;
    /**
     * Cached by computerName, so the environment and name lookups run once per process.
     */
    private static String computerName;

    private final File file;
    private final Properties values = new Properties(DEFAULTS);

    /** A configuration over the given file, read at once (a missing file reads as empty). */
    public AppConfig(File file) {
        this.file = file;
        load();
    }

    /** The configuration of this run, over the default config file. */
    public static synchronized AppConfig getInstance() {
        // The check runs under the class lock, so two threads racing on first use still share one
        // object.
        if (instance == null) {
            instance = new AppConfig(defaultFile());
        }
        return instance;
    }

    private static File defaultFile() {
        String named = System.getProperty(CONFIG_PROPERTY);
        // A blank or spaces-only value counts as unset, and spaces around the path are dropped.
        if (named != null && !named.trim().isEmpty()) {
            return new File(named.trim());
        }
        String folder = System.getProperty("brivaro.datafolder");
        // Both the isolated flag and a non-empty folder name are needed; with only one of them the
        // home folder is used. Example: folder shop1 gives shop1/unicentaopos.properties under
        // LOCALAPPDATA, or ~/.duopos-shop1/unicentaopos.properties where LOCALAPPDATA is unset.
        if (Boolean.getBoolean("brivaro.isolated") && folder != null && !folder.isEmpty()) {
            String base = System.getenv("LOCALAPPDATA");
            File dir = base == null
                    ? new File(System.getProperty("user.home"), ".duopos-" + folder)
                    : new File(base, folder);
            return new File(dir, FILE_NAME);
        }
        return new File(System.getProperty("user.home"), FILE_NAME);
    }

    /** Reads the file again; keys set but not saved are lost. A read failure is logged. */
    public void load() {
        // Clearing drops keys set in memory but not saved; the chained defaults are held
        // separately and survive it.
        values.clear();
        // A missing file, or a folder at that path, leaves only the defaults visible.
        if (file == null || !file.isFile()) {
            return;
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            values.load(in);
        } catch (IOException e) {
            log.warn("Config file {} not read: {}", file, e.getMessage());
        }
    }

    /** Writes every key set on this object to the file, making its folder if needed. */
    public void save() throws IOException {
        if (file == null) {
            throw new IOException("There is no config file to save to");
        }
        // The absolute form gives a parent even for a bare name such as app.properties, whose own
        // getParentFile is null.
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            Files.createDirectories(dir.toPath());
        }
        // The stream replaces any earlier content of the file; a write failure reaches the caller
        // as IOException.
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            values.store(out, "DuoPOS configuration");
        }
    }

    @Override
    public String getProperty(String key) {
        return values.getProperty(key);
    }

    public void setProperty(String key, String value) {
        // Removing the key on null lets the built-in default show through again for a database
        // key.
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
    }

    /**
     * The till's name: {@code machine.hostname} when set, otherwise the
     * computer's own name.
     */
    @Override
    public String getHost() {
        String host = values.getProperty("machine.hostname");
        // A blank hostname setting counts as unset; a set one is trimmed.
        return host == null || host.trim().isEmpty() ? computerName() : host.trim();
    }

    private static synchronized String computerName() {
        if (computerName == null) {
            // Lookup order: the COMPUTERNAME variable, then the local host name, then the HOSTNAME
            // variable, and finally localhost when all of them give nothing.
            String name = System.getenv("COMPUTERNAME");
            if (name == null || name.isEmpty()) {
                try {
                    // UnknownHostException from this call is an IOException, so the catch below
                    // covers it.
                    name = InetAddress.getLocalHost().getHostName();
                } catch (IOException e) {
                    name = System.getenv("HOSTNAME");
                }
            }
            computerName = name == null || name.isEmpty() ? "localhost" : name;
        }
        return computerName;
    }

    @Override
    public File getConfigFile() {
        return file;
    }
}
