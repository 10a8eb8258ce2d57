/*
 * Keeps the web shop's customers, per-customer prices, orders and settings in JDBC tables of its
 * own, and reads the POS customers, places, floors and shared tickets alongside them. Every method
 * is static and works on the caller's Connection; only savePrices runs its own transaction, and
 * the rest run under whatever commit mode the caller set. An incoming order goes through fromJson,
 * then insert reprices its lines from duo_ws_price before writing the header and lines. Later,
 * setStep, setHeld and setTold move the order along, while query rebuilds Order objects for load,
 * untold and since. Every write to NEWPASS here either goes through hash or sets it to NULL.
 */
package com.brivaro.pos.mobile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brivaro.pos.ui.DuoSchema;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The web-shop database layer. Everything the shop owns lives in its own
 * tables (duo_ws_*), created on first use, so nothing in the POS schema is
 * touched.
 */
public final class WsStore {
    // --- order status ----------------------------------------------------
    // received -> accepted -> ready -> out -> done. "rejected" is the owner
    // saying no with a reason.
    public static final String RECEIVED  = "received";
    public static final String ACCEPTED  = "accepted";
    public static final String READY     = "ready";
    public static final String OUT       = "out";
    public static final String DONE      = "done";
    public static final String REJECTED  = "rejected";
    /**
     * REJECTED and CANCELLED sit outside FLOW, so next() returns null for them, and open() treats
     * them, like DONE, as closed.
     */
    public static final String CANCELLED = "cancelled";

    /**
     * The array order drives next(), and waiting() counts orders at the first entry only; each
     * value is stored verbatim in STEP, VARCHAR(20).
     */
    public static final String[] FLOW = {RECEIVED, ACCEPTED, READY, OUT, DONE};

    // --- settings keys ---------------------------------------------------
    public static final String CATEGORIES = "ws.categories";
    /**
     * These keys are row IDs in duo_settings, ID VARCHAR(100), read back through setting() and,
     * for comma-separated values, list().
     */
    public static final String MIN_DAYS   = "ws.mindays";
    public static final String OFF_DAYS   = "ws.offdays";
    public static final String OFF_DATES  = "ws.offdates";
    public static final String CUTOFF     = "ws.cutoff";
    public static final String MIN_AMOUNT = "ws.minamount";
    public static final String NOTE       = "ws.note";
    public static final String WA         = "ws.wa";
    public static final String WA_OPEN    = "ws.waopen";
    public static final String MSG_LANG   = "ws.msglang";
    public static final String EMAIL      = "ws.email";

    /** The languages a customer message can be written in. */
    public static final String[] MSG_LANGS = {"es", "ko", "en", "zh", "pt"};

    /**
     * Message language: the chosen one, else the system language, else
     * Spanish - never a stray value.
     */
    public static String msgLang(String chosen) {
        // The chosen language is tried first, then the default locale's language. A null or
        // unsupported value is skipped because the list contains only the five codes; for example,
        // "fr" on a Korean system gives "ko", and "fr" on a French system falls through to "es".
        for (String want : new String[]{chosen, Locale.getDefault().getLanguage()}) {
            if (Arrays.asList(MSG_LANGS).contains(want)) return want;
        }
        return "es";
    }

    // ====================================================================
    // customers
    // ====================================================================
    public static final class Customer {
        /**
         * Mirrors one duo_ws_customer row; id is its primary key and is also matched against POS
         * customers.ID when customers() joins them.
         */
        public String id       = "";   // POS customer ID (required)
        public String login    = "";
        public String company  = "";
        public String contact  = "";
        public boolean active  = true;
        /**
         * Stays null until passwordSent records the time.
         */
        public LocalDateTime passwordSet;  // when the current password was set
        /**
         * After customers() loads a row, this holds the stored NEWPASS text, which is the hashed
         * form; saveCustomer hashes a plaintext value before it writes.
         */
        public String newPassword = "";    // staged password, cleared once sent
        // Joined in from the POS for display only:
        public String posName  = "";
        /**
         * Count of duo_ws_price rows for this customer, filled by the subquery in customers().
         */
        public int products;               // priced products

