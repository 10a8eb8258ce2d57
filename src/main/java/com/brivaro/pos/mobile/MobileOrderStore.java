/*
 * Keeps mobile orders and their lines in two database tables and maps them to and from the Order
 * and Line objects used by MobileOrderPlacer. Orders arrive as JSON through fromJson, are written
 * once by insert, then move between status strings through setStatus, while the TOLD and READYTOLD
 * flags record whether a status or ready change has been reported; untold and readyUntold select
 * rows whose flag is still 0. Every read goes through query, which loads the order rows first and
 * then each order's lines in LINE order. Text is cut to the column sizes on write, and null text
 * columns read back as empty strings.
 */
package com.brivaro.pos.mobile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brivaro.pos.ui.DuoSchema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

public final class MobileOrderStore {

    public static final String DONE = "done";

    public static final String WAITING = "waiting";

    public static final String FAILED = "failed";

    public static final String PENDING = "pending";

    public static final String REJECTED = "rejected";

    public static final String CUSTOMER = "customer";

    /**
     * name and note are never null after construction; product may be null.
     */
    public static final class Line {
        public final String product;
        public final String name;
        public final double qty;
        /**
         * The price sent with the order; it feeds total, while MobileOrderPlacer.line prices
         * ticket lines from the product instead.
         */
        public final double price;
        public final String note;

        public Line(String product, String name, double qty, double price, String note) {
            this.product = product;
            this.name = name == null ? "" : name;
            this.qty = qty;
            this.price = price;
            this.note = note == null ? "" : note;
        }
    }

    /**
     * Mutable order record; a freshly constructed Order starts as WAITING with empty strings and
     * no lines.
     */
    public static final class Order {
        public String id;
        public LocalDateTime created;
        public LocalDateTime received;
        public String placeId = "";
        public String placeName = "";
        public String staff = "";
        public String memo = "";
        public String status = WAITING;
        public String message = "";
        public String target = "";
        public boolean told;

        public String kind = "";

        public String callNo = "";

        public LocalDateTime readyAt;

        public boolean readyTold;
        public final List<Line> lines = new ArrayList<>();

        public boolean isReady() {
            return readyAt != null;
        }

        /**
         * Only customer orders not yet marked ready and whose status is DONE or WAITING qualify.
         */
        public boolean canBeReady() {
            return isCustomer() && readyAt == null && (DONE.equals(status) || WAITING.equals(status));
        }

        public boolean isCustomer() {
            return CUSTOMER.equals(kind);
        }

        /**
         * Quantities add as doubles, so lines of 2 and 0.5 count 2.5.
         */
        public double count() {
            double n = 0;
            for (Line l : lines) n += l.qty;
            return n;
        }

        /**
         * Sum of qty times price, such as 2 × 3.50 + 1 × 1.25 = 8.25.
         */
        public double total() {
            double t = 0;
            for (Line l : lines) t += l.qty * l.price;
            return t;
        }
    }

    private MobileOrderStore() {
    }

    /**
     * The base tables list only the original columns; KIND, READYAT, READYTOLD and CALLNO are
     * passed to DuoSchema.columns separately, and query and insert read and write them as well.
     */
    public static void ensureTables(Connection c) {
        String[] create = {
            "CREATE TABLE duo_mobile_orders ("
                + "ID VARCHAR(64) NOT NULL, CREATED TIMESTAMP, RECEIVED TIMESTAMP, PLACEID VARCHAR(255), "
                + "PLACENAME VARCHAR(255), STAFF VARCHAR(100), MEMO VARCHAR(600), STATUS VARCHAR(20), "
                + "MESSAGE VARCHAR(600), TARGET VARCHAR(255), TOLD SMALLINT, PRIMARY KEY (ID))",
            "CREATE TABLE duo_mobile_order_lines ("
                + "ORDERID VARCHAR(64) NOT NULL, LINE INTEGER NOT NULL, PRODUCT VARCHAR(255), "
                + "NAME VARCHAR(255), QTY DOUBLE PRECISION, PRICE DOUBLE PRECISION, NOTE VARCHAR(400), "
                + "PRIMARY KEY (ORDERID, LINE))"
        };
        DuoSchema.tables(c, create);

        DuoSchema.columns(c, "duo_mobile_orders",
                "KIND VARCHAR(20)",
                "READYAT TIMESTAMP",
                "READYTOLD SMALLINT",
                "CALLNO VARCHAR(12)");
    }

