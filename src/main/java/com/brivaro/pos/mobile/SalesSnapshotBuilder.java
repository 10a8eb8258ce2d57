/*
 * Turns raw receipt, payment and ticket-line rows into a SalesSnapshot for one store at one
 * moment. build filters each set of rows by calendar date relative to now. Today's receipts fill
 * the totals and 24 hourly slots, and today's payments are grouped by type. All receipts in the
 * 30-day window fill one entry per day. Lines feed the best sellers for today and for the window,
 * and the newest receipts become the recent list. since gives the repository the window start, so
 * its queries match the days build expects, and values are rounded to two decimals only after
 * summing.
 */
package com.brivaro.pos.mobile;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class SalesSnapshotBuilder {

    /**
     * Length of the daily window in days, counting today.
     */
    public static final int DAYS = 30;

    private static final int TOP = 10;

    private static final int RECENT = 30;

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    public static final class ReceiptRow {

        public final int ticketId;
        public final int type;
        public final LocalDateTime time;
        public final String cashier;
        public final double total;

        public ReceiptRow(int ticketId, int type, LocalDateTime time, String cashier, double total) {
            this.ticketId = ticketId;
            this.type = type;
            this.time = time;
            this.cashier = cashier == null ? "" : cashier;
            this.total = total;
        }
    }

    public static final class PaymentRow {

        public final String type;
        public final double total;
        public final LocalDateTime time;

        public PaymentRow(String type, double total, LocalDateTime time) {
            this.type = type == null ? "" : type;
            this.total = total;
            this.time = time;
        }
    }

    public static final class LineRow {

        public final String name;
        public final double units;
        public final double amount;
        public final LocalDateTime time;

        public LineRow(String name, double units, double amount, LocalDateTime time) {
            this.name = name == null ? "" : name;
            this.units = units;
            this.amount = amount;
            this.time = time;
        }
    }

    private SalesSnapshotBuilder() {
    }

    public static LocalDateTime since(LocalDateTime now) {
        // Example: with DAYS at 30, a now at any time on day D gives midnight of D minus 29, which
        // is the first of the 30 daily entries.
        return now.toLocalDate().minusDays(DAYS - 1).atStartOfDay();
    }

    public static SalesSnapshot build(String store, LocalDateTime now, List<ReceiptRow> receipts,
            List<PaymentRow> payments, List<LineRow> lines) {
        LocalDate today = now.toLocalDate();
        SalesSnapshot snapshot = new SalesSnapshot();
        snapshot.store = store;
        snapshot.generatedAt = now.format(STAMP);
        SalesSnapshot.Today t = snapshot.today;
        t.date = today.format(DATE);

        double[] hourTotal = new double[24];
        int[] hourCount = new int[24];

        for (ReceiptRow r : receipts) {
            if (!r.time.toLocalDate().equals(today)) {
                continue;
            }
            // The hourly total includes refunds as well as sales, while hourCount counts only
            // sales.
            hourTotal[r.time.getHour()] += r.total;
            // Ticket type 0 is a sale; any other type counts as a refund
            if (r.type != 0) {
                t.refundTotal += r.total;
                t.refundCount++;
            } else {
                t.salesTotal += r.total;
                t.count++;
                hourCount[r.time.getHour()]++;
            }
        }
        // Rounding happens only after every row is summed, so per-row cent errors do not add up.
        // total uses the unrounded sums.
        t.total = round(t.salesTotal + t.refundTotal);
        t.salesTotal = round(t.salesTotal);
        t.refundTotal = round(t.refundTotal);
        // Average sale. It is 0 when there were no sales today, which avoids dividing by zero.
        t.average = t.count == 0 ? 0 : round(t.salesTotal / t.count);

        for (int h = 0; h < 24; h++) {
            SalesSnapshot.Hour hour = new SalesSnapshot.Hour();
            hour.h = h;
            hour.total = round(hourTotal[h]);
            hour.count = hourCount[h];
            t.hourly.add(hour);
        }

        Map<String, SalesSnapshot.Pay> byType = new LinkedHashMap<>();
        for (PaymentRow p : payments) {
            if (!p.time.toLocalDate().equals(today)) {
                continue;
            }
            // LinkedHashMap keeps payment types in the order they were first seen. The stable sort
            // below keeps that order for equal totals.
            SalesSnapshot.Pay pay = byType.computeIfAbsent(p.type, k -> {
                SalesSnapshot.Pay x = new SalesSnapshot.Pay();
                x.type = k;
                return x;
            });
            pay.total += p.total;
            pay.count++;
        }
        for (SalesSnapshot.Pay pay : byType.values()) {
            pay.total = round(pay.total);
        }
        t.payments.addAll(byType.values());
        t.payments.sort(Comparator.comparingDouble((SalesSnapshot.Pay p) -> p.total).reversed());

        // All 30 dates are filled in first, so days without receipts still appear with zeros, and
        // the TreeMap keeps them in date order. Slot 0 holds the money total and slot 1 the number
        // of sales.
        Map<LocalDate, double[]> days = new TreeMap<>();
        for (int i = DAYS - 1; i >= 0; i--) {
            days.put(today.minusDays(i), new double[2]);
        }
        for (ReceiptRow r : receipts) {
            // Receipts outside the window have no slot and are skipped. Refunds add to the day's
            // total but not to its count.
            double[] day = days.get(r.time.toLocalDate());
            if (day == null) {
                continue;
            }
            day[0] += r.total;
            if (r.type == 0) {
                day[1]++;
            }
        }
        for (Map.Entry<LocalDate, double[]> e : days.entrySet()) {
            SalesSnapshot.Day d = new SalesSnapshot.Day();
            d.date = e.getKey().format(DATE);
            d.total = round(e.getValue()[0]);
            d.count = (int) e.getValue()[1];
            snapshot.daily.add(d);
        }

        snapshot.topToday.addAll(top(lines, today, today));
        snapshot.top30.addAll(top(lines, today.minusDays(DAYS - 1), today));

        List<ReceiptRow> sorted = new ArrayList<>(receipts);
        // Sorts a copy newest first and keeps at most 30 receipts, refunds included. The caller's
        // list keeps its own order.
        sorted.sort(Comparator.comparing((ReceiptRow r) -> r.time).reversed());
        for (ReceiptRow r : sorted.subList(0, Math.min(RECENT, sorted.size()))) {
            SalesSnapshot.Receipt receipt = new SalesSnapshot.Receipt();
            receipt.no = r.ticketId;
            receipt.date = r.time.format(DATE);
            receipt.time = r.time.format(TIME);
            receipt.total = round(r.total);
            receipt.cashier = r.cashier;
            receipt.refund = r.type != 0;
            snapshot.recent.add(receipt);
        }
        return snapshot;
    }

    /**
     * Sums units and amount per product name for lines dated from through to, inclusive, skipping
     * empty names. It drops products whose net quantity is zero or less and returns the 10 with
     * the highest amount. Only the returned products are rounded.
     */
    private static List<SalesSnapshot.Product> top(List<LineRow> lines, LocalDate from, LocalDate to) {
        Map<String, SalesSnapshot.Product> byName = new LinkedHashMap<>();
        for (LineRow l : lines) {
            LocalDate day = l.time.toLocalDate();
            if (day.isBefore(from) || day.isAfter(to) || l.name.isEmpty()) {
                continue;
            }
            SalesSnapshot.Product p = byName.computeIfAbsent(l.name, k -> {
                SalesSnapshot.Product x = new SalesSnapshot.Product();
                x.name = k;
                return x;
            });
            p.qty += l.units;
            p.amount += l.amount;
        }
        List<SalesSnapshot.Product> products = new ArrayList<>(byName.values());
        products.removeIf(p -> p.qty <= 0);
        products.sort(Comparator.comparingDouble((SalesSnapshot.Product p) -> p.amount).reversed());
        // Copying the sublist makes the result independent of the larger sorted list.
        List<SalesSnapshot.Product> best = new ArrayList<>(products.subList(0, Math.min(TOP, products.size())));
        for (SalesSnapshot.Product p : best) {
            p.qty = round(p.qty);
            p.amount = round(p.amount);
        }
        return best;
    }

    private static double round(double value) {
        // Rounds to cents with Math.round. For example, 12.3456 becomes 1234.56, which rounds to
        // 1235 and gives 12.35.
        return Math.round(value * 100) / 100.0;
    }

}