        /** Company if known, else the POS name, else the login. */
        public String shownName() {
            // Also the sort key in customers(), compared ignoring case.
            return !company.isEmpty() ? company
                 : !posName.isEmpty() ? posName : login;
        }

        /**
         * True when a password was sent before or one is staged; a new customer with empty
         * newPassword and no PWSET has none.
         */
        public boolean hasPassword() {
            return passwordSet != null || !newPassword.isEmpty();
        }
    }

    // ====================================================================
    // orders
    // ====================================================================
    public static final class Line {
        /**
         * Immutable; null product or name become "" so cut() and the price lookup in insert never
         * receive null.
         */
        public final String product;
        public final String name;
        public final double qty;
        public final double price;

        public Line(String product, String name, double qty, double price) {
            this.product = product == null ? "" : product;
            this.name    = name == null ? "" : name;
            this.qty     = qty;
            this.price   = price;
        }
    }

    public static final class Order {
        public String id       = "";
        public String no       = "";   // print-friendly number
        public String customer = "";
        public String login    = "";
        public String company  = "";
        public String contact  = "";
        public LocalDateTime created;
        public LocalDateTime received;
        public String delivery = "";   // yyyy-MM-dd, as the customer gave it
        public String memo     = "";
        /**
         * A fresh Order starts at RECEIVED, and insert writes whatever step the object holds
         * without checking it.
         */
        public String step     = RECEIVED;
        public String message  = "";
        public String held     = "";   // name of the order's holding place or table
        public boolean told    = false;
        /**
         * Final list; insert replaces its contents in place rather than swapping the list.
         */
        public final List<Line> lines = new ArrayList<Line>();

        public double total() {
            // Sums qty × price, then rounds half up to cents: 3 × 2.333 = 6.999, × 100 = 699.9,
            // rounds to 700, giving 7.0.
            double t = 0;
            for (Line l : lines) t += l.qty * l.price;
            return Math.round(t * 100.0) / 100.0;
        }

        public double count() {
            // Quantities add unrounded, so 0.5 and 1.25 give 1.75.
            double n = 0;
            for (Line l : lines) n += l.qty;
            return n;
        }

        public String who() {
            // Unlike Customer.shownName, the POS name plays no part here; company, then contact,
            // then login.
            return !company.isEmpty() ? company
                 : !contact.isEmpty() ? contact : login;
        }

        /** Delivery date, or null when it could not be read. */
        public LocalDate deliveryDay() {
            try {
                // LocalDate.parse accepts only ISO yyyy-MM-dd, so empty or other text throws
                // DateTimeParseException, a RuntimeException, and yields null.
                return LocalDate.parse(delivery);
            } catch (RuntimeException e) {
                return null;
            }
        }

        public boolean open() {
            // Any step other than the three closed ones counts as open, including a string no
            // constant matches.
            return !DONE.equals(step) && !REJECTED.equals(step) && !CANCELLED.equals(step);
        }
    }

    // ====================================================================
    // password hashing
    //
    // Portal passwords are stored as PBKDF2-HMAC-SHA256 with a per-password
    // salt, so the database never holds anything that logs in.
    //
    // Stored as:  pbkdf2$<iterations>$<salt, base64url>$<hash, base64url>
    // ====================================================================
    private static final String HASHED = "pbkdf2$";
    /**
     * isHash accepts only a 5- or 6-digit round count, so this must stay between 10000 and 999999
     * or stored hashes would no longer be recognised and hash() would hash them again.
     */
    private static final int ROUNDS = 120000;

