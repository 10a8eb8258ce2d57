/*
 * Builds a DashboardData from the database in one call to load, which runs its queries in a fixed
 * sequence on the caller's connection. Receipts and purchases since the start of the current year
 * are each read once into row lists, then handed to DashboardBuilder for today, month, year and
 * per-month figures. Debtors come straight from the customers table. Low stock merges plain stock
 * rows with garment variant rows, then sorts and caps them.
 */
package com.brivaro.pos.dashboard;

import com.brivaro.pos.inventory.VariantStockPanel;
import com.brivaro.pos.mobile.SalesRepository;
import com.brivaro.pos.mobile.SalesSnapshotBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Reads everything the dashboard shows in one pass. The year of receipts is
 * pulled once and split in memory.
 */
public final class DashboardRepository {

    /**
     * Only static methods; never instantiated.
     */
    private DashboardRepository() { }

    /**
     * Statements are closed as each step ends; an SQLException from any query aborts the load and
     * no partial data is returned.
     */
    public static DashboardData load(Connection c, LocalDateTime now, double lowLimit) throws SQLException {
        DashboardData d = new DashboardData();
        LocalDateTime dayStart = now.toLocalDate().atStartOfDay();
        LocalDateTime monthStart = now.toLocalDate().withDayOfMonth(1).atStartOfDay();
        LocalDateTime yearStart = now.toLocalDate().withDayOfYear(1).atStartOfDay();
        // Shared upper bound for every period, a year past now, so each window runs from its own
        // start through anything dated later.
        LocalDateTime end = now.plusYears(1);

        // Replaces the empty snapshot the constructor made with the one SalesRepository loads.
        d.sales = SalesRepository.load(c, "", now);

        // This year's tickets with their payment totals, split into periods below.
        List<SalesSnapshotBuilder.ReceiptRow> receipts = new ArrayList<>();
        try (PreparedStatement st = c.prepareStatement(
                "SELECT t.TICKETID, t.TICKETTYPE, r.DATENEW, "
                + "(SELECT SUM(p.TOTAL) FROM payments p WHERE p.RECEIPT = r.ID) "
                + "FROM tickets t JOIN receipts r ON r.ID = t.ID WHERE r.DATENEW >= ?")) {
            st.setTimestamp(1, Timestamp.valueOf(yearStart));
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    // getDouble returns 0 when the payment subquery finds no rows, so a ticket
                    // without payments counts as 0.
                    receipts.add(new SalesSnapshotBuilder.ReceiptRow(rs.getInt(1), rs.getInt(2),
                            rs.getTimestamp(3).toLocalDateTime(), "", rs.getDouble(4)));
                }
            }
        }
        // All three totals read the same list; only the start changes.
        d.today = DashboardBuilder.totals(receipts, dayStart, end);
        d.month = DashboardBuilder.totals(receipts, monthStart, end);
        d.year = DashboardBuilder.totals(receipts, yearStart, end);
        d.monthly = DashboardBuilder.monthly(receipts, now.getYear());

        // Purchases, from the stock diary — the record of what entered stock.
        List<DashboardBuilder.PurchaseRow> purchases = new ArrayList<>();
        try (PreparedStatement st = c.prepareStatement(
                "SELECT DATENEW, UNITS, PRICE FROM stockdiary WHERE REASON = ? AND DATENEW >= ?")) {
            st.setInt(1, REASON_PURCHASE);
            st.setTimestamp(2, Timestamp.valueOf(yearStart));
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    // Line value is units times price, e.g. 4 units at 2.5 gives 10.0.
                    purchases.add(new DashboardBuilder.PurchaseRow(rs.getTimestamp(1).toLocalDateTime(),
                            rs.getDouble(2) * rs.getDouble(3)));
                }
            }
        }
        d.purchasesToday = DashboardBuilder.purchases(purchases, dayStart, end);
        d.purchasesMonth = DashboardBuilder.purchases(purchases, monthStart, end);
        d.purchasesYear = DashboardBuilder.purchases(purchases, yearStart, end);

        // Who still owes, biggest first.
        try (PreparedStatement st = c.prepareStatement(
                "SELECT NAME, CURDEBT FROM customers WHERE CURDEBT > 0 ORDER BY CURDEBT DESC");
             ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                double owed = rs.getDouble(2);
                // Total and list come from the same rows, so debtTotal always equals the sum of
                // the listed amounts, and the list keeps the query's largest-first order.
                d.debtTotal += owed;
                d.debtors.add(new DashboardData.Debtor(rs.getString(1), owed));
            }
        }

        // Low stock: plain products against the plain stock table, garments against
        // the size/colour rows in each product's ATTRIBUTES.
        d.lowStockLimit = lowLimit;
        d.lowStock = lowStock(c, lowLimit);

        return d;
    }

    /** Stock receipt, as stockdiary records it. */
    private static final int REASON_PURCHASE = 1;

    /** Cap on the number of low-stock rows returned. */
    private static final int MAX_LOW_STOCK = 300;

    /**
     * The limit is inclusive in both passes: a stock exactly equal to it is reported.
     */
    private static List<DashboardData.LowStock> lowStock(Connection c, double limit) throws SQLException {
        List<DashboardData.LowStock> rows = new ArrayList<>();

        // Services are skipped; only stocked products are reported.
        try (PreparedStatement st = c.prepareStatement(
                "SELECT p.NAME, l.NAME, s.UNITS, p.ISSERVICE "
                + "FROM stockcurrent s "
                + "JOIN products p ON p.ID = s.PRODUCT "
                + "JOIN locations l ON l.ID = s.LOCATION "
                + "WHERE s.UNITS <= ?")) {
            st.setDouble(1, limit);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    // Only rows with ISSERVICE 0 are kept; variant is empty and location comes
                    // from the locations join.
                    if (rs.getInt(4) == 0) {
                        rows.add(new DashboardData.LowStock(rs.getString(1), "", rs.getString(2), rs.getDouble(3)));
                    }
                }
            }
        }

        // Every product is scanned, since which ones carry size/colour rows is only known after
        // reading ATTRIBUTES.
        try (PreparedStatement st = c.prepareStatement(
                "SELECT REFERENCE, NAME, ATTRIBUTES FROM products");
             ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                for (VariantStockPanel.Line line : VariantStockPanel.linesOf(
                        rs.getString(1), rs.getString(2), rs.getBytes(3))) {
                    // Variants without a stock figure are not reported.
                    if (line.stock == null || line.stock.doubleValue() > limit) {
                        continue;
                    }
                    // Label joins whichever parts are present, e.g. colour Red and size M give
                    // "Red / M", size M alone gives "M"; variant rows carry no location.
                    String variant = line.color.isEmpty() ? line.size
                            : line.size.isEmpty() ? line.color
                            : line.color + " / " + line.size;
                    rows.add(new DashboardData.LowStock(line.name, variant, "", line.stock.doubleValue()));
                }
            }
        }

        // Lowest stock first, so the cap below keeps the worst.
        rows.sort(Comparator
                .comparingDouble((DashboardData.LowStock r) -> r.stock)
                .thenComparing(r -> r.product));
        // Ties on stock fall back to product name; with 350 rows only the first 300 survive,
        // copied into a fresh list rather than kept as a view of the sorted one.
        return rows.size() > MAX_LOW_STOCK ? new ArrayList<>(rows.subList(0, MAX_LOW_STOCK)) : rows;
    }
}
