package com.brivaro.pos.online;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Web (WooCommerce) orders: maps a REST order into rows of the shared
 * duo_web_orders tables and stores them, pulling only orders changed since the
 * remembered point.
 *
 * An order is stored only once its payment is in (processing, on-hold,
 * completed). An order that was paid and is later cancelled gets STAGE
 * "cancelled"; while it has a receipt and no refund it is flagged ATTENTION.
 *
 * The REST objects are plain Gson JsonObjects and are read through tolerant
 * helpers, so unknown or missing fields never break parsing.
 */
public final class WebOrders {

    // Fixed values stored as text, for humans and displays alike.
    public static final String NEW       = "new";
    /**
     * Stage values are kept in STAGE VARCHAR(20).
     */
    public static final String ACCEPTED  = "accepted";
    public static final String DONE      = "done";
    public static final String CANCELLED = "cancelled";
    public static final String ELSEWHERE = "elsewhere";

    /**
     * The duo_settings ID under which the pull cursor is kept.
     */
    static final String CURSOR = "weborders.cursor";
    /** First pull looks this far back; after that pulls are cursor-based. */
    static final int FIRST_HOURS = 48;
    /** Re-read overlap so clock drift never skips orders; rows dedupe. */
    static final int OVERLAP_MINUTES = 10;

    /**
     * Used both to parse Woo times and to write the cursor. It has no zone, so callers must pass
     * GMT values.
     */
    private static final DateTimeFormatter GMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private WebOrders() { }

    public static final class Order {
        public String        id       = "";
        public String        number   = "";
        public String        status   = "";
        public LocalDateTime created;        // store time (system zone)
        public String        name     = "";
        public String        phone    = "";
        public String        email    = "";
        public String        address  = "";
        public String        city     = "";
        public String        province = "";
        public String        postcode = "";
        public String        note     = "";
        public String        payTitle  = "";
        public String        shipTitle = "";
        public double shipping, fees, discount, total;
        public String currency = "";
        public final List<Line> lines = new ArrayList<>();

        public String stage = NEW;           // DB copy
        public LocalDateTime received;       // first time this till saw it
        public String receipt;               // sale receipt, if any
        /** POS ticket number of the sale. */
        public Integer ticketNo;
        /** POS ticket number of the refund. */
        public Integer refundNo;
        public boolean attention;            // cancelled while paid (not yet reversed)
        public String user = "";             // app user who last moved it
    }

    public static final class Line {
        public String sku = "";
        /** A variation line's parent product sku, used for product matching. */
        public String parentSku = "";
        public String name = "";
        public String variant = "";          // the chosen options, as text
        public long productId, variationId;
        public double quantity, total;
    }

    /** Woo statuses that count as paid. */
    public static boolean paid(String status) {
        // Only these three statuses let a new order be stored.
        return "processing".equals(status) || "on-hold".equals(status)
                || "completed".equals(status);
    }

    /**
     * Any of these moves a stored order to stage cancelled.
     */
    public static boolean ended(String status) {
        return "cancelled".equals(status) || "refunded".equals(status)
                || "failed".equals(status);
    }

    // --- tolerant Gson helpers -------------------------------------------

    static String text(JsonObject o, String key) {
        // Missing keys, JSON null, arrays and objects all read as "". Scalar text is trimmed.
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        JsonElement e = o.get(key);
        // Arrays and objects have no scalar text here.
        return e.isJsonPrimitive() ? e.getAsString().trim() : "";
    }

    static double money(JsonObject o, String key) {
        String v = text(o, key);
        // Empty or unparsable amounts count as 0.
        try { return v.isEmpty() ? 0d : Double.parseDouble(v); }
        catch (NumberFormatException e) { return 0d; }
    }

    private static long number(JsonObject o, String key) {
        // Empty or non-integer values, such as "1.5", count as 0.
        String v = text(o, key);
        try { return v.isEmpty() ? 0L : Long.parseLong(v); }
        catch (NumberFormatException e) { return 0L; }
    }

    private static JsonObject object(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject()
                ? o.getAsJsonObject(key) : null;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray()
                ? o.getAsJsonArray(key) : new JsonArray();
    }

    // --- order parsing -----------------------------------------------------

