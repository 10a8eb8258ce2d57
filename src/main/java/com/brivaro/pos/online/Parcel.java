package com.brivaro.pos.online;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Parcel info of an order (carrier, tracking number, recipient), kept in its own table.
 * The tracking link is built by substituting <code>{n}</code> in a per-carrier url pattern
 * (<code>parcel.link.&lt;carrier&gt;</code>); if none is given, the public carrier's
 * website is used.
 */
public final class Parcel {

    private Parcel() {}

    public static final String ANDREANI = "andreani";
    public static final String OCA = "oca";
    public static final String CORREO = "correo";
    public static final String VIACARGO = "viacargo";
    public static final String OWN = "own";
    /** All carriers, in display order. */
    public static final String[] CARRIERS = {ANDREANI, OCA, CORREO, VIACARGO, OWN};

    /** Prefix that marks an <code>app</code> value as "parcel with this carrier" ("p:&lt;carrier&gt;"). */
    public static final String APP_PREFIX = "p:";
    /** Prefix for the link setting, one per carrier: <code>parcel.link.&lt;carrier&gt;</code> (pattern with {n}). */
    public static final String LINK_KEY = "parcel.link.";

    private static final Map<String, String> NAMES = Map.of(
            ANDREANI, "Andreani",
            OCA, "OCA",
            CORREO, "Correo Argentino",
            VIACARGO, "V\u00eda Cargo");

    /** Public carrier home pages — fallback if the link pattern is empty. */
    public static final Map<String, String> HOME = Map.of(
            ANDREANI, "https://www.andreani.com/",
            OCA, "https://www.oca.com.ar/",
            CORREO, "https://www.correoargentino.com.ar/",
            VIACARGO, "https://www.viacargo.com.ar/");

    /** Parcel info attached to an order. */
    public static final class Info {
        public String carrier = ANDREANI;
        public String tracking = "";
        public String email = "";
        public String city = "";
        public String province = "";
        public String postal = "";
        public String weight = "";
        public int boxes = 1;
    }

    /** Does this <code>app</code> value mean "parcel" (example: "p:andreani")? */
    public static boolean isParcel(String app) {
        return app != null && app.startsWith(APP_PREFIX);
    }

    /** Carrier of an <code>app</code> value ("p:oca" → "oca"); "" if it's not a parcel. */
    public static String carrierOf(String app) {
        return isParcel(app) ? app.substring(APP_PREFIX.length()) : "";
    }

    /** Carrier's display name; "" for own courier or unknown carrier. */
    public static String name(String carrier) {
        return NAMES.getOrDefault(carrier, "");
    }

    /**
     * Carrier tracking link: the given <code>pattern</code> with <code>{n}</code>
     * replaced by the tracking number (URL-encoded). Without a pattern, uses
     * the public carrier's website.
     * Empty string for own courier or unknown carrier.
     */
    public static String link(String carrier, String tracking, String pattern) {
        // NAMES has no entry for OWN, so the own courier and any unknown carrier both get "", and
        // HOME.get below never returns null.
        if (OWN.equals(carrier) || !NAMES.containsKey(carrier)) {
            return "";
        }
        // A blank pattern falls back to the carrier home page, which has no {n} and is returned
        // unchanged.
        String pat = (pattern == null || pattern.trim().isEmpty()) ? HOME.get(carrier) : pattern.trim();
        String n = tracking == null ? "" : tracking.trim();
        if (pat.contains("{n}")) {
            // A pattern with {n} but no tracking number gives the home page, not a link with an
            // empty number.
            return n.isEmpty() ? HOME.get(carrier)
                    : pat.replace("{n}", URLEncoder.encode(n, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return pat;
    }

    /** Create the sidecar table if it doesn't exist. Harmless if it already exists. */
    public static void ensureTable(Connection c) {
        try (Statement st = c.createStatement()) {
            // There is no IF NOT EXISTS, so every call after the first fails here. Any
            // SQLException is swallowed, not only "table exists".
            st.executeUpdate("CREATE TABLE duo_parcels (ID VARCHAR(100) NOT NULL, CARRIER VARCHAR(40), "
                    + "TRACKING VARCHAR(100), EMAIL VARCHAR(200), CITY VARCHAR(200), PROVINCE VARCHAR(200), "
                    + "POSTAL VARCHAR(40), WEIGHT VARCHAR(40), BOXES INTEGER, PRIMARY KEY (ID))");
        } catch (SQLException e) {
            // most likely already exists
        }
    }

    /**
     * Replaces the row by delete then insert, so one ID has at most one row. If the insert fails
     * after the delete, the old row is gone unless the caller wraps both in one transaction.
     */
    public static void save(Connection c, String id, Info p) throws SQLException {
        ensureTable(c);
        try (PreparedStatement del = c.prepareStatement("DELETE FROM duo_parcels WHERE ID = ?");
             PreparedStatement ins = c.prepareStatement(
                     "INSERT INTO duo_parcels (ID, CARRIER, TRACKING, EMAIL, CITY, PROVINCE, POSTAL, WEIGHT, BOXES) "
                             + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            del.setString(1, id);
            del.executeUpdate();
            ins.setString(1, id);
            // Widths match the columns in ensureTable, so a long value is truncated instead of
            // failing the insert; null is stored as "".
            ins.setString(2, cut(p.carrier, 40));
            ins.setString(3, cut(p.tracking, 100));
            ins.setString(4, cut(p.email, 200));
            ins.setString(5, cut(p.city, 200));
            ins.setString(6, cut(p.province, 200));
            ins.setString(7, cut(p.postal, 40));
            ins.setString(8, cut(p.weight, 40));
            // Zero or negative box counts are stored as 1.
            ins.setInt(9, Math.max(1, p.boxes));
            ins.executeUpdate();
        }
    }

    /** Load the parcel info, or <code>null</code> if the order isn't a parcel. */
    public static Info load(Connection c, String id) throws SQLException {
        ensureTable(c);
        try (PreparedStatement st = c.prepareStatement(
                "SELECT CARRIER, TRACKING, EMAIL, CITY, PROVINCE, POSTAL, WEIGHT, BOXES "
                        + "FROM duo_parcels WHERE ID = ?")) {
            st.setString(1, id);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                Info p = new Info();
                p.carrier = nz(rs.getString(1));
                p.tracking = nz(rs.getString(2));
                p.email = nz(rs.getString(3));
                p.city = nz(rs.getString(4));
                p.province = nz(rs.getString(5));
                p.postal = nz(rs.getString(6));
                p.weight = nz(rs.getString(7));
                // getInt gives 0 for SQL NULL, which becomes 1 here, as in save.
                p.boxes = Math.max(1, rs.getInt(8));
                return p;
            }
        }
    }

    /** Substitute every <code>{key}</code> by its value in the template. */
    public static String fill(String pattern, Map<String, String> values) {
        // Keys are replaced in map iteration order, so a value holding another "{key}" may or may
        // not be replaced too. A null value becomes "". Example: "{n} to {city}" with n=123,
        // city=Rosario gives "123 to Rosario".
        String out = pattern == null ? "" : pattern;
        for (Map.Entry<String, String> e : values.entrySet()) {
            out = out.replace("{" + e.getKey() + "}", e.getValue() == null ? "" : e.getValue());
        }
        return out;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String cut(String s, int max) {
        return s == null ? "" : (s.length() > max ? s.substring(0, max) : s);
    }
}
