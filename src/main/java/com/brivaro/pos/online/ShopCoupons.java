package com.brivaro.pos.online;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.brivaro.data.loader.Session;
import com.brivaro.pos.forms.AppProperties;
import com.brivaro.pos.forms.AppViewConnection;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

/**
 * Keeps the shop's coupons in step with the till's vouchers and coupons, and takes
 * or gives back those that shop orders use.
 *
 * A voucher goes out as one code; a coupon as its own code or as each of its unused
 * one-off codes. Once the shop shows the order paid, a voucher loses what was taken
 * from its balance and a coupon use is recorded. An ended order gives it back.
 *
 * A code the shop carries without the mark is the shop's own and is never touched.
 */
@Slf4j
public final class ShopCoupons {

    public static final String ENABLED = "online.coupons";
    /** Marks a code that belongs to the till — nothing else is touched. */
    static final String MARK = "DuoPOS";
    static final String VOUCHER = "V", COUPON = "C";
    /** How many coupons go to the shop in one batch. */
    private static final int BATCH = 50;

    private ShopCoupons() {
    }

    /** A voucher and a coupon do the same thing for the shop, told the same way. */
    static final class Want {
        String code, type, kind, name = "";
        double amount, minimum;
        LocalDate expires;
        /** What is left before this code is used up; null is no end. */
        Integer more;
    }

    // ---- the shop ----------------------------------------------------------

    /** All the coupons the shop holds, to see who is ours and who else is using a code. */
    public interface Shop {
        List<JsonObject> coupons() throws OnlineException;
        /** Creates, updates and deletes coupons in one batch; the answer tells each result. */
        JsonObject couponsBatch(JsonObject body) throws OnlineException;
    }

    // ---- the list the till keeps -------------------------------------------