    /** Woo province code -> name, for Argentina. */
    private static final java.util.Map<String, String> AR_PROVINCES = new java.util.HashMap<>();
    static {
        String[][] provinces = {
                {"C", "Ciudad Autónoma de Buenos Aires"}, {"B", "Buenos Aires"},
                {"K", "Catamarca"}, {"H", "Chaco"}, {"U", "Chubut"}, {"X", "Córdoba"},
                {"W", "Corrientes"}, {"E", "Entre Ríos"}, {"P", "Formosa"},
                {"Y", "Jujuy"}, {"L", "La Pampa"}, {"F", "La Rioja"}, {"M", "Mendoza"},
                {"N", "Misiones"}, {"Q", "Neuquén"}, {"R", "Río Negro"}, {"A", "Salta"},
                {"J", "San Juan"}, {"D", "San Luis"}, {"Z", "Santa Cruz"},
                {"S", "Santa Fe"}, {"G", "Santiago del Estero"},
                {"V", "Tierra del Fuego"}, {"T", "Tucumán"}};
        for (String[] e : provinces) AR_PROVINCES.put(e[0], e[1]);
    }

    /** An Argentine state code resolves to its name; anything else stays as given. */
    static String province(String country, String state) {
        // Codes are mapped only for country AR. An unknown AR code, or any other country's state,
        // is kept as given.
        String name = "AR".equalsIgnoreCase(country) ? AR_PROVINCES.get(state) : null;
        return name != null ? name : state;
    }

    private static String join(String a, String b) {
        // Skips empty parts so no stray space appears: ("Ana", "") gives "Ana", and ("Ana",
        // "Ruiz") gives "Ana Ruiz".
        return a.isEmpty() ? b : (b.isEmpty() ? a : a + " " + b);
    }

    /** Woo GMT text -> this till's wall clock. */
    static LocalDateTime local(String gmt) {
        if (gmt == null || gmt.isEmpty()) return null;
        try {
            // Only the first 19 characters are parsed, so fractional seconds or a zone suffix are
            // dropped. The text is taken as UTC and shown in the system zone.
            String s = gmt.length() > 19 ? gmt.substring(0, 19) : gmt;
            return LocalDateTime.parse(s, GMT).atZone(ZoneOffset.UTC)
                    .withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        } catch (RuntimeException e) {
            // Any parse failure gives null rather than an exception.
            return null;
        }
    }

    /**
     * Maps one WooCommerce order JSON. Line skus come from the order itself;
     * the shipping title is the first shipping line's.
     *
     * @param parentSku resolves a variation line's parent product id to its
     *                  sku (null: parent skus are left empty).
     */
    public static Order parse(JsonObject json,
            java.util.function.LongFunction<String> parentSku) {
        Order o = new Order();
        o.id = text(json, "id");
        // An order without its own number shows its id.
        o.number = text(json, "number").isEmpty() ? o.id : text(json, "number");
        o.status = text(json, "status");
        o.created = local(text(json, "date_created_gmt"));

        JsonObject billing = object(json, "billing");
        JsonObject shipping = object(json, "shipping");
        // The shipping address is used only when it has a first address line; otherwise every
        // address field comes from billing.
        JsonObject to = shipping != null && !text(shipping, "address_1").isEmpty()
                ? shipping : billing;
        o.name = join(text(to, "first_name"), text(to, "last_name"));
        // A shipping address without names falls back to the billing names, then to the billing
        // company.
        if (o.name.isEmpty()) {
            o.name = join(text(billing, "first_name"), text(billing, "last_name"));
        }
        if (o.name.isEmpty()) o.name = text(billing, "company");
        o.phone = text(shipping, "phone").isEmpty()
                ? text(billing, "phone") : text(shipping, "phone");
        o.email = text(billing, "email");
        o.address = join(text(to, "address_1"), text(to, "address_2"));
        o.city = text(to, "city");
        o.province = province(text(to, "country"), text(to, "state"));
        o.postcode = text(to, "postcode");

        o.note = text(json, "customer_note");
        o.payTitle = text(json, "payment_method_title");
        o.currency = text(json, "currency");
        o.total = money(json, "total");
        // Whole-order discount, tax included.
        o.discount = money(json, "discount_total") + money(json, "discount_tax");

        for (JsonElement e : array(json, "shipping_lines")) {
            JsonObject s = e.getAsJsonObject();
            // Shipping and fees are stored tax included, summed over all lines.
            o.shipping += money(s, "total") + money(s, "total_tax");
            if (o.shipTitle.isEmpty()) o.shipTitle = text(s, "method_title");
        }
        for (JsonElement e : array(json, "fee_lines")) {
            JsonObject f = e.getAsJsonObject();
            o.fees += money(f, "total") + money(f, "total_tax");
        }

        java.util.Map<Long, String> parents = new java.util.HashMap<>();
        for (JsonElement e : array(json, "line_items")) {
            JsonObject item = e.getAsJsonObject();
            Line l = new Line();
            l.name = text(item, "name");
            l.sku = text(item, "sku");
            l.productId = number(item, "product_id");
            l.variationId = number(item, "variation_id");
            l.quantity = money(item, "quantity");
            l.total = money(item, "total") + money(item, "total_tax");
            // The chosen options, as shoppers know them: the attributes that
            // distinguish this variation (public Woo meta only).
            List<String> values = new ArrayList<>();
            for (JsonElement m : array(item, "meta_data")) {
                JsonObject meta = m.getAsJsonObject();
                String key = text(meta, "key");
                String value = text(meta, "display_value").isEmpty()
                        ? text(meta, "value") : text(meta, "display_value");
                // Keys starting with "_" are skipped, and so are empty values and values of 80
                // characters or more.
                if (key.startsWith("_") || value.isEmpty() || value.length() >= 80) {
                    continue;
                }
                values.add(value);
            }
            l.variant = String.join(" / ", values);
            // Only variation lines with both ids set ask for a parent sku. Within one order each
            // parent product is resolved once, and a null answer becomes "".
            if (l.variationId > 0 && l.productId > 0 && parentSku != null) {
                l.parentSku = parents.computeIfAbsent(l.productId, id -> {
                    String s = parentSku.apply(id);
                    return s == null ? "" : s.trim();
                });
            }
            // Lines whose quantity is zero, negative or unparsable are dropped.
            if (l.quantity > 0) o.lines.add(l);
        }
        return o;
    }

