/*
 * Filters receipt and purchase rows already in memory by time and folds them into
 * DashboardData.Totals. totals and purchases take a half-open span from..to, monthly splits one
 * calendar year by month, and all receipt paths go through add, which counts type 0 as a sale and
 * anything else as a refund. net is filled in only after all summing is done.
 */
package com.brivaro.pos.dashboard;

import com.brivaro.pos.mobile.SalesSnapshotBuilder;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Turns the year's receipts and purchases, read once by
 * {@link DashboardRepository}, into the figures of each period.
 */
final class DashboardBuilder {

    /** One purchase from the stock diary: when, and units times unit price. */
    static final class PurchaseRow {
        final LocalDateTime time;
        final double amount;

        PurchaseRow(LocalDateTime time, double amount) {
            this.time = time;
            this.amount = amount;
        }
    }

    private DashboardBuilder() { }

    /**
     * Sums the receipts dated from {@code from} (included) to {@code to} (excluded).
     * Ticket type 0 is a sale; any other type is a refund, added as stored.
     */
    static DashboardData.Totals totals(List<SalesSnapshotBuilder.ReceiptRow> receipts,
            LocalDateTime from, LocalDateTime to) {
        DashboardData.Totals t = new DashboardData.Totals();
        for (SalesSnapshotBuilder.ReceiptRow r : receipts) {
            // Half-open test: a receipt exactly at to belongs to the next span, so back-to-back
            // periods never count it twice.
            if (r.time.isBefore(from) || !r.time.isBefore(to)) {
                continue;
            }
            add(t, r);
        }
        // Refunds are added as stored, so net subtracts them only if their totals are negative;
        // with sales 100 and 50 and a refund stored as -30, net is 120.
        t.net = t.sales + t.refunds;
        return t;
    }

    /** Twelve totals, January first, for the receipts of {@code year}. */
    static DashboardData.Totals[] monthly(List<SalesSnapshotBuilder.ReceiptRow> receipts, int year) {
        DashboardData.Totals[] months = new DashboardData.Totals[12];
        for (int i = 0; i < months.length; i++) {
            months[i] = new DashboardData.Totals();
        }
        for (SalesSnapshotBuilder.ReceiptRow r : receipts) {
            if (r.time.getYear() == year) {
                // Receipts from other years are skipped; month 1 lands in slot 0.
                add(months[r.time.getMonthValue() - 1], r);
            }
        }
        for (DashboardData.Totals t : months) {
            t.net = t.sales + t.refunds;
        }
        return months;
    }

    /** The money stocked in from {@code from} (included) to {@code to} (excluded). */
    static double purchases(List<PurchaseRow> rows, LocalDateTime from, LocalDateTime to) {
        double sum = 0;
        for (PurchaseRow p : rows) {
            if (!p.time.isBefore(from) && p.time.isBefore(to)) {
                sum += p.amount;
            }
        }
        return sum;
    }

    private static void add(DashboardData.Totals t, SalesSnapshotBuilder.ReceiptRow r) {
        if (r.type == 0) {
            t.sales += r.total;
            t.count++;
        } else {
            t.refunds += r.total;
            t.refundCount++;
        }
    }
}
