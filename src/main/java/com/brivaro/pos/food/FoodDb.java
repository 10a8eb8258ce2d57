package com.brivaro.pos.food;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * All Food data access in <b>one place</b>: the tables, their DDL and SQL.
 *
 * <p>The two tables are created on first use:<br>
 * {@code foodorders} — one row per food order, with a text status.<br>
 * {@code foodbatch} — one row per stock delivery: product, expiry, units and storage.
 */
public final class FoodDb {

    private FoodDb() {
    }

    // ---------------------------------------------------------------- order status and type

    public static final String ORDERS = "foodorders";
    public static final String BATCHES = "foodbatch";

    /** How the order reaches the customer. */
    public static final String DINEIN = "dinein";
    public static final String TAKEAWAY = "takeaway";
    public static final String DELIVERY = "delivery";

    /** Status names. */
    public static final String RECEIVED = "received";
    public static final String COOKING = "cooking";
    public static final String DONE = "done";
    public static final String DELIVERING = "delivering";
    public static final String DELIVERED = "delivered";

    /** Dine-in / takeaway step through three steps; only a delivery has all five. */
    public static String[] steps(String type) {
        // Any type other than DELIVERY, including null or an unknown value, gets the three-step
        // list.
        return DELIVERY.equals(type)
                ? new String[] { RECEIVED, COOKING, DONE, DELIVERING, DELIVERED }
                : new String[] { RECEIVED, COOKING, DONE };
    }

    /** The status an order moves to on the next tick, or {@code null} when it is finished. */
    public static String next(String type, String status) {
        String[] steps = steps(type);
        // The loop stops one short of the end, so the last step has no successor. A status outside
        // this type's list also yields null; for example, a dine-in order at "delivering" gives
        // null.
        for (int i = 0; i < steps.length - 1; i++) {
            if (steps[i].equals(status)) {
                return steps[i + 1];
            }
        }
        return null;
    }

    /** True once the order is in its final state. */
    public static boolean finished(String type, String status) {
        String[] steps = steps(type);
        // A null status is never finished. So is a status from the other list: a dine-in order at
        // "delivered" is not finished.
        return steps[steps.length - 1].equals(status);
    }

    /** Coerces an order type to a known one. */
    public static String type(String value) {
        // Null, empty and unknown values all become DINEIN.
        if (TAKEAWAY.equals(value) || DELIVERY.equals(value)) {
            return value;
        }
        return DINEIN;
    }

    // -------------------------------------------------------------------- tables (lazy)

    /**
     * Creates the food tables if they do not exist yet. Called from every entry point that needs
     * them.
     */
    public static void ensureTables(Connection c) throws SQLException {
        // Each table is checked on its own, so a database holding only one of them gets the other
        // created.
        if (!exists(c, ORDERS)) {
            exec(c, "CREATE TABLE " + ORDERS + " ("
                    + "id VARCHAR(255) NOT NULL, "
                    + "ticketno INTEGER, "
                    + "ordertype VARCHAR(20) NOT NULL, "
                    + "status VARCHAR(20) NOT NULL, "
                    + "place VARCHAR(255), "
                    + "customer VARCHAR(255), "
                    + "phone VARCHAR(100), "
                    + "address VARCHAR(500), "
                    + "total DOUBLE, "
                    + "items VARCHAR(2000), "
                    + "memo VARCHAR(500), "
                    + "created TIMESTAMP, "
                    + "updated TIMESTAMP, "
                    + "paid SMALLINT, "
                    + "PRIMARY KEY (id))");
        }
        if (!exists(c, BATCHES)) {
            exec(c, "CREATE TABLE " + BATCHES + " ("
                    + "id VARCHAR(255) NOT NULL, "
                    + "product VARCHAR(255) NOT NULL, "
                    + "productname VARCHAR(255), "
                    + "batchno VARCHAR(100) NOT NULL, "
                    + "made DATE, "
                    + "expiry DATE, "
                    + "units DOUBLE NOT NULL, "
                    + "received DOUBLE NOT NULL, " // units as received; units above is what REMAINS
                    + "storage VARCHAR(20), "
                    + "created TIMESTAMP, "
                    + "PRIMARY KEY (id))");
        }
    }