    // --- store -------------------------------------------------------------

    public static void ensureTables(Connection c) {
        String[] tables = {
                "CREATE TABLE duo_web_orders ("
                + "ID VARCHAR(40) NOT NULL, "
                + "ORDERNO VARCHAR(40), "
                + "WOOSTATUS VARCHAR(30), "
                + "STAGE VARCHAR(20), "
                + "CREATED TIMESTAMP, "
                + "RECEIVED TIMESTAMP, "
                + "CHANGED TIMESTAMP, "
                + "CUSTNAME VARCHAR(200), "
                + "PHONE VARCHAR(80), "
                + "EMAIL VARCHAR(200), "
                + "ADDRESS VARCHAR(400), "
                + "CITY VARCHAR(120), "
                + "PROVINCE VARCHAR(120), "
                + "POSTCODE VARCHAR(40), "
                + "NOTE VARCHAR(2000), "
                + "PAYTITLE VARCHAR(200), "
                + "SHIPTITLE VARCHAR(200), "
                + "SHIPPING DOUBLE PRECISION, "
                + "FEES DOUBLE PRECISION, "
                + "DISCOUNT DOUBLE PRECISION, "
                + "TOTAL DOUBLE PRECISION, "
                + "CURRENCY VARCHAR(10), "
                + "RECEIPT VARCHAR(100), "
                + "TICKETNO INTEGER, "
                + "REFUNDNO INTEGER, "
                + "ATTENTION SMALLINT, "
                + "APPUSER VARCHAR(200), "
                + "PRIMARY KEY (ID))",
                "CREATE TABLE duo_web_order_lines ("
                + "ORDERID VARCHAR(40) NOT NULL, "
                + "LINE INTEGER NOT NULL, "
                + "SKU VARCHAR(100), "
                + "PARENTSKU VARCHAR(100), "
                + "NAME VARCHAR(300), "
                + "VARIANT VARCHAR(300), "
                + "QTY DOUBLE PRECISION, "
                + "TOTAL DOUBLE PRECISION, "
                + "PRIMARY KEY (ORDERID, LINE))",
                "CREATE TABLE duo_web_product_map ("
                + "SKU VARCHAR(200) NOT NULL, "
                + "PRODUCT VARCHAR(100), "
                + "PRIMARY KEY (SKU))",
                "CREATE TABLE duo_web_orders_deleted ("
                + "ID VARCHAR(40) NOT NULL, "
                + "DELETED TIMESTAMP, "
                + "PRIMARY KEY (ID))"
        };
        com.brivaro.pos.ui.DuoSchema.tables(c, tables);
    }

