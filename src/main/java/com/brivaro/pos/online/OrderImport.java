/*
 * Moves POS stock for web shop orders by reading the orders changed since a stored cursor and
 * writing stock diary entries for each matched line. run() is the entry point. It reads and
 * updates a Properties map that state() loads lazily from a file in the user's home. That map also
 * holds the taken. and back. marks that stockTaken() and markTaken() share with till sales. Each
 * mark is saved as soon as it is set, so later rounds and restarts skip orders already handled.
 */
package com.brivaro.pos.online;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.DataLogicSales;
import com.brivaro.pos.inventory.MovementReason;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

/**
 * The stock leg of web orders: each round takes the POS stock out for shop
 * orders newly paid, and gives it back for orders that were taken and have
 * since ended (cancelled, refunded, failed).
 *
 * <p>The very first round only records where the import starts: orders made
 * before it never move stock. Which orders hold stock is kept in
 * {@code user.home/online-orders-taken.properties}, so a till sale of a web
 * order can tell whether its stock has already gone out
 * ({@link #stockTaken}) and claim it when not ({@link #markTaken}).</p>
 */
@Slf4j
public final class OrderImport {

    /**
     * Timestamps are kept as fixed-width UTC text in this form, so comparing them as strings
     * orders them in time.
     */
    private static final DateTimeFormatter GMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** Orders changed a little before the last round are read again. */
    private static final int OVERLAP_MINUTES = 10;

    /**
     * Property keys: START and CURSOR hold timestamps, while TAKEN and BACK prefix per-order marks
     * such as taken.123.
     */
    private static final String START = "start";
    private static final String CURSOR = "cursor";
    private static final String TAKEN = "taken.";
    private static final String BACK = "back.";

    /** What one round did. */
    public static final class Report {
        public final List<String> errors = new ArrayList<>();
        /** The first round ever: only the starting point was recorded. */
        public boolean firstRound;
        /** Orders whose stock was taken out. */
        public int taken;
        /** Orders whose stock was given back. */
        public int givenBack;
        /** Shop SKUs (or names) with no POS product. */
        public final List<String> unmatched = new ArrayList<>();
    }

    /**
     * Loaded on first use by state() and shared by every caller; null until then.
     */
    private static Properties state;

    private OrderImport() { }

    /** Runs one round against the shop. */
    public static Report run(Connection c, DataLogicSales dl, WooClient shop, String inventoryLocation)
            throws SQLException {
        Report report = new Report();
        String now = GMT.format(LocalDateTime.now(ZoneOffset.UTC));
        // The first-round check and setup run under the class lock so that two concurrent first
        // rounds cannot both record a start. The shop is not contacted on this round.
        synchronized (OrderImport.class) {
            if (state().getProperty(START) == null) {
                state().setProperty(START, now);
                state().setProperty(CURSOR, now);
                save();
                report.firstRound = true;
                return report;
            }
        }
        String start = state().getProperty(START);
        String cursor = state().getProperty(CURSOR, start);
        String from;
        try {
            // Example: a cursor ending T10:30:00 reads from T10:20:00 of the same day; a cursor
            // that cannot be parsed falls back to START.
            from = GMT.format(LocalDateTime.parse(cursor, GMT).minusMinutes(OVERLAP_MINUTES));
        } catch (RuntimeException e) {
            from = start;
        }

        List<JsonObject> found;
        try {
            found = shop.ordersModifiedAfter(from);
        } catch (OnlineException e) {
            // A failed fetch ends the round with the cursor unchanged, so the same window is read
            // next time.
            report.errors.add(e.getMessage());
            return report;
        }

        Map<Long, String> parents = new HashMap<>();
        Set<String> unmatched = new LinkedHashSet<>();
        String newest = cursor;
        for (JsonObject json : found) {
            // The lookup resolves a variation's parent id to the parent's SKU. parents caches the
            // answers for this round, and a failed lookup is cached as "".
            WebOrders.Order o = WebOrders.parse(json, id -> parents.computeIfAbsent(id, p -> {
                try {
                    return WebOrders.text(shop.product(p), "sku");
                } catch (OnlineException e) {
                    return "";
                }
            }));
            String modified = WebOrders.text(json, "date_modified_gmt");
            // Only the first 19 characters, date and time to the second, are compared. newest ends
            // as the latest modification seen, or stays at the cursor when nothing is newer.
            if (modified.length() >= 19 && modified.substring(0, 19).compareTo(newest) > 0) {
                newest = modified.substring(0, 19);
            }
            String created = WebOrders.text(json, "date_created_gmt");
            // Orders from before the import started are never taken out here; one whose stock
            // a till sale took is still given back when it ends.
            boolean before = created.length() < 19 || created.substring(0, 19).compareTo(start) < 0;
            // newest was already advanced above, so an order without an id still moves the cursor.
            if (o.id.isEmpty()) {
                continue;
            }
            try {
                // Taking out needs a paid order made after START that is neither taken nor given
                // back, so an order once given back is never taken again. Giving back needs an
                // ended order that is taken and not yet given back.
                if (!before && WebOrders.paid(o.status) && !stockTaken(o.id) && !givenBack(o.id)) {
                    move(c, dl, o, inventoryLocation, -1, unmatched);
                    // The mark is written right after the stock moves, so a failure later in this
                    // round does not repeat this order's movement.
                    mark(TAKEN + o.id);
                    report.taken++;
                } else if (WebOrders.ended(o.status) && stockTaken(o.id) && !givenBack(o.id)) {
                    move(c, dl, o, inventoryLocation, 1, unmatched);
                    mark(BACK + o.id);
                    report.givenBack++;
                }
            } catch (BasicException | SQLException e) {
                // A database or stock error is reported against the order number and the round
                // goes on with the next order; the failing order gets no mark.
                report.errors.add("#" + o.number + ": " + e.getMessage());
            }
        }
        report.unmatched.addAll(unmatched);
        synchronized (OrderImport.class) {
            // The cursor is saved once, after all orders have been handled.
            state().setProperty(CURSOR, newest);
            save();
        }
        return report;
    }