    /**
     * Hash a password for storage. Already-hashed values pass through, so it
     * is safe to call on whatever came out of the database.
     */
    public static String hash(String password) {
        // Null returns "", while empty and hash-shaped values return unchanged, so an empty
        // password is never turned into a hash.
        if (password == null || password.isEmpty() || isHash(password)) return password == null ? "" : password;
        try {
            // A fresh 16-byte salt per call means hashing the same password twice gives two
            // different strings, so no stored value can be found again by re-hashing.
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            // A key length of 256 bits gives a 32-byte result.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ROUNDS, 256);
            byte[] sum = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
            // Without padding, 16 salt bytes encode to 22 characters and 32 hash bytes to 43, as
            // isHash expects; the whole string is 7 + 6 + 1 + 22 + 1 + 43 = 80 characters, within
            // NEWPASS VARCHAR(100).
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            return HASHED + ROUNDS + "$" + b64.encodeToString(salt) + "$" + b64.encodeToString(sum);
        } catch (GeneralSecurityException e) {
            // The checked exception is wrapped unchecked, so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /** A stored password is a hash rather than plaintext. */
    static boolean isHash(String s) {
        // Checks the shape only: prefix, round count, then 22- and 43-character base64url parts.
        return s != null && s.matches("pbkdf2\\$\\d{5,6}\\$[A-Za-z0-9_-]{22}\\$[A-Za-z0-9_-]{43}");
    }

    /** Hash staged passwords that are still stored as plaintext. */
    static void hashOld(Connection c) throws SQLException {
        // Rows are collected first so the result set is closed before setNewPassword issues
        // updates on the same connection.
        Map<String, String> plain = new LinkedHashMap<String, String>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(
                "SELECT CUSTOMER, NEWPASS FROM duo_ws_customer WHERE NEWPASS IS NOT NULL")) {
            while (rs.next()) {
                // Empty and already-hashed values are skipped, so running this again changes
                // nothing.
                if (!nz(rs.getString(2)).isEmpty() && !isHash(rs.getString(2)))
                    plain.put(rs.getString(1), rs.getString(2));
            }
        }
        // setNewPassword hashes each plaintext value on its way back into NEWPASS.
        for (Map.Entry<String, String> e : plain.entrySet())
            setNewPassword(c, e.getKey(), e.getValue());
    }

    // ====================================================================
    // schema
    // ====================================================================
    public static void ensureTables(Connection c) {
        // Column widths match the limits used elsewhere: cleanLogin's 40, cut() at 20, 120, 255,
        // 300 and 600, and DELIVERY's 10 for yyyy-MM-dd.
        final String[] create = {
            "CREATE TABLE duo_settings (ID VARCHAR(100) NOT NULL, VAL VARCHAR(2000), PRIMARY KEY (ID))",
            "CREATE TABLE duo_ws_customer (CUSTOMER VARCHAR(255) NOT NULL, LOGIN VARCHAR(40), COMPANY VARCHAR(120), CONTACT VARCHAR(120), ACTIVE SMALLINT, PWSET TIMESTAMP, NEWPASS VARCHAR(100), PRIMARY KEY (CUSTOMER))",
            // Own prices per customer and product.
            "CREATE TABLE duo_ws_price (CUSTOMER VARCHAR(255) NOT NULL, PRODUCT VARCHAR(255) NOT NULL, PRICE DOUBLE PRECISION, PRIMARY KEY (CUSTOMER, PRODUCT))",
            "CREATE TABLE duo_ws_orders (ID VARCHAR(64) NOT NULL, ORDERNO VARCHAR(20), CUSTOMER VARCHAR(255), LOGIN VARCHAR(40), COMPANY VARCHAR(120), CONTACT VARCHAR(120), CREATED TIMESTAMP, RECEIVED TIMESTAMP, DELIVERY VARCHAR(10), MEMO VARCHAR(600), STEP VARCHAR(20), MESSAGE VARCHAR(300), HELD VARCHAR(255), TOLD SMALLINT, PRIMARY KEY (ID))",
            "CREATE TABLE duo_ws_order_lines (ORDERID VARCHAR(64) NOT NULL, LINE INTEGER NOT NULL, PRODUCT VARCHAR(255), NAME VARCHAR(255), QTY DOUBLE PRECISION, PRICE DOUBLE PRECISION, PRIMARY KEY (ORDERID, LINE))",
        };
        // What happens to tables that already exist is decided inside DuoSchema.tables.
        DuoSchema.tables(c, create);
    }

    // ====================================================================
    // settings
    // ====================================================================
    public static String setting(Connection c, String key, String def) {
        // Only a null from MobileCatalog.setting falls back to def; a stored "" comes back as "".
        String v = MobileCatalog.setting(c, key);
        return v == null ? def : v;
    }

    public static void saveSettings(Connection c, Map<String, String> values) throws SQLException {
        // Called first so duo_settings exists before the delete and insert below.
        ensureTables(c);
        // Each key is deleted then inserted, replacing any old value without an upsert; there is
        // no transaction here, so a failure part-way leaves the earlier keys saved.
        try (PreparedStatement del = c.prepareStatement("DELETE FROM duo_settings WHERE ID = ?");
             PreparedStatement ins = c.prepareStatement(
                "INSERT INTO duo_settings (ID, VAL) VALUES (?, ?)")) {
            for (Map.Entry<String, String> e : values.entrySet()) {
                del.setString(1, e.getKey());
                del.executeUpdate();
                ins.setString(1, e.getKey());
                // A null value is stored as "", so setting() will return "" for that key rather
                // than its default.
                ins.setString(2, e.getValue() == null ? "" : e.getValue());
                ins.executeUpdate();
            }
        }
    }

    public static Set<String> list(Connection c, String key) {
        Set<String> out = new LinkedHashSet<String>();
        // Splits on commas, trims, drops empties and collapses duplicates in first-seen order:
        // "Sat, Sun,,Sat" gives {Sat, Sun}; a missing key gives an empty set.
        for (String s : setting(c, key, "").split(",")) {
            if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }

    // ====================================================================
    // customers
    // ====================================================================
    public static List<Customer> customers(Connection c) throws SQLException {
        List<Customer> out = new ArrayList<Customer>();
        // The LEFT JOIN keeps web customers with no POS row, whose posName then reads "", and the
        // subquery supplies the price count.
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(
                "SELECT w.CUSTOMER, w.LOGIN, w.COMPANY, w.CONTACT, w.ACTIVE, w.PWSET, w.NEWPASS, cu.NAME, "
                + "(SELECT COUNT(*) FROM duo_ws_price p WHERE p.CUSTOMER = w.CUSTOMER) "
                + "FROM duo_ws_customer w LEFT JOIN customers cu ON cu.ID = w.CUSTOMER")) {
            while (rs.next()) {
                Customer u = new Customer();
                u.id          = rs.getString(1);
                u.login       = nz(rs.getString(2));
                u.company     = nz(rs.getString(3));
                u.contact     = nz(rs.getString(4));
                // getInt reads a NULL ACTIVE as 0, so such a customer loads as inactive.
                u.active      = rs.getInt(5) != 0;
                u.passwordSet = rs.getTimestamp(6) == null ? null : rs.getTimestamp(6).toLocalDateTime();
                u.newPassword = nz(rs.getString(7));
                u.posName     = nz(rs.getString(8));
                u.products    = rs.getInt(9);
                out.add(u);
            }
        }
        out.sort((a, b) -> a.shownName().compareToIgnoreCase(b.shownName()));
        return out;
    }

    public static Customer customer(Connection c, String id) throws SQLException {
        // Loads and sorts every customer, then scans; returns null when no id matches, including
        // for a null id.
        for (Customer u : customers(c)) if (u.id.equals(id)) return u;
        return null;
    }

    public static String cleanLogin(String login) {
        // Trims and lowercases with Locale.ROOT, then requires 3 to 40 characters from a-z, 0-9,
        // '.', '_', '@' and '-': " Shop.01 " gives "shop.01", while "ab" or "a b c" gives "".
        String l = login == null ? "" : login.trim().toLowerCase(Locale.ROOT);
        return l.matches("[a-z0-9._@-]{3,40}") ? l : "";
    }

    /** Another customer already holding this login, or null. */
    public static String loginOwner(Connection c, String login, String except) throws SQLException {
        // Stored logins are lowercased and compared with the cleaned input; except lets the
        // customer being edited keep its own login, and the first other holder found is returned.
        try (PreparedStatement st = c.prepareStatement(
                "SELECT CUSTOMER FROM duo_ws_customer WHERE LOWER(LOGIN) = ?")) {
            st.setString(1, cleanLogin(login));
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    if (!rs.getString(1).equals(except)) return rs.getString(1);
                }
            }
        }
        return null;
    }

    public static void saveCustomer(Connection c, Customer u) throws SQLException {
        boolean exists;
        // The existence check decides between the insert and the update below.
        try (PreparedStatement st = c.prepareStatement("SELECT 1 FROM duo_ws_customer WHERE CUSTOMER = ?")) {
            st.setString(1, u.id);
            try (ResultSet rs = st.executeQuery()) { exists = rs.next(); }
        }
        if (!exists) {
            try (PreparedStatement st = c.prepareStatement(
                    "INSERT INTO duo_ws_customer (CUSTOMER, LOGIN, COMPANY, CONTACT, ACTIVE, PWSET, NEWPASS) VALUES (?, ?, ?, ?, ?, NULL, ?)")) {
                st.setString(1, u.id);
                // An invalid login is cleaned to "", and that is what gets stored.
                st.setString(2, cleanLogin(u.login));
                st.setString(3, cut(u.company, 120));
                st.setString(4, cut(u.contact, 120));
                st.setInt(5, u.active ? 1 : 0);
                // hash leaves an empty newPassword as "", so a customer created without a password
                // gets NEWPASS "" rather than NULL.
                st.setString(6, hash(u.newPassword));
                st.executeUpdate();
            }
            return;
        }
        try (PreparedStatement st = c.prepareStatement(
                "UPDATE duo_ws_customer SET LOGIN = ?, COMPANY = ?, CONTACT = ?, ACTIVE = ? WHERE CUSTOMER = ?")) {
            st.setString(1, cleanLogin(u.login));
            st.setString(2, cut(u.company, 120));
            st.setString(3, cut(u.contact, 120));
            st.setInt(4, u.active ? 1 : 0);
            st.setString(5, u.id);
            st.executeUpdate();
        }
        // Only touch the password when a fresh one was entered; an empty field
        // keeps the current one.
        if (!u.newPassword.isEmpty()) setNewPassword(c, u.id, u.newPassword);
    }

    /** Stage a password for the customer, stored hashed. */
    public static void setNewPassword(Connection c, String customer, String password) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "UPDATE duo_ws_customer SET NEWPASS = ? WHERE CUSTOMER = ?")) {
            // hash passes already-hashed values through, which lets hashOld and repeated saves
            // call this with values read from the table.
            st.setString(1, hash(password));
            st.setString(2, customer);
            st.executeUpdate();
        }
    }

    /** Clear the staged password once it has been sent and record when it was set. */
    public static void passwordSent(Connection c, String customer, String password) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "UPDATE duo_ws_customer SET NEWPASS = NULL, PWSET = ? WHERE CUSTOMER = ? AND NEWPASS = ?")) {
            st.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
            st.setString(2, customer);
            st.setString(3, password);
            st.executeUpdate();
        }
    }

    public static void removeCustomer(Connection c, String customer) throws SQLException {
        // Price rows are removed before the customer row; orders stay untouched.
        for (String sql : new String[]{
                "DELETE FROM duo_ws_price WHERE CUSTOMER = ?",
                "DELETE FROM duo_ws_customer WHERE CUSTOMER = ?"}) {
            try (PreparedStatement st = c.prepareStatement(sql)) {
                st.setString(1, customer);
                st.executeUpdate();
            }
        }
    }

    // ====================================================================
    // customer prices
    // ====================================================================
    public static Map<String, Double> prices(Connection c, String customer) throws SQLException {
        Map<String, Double> out = new LinkedHashMap<String, Double>();
        try (PreparedStatement st = c.prepareStatement(
                "SELECT PRODUCT, PRICE FROM duo_ws_price WHERE CUSTOMER = ?")) {
            st.setString(1, customer);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) out.put(rs.getString(1), rs.getDouble(2));
            }
        }
        return out;
    }

    /** Replace the whole price list: only the products carrying a price are stored. */
    public static void savePrices(Connection c, String customer, Map<String, Double> prices) throws SQLException {
        // The caller's auto-commit mode is saved so the finally block can restore it.
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            // Deleting all rows first makes the map the complete new list; an empty map clears
            // every price.
            try (PreparedStatement st = c.prepareStatement("DELETE FROM duo_ws_price WHERE CUSTOMER = ?")) {
                st.setString(1, customer);
                st.executeUpdate();
            }
            try (PreparedStatement st = c.prepareStatement(
                    "INSERT INTO duo_ws_price (CUSTOMER, PRODUCT, PRICE) VALUES (?, ?, ?)")) {
                for (Map.Entry<String, Double> e : prices.entrySet()) {
                    // Null or negative means no own price and is skipped; zero is stored as a real
                    // price.
                    if (e.getValue() == null || e.getValue() < 0) continue;
                    st.setString(1, customer);
                    st.setString(2, e.getKey());
                    // Rounded to cents, so 1.239 becomes 1.24.
                    st.setDouble(3, Math.round(e.getValue() * 100.0) / 100.0);
                    st.executeUpdate();
                }
            }
            c.commit();
        } catch (SQLException e) {
            // Rollback restores the old price list before the exception is rethrown.
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(auto);
        }
    }

    // ====================================================================
    // orders
    // ====================================================================

    /**
     * Build an order from what the portal sent. The prices sent here are
     * replaced by the customer's price list when the order is inserted.
     */
    public static Order fromJson(JsonObject o) {
        Order r = new Order();
        r.id       = text(o, "id");
        r.no       = text(o, "no");
        r.customer = text(o, "cid");
        r.login    = text(o, "login");
        r.company  = text(o, "company");
        r.contact  = text(o, "name");
        r.delivery = text(o, "date");
        r.memo     = text(o, "memo");
        // createdEpoch is in seconds. A missing field, JSON null, 0 or a negative value falls back
        // to now; otherwise it is converted in the system time zone.
        long created = o.has("createdEpoch") && !o.get("createdEpoch").isJsonNull()
                ? o.get("createdEpoch").getAsLong() : 0;
        r.created  = created > 0 ? LocalDateTime.ofInstant(
                Instant.ofEpochSecond(created), ZoneId.systemDefault())
                : LocalDateTime.now();
        // Received is always stamped now, whatever the portal sent.
        r.received = LocalDateTime.now();

        if (o.has("lines") && o.get("lines").isJsonArray()) {
            JsonArray lines = o.getAsJsonArray("lines");
            for (JsonElement e : lines) {
                // Entries that are not objects are skipped, and a missing qty or price reads as 0.
                if (!e.isJsonObject()) continue;
                JsonObject l = e.getAsJsonObject();
                r.lines.add(new Line(
                        text(l, "pid"),
                        text(l, "name"),
                        l.has("qty") ? l.get("qty").getAsDouble() : 0,
                        l.has("price") ? l.get("price").getAsDouble() : 0));
            }
        }
        return r;
    }

    public static boolean exists(Connection c, String id) throws SQLException {
        try (PreparedStatement st = c.prepareStatement("SELECT 1 FROM duo_ws_orders WHERE ID = ?")) {
            st.setString(1, id);
            try (ResultSet rs = st.executeQuery()) { return rs.next(); }
        }
    }

    public static void insert(Connection c, Order o) throws SQLException {
        // Reprice server-side; lines without an own price keep the one sent.
        Map<String, Double> prices = prices(c, o.customer);
        List<Line> fixed = new ArrayList<Line>();
        for (Line l : o.lines) {
            Double p = prices.get(l.product);
            // With a price list {A: 2.5}, a line for A sent at 3.0 is stored at 2.5, while a line
            // for B, not on the list, keeps 3.0.
            fixed.add(new Line(l.product, l.name, l.qty, p != null ? p : l.price));
        }
        // Replacing in place means the caller's Order carries the stored prices, so total() after
        // insert matches the database.
        o.lines.clear();
        o.lines.addAll(fixed);

        // The header is written before the lines, with TOLD fixed at 0; nothing here wraps the two
        // in a transaction.
        try (PreparedStatement st = c.prepareStatement(
                "INSERT INTO duo_ws_orders (ID, ORDERNO, CUSTOMER, LOGIN, COMPANY, CONTACT, CREATED, RECEIVED, DELIVERY, MEMO, STEP, MESSAGE, HELD, TOLD) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)")) {
            st.setString(1, o.id);
            st.setString(2, cut(o.no, 20));
            st.setString(3, cut(o.customer, 255));
            st.setString(4, cut(o.login, 40));
            st.setString(5, cut(o.company, 120));
            st.setString(6, cut(o.contact, 120));
            st.setTimestamp(7, Timestamp.valueOf(o.created == null ? LocalDateTime.now() : o.created));
            st.setTimestamp(8, Timestamp.valueOf(o.received == null ? LocalDateTime.now() : o.received));
            st.setString(9, cut(o.delivery, 10));
            st.setString(10, cut(o.memo, 600));
            // step is not cut; every constant fits STEP VARCHAR(20).
            st.setString(11, o.step);
            st.setString(12, cut(o.message, 300));
            st.setString(13, cut(o.held, 255));
            st.executeUpdate();
        }
        try (PreparedStatement st = c.prepareStatement(
                "INSERT INTO duo_ws_order_lines (ORDERID, LINE, PRODUCT, NAME, QTY, PRICE) VALUES (?, ?, ?, ?, ?, ?)")) {
            // LINE numbers run from 0 in list order, and query reads them back ORDER BY LINE, so
            // line order survives the round trip.
            int n = 0;
            for (Line l : o.lines) {
                st.setString(1, o.id);
                st.setInt(2, n++);
                st.setString(3, cut(l.product, 255));
                st.setString(4, cut(l.name, 255));
                st.setDouble(5, l.qty);
                st.setDouble(6, l.price);
                st.executeUpdate();
            }
        }
    }

    public static void setStep(Connection c, String id, String step, String message) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "UPDATE duo_ws_orders SET STEP = ?, MESSAGE = ?, TOLD = 0 WHERE ID = ?")) {
            st.setString(1, step);
            st.setString(2, cut(message, 300));
            st.setString(3, id);
            st.executeUpdate();
        }
    }

    public static void setHeld(Connection c, String id, String held) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "UPDATE duo_ws_orders SET HELD = ? WHERE ID = ?")) {
            st.setString(1, cut(held, 255));
            st.setString(2, id);
            st.executeUpdate();
        }
    }

    /**
     * Mark the order "told" only if it still stands at the step the caller
     * saw. Changing the status clears the flag, so a later status change is
     * not marked told by mistake.
     */
    static void setTold(Connection c, Order o) throws SQLException {
        // When STEP no longer equals o.step, no row changes and the order stays in untold() for
        // its new step.
        try (PreparedStatement st = c.prepareStatement(
                "UPDATE duo_ws_orders SET TOLD = 1 WHERE ID = ? AND STEP = ?")) {
            st.setString(1, o.id);
            st.setString(2, o.step);
            st.executeUpdate();
        }
    }

    /** How many orders are waiting on the owner. */
    static int waiting(Connection c) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "SELECT COUNT(*) FROM duo_ws_orders WHERE STEP = ?")) {
            st.setString(1, RECEIVED);
            // Counts orders at RECEIVED only; 0 when the count row is missing.
            try (ResultSet rs = st.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
        }
    }

    /**
     * Tables without a shared ticket, as {id, name, floor} rows read from
     * the places table.
     */
    public static List<String[]> freeTables(Connection c) throws SQLException {
        List<String[]> out = new ArrayList<String[]>();
        // NOT EXISTS drops places whose ID has a sharedtickets row. The LEFT JOIN keeps places
        // without a floor, and nz turns a missing name or floor into "", which sorts first.
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(
                 "SELECT p.ID, p.NAME, f.NAME FROM places p "
                 + "LEFT JOIN floors f ON f.ID = p.FLOOR "
                 + "WHERE NOT EXISTS (SELECT 1 FROM sharedtickets s WHERE s.ID = p.ID)")) {
            while (rs.next()) out.add(new String[]{rs.getString(1), nz(rs.getString(2)), nz(rs.getString(3))});
        }
        // By floor, then by table name in natural order.
        out.sort((a, b) -> a[2].equals(b[2])
                ? MobileCatalog.naturalCompare(a[1], b[1]) : a[2].compareTo(b[2]));
        return out;
    }

    public static void setTold(Connection c, String id) throws SQLException {
        // Unlike the Order overload, this marks the order told whatever its current step.
        try (PreparedStatement st = c.prepareStatement(
                "UPDATE duo_ws_orders SET TOLD = 1 WHERE ID = ?")) {
            st.setString(1, id);
            st.executeUpdate();
        }
    }

    public static void delete(Connection c, String id) throws SQLException {
        // Lines are deleted before the header row.
        for (String sql : new String[]{
                "DELETE FROM duo_ws_order_lines WHERE ORDERID = ?",
                "DELETE FROM duo_ws_orders WHERE ID = ?"}) {
            try (PreparedStatement st = c.prepareStatement(sql)) {
                st.setString(1, id);
                st.executeUpdate();
            }
        }
    }

    public static Order load(Connection c, String id) throws SQLException {
        // Returns null when no order has this ID.
        List<Order> l = query(c, "WHERE ID = ?", id);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Orders not yet marked told, oldest first. */
    public static List<Order> untold(Connection c) throws SQLException {
        // Lists every order with TOLD 0, oldest RECEIVED first.
        return query(c, "WHERE TOLD = 0 ORDER BY RECEIVED");
    }

    /** Orders received since the given moment, newest first; all of them when it is null. */
    public static List<Order> since(Connection c, LocalDateTime from) throws SQLException {
        // The bound is inclusive: an order received exactly at from is included.
        return from == null ? query(c, "ORDER BY RECEIVED DESC")
                : query(c, "WHERE RECEIVED >= ? ORDER BY RECEIVED DESC", Timestamp.valueOf(from));
    }

    private static List<Order> query(Connection c, String where, Object... params) throws SQLException {
        List<Order> out = new ArrayList<Order>();
        // where is appended as literal SQL, so only fixed fragments belong in it; values go
        // through params, bound in order with setObject.
        try (PreparedStatement st = c.prepareStatement(
                "SELECT ID, ORDERNO, CUSTOMER, LOGIN, COMPANY, CONTACT, CREATED, RECEIVED, DELIVERY, "
                + "MEMO, STEP, MESSAGE, HELD, TOLD FROM duo_ws_orders " + where)) {
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Order o = new Order();
                    o.id       = rs.getString(1);
                    o.no       = nz(rs.getString(2));
                    o.customer = nz(rs.getString(3));
                    o.login    = nz(rs.getString(4));
                    o.company  = nz(rs.getString(5));
                    o.contact  = nz(rs.getString(6));
                    o.created  = rs.getTimestamp(7) == null ? null : rs.getTimestamp(7).toLocalDateTime();
                    o.received = rs.getTimestamp(8) == null ? null : rs.getTimestamp(8).toLocalDateTime();
                    o.delivery = nz(rs.getString(9));
                    o.memo     = nz(rs.getString(10));
                    o.step     = nz(rs.getString(11));
                    o.message  = nz(rs.getString(12));
                    o.held     = nz(rs.getString(13));
                    o.told     = rs.getInt(14) != 0;
                    out.add(o);
                }
            }
        }
        // One prepared statement is reused for every order, so N orders cost N extra queries.
        try (PreparedStatement st = c.prepareStatement(
                "SELECT PRODUCT, NAME, QTY, PRICE FROM duo_ws_order_lines WHERE ORDERID = ? ORDER BY LINE")) {
            for (Order o : out) {
                st.setString(1, o.id);
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next())
                        o.lines.add(new Line(rs.getString(1), rs.getString(2), rs.getDouble(3), rs.getDouble(4)));
                }
            }
        }
        return out;
    }

    /** The next status in the sequence, or null from a terminal one. */
    public static String next(String step) {
        // The loop stops before the last entry: next("ready") gives "out", while next("done"),
        // next("rejected") and any unknown step give null.
        for (int i = 0; i + 1 < FLOW.length; i++) if (FLOW[i].equals(step)) return FLOW[i + 1];
        return null;
    }

    // --- tiny helpers -----------------------------------------------------

    static String text(JsonObject o, String key) {
        // A missing key or JSON null gives ""; a number primitive comes back as its text, so 42
        // gives "42".
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static String nz(String s) { return s == null ? "" : s; }

    static String cut(String s, int max) {
        // Truncates by characters: cut("abcdef", 4) gives "abcd", and null gives "".
        String v = s == null ? "" : s;
        return v.length() > max ? v.substring(0, max) : v;
    }

    /**
     * The private constructor keeps the class static-only.
     */
    private WsStore() { }
}
