package com.brivaro.pos.ui;

import com.brivaro.pos.forms.AppView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/** Shop settings: a key/value store in the duo_settings table, cached after the first read. */
@Slf4j
public final class DuoSettings {

    private DuoSettings() {}

    public static final String SHOP_NAME = "shop.name";
    public static final String SHOP_PHONE = "shop.phone";
    public static final String SHOP_EMAIL = "shop.email";
    public static final String SHOP_ADDRESS = "shop.address";
    public static final String RECEIPT_FOOTER = "receipt.footer";
    /** Print the receipt automatically on payment. */
    public static final String PAY_PRINT = "pay.print";
    /** Auto-apply the customer's credit and redeem their points. */
    public static final String PAY_AUTOFILL = "pay.autofill";
    /** Payment method preselected on the quick-pay line. */
    public static final String PAY_DEFAULT = "pay.default";
    /** Show products that are sold out in the grid. */
    public static final String SHOW_ZERO = "catalog.showzero";
    /** Units left at or below which the grid marks a product as running low. */
    public static final String LOW_STOCK = "stock.low";
    /** Tax applied to new products by default. */
    public static final String DEFAULT_TAX = "product.tax";
    /** Award points automatically at payment. */
    public static final String POINTS_EARN = "points.earn";
    /** Redeem points at payment. */
    public static final String POINTS_PAY = "points.pay";
    /** Contact phone shown on the about page. */
    public static final String ABOUT_PHONE = "about.phone";
    /** Public website shown on the about page. */
    public static final String ABOUT_SITE = "about.site";
    /** What one loyalty point is worth in currency. */
    public static final String POINTS_VALUE = "points.value";
    /** Accept loyalty points toward gift vouchers. */
    public static final String POINTS_ON_VOUCHERS = "points.vouchers";
    /** Points the customer earns per whole currency unit they spend. */
    public static final String POINTS_RATE = "points.rate";

    /** The shop's identity: the settings page saves it in the config file, so it is read there. */
    private static final Set<String> IN_CONFIG = Set.of(SHOP_NAME, SHOP_PHONE, SHOP_EMAIL, SHOP_ADDRESS);

    /**
     * Stays null until the first read. A failed read leaves an empty map cached, so getters return
     * their defaults and the table is not read again this run; only save adds entries.
     */
    private static Map<String, String> cache;

    static void ensureTable(Connection c) {
        DuoSchema.tables(c, "CREATE TABLE duo_settings "
                + "(ID VARCHAR(100) NOT NULL, VAL VARCHAR(2000), PRIMARY KEY (ID))");
    }

    /**
     * Synchronized so that concurrent first calls load the table only once.
     */
    private static synchronized Map<String, String> all(AppView app) {
        if (cache == null) {
            cache = new HashMap<>();
            try {
                Connection c = DuoDb.connection(app);
                ensureTable(c);
                try (Statement st = c.createStatement();
                     ResultSet rs = st.executeQuery("SELECT ID, VAL FROM duo_settings")) {
                    while (rs.next()) cache.put(rs.getString(1), rs.getString(2));
                }
            } catch (SQLException e) {
                log.warn("Settings not read: {}", e.getMessage());
            }
        }
        return cache;
    }

    public static String get(AppView app, String key, String def) {
        String v = IN_CONFIG.contains(key) ? app.getProperties().getProperty(key) : all(app).get(key);
        return v == null ? def : v;
    }

    public static boolean flag(AppView app, String key, boolean def) {
        String v = all(app).get(key);
        // Only the exact lowercase string "true" counts as true. "TRUE" or "yes" read as false.
        return v == null ? def : "true".equals(v);
    }

    public static double number(AppView app, String key, double def) {
        try {
            String v = all(app).get(key);
            // A blank or unparsable value falls back to the default. For example, " 2.5 " gives
            // 2.5, while "abc" gives def.
            return v == null || v.trim().isEmpty() ? def : Double.parseDouble(v.trim());
        } catch (NumberFormatException e) { return def; }
    }

    /**
     * Each key is deleted and then inserted inside one transaction, so a failure rolls back every
     * key in the batch. A null value is stored as NULL and reads back as the default.
     */
    public static synchronized void save(AppView app, Map<String, String> values) throws SQLException {
        Connection c = DuoDb.connection(app);
        ensureTable(c);
        // The caller's auto-commit mode is restored in the finally block, whether the batch
        // commits or rolls back.
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(false);
        try (PreparedStatement del = c.prepareStatement("DELETE FROM duo_settings WHERE ID = ?");
             PreparedStatement ins = c.prepareStatement("INSERT INTO duo_settings (ID, VAL) VALUES (?, ?)")) {
            for (Map.Entry<String, String> e : values.entrySet()) {
                del.setString(1, e.getKey()); del.executeUpdate();
                ins.setString(1, e.getKey()); ins.setString(2, e.getValue()); ins.executeUpdate();
            }
            c.commit();
        } catch (SQLException e) { c.rollback(); throw e; } finally { c.setAutoCommit(auto); }
        // The cache is updated only after the commit, so a failed save leaves the cached values
        // unchanged.
        all(app).putAll(values);
    }
}