    private static boolean exists(Connection c, String sql) {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // The result set is never read. Opening the query without error is enough.
            return true;                 // the table is here; the shape is seen by running
        } catch (SQLException e) {
            return false;                // the till is older, or coupons are out
        }
    }

    private static LocalDate day(Timestamp t) {
        return t == null ? null : t.toLocalDateTime().toLocalDate();
    }

    /** The vouchers and coupons that are ours and still good, as the shop will carry them. */
    static List<Want> wanted(Connection c, LocalDate today) throws SQLException {
        List<Want> out = new ArrayList<>();

        // WHERE 1 = 0 returns no rows. The query only shows whether the column exists.
        boolean expiry = exists(c, "SELECT EXPIRES_ON FROM vouchers WHERE 1 = 0");
        if (exists(c, "SELECT VOUCHER_NUMBER FROM vouchers WHERE 1 = 0")) {
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT VOUCHER_NUMBER, AMOUNT"
                         + (expiry ? ", EXPIRES_ON" : "")
                         + " FROM vouchers WHERE STATUS = 'A' AND AMOUNT > 0.005")) {
                while (rs.next()) {
                    String code = rs.getString(1);
                    LocalDate ends = expiry ? day(rs.getTimestamp(3)) : null;
                    // no code, or already expired: nothing to carry
                    if (code == null || code.trim().isEmpty()
                            || ends != null && ends.isBefore(today)) continue;
                    Want w = new Want();
                    w.code = code.trim();
                    w.type = "fixed_cart";
                    w.amount = round(rs.getDouble(2));
                    // The shop ends a coupon at the start of its expiry day. A voucher whose last
                    // day is D goes out as D + 1, so it is still good all of D.
                    w.expires = ends == null ? null : ends.plusDays(1);  // the end day itself
                    // A voucher is one use at a time. After it is taken, the next sync sends the
                    // balance that is left.
                    w.more = 1;
                    w.kind = VOUCHER;
                    out.add(w);
                }
            }
        }

        if (exists(c, "SELECT ID FROM duo_coupons WHERE 1 = 0")) {
            boolean codes = exists(c, "SELECT ID FROM duo_coupon_codes WHERE 1 = 0");
            boolean uses = exists(c, "SELECT ID FROM duo_coupon_uses WHERE 1 = 0");
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery(
                         "SELECT c.ID, c.CODE, c.NAME, c.KIND, c.AMOUNT, c.MINTOTAL, c.STARTS,"
                                 + " c.ENDS, c.MAXUSES,"
                                 + (uses ? " (SELECT COUNT(*) FROM duo_coupon_uses u WHERE u.COUPON = c.ID)"
                                         : " 0")
                                 + ", "
                                 + (codes ? "(SELECT COUNT(*) FROM duo_coupon_codes k WHERE k.COUPON = c.ID)"
                                         : "0")
                                 + " FROM duo_coupons c WHERE c.ACTIVE <> 0")) {
                List<Object[]> rows = new ArrayList<>();
                // All rows are read before the one-off codes are queried, so no result set is
                // still open on the connection while a second statement runs.
                while (rs.next()) rows.add(new Object[]{
                        rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getInt(4), rs.getDouble(5), rs.getDouble(6),
                        day(rs.getTimestamp(7)), day(rs.getTimestamp(8)),
                        rs.getInt(9), rs.getInt(10), rs.getInt(11)});
                for (Object[] r : rows) {
                    LocalDate starts = (LocalDate) r[6], ends = (LocalDate) r[7];
                    if (starts != null && today.isBefore(starts)
                            || ends != null && ends.isBefore(today)) continue;

                    int maxUses = (Integer) r[8], used = (Integer) r[9], oneTime = (Integer) r[10];
                    // every unused one-off code goes out; a plain code only while uses are left
                    List<String> list = new ArrayList<>();
                    // A coupon with one-off codes never sends its plain code. Once every one-off
                    // code is used, nothing goes out for it.
                    if (oneTime > 0) {
                        try (PreparedStatement ps = c.prepareStatement(
                                "SELECT CODE FROM duo_coupon_codes WHERE COUPON = ? AND USED = 0")) {
                            ps.setString(1, (String) r[0]);
                            try (ResultSet k = ps.executeQuery()) {
                                while (k.next()) list.add(k.getString(1));
                            }
                        }
                    } else if (maxUses <= 0 || used < maxUses) {
                        list.add((String) r[1]);
                    }

                    for (String code : list) {
                        if (code == null || code.trim().isEmpty()) continue;
                        Want w = new Want();
                        w.code = code.trim();
                        w.type = ((Integer) r[3]) == 1 ? "percent" : "fixed_cart";
                        w.amount = round((Double) r[4]);
                        w.minimum = round((Double) r[5]);
                        w.expires = ends == null ? null : ends.plusDays(1);
                        // a one-off code once more, a plain one as many times as are left,
                        // a plain one without a maximum without end
                        w.more = oneTime > 0 ? Integer.valueOf(1)
                                : maxUses > 0 ? maxUses - used : null;
                        w.kind = COUPON;
                        w.name = r[2] == null ? "" : (String) r[2];
                        out.add(w);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Rounds to cents. Example: 7.499 becomes 749.9, which rounds to 750 and gives 7.5.
     */
    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String key(String code) {
        // Codes are compared trimmed and lowercased. Null gives "".
        return code == null ? "" : code.trim().toLowerCase(Locale.ROOT);
    }

    /** The shop coupon as the shop will have it. */
    static JsonObject body(Want w, int usedOnShop) {
        JsonObject b = new JsonObject();
        b.addProperty("code", w.code);
        b.addProperty("discount_type", w.type);
        b.addProperty("amount", plain(w.amount));
        // An empty string means no minimum. same() reads it as 0.
        b.addProperty("minimum_amount", w.minimum > 0 ? plain(w.minimum) : "");
        b.addProperty("date_expires", w.expires == null ? null : w.expires.toString());
        if (w.more == null) b.add("usage_limit", JsonNull.INSTANCE); // no limit
        else b.addProperty("usage_limit", usedOnShop + w.more);
        b.addProperty("individual_use", false);
        b.addProperty("description", MARK + (VOUCHER.equals(w.kind) ? " voucher"
                : " coupon" + (w.name.isEmpty() ? "" : ": " + w.name)));
        return b;
    }

    private static String plain(double v) {
        // Example: 5.0 is sent as "5" and 5.50 as "5.5".
        return BigDecimal.valueOf(round(v)).stripTrailingZeros().toPlainString();
    }

    private static String text(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).isJsonPrimitive()
                ? o.get(key).getAsString().trim() : "";
    }

    private static double number(String s) {
        try { return s.isEmpty() ? 0 : Double.parseDouble(s); }
        catch (NumberFormatException e) { return 0; }
    }

    /** True when the coupon at the shop already says what is now to be said. */
    static boolean same(JsonObject remote, JsonObject body) {
        // Amounts within 0.004 count as equal, so a difference from rounding never sends an
        // update.
        return text(remote, "discount_type").equals(text(body, "discount_type"))
                && !(Math.abs(number(text(remote, "amount")) - number(text(body, "amount"))) > 0.004)
                && !(Math.abs(number(text(remote, "minimum_amount"))
                        - number(text(body, "minimum_amount"))) > 0.004)
                && text(remote, "description").equals(text(body, "description"))
                && (text(remote, "date_expires").length() >= 10
                        ? text(remote, "date_expires").substring(0, 10)
                        : text(remote, "date_expires")).equals(text(body, "date_expires"))
                && text(remote, "usage_limit").equals(text(body, "usage_limit"));
    }

    // ---- the sync ----------------------------------------------------------

    public static final class Result {
        public int created, updated, deleted;
        public final List<String> errors = new ArrayList<>();
    }

    /** Make the shop carry the shop codes the till has, and only those. */
    public static synchronized Result sync(Connection c, Shop shop) throws SQLException {
        ensureTables(c);
        Result result = new Result();

        Map<String, JsonObject> remote = new HashMap<>();
        Map<String, JsonObject> others = new HashMap<>();
        try {
            for (JsonObject o : shop.coupons())
                (text(o, "description").startsWith(MARK) ? remote : others).put(key(text(o, "code")), o);
        } catch (OnlineException e) {
            // Without the shop's list, nothing can be safely created or deleted, so nothing is
            // sent.
            result.errors.add(e.getMessage());        // not said — nothing is taken for certain
            return result;
        }

        List<JsonObject> create = new ArrayList<>(), update = new ArrayList<>();
        Map<String, Want> byKey = new LinkedHashMap<>();
        // The first code wins when two differ only in case or spaces. Vouchers are read before
        // coupons, so a voucher beats a coupon with the same code.
        for (Want w : wanted(c, LocalDate.now())) byKey.putIfAbsent(key(w.code), w);

        for (Map.Entry<String, Want> e : byKey.entrySet()) {
            // A code the shop already uses for a coupon of its own is skipped and reported. It is
            // never overwritten.
            if (others.containsKey(e.getKey())) {
                // someone else has it at the shop — not ours to touch
                result.errors.add("Code in use by a shop coupon: " + e.getValue().code);
                continue;
            }
            // This is marked before the batch is sent, so a code counts as ours even if its create
            // fails. onOrder takes only codes recorded here, which keeps the shop's own codes out
            // of the till.
            markSent(c, e.getKey());                  // it has gone out — now it is ours to take back
            JsonObject r = remote.remove(e.getKey());
            // The shop's usage_count is kept inside the limit. Example: 3 uses at the shop and 2
            // left on the till gives a usage_limit of 5.
            JsonObject body = body(e.getValue(), r == null ? 0 : (int) number(text(r, "usage_count")));
            if (r == null) create.add(body);
            else if (!same(r, body)) { body.addProperty("id", r.get("id").getAsLong()); update.add(body); }
        }

        // what is ours at the shop and no longer on the till is deleted, in batches the same way
        List<Long> delete = new ArrayList<>();
        // What is still left in remote is ours at the shop but no longer wanted on the till.
        for (JsonObject r : remote.values()) delete.add(r.get("id").getAsLong());

        // Creates go first, then updates, then deletes. Each kind is sent in batches of BATCH.
        send(shop, create, "create", result);
        send(shop, update, "update", result);
        for (int i = 0; i < delete.size(); i += BATCH) {
            JsonObject batch = new JsonObject();
            JsonArray ids = new JsonArray();
            delete.subList(i, Math.min(delete.size(), i + BATCH)).forEach(ids::add);
            batch.add("delete", ids);
            count(shop, batch, "delete", result);
        }
        return result;
    }

    /** Sends the items in batches of {@link #BATCH}. */
    private static void send(Shop shop, List<JsonObject> items, String what, Result result) {
        for (int i = 0; i < items.size(); i += BATCH) {
            JsonObject batch = new JsonObject();
            JsonArray list = new JsonArray();
            items.subList(i, Math.min(items.size(), i + BATCH)).forEach(list::add);
            batch.add(what, list);
            count(shop, batch, what, result);
        }
    }

    /** What the shop answered, counted; one coupon that will not pass is a line of its own. */
    private static void count(Shop shop, JsonObject batch, String what, Result result) {
        try {
            JsonObject answer = shop.couponsBatch(batch);
            // An answer without the matching array counts nothing and reports no error.
            JsonArray done = answer != null && answer.has(what) && answer.get(what).isJsonArray()
                    ? answer.getAsJsonArray(what) : new JsonArray();
            for (JsonElement e : done) {
                JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : null;
                // One failed item is reported with the shop's message. It is not counted, and the
                // rest of the batch still counts.
                if (o != null && o.has("error") && o.get("error").isJsonObject()) {
                    result.errors.add(text(o.getAsJsonObject("error"), "message"));
                    continue;
                }
                if ("create".equals(what)) result.created++;
                else if ("update".equals(what)) result.updated++;
                else result.deleted++;
            }
        } catch (OnlineException e) {
            result.errors.add(e.getMessage());
        }
    }

    // ---- the record of the taking ------------------------------------------

    public static void ensureTables(Connection c) {
        for (String sql : new String[]{
                "CREATE TABLE duo_shop_coupon_sent (CODE VARCHAR(80) NOT NULL, SENT TIMESTAMP, "
                        + "PRIMARY KEY (CODE))",
                "CREATE TABLE duo_shop_coupon_uses (ORDERID VARCHAR(40) NOT NULL, "
                        + "CODE VARCHAR(80) NOT NULL, ORDERNO VARCHAR(40), KIND VARCHAR(2), "
                        + "REF VARCHAR(100), REF2 VARCHAR(100), DISCOUNT DOUBLE PRECISION, "
                        + "USED TIMESTAMP, PRIMARY KEY (ORDERID, CODE))"}) {
            // Each table is created on its own, so one that already exists does not stop the
            // other.
            try (Statement st = c.createStatement()) {
                st.executeUpdate(sql);
            } catch (SQLException e) {
                // already there
            }
        }
    }

    static void markSent(Connection c, String code) throws SQLException {
        // An empty key is never recorded.
        if (code.isEmpty() || wasSent(c, code)) return;
        try (PreparedStatement st = c.prepareStatement(
                "INSERT INTO duo_shop_coupon_sent (CODE, SENT) VALUES (?, ?)")) {
            // The code is cut to the 80 characters the column holds.
            st.setString(1, code.length() > 80 ? code.substring(0, 80) : code);
            st.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            st.executeUpdate();
        }
    }

    static boolean wasSent(Connection c, String code) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "SELECT CODE FROM duo_shop_coupon_sent WHERE CODE = ?")) {
            st.setString(1, code);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** The coupon lines of an order: {code, discount}. */
    public static List<Object[]> lines(JsonObject order) {
        List<Object[]> out = new ArrayList<>();
        if (order == null || !order.has("coupon_lines") || !order.get("coupon_lines").isJsonArray())
            return out;
        for (JsonElement e : order.getAsJsonArray("coupon_lines")) {
            if (!e.isJsonObject()) continue;
            JsonObject l = e.getAsJsonObject();
            String code = text(l, "code");
            if (code.isEmpty()) continue;
            // the discount together with its tax
            out.add(new Object[]{code, round(number(text(l, "discount"))
                    + number(text(l, "discount_tax")))});
        }
        return out;
    }

    /** Take the voucher or the coupon of an order, once the shop says it paid. */
    public static boolean onOrder(Connection c, JsonObject order) {
        try {
            String id = text(order, "id"), no = text(order, "number");
            // The order number is used for display. When it is empty, the ID stands in for it.
            return onOrder(c, id, no.isEmpty() ? id : no, text(order, "status"), lines(order));
        } catch (SQLException e) {
            log.warn("Shop coupons of an order not taken: {}", e.getMessage());
            return false;
        }
    }

    /**
     * One order, whatever the shop said of it; true when something has been changed.
     * Paid takes it, ended gives it back, anything else leaves it.
     */
    public static synchronized boolean onOrder(Connection c, String orderId, String orderNo,
                                               String status, List<Object[]> coupons)
            throws SQLException {
        // Without an order ID nothing can be recorded, so nothing is done.
        if (orderId == null || orderId.isEmpty()) return false;
        ensureTables(c);

        // An ended order is handled before the paid check, so whatever it took is given back
        // whatever else the status says.
        if (WebOrders.ended(status)) return giveBack(c, orderId);
        if (!WebOrders.paid(status)) return false;

        boolean changed = false;
        for (Object[] line : coupons) {
            String code = key((String) line[0]);
            double discount = (Double) line[1];
            // ours to take, and not already taken for this order
            if (!wasSent(c, code) || taken(c, orderId, code)) continue;

            String kind = null, ref = null, ref2 = null;
            // code is lowercased by key(), so the match is made on LOWER. ref keeps the till's own
            // spelling for giving back.
            String voucher = find(c, "SELECT VOUCHER_NUMBER FROM vouchers WHERE LOWER(VOUCHER_NUMBER) = ?", code);
            if (voucher != null) {
                kind = VOUCHER;
                ref = voucher;
                takeVoucher(c, voucher, discount);
            } else {
                String[] coupon = coupon(c, code);
                if (coupon != null) {
                    kind = COUPON;
                    // This random ID becomes the coupon use's ID, so giveBack can delete exactly
                    // this row.
                    ref = UUID.randomUUID().toString();
                    ref2 = coupon[2];
                    // the one-off code is turned; later passes do not find it again
                    try (PreparedStatement st = c.prepareStatement(
                            "INSERT INTO duo_coupon_uses(ID, COUPON, CODE, NAME, RECEIPT, MONEY,"
                                    + " CUSTOMER, DATENEW, DISCOUNT) VALUES (?, ?, ?, ?, NULL, NULL,"
                                    + " NULL, ?, ?)")) {
                        st.setString(1, ref);
                        st.setString(2, coupon[0]);
                        // The code is stored as the order wrote it, not lowercased.
                        st.setString(3, (String) line[0]);
                        st.setString(4, coupon[1] + " (web #" + orderNo + ")");
                        st.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
                        st.setDouble(6, discount);
                        st.executeUpdate();
                    }
                    if (ref2 != null)
                        try (PreparedStatement st = c.prepareStatement(
                                "UPDATE duo_coupon_codes SET USED = 1, USED_ON = ? WHERE ID = ?")) {
                            st.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
                            st.setString(2, ref2);
                            st.executeUpdate();
                        }
                }
            }
            // A sent code that no longer matches a voucher or coupon is left alone and not
            // recorded. A later paid notice tries it again.
            if (kind == null) continue;   // no voucher or coupon on the till for this code

            // This record is what taken() checks and what giveBack undoes.
            try (PreparedStatement st = c.prepareStatement(
                    "INSERT INTO duo_shop_coupon_uses (ORDERID, CODE, ORDERNO, KIND, REF, REF2,"
                            + " DISCOUNT, USED) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                st.setString(1, orderId);
                st.setString(2, code);
                st.setString(3, orderNo);
                st.setString(4, kind);
                st.setString(5, ref);
                st.setString(6, ref2);
                st.setDouble(7, discount);
                st.setTimestamp(8, Timestamp.valueOf(LocalDateTime.now()));
                st.executeUpdate();
            }
            changed = true;
        }
        return changed;
    }

    private static boolean taken(Connection c, String orderId, String code) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "SELECT CODE FROM duo_shop_coupon_uses WHERE ORDERID = ? AND CODE = ?")) {
            st.setString(1, orderId);
            st.setString(2, code);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** The first column of the first row the query finds, or null. */
    private static String find(Connection c, String sql, String param) {
        try (PreparedStatement st = c.prepareStatement(sql)) {
            st.setString(1, param);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            return null;                       // no table — nothing here
        }
    }

    /** {coupon id, name, one-off code id or null} of the coupon a code belongs to. */
    private static String[] coupon(Connection c, String code) {
        try (PreparedStatement st = c.prepareStatement(
                "SELECT ID, NAME FROM duo_coupons WHERE LOWER(CODE) = ?")) {
            st.setString(1, code);
            try (ResultSet rs = st.executeQuery()) {
                // The coupon's own code is tried first, then the one-off codes. If the first query
                // fails, the one-off codes are not tried.
                if (rs.next()) return new String[]{rs.getString(1), rs.getString(2), null};
            }
        } catch (SQLException e) {
            return null;                       // no tables — no coupons here
        }
        try (PreparedStatement st = c.prepareStatement(
                "SELECT c.ID, c.NAME, k.ID FROM duo_coupon_codes k JOIN duo_coupons c"
                        + " ON c.ID = k.COUPON WHERE LOWER(k.CODE) = ?")) {
            st.setString(1, code);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? new String[]{rs.getString(1), rs.getString(2), rs.getString(3)}
                        : null;
            }
        } catch (SQLException e) {
            return null;
        }
    }

    private static void takeVoucher(Connection c, String number, double discount)
            throws SQLException {
        // The balance is lowered before the status check. Example: a balance of 20 with a discount
        // of 20 leaves 0, which marks the voucher 'D'.
        try (PreparedStatement st = c.prepareStatement(
                "UPDATE vouchers SET AMOUNT = AMOUNT - ? WHERE VOUCHER_NUMBER = ?")) {
            st.setDouble(1, discount);
            st.setString(2, number);
            st.executeUpdate();
        }
        try (PreparedStatement st = c.prepareStatement(
                "UPDATE vouchers SET STATUS = 'D' WHERE VOUCHER_NUMBER = ?"
                        + " AND (AMOUNT IS NULL OR AMOUNT <= 0.005)")) {
            st.setString(1, number);
            st.executeUpdate();
        }
        try (PreparedStatement st = c.prepareStatement(
                "UPDATE vouchers SET USED_ON = ? WHERE VOUCHER_NUMBER = ?")) {
            st.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
            st.setString(2, number);
            st.executeUpdate();
        } catch (SQLException e) {
            // the column is missing — the rest still reaches the till
        }
    }

    /** An ended order gives what it took back to the till. */
    private static boolean giveBack(Connection c, String orderId) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement st = c.prepareStatement(
                "SELECT CODE, KIND, REF, REF2, DISCOUNT FROM duo_shop_coupon_uses WHERE ORDERID = ?")) {
            st.setString(1, orderId);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) rows.add(new Object[]{rs.getString(1), rs.getString(2),
                        rs.getString(3), rs.getString(4), rs.getDouble(5)});
            }
        }
        for (Object[] r : rows) {
            if (VOUCHER.equals(r[1]))
                try (PreparedStatement st = c.prepareStatement(
                        "UPDATE vouchers SET AMOUNT = AMOUNT + ?, STATUS = 'A' WHERE VOUCHER_NUMBER = ?")) {
                    st.setDouble(1, (Double) r[4]);
                    st.setString(2, (String) r[2]);
                    st.executeUpdate();
                }
            else {
                try (PreparedStatement st = c.prepareStatement(
                        "DELETE FROM duo_coupon_uses WHERE ID = ?")) {
                    st.setString(1, (String) r[2]);
                    st.executeUpdate();
                }
                // Only a one-off code has REF2. That code is made unused again, so the next sync
                // sends it again.
                if (r[3] != null)
                    try (PreparedStatement st = c.prepareStatement(
                            "UPDATE duo_coupon_codes SET USED = 0, USED_ON = NULL WHERE ID = ?")) {
                        st.setString(1, (String) r[3]);
                        st.executeUpdate();
                    }
            }
            // The record is removed, so a second ended notice gives nothing back, and a later paid
            // notice can take the code again.
            try (PreparedStatement st = c.prepareStatement(
                    "DELETE FROM duo_shop_coupon_uses WHERE ORDERID = ? AND CODE = ?")) {
                st.setString(1, orderId);
                st.setString(2, (String) r[0]);
                st.executeUpdate();
            }
        }
        // This is true only when the order had taken something.
        return !rows.isEmpty();
    }

    /** What an order took: {code, kind, discount}. */
    public static List<Object[]> usesOf(Connection c, String orderId) {
        List<Object[]> out = new ArrayList<>();
        try (PreparedStatement st = c.prepareStatement(
                "SELECT CODE, KIND, DISCOUNT FROM duo_shop_coupon_uses WHERE ORDERID = ? ORDER BY CODE")) {
            st.setString(1, orderId);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next())
                    out.add(new Object[]{rs.getString(1), rs.getString(2), rs.getDouble(3)});
            }
        } catch (SQLException e) {
            // the old till — nothing was taken
        }
        return out;
    }

    // ---- running it --------------------------------------------------------

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "shop-coupons");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicBoolean QUEUED = new AtomicBoolean();
    private static volatile AppProperties props;
    private static volatile Result last;
    private static volatile LocalDateTime lastTime;

    /** The coupons are handled where the setting is on and the shop can be reached from here. */
    public static boolean on(AppProperties p) {
        return p != null && "true".equals(OnlineSettings.value(p, ENABLED))
                && OnlineSettings.talksHere(p)
                && OnlineSettings.from(p).problem().isEmpty();
    }

    public static void configure(AppProperties p) {
        props = p;
    }

    public static Result lastResult() {
        return last;
    }

    public static LocalDateTime lastTime() {
        return lastTime;
    }

    /** Trigger the sync: queue it at most once, whoever calls it. */
    public static void soon() {
        AppProperties p = props;
        // Calls while a run is already queued fold into that one. Nothing runs until configure has
        // given settings and the setting is on.
        if (!on(p) || !QUEUED.compareAndSet(false, true)) return;
        WORKER.execute(() -> {
            // The flag is cleared before the run starts, so a call during a run queues one more
            // pass to catch what changed.
            QUEUED.set(false);
            // This uses the settings as they were when it was queued.
            runNow(p);
        });
    }

    /** Make the shop carry the shop codes now. */
    public static Result runNow(AppProperties p) {
        Result r = new Result();
        Session session = null;
        try {
            session = AppViewConnection.createSession(p);
            r = sync(session.getConnection(), new WooClient(OnlineSettings.from(p)));
        } catch (Exception e) {
            r.errors.add(String.valueOf(e.getMessage()));
        } finally {
            // The session is closed whether or not the sync succeeded.
            if (session != null) session.close();
        }
        if (!r.errors.isEmpty()) log.warn("Shop coupons: {}", r.errors);
        last = r;
        lastTime = LocalDateTime.now();
        return r;
    }
}
