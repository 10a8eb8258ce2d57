package com.brivaro.pos.online;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loyalty point balances between a shop's customer club and the POS.
 *
 * <p>The shop keeps the points behind its own REST API. The POS keeps its
 * ledger in <tt>duo_points</tt>. The two numbers are reconciled here, a shop
 * customer being matched to a POS customer through the email.</p>
 *
 * <p>Each round moves the difference on both sides:</p>
 * <ul>
 *   <li>Shop value moved since the last round → the change is written down in
 *       the POS ledger with the note "shop".</li>
 *   <li>POS ledger moved since the last round → that amount goes to the
 *       shop.</li>
 * </ul>
 * <p>When both sides moved, both changes are applied, so one side never
 * erases the other's.</p>
 */
public final class ShopPoints {

    private static final Logger log = LoggerFactory.getLogger(ShopPoints.class);

    /** Note written on POS ledger entries the shop change produced. */
    public static final String NOTE_SHOP = "shop";

    /** A shop customer with today's shop-side balance. */
    public static final class ShopCustomer {
        public final long id;
        public final String name;
        public final String email;
        public final long balance;

        public ShopCustomer(long id, String name, String email, long balance) {
            this.id = id;
            this.name = name == null ? "" : name;
            this.email = email == null ? "" : email.trim();
            this.balance = balance;
        }
    }

    /** Source of shop-side balances and the target for POS-side changes. */
    public interface Shop {
        /** The shop's customers with their balances. */
        List<ShopCustomer> customers() throws OnlineException;

        /** Adds (positive) or subtracts points on the shop, recorded as {@code note}. */
        void adjust(long customerId, long points, String note) throws OnlineException;
    }

    /** Result of one reconciliation round. */
    public static final class Result {
        /** Customers matched with a brand-new POS customer. */
        public int created;
        /** Shop customers newly linked to a POS customer. */
        public int linked;
        /** Total points added to the POS ledger from shop changes. */
        public double toPos;
        /** Total points sent to the shop (POS changes). */
        public double toShop;
        public String error;
    }

    private ShopPoints() {
    }

    /** Creates the points tables when they are not there yet. */
    public static void ensureTables(Connection c) {
        // Each statement runs on its own and any SQLException is taken as "table already there".
        // This way the second table is still created when the first one exists.
        String[] ddl = {
            "CREATE TABLE duo_points (ID VARCHAR(100) NOT NULL, CUSTOMER VARCHAR(100) NOT NULL, "
                + "RECEIPT VARCHAR(100), DATENEW TIMESTAMP NOT NULL, POINTS DECIMAL(15,2) NOT NULL, "
                + "NOTE VARCHAR(255), PRIMARY KEY (ID))",
            // One row per shop customer: the shop balance and the POS ledger the
            // two last agreed on.
            "CREATE TABLE duo_shop_points (CUSTOMER VARCHAR(100) NOT NULL, SHOPUSER BIGINT NOT NULL, "
                + "SHOPBASE DECIMAL(15,2) NOT NULL, POSBASE DECIMAL(15,2) NOT NULL, "
                + "SYNCED TIMESTAMP, PRIMARY KEY (CUSTOMER))"
        };
        for (String sql : ddl) {
            try (Statement st = c.createStatement()) {
                st.executeUpdate(sql);
            } catch (SQLException ignored) {
                // already exists
            }
        }
    }

    /** One reconciliation round; a failing customer does not stop the rest. */
    public static Result sync(Connection c, Shop shop) {
        Result r = new Result();
        // Runs every round, so the queries below always find both tables.
        ensureTables(c);
        List<ShopCustomer> customers;
        try {
            customers = shop.customers();
        } catch (OnlineException e) {
            // Without the shop list nothing is touched. The round ends with only the error set.
            r.error = e.getMessage();
            return r;
        }
        for (ShopCustomer sc : customers) {
            if (sc.email.isEmpty()) {
                continue; // nothing to match the POS by
            }
            // A failure is recorded in error and the loop goes on with the next customer. error
            // keeps only the last message, and only SQL failures are logged.
            try {
                one(c, shop, sc, r);
            } catch (OnlineException e) {
                r.error = e.getMessage();
            } catch (SQLException e) {
                r.error = e.getMessage();
                log.warn("Shop points of {} not matched: {}", sc.email, e.getMessage());
            }
        }
        return r;
    }