    public static Order fromJson(JsonObject json) {
        Order o = new Order();
        o.id = text(json, "id");
        // createdEpoch is read as Unix seconds in the system time zone; absent, null or not
        // positive uses the current time.
        long created = json.has("createdEpoch") && !json.get("createdEpoch").isJsonNull()
                ? json.get("createdEpoch").getAsLong() : 0L;
        o.created = created > 0
                ? LocalDateTime.ofInstant(Instant.ofEpochSecond(created), ZoneId.systemDefault())
                : LocalDateTime.now();
        o.received = LocalDateTime.now();

        o.kind = text(json, "kind");

        // Keeps only letters, digits and hyphens, then cuts to 12 characters; "A-12 #3" becomes
        // "A-123".
        o.callNo = cut(text(json, "callNo").replaceAll("[^0-9A-Za-z-]", ""), 12);
        o.staff = text(json, "staff");
        o.memo = text(json, "memo");
        if (json.has("place") && json.get("place").isJsonObject()) {
            o.placeId = text(json.getAsJsonObject("place"), "id");
            o.placeName = text(json.getAsJsonObject("place"), "name");
        }
        if (json.has("lines") && json.get("lines").isJsonArray()) {
            JsonArray lines = json.getAsJsonArray("lines");
            for (JsonElement e : lines) {
                // Array elements that are not JSON objects are skipped without error.
                if (!e.isJsonObject()) continue;
                JsonObject l = e.getAsJsonObject();
                // A missing qty or price reads as 0.
                double qty = l.has("qty") ? l.get("qty").getAsDouble() : 0;
                double price = l.has("price") ? l.get("price").getAsDouble() : 0;
                o.lines.add(new Line(text(l, "pid"), text(l, "name"), qty, price, text(l, "note")));
            }
        }
        return o;
    }