    /** Whether a table exists, checked through the JDBC metadata. */
    static boolean exists(Connection c, String name) throws SQLException {
        DatabaseMetaData md = c.getMetaData();
        // Only the connection's own database is searched. The comparison ignores case because
        // databases may store unquoted names in upper case.
        try (ResultSet rs = md.getTables(c.getCatalog(), null, "%", new String[] { "TABLE" })) {
            while (rs.next()) {
                if (name.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void exec(Connection c, String sql) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    // ---------------------------------------------------------------------- orders

    /** One food order row. */
    public static final class Order {
        /**
         * Has no default, and the column is NOT NULL, so saving an order without an id fails on
         * the insert.
         */
        public String id;
        public Integer ticketNo;
        public String type = DINEIN;
        public String status = RECEIVED;
        public String place = "";
        public String customer = "";
        public String phone = "";
        public String address = "";
        public double total;
        public String items = "";
        public String memo = "";
        public Timestamp created;
        public Timestamp updated;
        public boolean paid;
    }

    /**
     * Saves or updates one order, keyed by {@link Order#id} — re-saving updates the SAME row
     * instead of adding a duplicate.
     */
    public static void saveOrder(Connection c, Order o) throws SQLException {
        // Tries UPDATE first and inserts only when no row matched. The UPDATE leaves status and
        // created alone, so re-saving never moves an order's step; only setStatus does.
        ensureTables(c);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        try (PreparedStatement up = c.prepareStatement(
                "UPDATE " + ORDERS + " SET ticketno = ?, ordertype = ?, place = ?, customer = ?, "
                + "phone = ?, address = ?, total = ?, items = ?, memo = ?, updated = ?, paid = ? WHERE id = ?")) {
            up.setObject(1, o.ticketNo);
            up.setString(2, o.type);
            // Text is cut to the column widths from ensureTables, so overlong input is truncated
            // rather than rejected, and null is stored as "".
            up.setString(3, cut(o.place, 255));
            up.setString(4, cut(o.customer, 255));
            up.setString(5, cut(o.phone, 100));
            up.setString(6, cut(o.address, 500));
            up.setDouble(7, o.total);
            up.setString(8, cut(o.items, 2000));
            up.setString(9, cut(o.memo, 500));
            up.setTimestamp(10, now);
            // Stored as 0/1; read() treats any non-zero value as paid.
            up.setInt(11, o.paid ? 1 : 0);
            up.setString(12, o.id);
            if (up.executeUpdate() > 0) {
                return;
            }
        }
        try (PreparedStatement in = c.prepareStatement(
                "INSERT INTO " + ORDERS + " (id, ticketno, ordertype, status, place, customer, phone, address, "
                + "total, items, memo, created, updated, paid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            in.setString(1, o.id);
            in.setObject(2, o.ticketNo);
            in.setString(3, o.type);
            // A null status on a new order starts it at RECEIVED.
            in.setString(4, o.status == null ? RECEIVED : o.status);
            in.setString(5, cut(o.place, 255));
            in.setString(6, cut(o.customer, 255));
            in.setString(7, cut(o.phone, 100));
            in.setString(8, cut(o.address, 500));
            in.setDouble(9, o.total);
            in.setString(10, cut(o.items, 2000));
            in.setString(11, cut(o.memo, 500));
            // On insert, created and updated share one timestamp.
            in.setTimestamp(12, now);
            in.setTimestamp(13, now);
            in.setInt(14, o.paid ? 1 : 0);
            in.executeUpdate();
        }
    }

    /** Moves an order to the named step, stamping the change time. */
    public static void setStatus(Connection c, String id, String status) throws SQLException {
        // The status is stored as given, without checking it against steps(). An unknown id
        // changes no rows.
        ensureTables(c);
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE " + ORDERS + " SET status = ?, updated = ? WHERE id = ?")) {
            ps.setString(1, status);
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            ps.setString(3, id);
            ps.executeUpdate();
        }
    }

    /** One order by its id, or null when there is none. */
    public static Order order(Connection c, String id) throws SQLException {
        ensureTables(c);
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + ORDERS + " WHERE id = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? read(rs) : null;
            }
        }
    }

    /** Orders created in the last {@code days} days, optionally only unfinished ones. Newest first. */
    public static List<Order> orders(Connection c, int days, boolean unfinishedOnly) throws SQLException {
        ensureTables(c);
        List<Order> out = new ArrayList<Order>();
        // The long literal keeps the multiplication in long arithmetic. For example, 30 days =
        // 2,592,000,000 ms, which overflows int. A value of 0 days returns only rows created from
        // now on.
        Timestamp since = new Timestamp(System.currentTimeMillis() - days * 86400000L);
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT * FROM " + ORDERS + " WHERE created >= ? ORDER BY created DESC")) {
            ps.setTimestamp(1, since);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Order o = read(rs);
                    // Filtered after reading because "finished" depends on each row's type.
                    // Finished rows are still fetched.
                    if (unfinishedOnly && finished(o.type, o.status)) {
                        continue;
                    }
                    out.add(o);
                }
            }
        }
        return out;
    }

    private static Order read(ResultSet rs) throws SQLException {
        Order o = new Order();
        o.id = rs.getString("id");
        // getInt returns 0 for SQL NULL. wasNull keeps a missing ticket number as null instead of
        // ticket 0.
        int no = rs.getInt("ticketno");
        o.ticketNo = rs.wasNull() ? null : Integer.valueOf(no);
        // An unknown stored type reads back as DINEIN, which changes the steps that apply to it.
        o.type = type(rs.getString("ordertype"));
        o.status = rs.getString("status");
        o.place = nz(rs.getString("place"));
        o.customer = nz(rs.getString("customer"));
        o.phone = nz(rs.getString("phone"));
        o.address = nz(rs.getString("address"));
        o.total = rs.getDouble("total");
        o.items = nz(rs.getString("items"));
        o.memo = nz(rs.getString("memo"));
        o.created = rs.getTimestamp("created");
        o.updated = rs.getTimestamp("updated");
        o.paid = rs.getInt("paid") != 0;
        return o;
    }

    // ---------------------------------------------------------------------- batches

    /** One stock delivery — the product, its expiry, and how much of it there is. */
    public static final class Batch {
        /**
         * Every new Batch gets a fresh id; readBatch overwrites it with the stored one.
         */
        public String id = UUID.randomUUID().toString();
        public String product;
        public String productName = "";
        public String batchNo = "";
        public Date made;
        public Date expiry;
        public double units;    // units REMAINING in this batch
        public double received; // units when it arrived
        public String storage = "ambient";
        public Timestamp created;

        /** Days from today until this batch expires, or null when there is no date. */
        public Integer daysLeft(LocalDate today) {
            // Negative once expired, 0 on the expiry day. For example, today the 10th and expiry
            // the 13th gives 3.
            return expiry == null ? null : Integer.valueOf((int) ChronoUnit.DAYS.between(today, expiry.toLocalDate()));
        }
    }

    /** Records a delivery. */
    public static void addBatch(Connection c, Batch b) throws SQLException {
        ensureTables(c);
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO " + BATCHES + " (id, product, productname, batchno, made, expiry, units, received, storage, created) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?)")) {
            ps.setString(1, b.id);
            ps.setString(2, b.product);
            ps.setString(3, cut(b.productName, 255));
            ps.setString(4, cut(b.batchNo, 100));
            ps.setDate(5, b.made);
            ps.setDate(6, b.expiry);
            ps.setDouble(7, b.units);
            // An unset (zero or negative) received count falls back to units. For example, units
            // 12 with received 0 stores 12 as received.
            ps.setDouble(8, b.received > 0 ? b.received : b.units);
            ps.setString(9, b.storage);
            ps.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
        }
    }

    /** All batches — or only those that still hold stock. Soonest-expiring first. */
    public static List<Batch> batches(Connection c, boolean withStockOnly) throws SQLException {
        ensureTables(c);
        List<Batch> out = new ArrayList<Batch>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM " + BATCHES
                     + (withStockOnly ? " WHERE units > 0" : "") + " ORDER BY expiry, created")) {
            while (rs.next()) {
                out.add(readBatch(rs));
            }
        }
        return out;
    }

    private static Batch readBatch(ResultSet rs) throws SQLException {
        Batch b = new Batch();
        b.id = rs.getString("id");
        b.product = rs.getString("product");
        b.productName = nz(rs.getString("productname"));
        b.batchNo = nz(rs.getString("batchno"));
        b.made = rs.getDate("made");
        b.expiry = rs.getDate("expiry");
        b.units = rs.getDouble("units");
        b.received = rs.getDouble("received");
        b.storage = nz(rs.getString("storage"));
        b.created = rs.getTimestamp("created");
        return b;
    }

    /** Sets the remaining units of one batch, never below zero. */
    public static void setUnits(Connection c, String id, double units) throws SQLException {
        // Does not call ensureTables; the table must already exist.
        try (PreparedStatement ps = c.prepareStatement("UPDATE " + BATCHES + " SET units = ? WHERE id = ?")) {
            // Negative values are stored as 0.
            ps.setDouble(1, Math.max(0, units));
            ps.setString(2, id);
            ps.executeUpdate();
        }
    }

    /** Removes one delivery record outright. */
    public static void deleteBatch(Connection c, String id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + BATCHES + " WHERE id = ?")) {
            ps.setString(1, id);
            ps.executeUpdate();
        }
    }

    /**
     * Takes {@code quantity} of a product from its batches, <b>soonest expiry first</b>.
     * Returns the amount that could NOT be covered because no batch with stock held it.
     */
    public static double deduct(Connection c, String product, double quantity) throws SQLException {
        ensureTables(c);
        // A negative or zero quantity changes nothing and returns 0.
        double left = quantity;
        // soonest-expiring batches with anything in them
        List<String> ids = new ArrayList<String>();
        List<Double> units = new ArrayList<Double>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, units FROM " + BATCHES + " WHERE product = ? AND units > 0 ORDER BY expiry, created")) {
            ps.setString(1, product);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getString(1));
                    units.add(Double.valueOf(rs.getDouble(2)));
                }
            }
        }
        // The 1e-7 margin stops the loop on floating-point leftovers. For example, batches of 3
        // and 5 with quantity 6 leave 0 and 2 and return 0. A quantity of 10 empties both and
        // returns 2.
        for (int i = 0; i < ids.size() && left > 1e-7; i++) {
            double take = Math.min(left, units.get(i).doubleValue());
            // Each batch is written separately. The updates share only the caller's connection and
            // whatever transaction it has.
            setUnits(c, ids.get(i), units.get(i).doubleValue() - take);
            left -= take;
        }
        return Math.max(0, left);
    }

    /** Puts {@code quantity} back on the latest-expiring batch of that product. */
    public static void giveBack(Connection c, String product, double quantity) throws SQLException {
        ensureTables(c);
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, units FROM " + BATCHES + " WHERE product = ? ORDER BY expiry DESC, created DESC")) {
            ps.setString(1, product);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    setUnits(c, rs.getString(1), rs.getDouble(2) + quantity);
                }
            }
        }
    }

    /**
     * The stock of this product over its batches: {all units, units not yet expired}, or null when
     * there are no batches.
     */
    public static double[] stockOf(Connection c, String product, LocalDate today) throws SQLException {
        ensureTables(c);
        double all = 0, usable = 0;
        boolean any = false;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT units, expiry FROM " + BATCHES + " WHERE product = ?")) {
            ps.setString(1, product);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    any = true;
                    double u = rs.getDouble(1);
                    Date e = rs.getDate(2);
                    all += u;
                    // Batches with no expiry and those expiring today count as usable.
                    if (e == null || !e.toLocalDate().isBefore(today)) {
                        usable += u;
                    }
                }
            }
        }
        // Null marks a product with no batches at all, as opposed to batches with zero stock.
        return any ? new double[] { all, usable } : null;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String cut(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() <= max ? s : s.substring(0, max);
    }
}