    /** Ids the cashier removed from the list; the poller must not bring them
     *  back. */
    static java.util.Set<String> deleted(Connection c) {
        java.util.Set<String> out = new java.util.HashSet<>();
        // Any read failure, not only a missing table, yields an empty set.
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT ID FROM duo_web_orders_deleted")) {
            while (rs.next()) out.add(rs.getString(1));
        } catch (SQLException e) {
            // no table yet: nothing deleted
        }
        return out;
    }

    /**
     * Removes a web order from the list for good.
     * Tombstoned first, so the next Web pull cannot bring it back.
     */
    public static void delete(Connection c, String id) throws SQLException {
        // The tombstone goes in before the rows are removed. A failed insert is taken as an
        // existing tombstone.
        ensureTables(c);
        try (PreparedStatement st = c.prepareStatement(
                "INSERT INTO duo_web_orders_deleted (ID, DELETED) VALUES (?, ?)")) {
            st.setString(1, id);
            st.setTimestamp(2, java.sql.Timestamp.valueOf(LocalDateTime.now()));
            st.executeUpdate();
        } catch (SQLException e) {
            // already tombstoned
        }
        // Lines are removed before the order row.
        for (String sql : new String[] {"DELETE FROM duo_web_order_lines WHERE ORDERID = ?",
                "DELETE FROM duo_web_orders WHERE ID = ?"}) {
            try (PreparedStatement st = c.prepareStatement(sql)) {
                st.setString(1, id);
                st.executeUpdate();
            }
        }
        // Its step state goes with it (same ID).
        try (PreparedStatement st = c.prepareStatement(
                "DELETE FROM duo_order_flow WHERE ORDERID = ?")) {
            st.setString(1, id);
            st.executeUpdate();
        } catch (SQLException ok) {
            // no flow table
        }
    }

    private static String cut(String s, int max) {
        // Null becomes "", and longer text is cut to the column width so inserts do not fail on
        // length.
        return s == null ? "" : (s.length() > max ? s.substring(0, max) : s);
    }

    public static final class Result {
        public int added, cancelled;
        public String error;
    }

    /**
     * Stores the fetched orders. New paid orders land STAGE=new. For known
     * orders only a status change is acted on: an ended status moves the
     * order to STAGE=cancelled (ATTENTION while paid and not yet reversed),
     * completed moves an accepted order to done. Unpaid statuses never pull
     * a new order in.
     */
    public static Result store(Connection c, List<Order> orders,
                               LocalDateTime now) throws SQLException {
        ensureTables(c);
        Result r = new Result();
        java.util.Set<String> gone = deleted(c);
        for (Order o : orders) {
            // An empty id cannot be stored or looked up; tombstoned ids are never re-added,
            // whatever their status.
            if (o.id.isEmpty() || gone.contains(o.id)) continue; // deleted on purpose: stays deleted
            String stage = null;
            String receipt = null;
            Integer refundSale = null;
            String oldStatus = null;
            try (PreparedStatement st = c.prepareStatement(
                    "SELECT STAGE, RECEIPT, REFUNDNO, WOOSTATUS FROM duo_web_orders WHERE ID = ?")) {
                st.setString(1, o.id);
                try (ResultSet rs = st.executeQuery()) {
                    if (rs.next()) {
                        stage = rs.getString(1);
                        receipt = rs.getString(2);
                        int no = rs.getInt(3);
                        // An SQL NULL refund number means not reversed yet.
                        refundSale = rs.wasNull() ? null : no;
                        oldStatus = rs.getString(4);
                    }
                }
            }
            // No stored row. Unpaid orders are not stored, so they count as new again once a later
            // pull shows them paid.
            if (stage == null) {
                if (paid(o.status)) {
                    insert(c, o, now);
                    r.added++;
                }
                continue;
            }
            // Only act on a status change.
            if (o.status.equals(oldStatus)) continue;
            // By default the cashier's current stage is kept; only the two cases below move it.
            String newStage = stage;
            boolean flag = false;
            // An order already at cancelled stays there and is not counted or flagged again; only
            // WOOSTATUS and CHANGED are updated. "refunded" and "failed" cancel just like
            // "cancelled".
            if (ended(o.status) && !"cancelled".equals(stage)) {
                newStage = CANCELLED;
                // Paid (has a receipt) and not yet reversed: flag for staff.
                flag = receipt != null && refundSale == null;
                r.cancelled++;
            } else if ("completed".equals(o.status) && ACCEPTED.equals(stage)) {
                newStage = DONE;
            }
            // attention is only ever set here, never cleared.
            try (PreparedStatement st = c.prepareStatement(
                    "UPDATE duo_web_orders SET WOOSTATUS = ?, STAGE = ?, CHANGED = ?"
                    + (flag ? ", ATTENTION = 1" : "") + " WHERE ID = ?")) {
                st.setString(1, cut(o.status, 30));
                st.setString(2, newStage);
                st.setTimestamp(3, java.sql.Timestamp.valueOf(now));
                st.setString(4, o.id);
                st.executeUpdate();
            }
        }
        return r;
    }

    private static void insert(Connection c, Order o, LocalDateTime now)
            throws SQLException {
        // Header and lines go in one transaction, so a failure leaves no header without lines. The
        // caller's auto-commit mode is restored afterwards either way.
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            try (PreparedStatement st = c.prepareStatement(
                    "INSERT INTO duo_web_orders (ID, ORDERNO, WOOSTATUS, STAGE,"
                    + " CREATED, RECEIVED, CHANGED, CUSTNAME, PHONE, EMAIL,"
                    + " ADDRESS, CITY, PROVINCE, POSTCODE, NOTE, PAYTITLE,"
                    + " SHIPTITLE, SHIPPING, FEES, DISCOUNT, TOTAL, CURRENCY,"
                    + " ATTENTION) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                    + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)")) {
                st.setString(1, o.id);
                st.setString(2, cut(o.number, 40));
                st.setString(3, cut(o.status, 30));
                st.setString(4, NEW);
                // An unparsable or missing creation time is stored as the time of receipt.
                st.setTimestamp(5, java.sql.Timestamp.valueOf(
                        o.created == null ? now : o.created));
                st.setTimestamp(6, java.sql.Timestamp.valueOf(now));
                st.setTimestamp(7, java.sql.Timestamp.valueOf(now));
                st.setString(8, cut(o.name, 200));
                st.setString(9, cut(o.phone, 80));
                st.setString(10, cut(o.email, 200));
                st.setString(11, cut(o.address, 400));
                st.setString(12, cut(o.city, 120));
                st.setString(13, cut(o.province, 120));
                st.setString(14, cut(o.postcode, 40));
                st.setString(15, cut(o.note, 2000));
                st.setString(16, cut(o.payTitle, 200));
                st.setString(17, cut(o.shipTitle, 200));
                st.setDouble(18, o.shipping);
                st.setDouble(19, o.fees);
                st.setDouble(20, o.discount);
                st.setDouble(21, o.total);
                st.setString(22, cut(o.currency, 10));
                st.executeUpdate();
            }
            try (PreparedStatement st = c.prepareStatement(
                    "INSERT INTO duo_web_order_lines (ORDERID, LINE, SKU,"
                    + " PARENTSKU, NAME, VARIANT, QTY, TOTAL)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                int n = 0;
                for (Line l : o.lines) {
                    st.setString(1, o.id);
                    // LINE counts from 0 in parse order; load reads lines back by LINE, so their
                    // order survives.
                    st.setInt(2, n++);
                    st.setString(3, cut(l.sku, 100));
                    st.setString(4, cut(l.parentSku, 100));
                    st.setString(5, cut(l.name, 300));
                    st.setString(6, cut(l.variant, 300));
                    st.setDouble(7, l.quantity);
                    st.setDouble(8, l.total);
                    st.executeUpdate();
                }
            }
            c.commit();
        } catch (SQLException e) {
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(auto);
        }
    }

    // --- read --------------------------------------------------------------

    private static Integer integer(ResultSet rs, int column) throws SQLException {
        int v = rs.getInt(column);
        return rs.wasNull() ? null : v;
    }

    private static String nz(String v) { return v == null ? "" : v; }

    private static LocalDateTime time(java.sql.Timestamp t) {
        return t == null ? null : t.toLocalDateTime();
    }

    /**
     * Column positions follow COLUMNS exactly, not the table layout.
     */
    private static Order read(ResultSet rs) throws SQLException {
        Order o = new Order();
        o.id = rs.getString(1);
        o.number = nz(rs.getString(2));
        o.status = nz(rs.getString(3));
        o.stage = nz(rs.getString(4));
        o.created = time(rs.getTimestamp(5));
        o.received = time(rs.getTimestamp(6));
        // rs.getString returns null for SQL NULL; every text field is
        // normalized once here so callers never have to.
        o.name = nz(rs.getString(7));
        o.phone = nz(rs.getString(8));
        o.email = nz(rs.getString(9));
        o.address = nz(rs.getString(10));
        o.city = nz(rs.getString(11));
        o.province = nz(rs.getString(12));
        o.postcode = nz(rs.getString(13));
        o.note = nz(rs.getString(14));
        o.payTitle = nz(rs.getString(15));
        o.shipTitle = nz(rs.getString(16));
        o.shipping = rs.getDouble(17);
        o.fees = rs.getDouble(18);
        o.discount = rs.getDouble(19);
        o.total = rs.getDouble(20);
        o.currency = nz(rs.getString(21));
        o.receipt = rs.getString(22);
        o.ticketNo = integer(rs, 23);
        o.refundNo = integer(rs, 24);
        // Any nonzero value counts as flagged.
        o.attention = rs.getInt(25) != 0;
        o.user = nz(rs.getString(26));
        return o;
    }

    /**
     * The order here is what read() relies on: column 1 is ID, column 22 RECEIPT, column 26
     * APPUSER. Adding or moving a column means renumbering read().
     */
    static final String COLUMNS = "ID, ORDERNO, WOOSTATUS, STAGE, CREATED,"
            + " RECEIVED, CUSTNAME, PHONE, EMAIL, ADDRESS, CITY, PROVINCE,"
            + " POSTCODE, NOTE, PAYTITLE, SHIPTITLE, SHIPPING, FEES,"
            + " DISCOUNT, TOTAL, CURRENCY, RECEIPT, TICKETNO, REFUNDNO,"
            + " ATTENTION, APPUSER";

    /**
     * Stored orders, newest first. Everything since the given point, plus
     * anything still needing work -- stage new, or flagged for attention --
     * whenever it was created. A null point loads all.
     */
    public static List<Order> list(Connection c, LocalDateTime from)
            throws SQLException {
        ensureTables(c);
        List<Order> out = new ArrayList<>();
        // With a point, a row matches if it is recent, or at stage new, or flagged.
        String sql = "SELECT " + COLUMNS + " FROM duo_web_orders"
                + (from == null ? "" : " WHERE CREATED >= ? OR STAGE = ?"
                    + " OR ATTENTION = 1")
                + " ORDER BY CREATED DESC";
        try (PreparedStatement st = c.prepareStatement(sql)) {
            if (from != null) {
                st.setTimestamp(1, java.sql.Timestamp.valueOf(from));
                st.setString(2, NEW);
            }
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) out.add(read(rs));
            }
        }
        return out;
    }

    /** One order with its lines, or null. */
    public static Order load(Connection c, String id) throws SQLException {
        ensureTables(c);
        Order o = null;
        try (PreparedStatement st = c.prepareStatement(
                "SELECT " + COLUMNS + " FROM duo_web_orders WHERE ID = ?")) {
            st.setString(1, id);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) o = read(rs);
            }
        }
        if (o == null) return null;
        try (PreparedStatement st = c.prepareStatement(
                "SELECT SKU, PARENTSKU, NAME, VARIANT, QTY, TOTAL FROM duo_web_order_lines"
                + " WHERE ORDERID = ? ORDER BY LINE")) {
            st.setString(1, id);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Line l = new Line();
                    l.sku = nz(rs.getString(1));
                    l.parentSku = nz(rs.getString(2));
                    l.name = nz(rs.getString(3));
                    l.variant = nz(rs.getString(4));
                    l.quantity = rs.getDouble(5);
                    l.total = rs.getDouble(6);
                    o.lines.add(l);
                }
            }
        }
        return o;
    }

    /**
     * Condensed line summaries, one query for every order, keyed by order id.
     */
    public static java.util.Map<String, String> summaries(Connection c)
            throws SQLException {
        ensureTables(c);
        java.util.Map<String, String> out = new java.util.HashMap<>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT ORDERID, NAME, QTY FROM"
                + " duo_web_order_lines ORDER BY ORDERID, LINE")) {
            while (rs.next()) {
                String id = rs.getString(1);
                double q = rs.getDouble(3);
                String item = nz(rs.getString(2)) + " x"
                        + (q == Math.rint(q) ? String.valueOf((long) q) : String.valueOf(q));
                out.merge(id, item, (a, b) -> a + ", " + b);
            }
        }
        return out;
    }

    /** Moves an order to the given stage, recording who did it. */
    public static void setStage(Connection c, String id, String stage,
                                String user) throws SQLException {
        // Uses the till's local clock for CHANGED, like store.
        try (PreparedStatement st = c.prepareStatement("UPDATE duo_web_orders"
                + " SET STAGE = ?, CHANGED = ?, APPUSER = ? WHERE ID = ?")) {
            st.setString(1, stage);
            st.setTimestamp(2, java.sql.Timestamp.valueOf(LocalDateTime.now()));
            st.setString(3, cut(user, 200));
            st.setString(4, id);
            st.executeUpdate();
        }
    }

    // --- product matching: explicit map, POS products by sku, cashier-linked

    /**
     * The POS product a Woo line refers to: a one-time cashier link first,
     * a POS reference/code match second; null = ask the cashier, who links
     * it once.
     */
    public static String matchProduct(Connection c, String sku, String parentSku)
            throws SQLException {
        // Tried in order: the sku against the map, then REFERENCE, then CODE. After that the
        // parent sku goes through the same steps. A match by the sku's REFERENCE therefore wins
        // over a map entry for the parent sku.
        for (String code : new String[] {sku, parentSku}) {
            if (code == null || code.trim().isEmpty()) continue;
            code = code.trim();
            try (PreparedStatement st = c.prepareStatement(
                    "SELECT PRODUCT FROM duo_web_product_map WHERE SKU = ?")) {
                st.setString(1, code);
                try (ResultSet rs = st.executeQuery()) {
                    if (rs.next() && rs.getString(1) != null) return rs.getString(1);
                }
            }
            // A sku may be stored in either column.
            for (String column : new String[] {"REFERENCE", "CODE"}) {
                try (PreparedStatement st = c.prepareStatement(
                        "SELECT ID FROM products WHERE " + column + " = ?")) {
                    st.setString(1, code);
                    try (ResultSet rs = st.executeQuery()) {
                        if (rs.next()) return rs.getString(1);
                    }
                }
            }
        }
        return null;
    }

    /** The map key a cashier decision is remembered under: the sku when
     *  there is one, else the parent's sku, else the plain name. */
    public static String linkKey(Line l) {
        // The "name:" prefix keeps name-based keys from colliding with a real sku that looks like
        // a name.
        if (!l.sku.isEmpty()) return l.sku;
        if (!l.parentSku.isEmpty()) return l.parentSku;
        return "name:" + l.name;
    }

    /** Records the cashier's decision so the same line never asks again. */
    public static void link(Connection c, String key, String productId)
            throws SQLException {
        ensureTables(c);
        try (PreparedStatement del = c.prepareStatement(
                     "DELETE FROM duo_web_product_map WHERE SKU = ?");
             PreparedStatement ins = c.prepareStatement(
                     "INSERT INTO duo_web_product_map (SKU, PRODUCT) VALUES (?, ?)")) {
            // The key is cut to the SKU column width. Delete-then-insert replaces an earlier
            // decision for the same key.
            String k = cut(key, 200);
            del.setString(1, k);
            del.executeUpdate();
            ins.setString(1, k);
            ins.setString(2, productId);
            ins.executeUpdate();
        }
    }

    /** The line's POS product: sku, then parent sku, then (with neither)
     *  the name link. */
    public static String productOf(Connection c, Line l) throws SQLException {
        String id = matchProduct(c, l.sku, l.parentSku);
        // The name link is tried only for lines with no sku and no parent sku.
        if (id == null && l.sku.isEmpty() && l.parentSku.isEmpty()) {
            id = matchProduct(c, linkKey(l), null);
        }
        return id;
    }

    // --- poller ------------------------------------------------------------

    static String readCursor(Connection c) throws SQLException {
        // The setting table may not exist yet: a failed read creates it and
        // counts as "no cursor" (catch up from 48 hours back).
        try {
            try (PreparedStatement st = c.prepareStatement(
                    "SELECT VAL FROM duo_settings WHERE ID = ?")) {
                st.setString(1, CURSOR);
                try (ResultSet rs = st.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        } catch (SQLException e) {
            // The first read failure is taken as a missing table. If creating the table also
            // fails, the original read error is thrown.
            try (Statement st = c.createStatement()) {
                st.executeUpdate("CREATE TABLE duo_settings ("
                        + "ID VARCHAR(100) NOT NULL, "
                        + "VAL VARCHAR(2000), PRIMARY KEY (ID))");
            } catch (SQLException exists) {
                throw e; // table exists: the read failure was real
            }
            return null;
        }
    }

    static void writeCursor(Connection c, String value) throws SQLException {
        // Delete then insert acts as an upsert for the single cursor row.
        try (PreparedStatement del = c.prepareStatement(
                     "DELETE FROM duo_settings WHERE ID = ?");
             PreparedStatement ins = c.prepareStatement(
                     "INSERT INTO duo_settings (ID, VAL) VALUES (?, ?)")) {
            del.setString(1, CURSOR);
            del.executeUpdate();
            ins.setString(1, CURSOR);
            ins.setString(2, value);
            ins.executeUpdate();
        }
    }

    /**
     * Where the next pull starts: the remembered cursor minus the overlap,
     * or 48 hours back when there is no readable cursor.
     */
    static String startPoint(String cursor, LocalDateTime nowGmt) {
        // Example: a cursor of 12:00:00 starts the pull at 11:50:00. With no cursor the start is
        // now minus 48 hours, in GMT.
        if (cursor == null || cursor.isEmpty()) return GMT.format(nowGmt.minusHours(FIRST_HOURS));
        try {
            return GMT.format(LocalDateTime.parse(cursor, GMT).minusMinutes(OVERLAP_MINUTES));
        } catch (RuntimeException e) {
            // An unreadable cursor falls back to the 48-hour catch-up rather than failing the
            // pull.
            return GMT.format(nowGmt.minusHours(FIRST_HOURS));
        }
    }

    /** Pulls orders modified after the cursor (or first 48 hours), stores
     *  them, remembers the newest modification time for next time. */
    public static Result collect(Connection c, WooClient shop) throws SQLException {
        LocalDateTime nowGmt = LocalDateTime.now(ZoneOffset.UTC);
        String cursor = readCursor(c);
        final List<JsonObject> found;
        try {
            found = shop.ordersModifiedAfter(startPoint(cursor, nowGmt));
        } catch (OnlineException e) {
            Result r = new Result();
            r.error = e.getMessage();
            return r;
        }

        // Variation lines carry the variation's sku; mapping also wants the
        // parent product's. One cached product read per parent -- a failure
        // caches as unknown instead of retrying on every line of the product.
        java.util.Map<Long, String> skus = new java.util.HashMap<>();
        List<Order> orders = new ArrayList<>();
        // Each order's shared workflow step, keyed by order id.
        java.util.Map<String, OrderShare.Remote> shared
                = new java.util.LinkedHashMap<>();
        // The cursor advances at least to 50 minutes before now, also when
        // nothing came back; re-read orders are updated, not re-added.
        String newest = GMT.format(nowGmt.minusMinutes(50));
        boolean couponsChanged = false;
        for (JsonObject json : found) {
            couponsChanged |= ShopCoupons.onOrder(c, json);
            // Every fetched order's step is taken, also orders that store skips (unpaid, deleted
            // or without id). With a repeated id the last value wins but keeps the first position.
            shared.put(text(json, "id"), OrderShare.read(json));
            // This cache spans the whole pull, so one product read serves every order that has the
            // same parent. A failed read is cached as "".
            orders.add(parse(json, parentId -> skus.computeIfAbsent(parentId, id -> {
                try {
                    return text(shop.product(id), "sku");
                } catch (OnlineException e) {
                    return "";
                }
            })));
            String modified = text(json, "date_modified_gmt");
            // Both sides are 19-character yyyy-MM-dd'T'HH:mm:ss text, so plain string order is
            // time order. A longer modified value (fraction or zone suffix) is cut to 19 first;
            // anything shorter is ignored for the cursor.
            if (modified.length() >= 19 && modified.substring(0, 19).compareTo(newest) > 0) {
                newest = modified.substring(0, 19);
            }
        }
        // Stored times use the till's local clock, unlike the GMT cursor.
        Result r = store(c, orders, LocalDateTime.now());
        // Take each order's shared step; per-order failures are logged, not fatal.
        String posId = OrderShare.posId(c);
        for (java.util.Map.Entry<String, OrderShare.Remote> s
                : shared.entrySet()) {
            try {
                OrderShare.take(c, s.getKey(), s.getValue(), posId);
            } catch (SQLException e) {
                // A failed step is logged and skipped; the cursor still advances past that order.
                org.slf4j.LoggerFactory.getLogger(WebOrders.class).warn(
                        "Step of order {} not taken: {}", s.getKey(), e.getMessage());
            }
        }
        // Reached only when store and the step loop finished. If store throws, the cursor stays
        // put and the same window is pulled again next time.
        writeCursor(c, newest);
        // Shop-coupon offers changed: apply them at the soonest tick.
        if (couponsChanged) ShopCoupons.soon();
        return r;
    }
}