    private static String text(JsonObject o, String key) {
        // Absent keys and JSON nulls both give "".
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    public static boolean exists(Connection c, String id) throws SQLException {
        try (PreparedStatement st = c.prepareStatement("SELECT 1 FROM duo_mobile_orders WHERE ID = ?")) {
            st.setString(1, id);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * The order row always starts with TOLD 0, and its lines are numbered from 0 in list order,
     * the order query reads them back in. The status is written without cutting.
     */
    public static void insert(Connection c, Order o) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "INSERT INTO duo_mobile_orders (ID, CREATED, RECEIVED, PLACEID, PLACENAME, STAFF, MEMO, STATUS, "
                        + "MESSAGE, TARGET, KIND, CALLNO, TOLD) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)")) {
            st.setString(1, o.id);
            st.setTimestamp(2, Timestamp.valueOf(o.created));
            st.setTimestamp(3, Timestamp.valueOf(o.received));
            st.setString(4, cut(o.placeId, 255));
            st.setString(5, cut(o.placeName, 255));
            st.setString(6, cut(o.staff, 100));
            st.setString(7, cut(o.memo, 600));
            st.setString(8, o.status);
            st.setString(9, cut(o.message, 600));
            st.setString(10, cut(o.target, 255));
            st.setString(11, cut(o.kind, 20));
            st.setString(12, cut(o.callNo, 12));
            st.executeUpdate();
        }
        try (PreparedStatement st = c.prepareStatement(
                "INSERT INTO duo_mobile_order_lines (ORDERID, LINE, PRODUCT, NAME, QTY, PRICE, NOTE) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            int n = 0;
            for (Line l : o.lines) {
                st.setString(1, o.id);
                st.setInt(2, n++);
                st.setString(3, cut(l.product, 255));
                st.setString(4, cut(l.name, 255));
                st.setDouble(5, l.qty);
                st.setDouble(6, l.price);
                st.setString(7, cut(l.note, 400));
                st.executeUpdate();
            }
        }
    }

    /**
     * Resetting TOLD to 0 makes the changed order appear in untold again until setTold is called.
     */
    public static void setStatus(Connection c, String id, String status, String message, String target)
            throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "UPDATE duo_mobile_orders SET STATUS = ?, MESSAGE = ?, TARGET = ?, TOLD = 0 WHERE ID = ?")) {
            st.setString(1, status);
            st.setString(2, cut(message, 600));
            st.setString(3, cut(target, 255));
            st.setString(4, id);
            st.executeUpdate();
        }
    }

    public static void setTold(Connection c, String id) throws SQLException {
        try (PreparedStatement st = c.prepareStatement("UPDATE duo_mobile_orders SET TOLD = 1 WHERE ID = ?")) {
            st.setString(1, id);
            st.executeUpdate();
        }
    }

    /**
     * The READYAT IS NULL condition means only the first ready time is kept; later calls change no
     * row.
     */
    public static void setReady(Connection c, String id, LocalDateTime at) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "UPDATE duo_mobile_orders SET READYAT = ?, READYTOLD = 0 WHERE ID = ? AND READYAT IS NULL")) {
            st.setTimestamp(1, Timestamp.valueOf(at));
            st.setString(2, id);
            st.executeUpdate();
        }
    }

    public static void setReadyTold(Connection c, String id) throws SQLException {
        try (PreparedStatement st = c.prepareStatement("UPDATE duo_mobile_orders SET READYTOLD = 1 WHERE ID = ?")) {
            st.setString(1, id);
            st.executeUpdate();
        }
    }

    /**
     * Oldest received first.
     */
    public static List<Order> pending(Connection c) throws SQLException {
        return query(c, "WHERE STATUS = ? ORDER BY RECEIVED", PENDING);
    }

    public static List<Order> readyUntold(Connection c) throws SQLException {
        return query(c, "WHERE READYAT IS NOT NULL AND (READYTOLD IS NULL OR READYTOLD = 0) ORDER BY RECEIVED");
    }

    /**
     * Lines are deleted before the order row that owns them.
     */
    public static void delete(Connection c, String id) throws SQLException {
        try (PreparedStatement st = c.prepareStatement("DELETE FROM duo_mobile_order_lines WHERE ORDERID = ?")) {
            st.setString(1, id);
            st.executeUpdate();
        }
        try (PreparedStatement st = c.prepareStatement("DELETE FROM duo_mobile_orders WHERE ID = ?")) {
            st.setString(1, id);
            st.executeUpdate();
        }
    }

    /**
     * null when no order has that id.
     */
    public static Order load(Connection c, String id) throws SQLException {
        List<Order> list = query(c, "WHERE ID = ?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<Order> waiting(Connection c) throws SQLException {
        return query(c, "WHERE STATUS = ? ORDER BY RECEIVED", WAITING);
    }

    public static List<Order> untold(Connection c) throws SQLException {
        return query(c, "WHERE TOLD = 0 ORDER BY RECEIVED");
    }

    /**
     * Newest first; a null start returns every order.
     */
    public static List<Order> since(Connection c, LocalDateTime from) throws SQLException {
        return from == null
                ? query(c, "ORDER BY RECEIVED DESC")
                : query(c, "WHERE RECEIVED >= ? ORDER BY RECEIVED DESC", Timestamp.valueOf(from));
    }

    /**
     * The where text is appended as is and params are bound in order with setObject. Orders are
     * read first, then one lines statement is reused with each order's id.
     */
    private static List<Order> query(Connection c, String where, Object... params)
            throws SQLException {
        List<Order> out = new ArrayList<>();
        try (PreparedStatement st = c.prepareStatement(
                "SELECT ID, CREATED, RECEIVED, PLACEID, PLACENAME, STAFF, MEMO, STATUS, "
                        + "MESSAGE, TARGET, TOLD, KIND, READYAT, READYTOLD, CALLNO FROM duo_mobile_orders " + where)) {
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Order o = new Order();
                    o.id = rs.getString(1);
                    o.created = rs.getTimestamp(2) == null ? null : rs.getTimestamp(2).toLocalDateTime();
                    o.received = rs.getTimestamp(3) == null ? null : rs.getTimestamp(3).toLocalDateTime();
                    o.placeId = nz(rs.getString(4));
                    o.placeName = nz(rs.getString(5));
                    o.staff = nz(rs.getString(6));
                    o.memo = nz(rs.getString(7));
                    o.status = nz(rs.getString(8));
                    o.message = nz(rs.getString(9));
                    o.target = nz(rs.getString(10));
                    // getInt reads a SQL NULL as 0, so a null TOLD or READYTOLD counts as false.
                    o.told = rs.getInt(11) != 0;

                    o.kind = nz(rs.getString(12));
                    o.readyAt = rs.getTimestamp(13) == null ? null : rs.getTimestamp(13).toLocalDateTime();
                    o.readyTold = rs.getInt(14) != 0;
                    o.callNo = nz(rs.getString(15));
                    out.add(o);
                }
            }
        }
        try (PreparedStatement st = c.prepareStatement(
                "SELECT PRODUCT, NAME, QTY, PRICE, NOTE FROM duo_mobile_order_lines "
                        + "WHERE ORDERID = ? ORDER BY LINE")) {
            for (Order o : out) {
                st.setString(1, o.id);
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        o.lines.add(new Line(rs.getString(1), rs.getString(2), rs.getDouble(3), rs.getDouble(4),
                                rs.getString(5)));
                    }
                }
            }
        }
        return out;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Truncates to max characters, such as cut("abcdef", 4) giving "abcd"; null becomes "".
     */
    private static String cut(String s, int max) {
        String v = s == null ? "" : s;
        return v.length() > max ? v.substring(0, max) : v;
    }
}
