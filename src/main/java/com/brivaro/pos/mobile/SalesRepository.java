/*
 * Reads a store's recent sales over a JDBC connection and hands them to SalesSnapshotBuilder.build
 * as plain rows. Three queries run in turn. Receipts and ticket lines are read from the start of
 * the builder's 30-day window, and payments only from midnight today, because the builder uses
 * payments only for today's breakdown. Line amounts are worked out here with tax included, and
 * product names come from each line's serialized attributes. Try-with-resources closes every
 * statement and result set, and any SQLException goes to the caller.
 */
package com.brivaro.pos.mobile;

import com.brivaro.data.loader.ImageUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class SalesRepository {

    private SalesRepository() {
    }

    public static SalesSnapshot load(Connection connection, String store, LocalDateTime now) throws SQLException {
        // The window starts at midnight of the day 29 days before now, so receipts and lines cover
        // today plus the 29 days before it.
        Timestamp since = Timestamp.valueOf(SalesSnapshotBuilder.since(now));
        Timestamp startOfToday = Timestamp.valueOf(now.toLocalDate().atStartOfDay());

        List<SalesSnapshotBuilder.ReceiptRow> receipts = new ArrayList<>();
        // Each receipt's total is the sum of its payments. A receipt with no payments gives a NULL
        // SUM, which getDouble reads as 0. The left join keeps tickets with no matching person;
        // their null cashier becomes an empty string in ReceiptRow.
        try (PreparedStatement st = connection.prepareStatement(
                "SELECT t.TICKETID, t.TICKETTYPE, r.DATENEW, pe.NAME, "
                        + "(SELECT SUM(p.TOTAL) FROM payments p WHERE p.RECEIPT = r.ID) "
                        + "FROM tickets t JOIN receipts r ON r.ID = t.ID "
                        + "LEFT JOIN people pe ON pe.ID = t.PERSON "
                        + "WHERE r.DATENEW >= ?")) {
            st.setTimestamp(1, since);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    receipts.add(new SalesSnapshotBuilder.ReceiptRow(
                            rs.getInt(1), rs.getInt(2),
                            rs.getTimestamp(3).toLocalDateTime(), rs.getString(4), rs.getDouble(5)));
                }
            }
        }

        List<SalesSnapshotBuilder.PaymentRow> payments = new ArrayList<>();
        try (PreparedStatement st = connection.prepareStatement(
                "SELECT p.PAYMENT, p.TOTAL, r.DATENEW FROM payments p "
                        + "JOIN receipts r ON r.ID = p.RECEIPT WHERE r.DATENEW >= ?")) {
            st.setTimestamp(1, startOfToday);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    payments.add(new SalesSnapshotBuilder.PaymentRow(
                            rs.getString(1), rs.getDouble(2), rs.getTimestamp(3).toLocalDateTime()));
                }
            }
        }

        List<SalesSnapshotBuilder.LineRow> lines = new ArrayList<>();
        try (PreparedStatement st = connection.prepareStatement(
                "SELECT l.ATTRIBUTES, l.UNITS, l.PRICE, tx.RATE, r.DATENEW "
                        + "FROM ticketlines l JOIN tickets t ON t.ID = l.TICKET "
                        + "JOIN receipts r ON r.ID = t.ID "
                        + "LEFT JOIN taxes tx ON tx.ID = l.TAXID "
                        + "WHERE r.DATENEW >= ?")) {
            st.setTimestamp(1, since);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    String name = productName(rs.getBytes(1));
                    double units = rs.getDouble(2);
                    double rate = rs.getDouble(4);
                    // This is the line value with tax included, and a line with no tax row reads
                    // RATE as 0. Example: 2 units at 5.00 with rate 0.21 gives 2 × 5 × 1.21 =
                    // 12.10.
                    double amount = units * rs.getDouble(3) * (1 + rate);
                    lines.add(new SalesSnapshotBuilder.LineRow(
                            name, units, amount, rs.getTimestamp(5).toLocalDateTime()));
                }
            }
        }

        return SalesSnapshotBuilder.build(store, now, receipts, payments, lines);
    }

    /**
     * Returns the product.name property from the attributes blob. It returns an empty string when
     * the blob, the parsed properties or the key is missing, and the builder's top lists skip
     * empty names.
     */
    private static String productName(byte[] attributes) {
        if (attributes == null || attributes.length == 0) {
            return "";
        }
        Properties p = ImageUtils.readProperties(attributes);
        String name = p == null ? null : p.getProperty("product.name");
        return name == null ? "" : name;
    }

}
