/*
 * Counts and removes web shop data in the pos database: look only reads and reports, while clean
 * deletes and returns what it removed, with shop sales included only when asked. Both rely on
 * shopSales, the receipts paid online, and shopCustomers, the web customers that may go. Every
 * query or delete that fails is logged at debug and read as no rows or zero, so one missing table
 * never stops the rest.
 */
package com.brivaro.pos.online;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Web shop data inside the pos database: the shop orders, the customers made from the web and
 * the marks about being in sync with the shop. There is no way back from wiping them.
 */
@Slf4j
public final class ShopCleanup {

    private ShopCleanup() {}

    /**
     * Emptied whole by clean; duo_shop_customers and duo_shop_points are here, so shopCustomers
     * must read them before this wipe.
     */
    static final String[] TABLES = {
        "duo_web_order_lines", "duo_web_orders", "duo_web_orders_deleted", "duo_order_flow",
        "duo_order_share", "duo_web_product_map", "duo_shop_customers", "duo_shop_points",
        "duo_shop_coupon_sent", "duo_shop_coupon_uses"};

    /**
     * Ids of the duo_settings rows clean deletes.
     */
    static final String[] MARKS = {
        "weborders.cursor", "shop.share.seeded"};

    /** What is stored, so that whoever asks can ask before deleting anything. */
    public static final class Found {
        public int orders;
        public int sales;
        public double salesTotal;
        public int customers;
        public int customersWithSales;
    }

    /**
     * Binds params in order to the ? marks and returns the first column of each row; an error
     * returns only the rows read before it, usually none.
     */
    private static List<String> ids(Connection c, String sql, Object... params) {
        List<String> out = new ArrayList<>();
        try (PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    out.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            // A part that never existed is not a reason to stop wiping the rest.
            log.debug("Cleanup part skipped: {}", e.getMessage());
        }
        return out;
    }

    /**
     * First column of the first row as a double; no row, an error or a SQL NULL, such as SUM over
     * no rows, gives 0.
     */
    private static double number(Connection c, String sql) {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getDouble(1) : 0;
        } catch (SQLException e) {
            log.debug("Cleanup count skipped: {}", e.getMessage());
            return 0;
        }
    }

    /**
     * Rows changed, or 0 when the statement fails.
     */
    private static int run(Connection c, String sql, Object... params) {
        try (PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            return st.executeUpdate();
        } catch (SQLException e) {
            log.debug("Cleanup part skipped: {}", e.getMessage());
            return 0;
        }
    }

    /**
     * Receipts with at least one 'online' or 'onlinerefund' payment, each listed once.
     */
    static List<String> shopSales(Connection c) {
        return ids(c, "SELECT DISTINCT RECEIPT FROM payments WHERE PAYMENT IN ('online', 'onlinerefund')");
    }

    /**
     * Candidates come from both shop tables; a customer is listed only if it passes the customers
     * and vouchers checks and no ticket marks it as kept.
     */
    static List<String> shopCustomers(Connection c, boolean withSales) {
        Set<String> made = new HashSet<>(ids(c, "SELECT CUSTOMER FROM duo_shop_customers"));
        made.addAll(ids(c, "SELECT CUSTOMER FROM duo_shop_points"));
        Set<String> online = new HashSet<>(shopSales(c));
        List<String> out = new ArrayList<>();
        for (String id : made) {
            // Only the WEB ones, and only the ones holding no debt and no vouchers.
            if (ids(c, "SELECT ID FROM customers WHERE ID = ? AND SEARCHKEY LIKE 'WEB%' "
                    + "AND (CURDEBT IS NULL OR CURDEBT = 0)", id).isEmpty()) {
                continue;
            }
            if (!ids(c, "SELECT ID FROM vouchers WHERE CUSTOMER = ?", id).isEmpty()) {
                continue;
            }
            // Without withSales any ticket keeps the customer; with it only a ticket that is not
            // an online sale does. Tickets A online and B in store: kept; only A: listed.
            boolean keeps = false;
            for (String ticket : ids(c, "SELECT ID FROM tickets WHERE CUSTOMER = ?", id)) {
                keeps |= !withSales || !online.contains(ticket);
            }
            if (!keeps) {
                out.add(id);
            }
        }
        return out;
    }

    public static Found look(Connection c) {
        Found found = new Found();
        found.orders = (int) number(c, "SELECT COUNT(*) FROM duo_web_orders");
        found.sales = shopSales(c).size();
        // Sums every payment of those receipts, not only the online ones.
        found.salesTotal = number(c, "SELECT SUM(p.TOTAL) FROM payments p WHERE p.RECEIPT IN "
                + "(SELECT DISTINCT o.RECEIPT FROM payments o WHERE o.PAYMENT IN ('online', 'onlinerefund'))");
        found.customers = shopCustomers(c, false).size();
        found.customersWithSales = shopCustomers(c, true).size();
        return found;
    }

    /** Does it, and returns what it took. */
    public static Found clean(Connection c, boolean withSales) {
        Found done = new Found();
        // Counted now, because the TABLES loop below empties duo_web_orders.
        done.orders = (int) number(c, "SELECT COUNT(*) FROM duo_web_orders");
        // Taken before any delete: with the tickets gone every candidate would look ticketless,
        // and with the shop tables wiped there would be no candidates.
        List<String> customers = shopCustomers(c, withSales);
        if (withSales) {
            for (String id : shopSales(c)) {
                // Rows that point at the receipt go first; tickets and receipts last.
                run(c, "DELETE FROM duo_points WHERE RECEIPT = ?", id);
                run(c, "DELETE FROM duo_coupon_uses WHERE RECEIPT = ?", id);
                run(c, "DELETE FROM payments WHERE RECEIPT = ?", id);
                run(c, "DELETE FROM taxlines WHERE RECEIPT = ?", id);
                run(c, "DELETE FROM ticketlines WHERE TICKET = ?", id);
                run(c, "DELETE FROM tickets WHERE ID = ?", id);
                // Only removed receipts rows count as sales.
                done.sales += run(c, "DELETE FROM receipts WHERE ID = ?", id);
            }
        }
        for (String id : customers) {
            run(c, "DELETE FROM duo_points WHERE CUSTOMER = ?", id);
            run(c, "DELETE FROM duo_customer_since WHERE CUSTOMER = ?", id);
            done.customers += run(c, "DELETE FROM customers WHERE ID = ?", id);
        }
        // Only one customer list is deleted, so both fields report the same count.
        done.customersWithSales = done.customers;
        for (String table : TABLES) {
            run(c, "DELETE FROM " + table);
        }
        for (String mark : MARKS) {
            run(c, "DELETE FROM duo_settings WHERE ID = ?", mark);
        }
        log.info("Web shop data removed: {} orders, {} customers, {} sales",
                done.orders, done.customers, done.sales);
        return done;
    }
}
