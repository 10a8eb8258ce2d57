package com.brivaro.pos.online;

import com.brivaro.data.loader.Session;
import com.brivaro.pos.util.AltEncrypter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The DuoPOS Online connection settings. Once the shop database holds them
 * (the {@code duo_settings} table) they are read from there; until then they
 * come from the properties file. Writes always go to the database.
 */
public final class OnlineSettings {

    /** Edition switch. */
    public static final String EDITION_PROPERTY = "duopos.edition.online";

    /** The keys themselves - also stored in the database under the same names. */
    public static final String ENABLED         = "online.enabled";
    public static final String SHOP_URL        = "online.url";
    public static final String CONSUMER_KEY    = "online.key";
    public static final String CONSUMER_SECRET = "online.secret";
    public static final String INTERVAL        = "online.interval";
    public static final String RESERVE         = "online.reserve";

    /** Pull web orders into the POS. On by default. */
    public static final String IMPORT_ORDERS = "online.orders";

    /** The points plugin key, kept encrypted. */
    public static final String POINTS_KEY = "online.pointskey";

    /** Import shop customers. On unless switched off. */
    public static final String IMPORT_CUSTOMERS = "online.customers";

    /**
     * Only the exact text "false" turns the import off. A missing value, an empty value or "FALSE"
     * all leave it on.
     */
    public static boolean importCustomers(com.brivaro.pos.forms.AppProperties props) {
        return !"false".equals(value(props, IMPORT_CUSTOMERS));
    }

    /**
     * A missing key comes back as "", because decrypt turns null into "". The result is trimmed
     * after decrypting, so blanks around the stored text do not reach the plugin.
     */
    public static String pointsKey(com.brivaro.pos.forms.AppProperties props) {
        return decrypt(value(props, POINTS_KEY)).trim();
    }

    /**
     * DEFAULT_INTERVAL applies when the interval is missing or not a whole number. MIN_INTERVAL is
     * the floor the constructor clamps to.
     */
    public static final int DEFAULT_INTERVAL = 5;
    public static final int MIN_INTERVAL     = 1;

    public final boolean enabled;
    public final String shopUrl;
    public final String consumerKey;
    public final String consumerSecret;
    /** Minutes between sync rounds - values below 1 are clamped up. */
    public final int intervalMinutes;
    /** Units of each product never sent to the shop. */
    public final int reserve;
    /** Pull shop orders into the POS. */
    public final boolean importOrders;

    /**
     * Older callers that pass no order switch keep importing orders.
     */
    public OnlineSettings(boolean enabled, String shopUrl, String consumerKey,
                          String consumerSecret, int intervalMinutes, int reserve) {
        this(enabled, shopUrl, consumerKey, consumerSecret, intervalMinutes, reserve, true);
    }

    public OnlineSettings(boolean enabled, String shopUrl, String consumerKey,
                          String consumerSecret, int intervalMinutes, int reserve,
                          boolean importOrders) {
        this.enabled = enabled;
        // Null key and secret become "", so problem() can test isEmpty() without null checks.
        this.shopUrl = normalizeUrl(shopUrl);
        this.consumerKey = consumerKey == null ? "" : consumerKey.trim();
        this.consumerSecret = consumerSecret == null ? "" : consumerSecret.trim();
        // A stored 0 or -3 runs every minute rather than in a tight loop.
        this.intervalMinutes = Math.max(MIN_INTERVAL, intervalMinutes);
        // A negative reserve counts as no reserve, so it can never add stock on the shop side.
        this.reserve = Math.max(0, reserve);
        this.importOrders = importOrders;
    }

    /** Whether this edition offers the shop feature at all. */
    public static boolean editionAvailable() {
        return com.brivaro.pos.forms.DuoFeatures.on("shop");
    }