    private static void one(Connection c, Shop shop, ShopCustomer sc, Result r)
            throws SQLException, OnlineException {
        // Stays null when this shop user has no row in duo_shop_points yet.
        String customer = null;
        double shopBase = 0;
        double posBase = 0;
        try (PreparedStatement st = c.prepareStatement(
                "SELECT CUSTOMER, SHOPBASE, POSBASE FROM duo_shop_points WHERE SHOPUSER = ?")) {
            st.setLong(1, sc.id);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    customer = rs.getString(1);
                    shopBase = rs.getDouble(2);
                    posBase = rs.getDouble(3);
                }
            }
        }
        if (customer == null) {
            // First meeting: reuse an existing POS customer by email, otherwise
            // create one from the shop account. A shop customer without points
            // does not get a POS twin at all.
            customer = byEmail(c, sc.email);
            if (customer == null) {
                // A zero or negative balance with no POS match returns before any link is written,
                // so the next round looks again.
                if (sc.balance <= 0) {
                    return;
                }
                customer = newCustomer(c, sc);
                r.created++;
            }
            // CUSTOMER is the primary key of duo_shop_points, so one POS customer can carry only
            // one shop user. The first one linked keeps it.
            if (linked(c, customer)) {
                // Another shop user is already linked to this customer.
                return;
            }
            // Both bases start at 0. The whole shop balance therefore counts as a shop change, and
            // points already in the ledger count as a POS change. Example: shop 120, ledger 30 →
            // 120 is written with note "shop", posBase becomes 120, the ledger sums to 150, and 30
            // is sent to the shop.
            exec(c, "INSERT INTO duo_shop_points(CUSTOMER, SHOPUSER, SHOPBASE, POSBASE, SYNCED) "
                + "VALUES (?, ?, 0, 0, ?)", customer, sc.id, Timestamp.valueOf(LocalDateTime.now()));
            r.linked++;
        }

        // Shop moved → write it down in the POS ledger.
        double shopChange = sc.balance - shopBase;
        // Changes below half a hundredth are treated as double noise, since POINTS holds two
        // decimals.
        if (Math.abs(shopChange) >= 0.005) {
            // The ledger entry and the base update commit together. Otherwise the same shop change
            // could be written twice, or written without moving the base. The caller's auto-commit
            // mode is restored afterwards.
            boolean auto = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                exec(c, "INSERT INTO duo_points(ID, CUSTOMER, RECEIPT, DATENEW, POINTS, NOTE) "
                    + "VALUES (?, ?, NULL, ?, ?, ?)", UUID.randomUUID().toString(), customer,
                        Timestamp.valueOf(LocalDateTime.now()), shopChange, NOTE_SHOP);
                exec(c, "UPDATE duo_shop_points SET SHOPBASE = ?, POSBASE = POSBASE + ?, "
                    + "SYNCED = ? WHERE CUSTOMER = ?", (double) sc.balance, shopChange,
                        Timestamp.valueOf(LocalDateTime.now()), customer);
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(auto);
            }
            // Keeps the local bases in step with the row. Without this the shop change just
            // written would show up as a POS change below and be sent back to the shop.
            posBase += shopChange;
            shopBase = sc.balance;
            r.toPos += shopChange;
        }

        // POS moved → send it over. The shop holds whole points, so fractions
        // are cut off (the ledger keeps the exact amount); a negative change
        // may never take the shop below zero.
        double posChange = posPoints(c, customer) - posBase;
        // Only whole points move POSBASE, so the fraction stays pending. Example: posChange 2.7 →
        // send 2, POSBASE +2, and 0.7 is carried to the next round.
        long send = toWhole(posChange);
        double counted = send;
        // When the removal would take the shop below zero, only the shop's whole balance is
        // removed, yet the full change is counted. The excess is dropped, not retried. Example:
        // shopBase 5, posChange -8 → send -5, SHOPBASE -5, POSBASE -8.
        if (send < 0 && shopBase + send < 0) {
            send = -(long) Math.floor(Math.max(0, shopBase));
            counted = posChange;
        }
        if (Math.abs(counted) >= 0.005) {
            // The shop is called before the bases move. If the call throws, the change stays
            // pending for the next round. send may be 0 here while counted is not, and Client then
            // makes no request.
            shop.adjust(sc.id, send, "DuoPOS");
            exec(c, "UPDATE duo_shop_points SET SHOPBASE = SHOPBASE + ?, POSBASE = POSBASE + ?, "
                + "SYNCED = ? WHERE CUSTOMER = ?", (double) send, counted,
                    Timestamp.valueOf(LocalDateTime.now()), customer);
            r.toShop += send;
        }
    }

    /**
     * Points the shop must be given for a POS change. The ledger can hold
     * fractions, but the shop works in whole points: the change is cut toward
     * zero, so rounding never hands out points that were not earned, and the
     * remainder stays pending until it adds up to a whole point.
     */
    static long toWhole(double change) {
        // The 1e-9 keeps double sums like 2.9999999999 from losing a point. Cutting is toward
        // zero: 2.7 → 2 and -2.7 → -2.
        return change >= 0 ? (long) Math.floor(change + 1e-9) : (long) Math.ceil(change - 1e-9);
    }

    /** Current points the POS ledger holds for a customer. */
    static double posPoints(Connection c, String customer) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "SELECT COALESCE(SUM(POINTS), 0) FROM duo_points WHERE CUSTOMER = ?")) {
            st.setString(1, customer);
            try (ResultSet rs = st.executeQuery()) {
                // COALESCE makes a customer without ledger rows read as 0.
                return rs.next() ? rs.getDouble(1) : 0;
            }
        }
    }

    private static boolean linked(Connection c, String customer) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "SELECT COUNT(*) FROM duo_shop_points WHERE CUSTOMER = ?")) {
            st.setString(1, customer);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    static String byEmail(Connection c, String email) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "SELECT ID FROM customers WHERE LOWER(EMAIL) = ?")) {
            // Compared in lower case on both sides. If several customers share the email, the
            // first row returned wins.
            st.setString(1, email.trim().toLowerCase(Locale.ROOT));
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static String newCustomer(Connection c, ShopCustomer sc) throws SQLException {
        String id = UUID.randomUUID().toString();
        // The search key is WEB plus the shop id. When it is taken, -2, -3 and so on are appended
        // until a free one is found.
        String key = "WEB" + sc.id;
        int i = 2;
        while (exists(c, key)) {
            key = "WEB" + sc.id + "-" + i++;
        }
        // Falls back to the email when the shop name is blank.
        String name = sc.name.trim().isEmpty() ? sc.email : sc.name.trim();
        exec(c, "INSERT INTO customers(ID, SEARCHKEY, NAME, EMAIL, MAXDEBT, VISIBLE) "
            + "VALUES (?, ?, ?, ?, 0, ?)", id, key, name, sc.email, true);
        return id;
    }

    private static boolean exists(Connection c, String key) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "SELECT COUNT(*) FROM customers WHERE SEARCHKEY = ?")) {
            st.setString(1, key);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    private static void exec(Connection c, String sql, Object... values) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // Values bind by position, so they must follow the order of the placeholders.
                st.setObject(i + 1, values[i]);
            }
            st.executeUpdate();
        }
    }

    /**
     * The links made so far, POS customer id → shop user id; an empty map when
     * they cannot be read.
     */
    public static Map<String, Long> linkedCustomers(Connection c) {
        Map<String, Long> m = new HashMap<>();
        ensureTables(c);
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT CUSTOMER, SHOPUSER FROM duo_shop_points")) {
            while (rs.next()) {
                m.put(rs.getString(1), rs.getLong(2));
            }
        } catch (SQLException e) {
            log.debug("Shop points links not read: {}", e.getMessage());
        }
        return m;
    }

    /**
     * Client for the points API the shop exposes once its "Points & Rewards →
     * API" switch is on.
     */
    public static final class Client implements Shop {

        private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15)).build();
        private final String base;
        private final String key;

        public Client(String shopUrl, String apiKey) {
            this.base = OnlineSettings.normalizeUrl(shopUrl) + "/wp-json/spar/v1";
            this.key = apiKey == null ? "" : apiKey.trim();
        }

        /** Uses the given base URL and key as they are. */
        Client(String rawBase, String apiKey, boolean raw) {
            this.base = rawBase;
            this.key = apiKey;
        }

        @Override
        public List<ShopCustomer> customers() throws OnlineException {
            List<ShopCustomer> all = new ArrayList<>();
            // 100 per page and at most 999 pages. Paging stops at an empty page or at
            // X-WP-TotalPages. A missing or unreadable header means a single page.
            for (int page = 1; page < 1000; page++) {
                HttpResponse<String> response = send("GET", "/customers?per_page=100"
                        + "&orderby=registered&order=asc&page=" + page, null);
                JsonArray items = WooClient.parseArray(response.body());
                for (JsonElement e : items) {
                    JsonObject o = e.getAsJsonObject();
                    // A missing or null balance reads as 0.
                    all.add(new ShopCustomer(o.get("id").getAsLong(), text(o, "display_name"),
                            text(o, "email"),
                            o.has("balance") && !o.get("balance").isJsonNull()
                                    ? o.get("balance").getAsLong() : 0));
                }
                int pages = 1;
                try {
                    pages = Integer.parseInt(response.headers().firstValue("X-WP-TotalPages")
                            .orElse("1").trim());
                } catch (NumberFormatException ignored) {
                    // single page it is
                }
                if (items.size() == 0 || page >= pages) {
                    break;
                }
            }
            return all;
        }

        @Override
        public void adjust(long customerId, long points, String note) throws OnlineException {
            // A zero adjustment sends no request.
            if (points == 0) {
                return;
            }
            JsonObject body = new JsonObject();
            // The API takes the amount unsigned and the direction as the action.
            body.addProperty("points", Math.abs(points));
            body.addProperty("action", points > 0 ? "add" : "remove");
            body.addProperty("note", note);
            send("POST", "/customers/" + customerId + "/points", body.toString());
        }

        /** Runs one cheap request; the number of customers that have points. */
        public int ping() throws OnlineException {
            // per_page=1 keeps the body small; only the X-WP-Total header is read, and it reads as
            // 0 when missing or not a number.
            HttpResponse<String> response = send("GET", "/customers?per_page=1&has_points=true", null);
            try {
                return Integer.parseInt(response.headers().firstValue("X-WP-Total").orElse("0").trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        private static String text(JsonObject o, String name) {
            return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
        }

        private HttpResponse<String> send(String method, String path, String body)
                throws OnlineException {
            try {
                // The key goes in both the Authorization and the X-SPAR-API-Key header.
                HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                    .timeout(Duration.ofSeconds(40))
                    .header("Authorization", "Bearer " + key)
                    .header("X-SPAR-API-Key", key)
                    .header("Accept", "application/json");
                if (body == null) {
                    request.method(method, HttpRequest.BodyPublishers.noBody());
                } else {
                    request.header("Content-Type", "application/json; charset=utf-8");
                    request.method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
                }
                HttpResponse<String> response = http.send(request.build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // A 404 carrying rest_no_route means the route itself is not registered, which is
                // shown as the API switch being off.
                if (response.statusCode() == 404 && response.body().contains("rest_no_route")) {
                    throw new OnlineException("Points API not found: switch on the API in the shop "
                            + "(Points & Rewards > API)");
                }
                if (response.statusCode() / 100 != 2) {
                    throw new OnlineException(WooClient.describe(response));
                }
                return response;
            } catch (OnlineException e) {
                // Rethrown as is, so the catch-all below does not wrap it again.
                throw e;
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
                throw new OnlineException("Interrupted", e);
            } catch (Exception e) {
                throw new OnlineException("Cannot reach the shop: " + e.getMessage(), e);
            }
        }
    }
}