    /** Whether this order's stock is already out of the POS. */
    public static boolean stockTaken(String orderId) {
        synchronized (OrderImport.class) {
            return state().getProperty(TAKEN + orderId) != null;
        }
    }

    /** Records that a till sale took this order's stock, so the rounds leave it alone. */
    public static void markTaken(String orderId) {
        mark(TAKEN + orderId);
    }

    private static boolean givenBack(String orderId) {
        synchronized (OrderImport.class) {
            return state().getProperty(BACK + orderId) != null;
        }
    }

    /** Moves every matched line of the order: {@code sign} -1 takes out, +1 gives back. */
    private static void move(Connection c, DataLogicSales dl, WebOrders.Order o, String location,
            int sign, Set<String> unmatched) throws SQLException, BasicException {
        // The sign picks the reason, and the diary quantity below carries the direction.
        int reason = sign < 0 ? MovementReason.OUT_SALE.getKey() : MovementReason.IN_REFUND.getKey();
        for (WebOrders.Line l : o.lines) {
            String productId = WebOrders.productOf(c, l);
            if (productId == null) {
                // Lines with no POS product are skipped and reported by SKU, else by parent SKU,
                // else by name; the set keeps each label once, in first-seen order.
                unmatched.add(!l.sku.isEmpty() ? l.sku : !l.parentSku.isEmpty() ? l.parentSku : l.name);
                continue;
            }
            // Unit price comes from the line total: a total of 30 over quantity 3 gives 10.
            // Quantity 0 gives 0 instead of dividing by zero.
            double unit = l.quantity == 0 ? 0 : l.total / l.quantity;
            dl.getStockDiaryInsert().exec(UUID.randomUUID().toString(), new Date(), reason,
                    location, productId, null, sign * l.quantity, unit, "online", null,
                    "#" + o.number);
        }
    }

    private static void mark(String key) {
        synchronized (OrderImport.class) {
            // Every mark rewrites the whole file at once.
            state().setProperty(key, "1");
            save();
        }
    }

    private static Path file() {
        return Paths.get(System.getProperty("user.home"), "online-orders-taken.properties");
    }

    private static Properties state() {
        // A missing file starts an empty state; a file that fails to read is logged and likewise
        // leaves the state empty.
        if (state == null) {
            state = new Properties();
            Path f = file();
            if (Files.isRegularFile(f)) {
                try (InputStream in = Files.newInputStream(f)) {
                    state.load(in);
                } catch (IOException e) {
                    log.warn("Web order stock state not read: {}", e.getMessage());
                }
            }
        }
        return state;
    }

    private static void save() {
        // Failures are only logged; the marks stay in memory and go to disk with the next
        // successful save.
        try (OutputStream out = Files.newOutputStream(file())) {
            state().store(out, "Web orders whose stock the POS has moved");
        } catch (IOException e) {
            log.warn("Web order stock state not saved: {}", e.getMessage());
        }
    }
}