    /** Reads all online settings, from the database when it holds them,
     *  otherwise from the properties. */
    public static OnlineSettings from(com.brivaro.pos.forms.AppProperties props) {
        // ENABLED needs the exact text "true", while IMPORT_ORDERS is on unless it is exactly
        // "false". An unparsable interval falls back to 5 and an unparsable reserve to 0.
        return new OnlineSettings(
                "true".equals(value(props, ENABLED)),
                value(props, SHOP_URL),
                value(props, CONSUMER_KEY),
                decrypt(value(props, CONSUMER_SECRET)),
                number(value(props, INTERVAL), DEFAULT_INTERVAL),
                number(value(props, RESERVE), 0),
                !"false".equals(value(props, IMPORT_ORDERS)));
    }

    public static boolean isActive(com.brivaro.pos.forms.AppProperties props) {
        // Checked before every scheduled round as well as at start. A till that loses the host
        // name stops sending without a restart.
        return editionAvailable()
                && "true".equals(value(props, ENABLED))
                // with the settings in the shared database, only the named host talks
                && talksHere(props);
    }

    /** The setting keys copied from the properties file into the database
     *  by {@link #adopt}. */
    static final String[] KEYS = {
            ENABLED, SHOP_URL, CONSUMER_KEY, CONSUMER_SECRET, INTERVAL, RESERVE,
            IMPORT_ORDERS, IMPORT_CUSTOMERS, POINTS_KEY, "online.coupons"};

    /**
     * stored is null while the properties file is in charge. It is non-null only after a read that
     * carried the IN_DB marker. Readers copy it to a local first, so a concurrent detach cannot
     * null it between the check and the get.
     */
    private static volatile Map<String, String> stored;
    private static volatile Session home;

    /** The setting as defined for this shop (database when it holds the
     *  settings, the properties file otherwise). */
    public static String value(com.brivaro.pos.forms.AppProperties props, String key) {
        Map<String, String> db = stored;
        // Once the database is in charge, the file is never consulted, even for a key the database
        // lacks. Such a key reads as null and the caller's default applies.
        if (db != null) {
            return db.get(key);
        }
        return props == null ? null : props.getProperty(key);
    }

    /** Whether the shop's switches live in the database, not file leftovers. */
    public static boolean inDatabase() {
        return stored != null;
    }

    /** The name of the machine that sends orders and stock. The database is
     *  shared by every till, so only the one named here runs the channel. */
    public static final String HOST = "online.host";

    /** When the host last stamped itself as alive. */
    public static final String SEEN = "online.seen";

    /** Whether this till sends. Without settings in the database every till
     *  does; with them, only the named host. */
    public static boolean talksHere(com.brivaro.pos.forms.AppProperties props) {
        Map<String, String> db = stored;
        // With no database settings, or no properties to name this machine, every till sends.
        if (db == null || props == null) {
            return true;
        }
        String host = db.get(HOST);
        // The comparison is trimmed and ignores case. A missing or blank host means no till sends
        // at all.
        return host != null && !host.trim().isEmpty()
                && host.trim().equalsIgnoreCase(String.valueOf(props.getHost()).trim());
    }

    /**
     * Re-reads the shop's settings from the database - another till may have
     * changed them - and keeps the last good read when the read fails or the
     * marker is missing.
     */
    public static synchronized void reload(Connection c) {
        // A till on the properties file is never switched to the database here. Only attach and
        // save do that.
        if (stored == null) {
            return;
        }
        try {
            Map<String, String> all = read(c);
            // A read without the marker is ignored, so a table that was emptied does not silently
            // hand control back to the file.
            if ("1".equals(all.get(IN_DB))) {
                stored = all;
            }
        } catch (SQLException e) {
            // keep the last good values - a flaky read is not a cleared shop
        }
    }

    /** Stamps this till as alive in the database. */
    public static void seen(Connection c, java.time.LocalDateTime now) {
        Map<String, String> db = stored;
        if (db == null) {
            return;
        }
        try {
            Map<String, String> v = new HashMap<>();
            // Stored as ISO text to the whole second, which LocalDateTime.parse in lastSeen reads
            // back.
            v.put(SEEN, now.withNano(0).toString());
            write(c, v);
            // The local copy is updated too, so lastSeen sees the stamp before the next reload.
            db.put(SEEN, v.get(SEEN));
        } catch (SQLException e) {
            // next round stamps again
        }
    }

