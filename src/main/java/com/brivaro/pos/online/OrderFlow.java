/*
 * Tracks each web order's packing and delivery step in duo_order_flow and supplies the step
 * transitions and message setting names. Callers load every row once with all() and resolve one
 * order with of(), which fills in the new step and a kind guessed from the shipping title. They
 * move the order with next() or back() and persist the result with save(). messageKey() names the
 * setting whose text fill() then completes with the order's values.
 */
package com.brivaro.pos.online;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The packing and delivery steps of a web order, kept per order in
 * {@code duo_order_flow}.
 *
 * <p>A delivery goes "" (new) → accepted → ready → out → finished; a visit
 * (the customer picks the order up) skips "out". Each step can send the
 * customer a message; its wording is a shop setting named by
 * {@link #messageKey}.</p>
 */
public final class OrderFlow {

    public static final String DELIVERY = "delivery";
    public static final String VISIT = "visit";

    /** The steps that send a customer message, with the service each wording is for. */
    public static final String[][] MESSAGES = {
        {"accepted", DELIVERY},
        {"ready", DELIVERY},
        {"ready", VISIT},
        {"out", DELIVERY},
        {"finished", DELIVERY},
        {"finished", VISIT},
    };

    /** Words in a shipping method's title that mean the customer comes to the shop. */
    private static final String[] PICKUP_WORDS = {
        "pickup", "pick up", "pick-up", "collect", "retiro", "retirar", "recoger", "recogida",
        "retirada", "픽업", "방문", "自取"
    };

    /** One order's place in the flow. */
    public static final class State {
        /** "", accepted, ready, out or finished; null when the stored row has none. */
        public String step;
        /** delivery or visit; null when not known. */
        public String kind;
        /** The app user who set the step. */
        public String user;
    }

    private OrderFlow() {}

    /**
     * Every method here that reads or writes the table hands this definition over first, so
     * callers need not.
     */
    public static void ensureTable(Connection c) {
        com.brivaro.pos.ui.DuoSchema.tables(c,
                "CREATE TABLE duo_order_flow ("
                + "ORDERID VARCHAR(40) NOT NULL, "
                + "STEP VARCHAR(20), "
                + "KIND VARCHAR(20), "
                + "APPUSER VARCHAR(200), "
                + "CHANGED TIMESTAMP, "
                + "PRIMARY KEY (ORDERID))");
    }

    /** Every stored flow, keyed by order id. */
    public static Map<String, State> all(Connection c) throws SQLException {
        ensureTable(c);
        Map<String, State> out = new HashMap<>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT ORDERID, STEP, KIND, APPUSER FROM duo_order_flow")) {
            while (rs.next()) {
                State s = new State();
                s.step = rs.getString(2);
                s.kind = rs.getString(3);
                s.user = rs.getString(4);
                // ORDERID is the table's primary key, so each order has at most one entry; stored
                // nulls are kept for of() to replace.
                out.put(rs.getString(1), s);
            }
        }
        return out;
    }

    /**
     * The order's flow, never null: an order with no stored row is new, and a
     * missing kind is taken from the order's shipping method.
     */
    public static State of(Map<String, State> flows, WebOrders.Order order) {
        State stored = flows == null ? null : flows.get(order.id);
        State s = new State();
        // Example: an order with no row and the shipping title "Local Pickup" resolves to step "",
        // kind visit and user "". A stored empty kind is derived again the same way.
        s.step = stored == null || stored.step == null ? "" : stored.step;
        s.kind = stored == null || stored.kind == null || stored.kind.isEmpty()
                ? kindOf(order) : stored.kind;
        s.user = stored == null || stored.user == null ? "" : stored.user;
        return s;
    }

    /** visit when the shipping method is a pick-up at the shop, delivery otherwise. */
    static String kindOf(WebOrders.Order order) {
        // A case-insensitive substring test against PICKUP_WORDS, so any title containing one of
        // them, such as "Free pick-up in store", counts as a visit; a null title gives delivery.
        String title = order.shipTitle == null ? "" : order.shipTitle.toLowerCase(Locale.ROOT);
        for (String word : PICKUP_WORDS) {
            if (title.contains(word)) {
                return VISIT;
            }
        }
        return DELIVERY;
    }

    /** Stores the order's step, replacing what was there. */
    public static void save(Connection c, String orderId, String step, String kind, String user)
            throws SQLException {
        ensureTable(c);
        // The old row is deleted and a new one inserted, so the same call works whether or not the
        // order has a row yet; CHANGED is set to now.
        try (PreparedStatement del = c.prepareStatement("DELETE FROM duo_order_flow WHERE ORDERID = ?");
             PreparedStatement ins = c.prepareStatement(
                     "INSERT INTO duo_order_flow (ORDERID, STEP, KIND, APPUSER, CHANGED) "
                     + "VALUES (?, ?, ?, ?, ?)")) {
            del.setString(1, orderId);
            del.executeUpdate();
            ins.setString(1, orderId);
            ins.setString(2, step == null ? "" : step);
            // kind is stored as given, null included; of() derives a null or empty kind from the
            // order again.
            ins.setString(3, kind);
            ins.setString(4, user == null ? "" : user);
            ins.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
            ins.executeUpdate();
        }
    }

    /** The step after {@code step}, or null when the flow has ended. */
    public static String next(String step, String kind) {
        // Examples: null or "" gives accepted; ready gives finished for a visit and out otherwise;
        // finished or any unknown step gives null.
        switch (step == null ? "" : step) {
            case "":
                return "accepted";
            case "accepted":
                return "ready";
            case "ready":
                return VISIT.equals(kind) ? "finished" : "out";
            case "out":
                return "finished";
            default:
                return null;
        }
    }

    /** The step before {@code step}, or null at the start. */
    public static String back(String step, String kind) {
        // The mirror of next(): finished goes back to ready for a visit, skipping out, and
        // accepted goes back to the new step "". Only "", null and unknown steps give null.
        switch (step == null ? "" : step) {
            case "accepted":
                return "";
            case "ready":
                return "accepted";
            case "out":
                return "ready";
            case "finished":
                return VISIT.equals(kind) ? "ready" : "out";
            default:
                return null;
        }
    }

    /**
     * The setting holding the shop's own wording for a step's message:
     * {@code flow.msg.<step>}, with the service added where the wording differs
     * (ready and finished).
     */
    public static String messageKey(String step, String kind) {
        // Examples: ("", any) gives flow.msg.new, ("out", visit) gives flow.msg.out, ("ready",
        // visit) gives flow.msg.ready.visit, and ("finished", null) gives
        // flow.msg.finished.delivery, since any kind but visit counts as delivery.
        String s = step == null || step.isEmpty() ? "new" : step;
        if ("ready".equals(s) || "finished".equals(s)) {
            s += "." + (VISIT.equals(kind) ? VISIT : DELIVERY);
        }
        return "flow.msg." + s;
    }

    /** Replaces each {@code {key}} with its value; a null value becomes "". */
    public static String fill(String template, Map<String, String> values) {
        String out = template == null ? "" : template;
        // Keys are replaced one after another in the map's iteration order, so a value that itself
        // contains "{other}" may be replaced again by a later key. Placeholders with no key stay
        // in the text.
        for (Map.Entry<String, String> e : values.entrySet()) {
            out = out.replace("{" + e.getKey() + "}", e.getValue() == null ? "" : e.getValue());
        }
        return out;
    }
}