    /** When the host last stamped itself; null when never or unreadable. */
    public static java.time.LocalDateTime lastSeen() {
        Map<String, String> db = stored;
        try {
            // Text that does not parse counts as never stamped, so quiet() then reports the host
            // as gone.
            return db != null && db.get(SEEN) != null
                    ? java.time.LocalDateTime.parse(db.get(SEEN)) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Minutes without a stamp after which the host counts as gone quiet. */
    public static final int QUIET_MINUTES = 5;

    /** True when the host's last stamp is older than {@link #QUIET_MINUTES},
     *  or none was ever written. */
    public static boolean quiet(java.time.LocalDateTime now) {
        java.time.LocalDateTime seen = lastSeen();
        // isBefore is strict. At 10:20 a stamp from 10:14 is quiet, while one from exactly 10:15
        // is not.
        return seen == null || seen.isBefore(now.minusMinutes(QUIET_MINUTES));
    }

    /** Makes this machine, by name, the one sending orders and stock. */
    public static synchronized void takeOver(com.brivaro.pos.forms.AppProperties props)
            throws SQLException {
        Map<String, String> v = new HashMap<>();
        // A null host name is stored as "", which talksHere treats as no host, so no till sends.
        v.put(HOST, props.getHost() == null ? "" : props.getHost().trim());
        save(v);
    }

    /** Whether a database is attached. */
    public static boolean hasHome() {
        return home != null;
    }

    /** The named host, trimmed - empty when none. */
    public static String host() {
        Map<String, String> db = stored;
        // Unlike hostNamed, a key that holds only blanks reads here the same as no key.
        return db != null && db.get(HOST) != null ? db.get(HOST).trim() : "";
    }

    /** Whether the database names a host at all, even an empty one. */
    public static boolean hostNamed() {
        Map<String, String> db = stored;
        return db != null && db.containsKey(HOST);
    }

    /**
     * Whether the properties file itself carries any shop connection,
     * whatever {@link #stored} holds.
     */
    public static boolean fileHasShop(com.brivaro.pos.forms.AppProperties props) {
        // Reads the file directly, because value() would answer from the database whenever it is
        // in charge.
        return props != null
                && (notEmpty(props.getProperty(SHOP_URL))
                    || notEmpty(props.getProperty(CONSUMER_KEY)));
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /** Marker written with every save; without it the database rows are ignored. */
    public static final String IN_DB = "online.indb";

    /** Creates {@code duo_settings} if missing and reads its online.* rows. */
    private static Map<String, String> read(Connection c) throws SQLException {
        // Runs on every read. Any failure is taken to mean the table exists; if it really is
        // missing, the SELECT below throws instead.
        try (java.sql.Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE duo_settings ("
                    + "ID VARCHAR(100) NOT NULL, VAL VARCHAR(2000), PRIMARY KEY (ID))");
        } catch (SQLException e) {
            // already exists
        }
        Map<String, String> out = new HashMap<>();
        try (java.sql.Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT ID, VAL FROM duo_settings WHERE ID LIKE 'online.%'")) {
            while (rs.next()) {
                out.put(rs.getString(1), rs.getString(2));
            }
        }
        return out;
    }

    private static void write(Connection c, Map<String, String> values) throws SQLException {
        // Each key is an update, then an insert only when no row matched. This keeps the
        // statements portable across databases without a vendor upsert.
        for (Map.Entry<String, String> e : values.entrySet()) {
            int done;
            try (PreparedStatement st = c.prepareStatement(
                    "UPDATE duo_settings SET VAL = ? WHERE ID = ?")) {
                st.setString(1, e.getValue());
                st.setString(2, e.getKey());
                done = st.executeUpdate();
            }
            if (done == 0) {
                try (PreparedStatement st = c.prepareStatement(
                        "INSERT INTO duo_settings(ID, VAL) VALUES (?, ?)")) {
                    st.setString(1, e.getKey());
                    st.setString(2, e.getValue());
                    st.executeUpdate();
                }
            }
        }
    }

    /**
     * Reads the settings from this session's database. They are used only
     * when the marker is set; otherwise the properties file stays in charge.
     *
     * @return whether the database holds the settings
     */
    public static synchronized boolean attach(Session session) throws SQLException {
        // home is kept even when the database does not yet hold the settings, so a later adopt or
        // save has somewhere to write.
        home = session;
        Map<String, String> all = read(session.getConnection());
        // Without the marker the rows are ignored and the properties file stays in charge.
        stored = "1".equals(all.get(IN_DB)) ? all : null;
        return stored != null;
    }

    /** Back to the properties file. */
    public static synchronized void detach() {
        home = null;
        stored = null;
    }

    /**
     * Copies this machine's settings from the properties file into the
     * database and names this machine the host.
     */
    public static synchronized void adopt(com.brivaro.pos.forms.AppProperties props)
            throws SQLException {
        Map<String, String> values = new HashMap<>();
        // Only keys the file actually sets are copied. Absent ones stay absent in the database,
        // and their defaults apply.
        for (String key : KEYS) {
            String v = props.getProperty(key);
            if (v != null) {
                values.put(key, v);
            }
        }
        // Written even when empty, so after adopting the database always names a host.
        values.put(HOST, props.getHost() == null ? "" : props.getHost().trim());
        save(values);
    }

    /** Switches the channel off in the database. */
    public static synchronized void keepNone() throws SQLException {
        Map<String, String> values = new HashMap<>();
        // Only ENABLED is written. URL, keys and host stay in the database, and save sets the
        // marker, so the database takes charge even if it held nothing before.
        values.put(ENABLED, "false");
        save(values);
    }

    /** Writes values into the shop database and refreshes the local copy. */
    public static synchronized void save(Map<String, String> values) throws SQLException {
        Session session = home;
        if (session == null) {
            throw new SQLException("No database to keep the shop connection in");
        }
        Map<String, String> all = new HashMap<>(values);
        // Every save sets the marker, so the first save flips this till from the file to the
        // database.
        all.put(IN_DB, "1");
        write(session.getConnection(), all);
        // The whole table is read back rather than merged in, so values written by other tills
        // come along too.
        stored = read(session.getConnection());
    }

    /** Returns a short reason why the shop cannot be contacted, or empty when
     *  all three settings are filled. */
    public String problem() {
        // The first missing setting wins, in the order URL, key, secret.
        if (shopUrl.isEmpty())        return "URL";
        if (consumerKey.isEmpty())    return "Consumer key";
        if (consumerSecret.isEmpty()) return "Consumer secret";
        return "";
    }

    /**
     * Normalizes what a person typed into a base URL: trims blanks, strips
     * trailing slashes, upgrades {@code http://} to {@code https://} and
     * treats a bare host as https.
     */
    static String normalizeUrl(String address) {
        String url = address == null ? "" : address.trim();
        if (url.isEmpty()) {
            return "";
        }
        // Strips any number of trailing slashes, so "x//" and "x/" both become "x".
        url = url.replaceAll("/+$", "");
        if (url.matches("(?i)http://.*")) {
            url = "https://" + url.substring("http://".length());
        } else if (!url.matches("(?i)https://.*")) {
            url = "https://" + url;
        }
        return url;
    }

    /** Encrypts a secret for storage. */
    public static String encrypt(String plain) {
        // An empty secret stays empty with no prefix, and decrypt then returns "" for it as well.
        if (plain == null || plain.isEmpty()) {
            return "";
        }
        return "crypt:" + new AltEncrypter("online-cipher-key-placeholder").encrypt(plain);
    }

    /** Decrypts a stored secret; a value kept as plain text passes through
     *  unchanged. */
    public static String decrypt(String stored) {
        if (stored == null || stored.isEmpty()) {
            return "";
        }
        // A secret typed as plain text into the file still works; only values carrying the prefix
        // are decrypted.
        if (!stored.startsWith("crypt:")) {
            return stored;
        }
        return new AltEncrypter("online-cipher-key-placeholder").decrypt(stored.substring("crypt:".length()));
    }

    private static int number(String text, int fallback) {
        try {
            // " 7 " reads as 7. Null text throws NullPointerException, which is caught here like a
            // bad number, so the fallback applies.
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
