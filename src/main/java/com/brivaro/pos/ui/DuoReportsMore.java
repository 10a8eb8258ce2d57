/*
 * Turns ticket lines and database rows into the report pages that sit beside the main reports
 * panel. Each package-level entry method (sales, selling, payments, stock, customers, delivery,
 * closing, web, coupons) takes an inclusive day range and a view name, and most of them hand off
 * to a private builder chosen by that view. Builders read either the panel's ticket lines through
 * page.lines or plain SQL through rows and maybe. They add the rows up into maps of double arrays,
 * then write them back through page.kpi, page.showChart and page.table. The only state is the two
 * final fields, app for the database and settings and page for output. Every period is read as a
 * half-open window from the first day's midnight to the midnight after the last day.
 */
package com.brivaro.pos.ui;

import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.online.Delivery;
import com.brivaro.pos.online.Parcel;
import com.brivaro.pos.online.WebOrders;

import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * The further reports of {@link DuoReportsPanel} : sales, what is sold, payments, stock, customers,
 * delivery, closing, the web shop and the coupons. Each fills the page's four KPIs, a chart where it
 * has one, and a table.
 */
@Slf4j
final class DuoReportsMore {
    /**
     * Short aliases for the column kinds, so the kind arrays passed to page.table stay on one line
     * and line up with their header arrays by position.
     */
    private static final DuoUi.Kind TEXT = DuoUi.Kind.TEXT, MUTED = DuoUi.Kind.MUTED, MONEY = DuoUi.Kind.MONEY, BLUE = DuoUi.Kind.MONEY_BLUE, NUMBER = DuoUi.Kind.NUMBER, BADGE = DuoUi.Kind.BADGE;
    /** A day as yyyy-MM-dd, and a time to the minute. */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ISO_LOCAL_DATE, MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /** The number of orders from which a customer counts as a regular. */
    static final int REGULAR_FROM = 3;

    /**
     * Source of the database connection, the inventory location and settings for every query
     * below.
     */
    private final AppView app;
    /**
     * The panel that supplies ticket lines and receives every KPI, chart and table this class
     * produces.
     */
    private final DuoReportsPanel page;

    DuoReportsMore(AppView app, DuoReportsPanel page) {
        this.app = app;
        this.page = page;
    }

    // -- periods ----------------------------------------------------------------------------------

    /**
     * The bucket a day falls into for the given sales view. A "week" is keyed by its Monday's date,
     * so two weeks of two different years can never collide.
     *
     * @param day  a day of the period
     * @param view week, month or year; anything else buckets by day
     * @return a bucket name a table can sort by
     */
    static String bucket(LocalDate day, String view) {
        // Every key is zero-padded and starts with the year, so string order matches time order.
        // For example, a Wednesday in the week view gives the Monday two days earlier as
        // yyyy-MM-dd, the month view gives yyyy-MM, and the year view gives four digits.
        return switch (view) {
            // previousOrSame leaves a Monday on itself and moves a Sunday back six days, so all
            // seven days of a week share one key.
            case "week" -> day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).format(DAY);
            case "month" -> day.format(DateTimeFormatter.ofPattern("yyyy-MM"));
            case "year" -> String.valueOf(day.getYear());
            default -> day.format(DAY);
        };
    }

    /**
     * The name a bucket is shown by. A week is shown with its end as well as its start, or two
     * weeks a year apart would look alike.
     *
     * @param bucket the bucket from {@link #bucket}
     * @param view   the same sales view, so the Monday is found the way it was built
     * @return the shown name
     * @see #bucket(LocalDate, String)
     */
    static String bucketName(String bucket, String view) {
        if ("week".equals(view)) {
            // Only valid on keys built by the week branch of bucket. Any other text in the week
            // view would fail to parse and throw.
            LocalDate monday = LocalDate.parse(bucket, DAY);
            // The Monday plus six days is the Sunday, shown without a year. A week key shows as
            // its full Monday date, then " ~ ", then the Sunday's MM-dd.
            return bucket + " ~ " + monday.plusDays(6).format(DateTimeFormatter.ofPattern("MM-dd"));
        }
        return bucket;
    }

    /**
     * The period that lies just before the chosen one and is the same length, so it can be compared with it.
     *
     * @param from the first day
     * @param to   the last day
     * @return the period before
     */
    static LocalDate[] previous(LocalDate from, LocalDate to) {
        // The day count is inclusive. A single day (from equal to to) gives 1, so the period
        // before is just the day before. A seven-day range gives 7, so the period before runs from
        // seven days before from up to the day before from.
        long days = ChronoUnit.DAYS.between(from, to) + 1;
        return new LocalDate[]{from.minusDays(days), from.minusDays(1)};
    }

    /**
     * How much a figure moved against a period before.
     *
     * @param now    the figure now
     * @param before the figure in the period before
     * @return the percentage, or null. Null means there is nothing to measure against, and it reads
     * "not countable" rather than "zero", which are two different things.
     */
    static Double change(double now, double before) {
        // Any base below 0.005 in size counts as nothing, so a base of 0 (or one too small to
        // divide by) gives null rather than an infinite or huge percentage.
        if (Math.abs(before) < 0.005) {
            return null;
        }
        // Dividing by the absolute base keeps the sign tied to the direction of the move. For
        // example, now 150 against before 100 gives +50.0, and now -50 against before -100 also
        // gives +50.0, since the figure rose.
        return (now - before) / Math.abs(before) * 100;
    }

    /** @return the change, or "-" when there is nothing to measure against. */
    static String changeText(Double percent) {
        if (percent == null) {
            return "-";
        }
        // Only positive values get an explicit "+". Negatives carry the minus from the format, and
        // zero shows as "0.0%". Locale.ROOT keeps the decimal point a dot whatever the default
        // locale is, so 12.34 becomes "+12.3%".
        return (percent > 0 ? "+" : "") + String.format(Locale.ROOT, "%.1f", percent) + "%";
    }

    /** @return a part as a share of the whole, or "-" when the whole is nothing. */
    static String percent(double part, double all) {
        // Only an exactly zero whole gives "-". For example, part 25 of 200 gives "12.5%".
        // Locale.ROOT fixes the decimal point as in changeText.
        return all == 0 ? "-" : String.format(Locale.ROOT, "%.1f", part / all * 100) + "%";
    }

    /**
     * The district a delivery went to, cut out of the written address: the second part of
     * "street, district"; the rest is not parsed.
     *
     * @param address the address as it was sent
     * @return the district, or "-" when the address does not carry one
     */
    static String area(String address) {
        // Null, empty and blank addresses all read as having no district.
        if (address == null || address.trim().isEmpty()) {
            return "-";
        }
        // String.split drops trailing empty parts, so "a," has one part and gives "-". "a, b, c"
        // gives "b", and any text after the second comma is ignored.
        String[] parts = address.split(",");
        return parts.length >= 2 && !parts[1].trim().isEmpty() ? parts[1].trim() : "-";
    }

    /** @return the message key a stock movement reason is shown with, or null when there is none. */
    static String reasonKey(int reason) {
        // Positive reasons name goods coming in and negative ones goods going out, going by the
        // key names. Any number not listed, such as 3 or -7, gives null, and reasonName then shows
        // the raw number.
        return switch (reason) {
            case 1 -> "stock.in.purchase";
            case 2 -> "stock.in.refund";
            case 4 -> "stock.in.movement";

            case -1 -> "stock.out.sale";
            case -2 -> "stock.out.refund";
            case -3 -> "stock.out.break";
            case -4 -> "stock.out.movement";
            case -5 -> "stock.out.sample";
            case -6 -> "stock.out.free";

            case 1000 -> "stock.out.crossing";
            default -> null;
        };
    }

    /** @return the name of a stock movement reason, or its number when it has no name of its own. */
    private static String reasonName(int reason) {
        String key = reasonKey(reason);
        // A reason with no key skips the lookup entirely.
        String name = key == null ? null : AppLocal.getIntString(key);
        // Null, empty or "**"-prefixed text is treated as having no translation, so the column
        // falls back to the reason's number rather than showing a blank or placeholder.
        return name == null || name.isEmpty() || name.startsWith("**") ? String.valueOf(reason) : name;
    }

    /**
     * The first instant of a day.
     *
     * @param from the day
     * @return its midnight
     */
    private static LocalDateTime start(LocalDate from) {
        // Paired with end as an inclusive lower bound. Every period query here uses ">= start".
        return from.atStartOfDay();
    }

    /**
     * The end of a day, as an exclusive bound.
     *
     * @param to the day
     * @return the midnight of the day after it
     */
    private static LocalDateTime end(LocalDate to) {
        // Used with "<" in the queries, so the whole last day is included down to its final
        // instant without needing a 23:59:59 bound. from equal to to therefore covers exactly 24
        // hours.
        return to.plusDays(1).atStartOfDay();
    }

    // -- the database -----------------------------------------------------------------------------

    /**
     * The rows of a query.
     *
     * @param sql    the query
     * @param params its parameters
     * @return the rows
     * @throws SQLException when the query fails
     */
    private List<Object[]> rows(String sql, Object... params) throws SQLException {
        // Failures propagate, so a bad query aborts the whole report that called it.
        return DuoDb.rows(app, 0, sql, params);
    }

    /** A query that may be read against tables the till does not have, so never fails the page. */
    private List<Object[]> maybe(String sql, Object... params) {
        try {
            // Only newCustomers uses this, for a table that may not exist on every till.
            return DuoDb.rows(app, 0, sql, params);
        } catch (SQLException e) {
            // Logged at debug only, and an empty list comes back, so the report renders with zeros
            // and an empty table instead of an error.
            log.debug("Report part skipped: {}", e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * A label for a chart, kept from growing too long.
     *
     * @param name the full text
     * @return at most twelve letters, with an ellipsis
     */
    private static String shortName(String name) {
        // Counts UTF-16 chars and appends one ellipsis char, so a long label ends up 13 chars
        // long. A 15-char name keeps its first 12.
        return name.length() > 12 ? name.substring(0, 12) + "…" : name;
    }

    /**
     * A time for a column showing minutes.
     *
     * @param value the stored time
     * @return yyyy-MM-dd HH:mm, or "" when there is none
     */
    private static String time(Object value) {
        // Whatever DuoDb.time cannot turn into a date-time comes back null and shows as an empty
        // cell.
        LocalDateTime w = DuoDb.time(value);
        return w == null ? "" : MINUTE.format(w);
    }

    /** The lines with a product, grouped by a key with units, gross sales and profit, biggest sales first. */
    private static List<Map.Entry<String, double[]>> group(List<DuoReportsPanel.Line> lines, Function<DuoReportsPanel.Line, String> by) {
        // Insertion order keeps first-seen groups together, so the stable sort below leaves groups
        // with equal gross in the order they first appeared in the lines.
        Map<String, double[]> out = new LinkedHashMap<>();
        for (DuoReportsPanel.Line l : lines) {
            // Lines with no product are left out of every group, so units, gross and profit here
            // cover product lines only. totals counts the gross of all lines.
            if (l.product.isEmpty()) {
                continue;
            }
            // Value slots are 0 units, 1 gross, 2 profit. The key function decides whether
            // grouping is by product name, category or supplier.
            double[] v = out.computeIfAbsent(by.apply(l), k -> new double[3]);
            v[0] += l.units;
            v[1] += l.gross;
            v[2] += l.profit;
        }
        List<Map.Entry<String, double[]>> sorted = new ArrayList<>(out.entrySet());
        // Descending by gross (slot 1). The top view in selling relies on this order to take its
        // first ten.
        sorted.sort((x, y) -> Double.compare(y.getValue()[1], x.getValue()[1]));
        return sorted;
    }

    /**
     * The totals of a period's lines.
     *
     * @param lines the period's lines
     * @return gross sales, orders, profit and units, in that order. The orders are the tickets that
     * are not refunds.
     */
    private static double[] totals(List<DuoReportsPanel.Line> lines) {
        double[] v = new double[4];
        Set<String> orders = new HashSet<>();
        for (DuoReportsPanel.Line l : lines) {
            // Gross and profit take every line, including refunds and lines without a product.
            v[0] += l.gross;
            v[2] += l.profit;
            if (!l.product.isEmpty()) {
                // Units only count product lines, like in group.
                v[3] += l.units;
            }
            // Refund lines add their money but not their ticket, so a ticket counts as an order
            // only if it has at least one non-refund line.
            if (!l.refund) {
                orders.add(l.ticket);
            }
        }
        // Distinct ticket ids. Three lines on ticket A and one on ticket B give 2 orders.
        v[1] = orders.size();
        return v;
    }

    // -- 판매종합 ---------------------------------------------------------------------------------

    /**
     * The sales overview, by the period chosen on the top, down to the year. {@code compare} is the
     * compare with the period before it.
     */
    void sales(LocalDate from, LocalDate to, String view) throws SQLException {
        // The compare view has its own KPIs and table shape, so it returns before any bucketing.
        if ("compare".equals(view)) {
            compare(from, to);
            return;
        }
        // Keys from bucket sort chronologically as strings, so iterating this map gives the
        // chart's left-to-right time order.
        Map<String, double[]> groups = new TreeMap<>();
        // Orders are kept per bucket as sets of ticket ids, so several lines of one ticket count
        // once.
        Map<String, Set<String>> orders = new HashMap<>();
        List<DuoReportsPanel.Line> lines = page.lines(start(from), end(to));
        for (DuoReportsPanel.Line l : lines) {
            String key = bucket(l.day, view);
            // Slot 0 is gross, slot 1 is profit. Refund lines still add to both.
            double[] v = groups.computeIfAbsent(key, k -> new double[2]);
            v[0] += l.gross;
            v[1] += l.profit;
            if (!l.refund) {
                // A bucket that holds only refund lines gets no entry here, and the row reads 0
                // orders through getOrDefault.
                orders.computeIfAbsent(key, k -> new HashSet<>()).add(l.ticket);
            }
        }
        double[] all = totals(lines);
        page.kpi(0, DuoUi.t("ui.reports.totalsales"), DuoUi.money(all[0]));
        page.kpi(1, DuoUi.t("ui.reports.totalorders"), DuoUi.number(all[1]));
        page.kpi(2, DuoUi.t("ui.reports.totalprofit"), DuoUi.money(all[2]));
        // The average is gross per order. With no orders it shows 0 rather than dividing by zero.
        page.kpi(3, DuoUi.t("ui.reports.average"), DuoUi.money(all[1] == 0 ? 0 : all[0] / all[1]));
        DefaultCategoryDataset set = new DefaultCategoryDataset();
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<String, double[]> e : groups.entrySet()) {
            // Week keys are yyyy-MM-dd, so substring(5) leaves the Monday's MM-dd as a short axis
            // label. Other views keep the full key.
            set.addValue(e.getValue()[0], "s", "week".equals(view) ? e.getKey().substring(5) : e.getKey());
            // Prepending reverses the ascending map order, so the table lists the newest bucket
            // first while the chart runs oldest to newest. The order count is boxed as a double
            // for the NUMBER column.
            rows.add(0, new Object[]{bucketName(e.getKey(), view), (double) orders.getOrDefault(e.getKey(), new HashSet<>()).size(), e.getValue()[0], e.getValue()[1]});
        }
        // The title key is built from the view name, so each view needs its own message key.
        page.showChart(DuoUi.t("ui.rp.view.sales." + view), DuoReportsPanel.bar(set));
        page.table(DuoUi.t("ui.rp.view.sales." + view),
                new String[]{DuoUi.t("ui.rp.col.period"), DuoUi.t("ui.reports.orders"), DuoUi.t("ui.reports.sales2"), DuoUi.t("ui.reports.profit")},
                new DuoUi.Kind[]{TEXT, NUMBER, BLUE, MONEY}, new int[]{200, 100, 140, 140}, rows);
    }

    private void compare(LocalDate from, LocalDate to) throws SQLException {
        // The comparison period has the same number of days and ends the day before from, as
        // previous works out.
        LocalDate[] before = previous(from, to);
        double[] now = totals(page.lines(start(from), end(to)));
        // Both periods go through totals, so slots are 0 gross, 1 orders, 2 profit, 3 units.
        double[] then = totals(page.lines(start(before[0]), end(before[1])));
        String thisName = from.format(DAY) + " ~ " + to.format(DAY);
        String thatName = before[0].format(DAY) + " ~ " + before[1].format(DAY);
        page.kpi(0, DuoUi.t("ui.rp.cmp.now"), DuoUi.money(now[0]));
        page.kpi(1, DuoUi.t("ui.rp.cmp.before"), DuoUi.money(then[0]));
        // The third KPI is the gross change and the fourth is the order-count change. changeText
        // shows "-" when the earlier period had nothing.
        page.kpi(2, DuoUi.t("ui.rp.cmp.change"), changeText(change(now[0], then[0])));
        page.kpi(3, DuoUi.t("ui.rp.cmp.orders"), changeText(change(now[1], then[1])));
        DefaultCategoryDataset set = new DefaultCategoryDataset();
        // The earlier period is added first so the two bars read earlier then current from left to
        // right.
        set.addValue(then[0], "s", thatName);
        set.addValue(now[0], "s", thisName);
        page.showChart(DuoUi.t("ui.rp.view.sales.compare"), DuoReportsPanel.bar(set));
        // Per-order averages guard against zero orders in either period before their own change is
        // worked out.
        double avgNow = now[1] == 0 ? 0 : now[0] / now[1], avgThen = then[1] == 0 ? 0 : then[0] / then[1];
        List<Object[]> rows = new ArrayList<>();
        // Each row is figure, current value, earlier value, change, matching the header order
        // where the current range's name comes before the earlier one's.
        rows.add(new Object[]{DuoUi.t("ui.reports.totalsales"), DuoUi.money(now[0]), DuoUi.money(then[0]), changeText(change(now[0], then[0]))});
        rows.add(new Object[]{DuoUi.t("ui.reports.totalorders"), DuoUi.number(now[1]), DuoUi.number(then[1]), changeText(change(now[1], then[1]))});
        rows.add(new Object[]{DuoUi.t("ui.reports.totalprofit"), DuoUi.money(now[2]), DuoUi.money(then[2]), changeText(change(now[2], then[2]))});
        rows.add(new Object[]{DuoUi.t("ui.reports.average"), DuoUi.money(avgNow), DuoUi.money(avgThen), changeText(change(avgNow, avgThen))});
        rows.add(new Object[]{DuoUi.t("ui.reports.unitssold"), DuoUi.number(now[3]), DuoUi.number(then[3]), changeText(change(now[3], then[3]))});
        page.table(DuoUi.t("ui.rp.view.sales.compare"),
                new String[]{DuoUi.t("ui.rp.col.figure"), thisName, thatName, DuoUi.t("ui.rp.cmp.change")},
                new DuoUi.Kind[]{TEXT, TEXT, MUTED, TEXT}, new int[]{180, 200, 200, 120}, rows);
    }

    // -- what is sold -----------------------------------------------------------------------------

    /**
     * What is sold, by the view chosen : top products, by category, by brand or slow movers.
     */
    void selling(LocalDate from, LocalDate to, String view) throws SQLException {
        // Lines are read once and passed to slow, so the slow view sees the same period.
        List<DuoReportsPanel.Line> lines = page.lines(start(from), end(to));
        if ("slow".equals(view)) {
            slow(lines);
            return;
        }
        List<Map.Entry<String, double[]>> sorted = group(lines,
                l -> "category".equals(view) ? l.category : "brand".equals(view) ? l.supplier : l.productName);
        // Totals run over all groups, not only the ten shown in the top view, so shares are
        // against the whole period.
        double units = 0, gross = 0, profit = 0;
        for (Map.Entry<String, double[]> e : sorted) {
            units += e.getValue()[0];
            gross += e.getValue()[1];
            profit += e.getValue()[2];
        }
        boolean top = "top".equals(view);
        DefaultCategoryDataset set = new DefaultCategoryDataset();
        List<Object[]> rows = new ArrayList<>();
        // The top view stops at ten rows, and other views list every group. The chart is capped at
        // ten bars either way at the check below.
        for (int i = 0; i < sorted.size() && (!top || i < 10); i++) {
            double[] v = sorted.get(i).getValue();
            String name = sorted.get(i).getKey();
            // Only the top view gets a rank column, stored as a double for its NUMBER kind. The
            // row shape must match the header set chosen at the end.
            rows.add(top
                    ? new Object[]{(double) (i + 1), name, v[0], v[1], v[2], percent(v[1], gross)}
                    : new Object[]{name, v[0], v[1], v[2], percent(v[1], gross)});
            if (i < 10) {
                set.addValue(v[1], "s", shortName(name));
            }
        }
        page.kpi(0, DuoUi.t("ui.reports.unitssold"), DuoUi.number(units));
        // The group count is every group found, which can exceed the ten rows shown in the top
        // view.
        page.kpi(1, DuoUi.t("ui.rp.col.groups"), String.valueOf(sorted.size()));
        page.kpi(2, DuoUi.t("ui.reports.totalsales"), DuoUi.money(gross));
        page.kpi(3, DuoUi.t("ui.reports.totalprofit"), DuoUi.money(profit));
        String title = DuoUi.t("ui.rp.view.selling." + view);
        page.showChart(title, DuoReportsPanel.bar(set));
        // The first column's header follows the same view test as the grouping key above.
        String first = DuoUi.t("category".equals(view) ? "ui.category" : "brand".equals(view) ? "ui.rp.col.brand" : "ui.product");
        if (top) {
            page.table(title, new String[]{DuoUi.t("ui.rp.col.rank"), first, DuoUi.t("ui.reports.unitssold"), DuoUi.t("ui.reports.sales2"), DuoUi.t("ui.reports.profit"), DuoUi.t("ui.rp.col.share")},
                    new DuoUi.Kind[]{NUMBER, TEXT, NUMBER, BLUE, MONEY, MUTED}, new int[]{60, 240, 100, 140, 140, 80}, rows);
        } else {
            page.table(title, new String[]{first, DuoUi.t("ui.reports.unitssold"), DuoUi.t("ui.reports.sales2"), DuoUi.t("ui.reports.profit"), DuoUi.t("ui.rp.col.share")},
                    new DuoUi.Kind[]{TEXT, NUMBER, BLUE, MONEY, MUTED}, new int[]{240, 100, 140, 140, 80}, rows);
        }
    }

    /**
     * Slow movers and none-sells.
     *
     * @param lines the period's lines
     */
    private void slow(List<DuoReportsPanel.Line> lines) throws SQLException {
        // Keyed by product id. Slots are 0 units, 1 gross, and lines without a product are
        // skipped.
        Map<String, double[]> sold = new HashMap<>();
        for (DuoReportsPanel.Line l : lines) {
            if (l.product.isEmpty()) {
                continue;
            }
            double[] v = sold.computeIfAbsent(l.product, k -> new double[2]);
            v[0] += l.units;
            v[1] += l.gross;
        }
        List<Object[]> rows = new ArrayList<>();
        int none = 0;
        // Lists goods that are not services, not in the DUOVOUCHER category and linked in
        // products_cat, ordered by name. Stock is summed over every location, since the subquery
        // has no location filter.
        for (Object[] r : rows("SELECT p.ID, p.NAME, c.NAME, (SELECT SUM(s.UNITS) FROM stockcurrent s WHERE s.PRODUCT = p.ID) "
                + "FROM products p LEFT JOIN categories c ON c.ID = p.CATEGORY WHERE p.CATEGORY <> ? AND p.ISSERVICE = 0 AND EXISTS (SELECT 1 FROM products_cat pc WHERE pc.PRODUCT = p.ID) ORDER BY p.NAME", "DUOVOUCHER")) {
            // A product with no lines in the period gets zeros, which is what puts never-sold
            // goods in this report.
            double[] v = sold.getOrDefault(DuoDb.s(r[0]), new double[2]);
            // Counts products whose summed units came to exactly zero for the period.
            none += v[0] == 0 ? 1 : 0;
            rows.add(new Object[]{DuoDb.s(r[1]), DuoDb.s(r[2]), v[0], v[1], DuoDb.d(r[3])});
        }
        // Ascending by units (column 2) puts the slowest sellers first. The sort is stable, so
        // ties keep the query's name order. The cast works because the double was boxed as Double
        // when the row was built.
        rows.sort((x, y) -> Double.compare((Double) x[2], (Double) y[2]));
        page.kpi(0, DuoUi.t("ui.reports.productcount"), String.valueOf(rows.size()));
        page.kpi(1, DuoUi.t("ui.rp.slow.none"), String.valueOf(none));
        page.kpi(2, DuoUi.t("ui.rp.slow.sold"), String.valueOf(rows.size() - none));
        // With no products at all, percent shows "-" instead of dividing by zero.
        page.kpi(3, DuoUi.t("ui.rp.slow.share"), percent(none, rows.size()));
        page.table(DuoUi.t("ui.rp.view.selling.slow"),
                new String[]{DuoUi.t("ui.product"), DuoUi.t("ui.category"), DuoUi.t("ui.reports.unitssold"), DuoUi.t("ui.reports.sales2"), DuoUi.t("ui.stock")},
                new DuoUi.Kind[]{TEXT, MUTED, NUMBER, BLUE, NUMBER}, new int[]{240, 160, 100, 140, 90}, rows);
    }

    // -- money ------------------------------------------------------------------------------------

    /**
     * The money, by the way it arrived : by payment way, or by hour.
     */
    void payments(LocalDate from, LocalDate to, String view) throws SQLException {
        // The order must match hour slots 2 to 5 and the last four columns of the hour table
        // (cash, card, the QR column, bank).
        String[] main = {"cash", "ccard", "easypay", "bank"};
        Map<String, double[]> ways = new LinkedHashMap<>();
        // Per clock hour, slots are 0 payment count, 1 amount, then one amount per way in main.
        double[][] hours = new double[24][6];
        double total = 0;
        int count = 0;
        // Joining tickets keeps only receipts that have a ticket. Debt payments are left out, so
        // settling a debt does not count as money taken in the period again.
        for (Object[] r : rows("SELECT p.PAYMENT, p.TOTAL, r.DATENEW FROM payments p JOIN receipts r ON r.ID = p.RECEIPT JOIN tickets t ON t.ID = r.ID "
                + "WHERE r.DATENEW >= ? AND r.DATENEW < ? AND p.PAYMENT <> 'debtpaid'", start(from), end(to))) {
            // Raw payment names are grouped through DuoPayWays.way, and the KPIs and hour slots
            // look up the resulting keys such as "cash" and "ccard".
            String way = DuoPayWays.way(DuoDb.s(r[0]));
            double amount = DuoDb.d(r[1]);
            double[] v = ways.computeIfAbsent(way, k -> new double[2]);
            v[0] += amount;
            v[1] += 1;
            total += amount;
            // The count is payment rows, not receipts, so a receipt paid half by cash and half by
            // card counts twice.
            count++;
            LocalDateTime w = DuoDb.time(r[2]);
            // A payment with no readable time still counts in the totals and the per-way figures
            // but not in any hour, so the hour table can add up to less than the total.
            if (w != null) {
                double[] h = hours[w.getHour()];
                h[0] += 1;
                h[1] += amount;
                // Ways outside main still count in the hour's count and amount but in none of the
                // four way columns.
                for (int i = 0; i < main.length; i++) {
                    if (main[i].equals(way)) {
                        h[2 + i] += amount;
                    }
                }
            }
        }
        page.kpi(0, DuoUi.t("ui.rp.pay.total"), DuoUi.money(total));
        page.kpi(1, DuoUi.t("ui.rp.pay.count"), String.valueOf(count));
        // A way with no payments reads as 0 through an empty default array.
        page.kpi(2, DuoUi.t("ui.pay.cash"), DuoUi.money(ways.getOrDefault("cash", new double[2])[0]));
        page.kpi(3, DuoUi.t("ui.pay.card"), DuoUi.money(ways.getOrDefault("ccard", new double[2])[0]));
        DefaultCategoryDataset set = new DefaultCategoryDataset();
        List<Object[]> rows = new ArrayList<>();
        if ("hour".equals(view)) {
            // The chart shows all 24 hours, including empty ones, so the axis stays a full day.
            // The table keeps only hours that had a payment.
            for (int i = 0; i < 24; i++) {
                set.addValue(hours[i][1], "s", String.format("%02d", i));
                if (hours[i][0] > 0) {
                    rows.add(new Object[]{String.format("%02d:00", i), hours[i][0], hours[i][1], hours[i][2], hours[i][3], hours[i][4], hours[i][5]});
                }
            }
            page.showChart(DuoUi.t("ui.rp.view.payments.hour"), DuoReportsPanel.bar(set));
            page.table(DuoUi.t("ui.rp.view.payments.hour"),
                    new String[]{DuoUi.t("ui.time"), DuoUi.t("ui.rp.pay.count"), DuoUi.t("ui.rp.col.amount"),
                            DuoUi.t("ui.pay.cash"), DuoUi.t("ui.pay.card"), DuoUi.t("ui.dm.pay.qr"), DuoUi.t("ui.pay.bank")},
                    new DuoUi.Kind[]{TEXT, NUMBER, BLUE, MONEY, MONEY, MONEY, MONEY}, new int[]{90, 80, 130, 120, 120, 120, 120}, rows);
            return;
        }
        List<Map.Entry<String, double[]>> sorted = new ArrayList<>(ways.entrySet());
        // Descending by amount, so the biggest way comes first in both the chart and the table.
        sorted.sort((x, y) -> Double.compare(y.getValue()[0], x.getValue()[0]));
        for (Map.Entry<String, double[]> e : sorted) {
            String name = DuoPayWays.name(e.getKey());
            set.addValue(e.getValue()[0], "s", shortName(name));
            // Columns are way, count, amount, share of all payments in the period.
            rows.add(new Object[]{name, e.getValue()[1], e.getValue()[0], percent(e.getValue()[0], total)});
        }
        page.showChart(DuoUi.t("ui.rp.view.payments.method"), DuoReportsPanel.bar(set));
        page.table(DuoUi.t("ui.rp.view.payments.method"),
                new String[]{DuoUi.t("ui.rp.col.way"), DuoUi.t("ui.rp.pay.count"), DuoUi.t("ui.rp.col.amount"), DuoUi.t("ui.rp.col.share")},
                new DuoUi.Kind[]{TEXT, NUMBER, BLUE, MUTED}, new int[]{220, 100, 150, 100}, rows);
    }

    // -- stock overview ---------------------------------------------------------------------------

    /**
     * The stock overview : what came in, what went out, what is running short, and what it all is worth.
     */
    void stock(LocalDate from, LocalDate to, String view) throws SQLException {
        // "in" and "out" share one builder and only flip the sign filter. Any view other than
        // these and "value", including "low" and "soldout", goes to lowStock.
        if ("in".equals(view) || "out".equals(view)) {
            movements(from, to, "in".equals(view));
        } else if ("value".equals(view)) {
            stockValue();
        } else {
            lowStock("soldout".equals(view));
        }
    }

    /**
     * The stock diary's movements in the period, goods in or goods out.
     *
     * @param in true for goods in, false for goods out
     */
    private void movements(LocalDate from, LocalDate to, boolean in) throws SQLException {
        // Units and value are added as positive amounts whatever the direction, so both KPIs read
        // as sizes.
        double units = 0, value = 0;
        Set<String> products = new HashSet<>();
        List<Object[]> rows = new ArrayList<>();
        // The comparison operator is picked from two fixed strings, never from input, and the
        // period goes in as parameters. Rows come newest first.
        for (Object[] r : rows("SELECT d.DATENEW, p.NAME, d.REASON, d.UNITS, d.PRICE, s.NAME, d.SUPPLIERDOC, d.PRODUCT FROM stockdiary d "
                + "LEFT JOIN products p ON p.ID = d.PRODUCT LEFT JOIN suppliers s ON s.ID = d.SUPPLIER "
                + "WHERE d.DATENEW >= ? AND d.DATENEW < ? AND d.UNITS " + (in ? ">" : "<") + " 0 ORDER BY d.DATENEW DESC", start(from), end(to))) {
            // Goods out are stored with negative units. The absolute value makes them positive
            // quantities here.
            double u = Math.abs(DuoDb.d(r[3]));
            // The worth of a movement is its positive units times the price on the diary row. For
            // example, 4 units at 2.50 give 10.00.
            double v = u * DuoDb.d(r[4]);
            units += u;
            value += v;
            // Distinct product ids moved in the period, for the product count KPI.
            products.add(DuoDb.s(r[7]));
            // Reason codes arrive as numbers and are cut to int before reasonName looks up their
            // text.
            rows.add(new Object[]{time(r[0]), r[1] == null ? "-" : DuoDb.s(r[1]), reasonName((int) DuoDb.d(r[2])), u, DuoDb.d(r[4]), v, DuoDb.s(r[5]), DuoDb.s(r[6])});
        }
        page.kpi(0, DuoUi.t("ui.rp.stock.moves"), String.valueOf(rows.size()));
        page.kpi(1, DuoUi.t("ui.reports.productcount"), String.valueOf(products.size()));
        page.kpi(2, DuoUi.t("ui.rp.stock.units"), DuoUi.number(units));
        page.kpi(3, DuoUi.t("ui.rp.stock.value"), DuoUi.money(value));
        page.table(DuoUi.t("ui.rp.view.stock." + (in ? "in" : "out")),
                new String[]{DuoUi.t("ui.date"), DuoUi.t("ui.product"), DuoUi.t("ui.rp.col.reason"), DuoUi.t("ui.rp.stock.units"),
                        DuoUi.t("ui.rp.col.price"), DuoUi.t("ui.rp.col.amount"), DuoUi.t("ui.rp.col.supplier"), DuoUi.t("ui.rp.col.doc")},
                new DuoUi.Kind[]{MUTED, TEXT, TEXT, NUMBER, MONEY, BLUE, MUTED, MUTED}, new int[]{130, 220, 130, 80, 110, 120, 130, 100}, rows);
    }

    /**
     * The products at this location whose stock is at or below their minimum, or below the
     * "stock.low" setting where they have none. Services, constant products and vouchers are left out.
     *
     * @param soldOut true means only goods with a stock of 0 or below
     */
    private void lowStock(boolean soldOut) throws SQLException {
        // The fallback minimum for products with no minimum of their own, read from the
        // "stock.low" setting or 3 when unset.
        double limit = DuoSettings.number(app, "stock.low", 3);
        String location = app.getInventoryLocation();
        List<Object[]> rows = new ArrayList<>();
        int out = 0;
        double missing = 0;
        // Stock is summed only at this till's location, and a product with no stock rows counts as
        // 0. The outer WHERE keeps products at or below their own highest minimum there, or at or
        // below the setting when they have none. With a minimum of 5, 5 units are listed. With no
        // minimum and a limit of 3, 4 units are not.
        for (Object[] r : rows("SELECT NAME, REFERENCE, UNITS, STOCKSECURITY, CAT FROM ("
                        + "SELECT p.NAME, p.REFERENCE, COALESCE((SELECT SUM(s.UNITS) FROM stockcurrent s WHERE s.PRODUCT = p.ID AND s.LOCATION = ?), 0) AS UNITS, "
                        + "(SELECT MAX(l.STOCKSECURITY) FROM stocklevel l WHERE l.PRODUCT = p.ID AND l.LOCATION = ?) AS STOCKSECURITY, c.NAME AS CAT "
                        + "FROM products p LEFT JOIN categories c ON c.ID = p.CATEGORY "
                        + "WHERE p.ISSERVICE = 0 AND p.ISCONSTANT = 0 AND p.CATEGORY <> ? AND EXISTS (SELECT 1 FROM products_cat pc WHERE pc.PRODUCT = p.ID)) x "
                        + "WHERE UNITS <= COALESCE(STOCKSECURITY, ?) ORDER BY UNITS, NAME",
                location, location, "DUOVOUCHER", limit)) {
            double units = DuoDb.d(r[2]);
            // Must fall back the same way as the SQL's COALESCE, so the shown minimum is the one
            // the row was picked by.
            double min = r[3] == null ? limit : DuoDb.d(r[3]);
            // Counted before the soldOut filter, so the sold-out KPI is the same in both views.
            out += units <= 0 ? 1 : 0;
            if (soldOut && units > 0) {
                continue;
            }
            // The shortfall never goes below 0. Minimum 5 with 2 units gives 3, and minimum 5 with
            // -1 units gives 6.
            missing += Math.max(0, min - units);
            // The stock cell is a badge, red for zero or below and orange otherwise, which is why
            // its column kind is BADGE.
            rows.add(new Object[]{DuoDb.s(r[0]), DuoDb.s(r[1]), DuoDb.s(r[4]),
                    new DuoUi.Badge(DuoUi.number(units), units <= 0 ? DuoTheme.DANGER : DuoUi.ORANGE, units <= 0 ? DuoUi.RED_SOFT : DuoUi.ORANGE_SOFT),
                    min, Math.max(0, min - units)});
        }
        // The first KPI counts rows actually listed, so in the sold-out view it equals the
        // sold-out count.
        page.kpi(0, DuoUi.t("ui.rp.stock.low"), String.valueOf(rows.size()));
        page.kpi(1, DuoUi.t("ui.rp.stock.soldout"), String.valueOf(out));
        page.kpi(2, DuoUi.t("ui.rp.stock.missing"), DuoUi.number(missing));
        page.kpi(3, DuoUi.t("ui.rp.stock.limit"), DuoUi.number(limit));
        page.table(DuoUi.t("ui.rp.view.stock." + (soldOut ? "soldout" : "low")),
                new String[]{DuoUi.t("ui.product"), DuoUi.t("ui.sku"), DuoUi.t("ui.category"), DuoUi.t("ui.stock"), DuoUi.t("ui.min"), DuoUi.t("ui.rp.stock.missing")},
                new DuoUi.Kind[]{TEXT, DuoUi.Kind.PILL, MUTED, BADGE, NUMBER, NUMBER}, new int[]{240, 120, 150, 80, 80, 100}, rows);
    }

    /**
     * The stock's worth per category, at cost and at the sale price with the current tax rate.
     */
    private void stockValue() throws SQLException {
        Map<String, Double> rates = new HashMap<>();
        // Only rows without a parent are read. putIfAbsent keeps the first rate met for each tax
        // category, so with several such rows the one the database returns first is used.
        for (Object[] r : rows("SELECT CATEGORY, RATE FROM taxes WHERE PARENTID IS NULL")) {
            rates.putIfAbsent(DuoDb.s(r[0]), DuoDb.d(r[1]));
        }
        Map<String, double[]> cats = new TreeMap<>();
        double[] all = new double[4];
        // Stock is summed over all locations. Every non-service, non-constant product is counted,
        // with no location, category or products_cat filter.
        for (Object[] r : rows("SELECT c.NAME, (SELECT SUM(s.UNITS) FROM stockcurrent s WHERE s.PRODUCT = p.ID), p.PRICEBUY, p.PRICESELL, p.TAXCAT "
                + "FROM products p LEFT JOIN categories c ON c.ID = p.CATEGORY WHERE p.ISSERVICE = 0 AND p.ISCONSTANT = 0")) {
            double u = DuoDb.d(r[1]);
            // Slots are 0 product count, 1 units, 2 cost, 3 sale value with tax. For example, 4
            // units bought at 2.50 and sold at 5.00 with a 0.10 rate add 1, 4, 10.00 and 22.00. An
            // unknown tax category counts as a rate of 0.
            double[] add = {1, u, u * DuoDb.d(r[2]), u * DuoDb.d(r[3]) * (1 + rates.getOrDefault(DuoDb.s(r[4]), 0.0))};
            // Products without a category are pooled under the translated "other" label.
            double[] v = cats.computeIfAbsent(r[0] == null ? DuoUi.t("ui.reports.other") : DuoDb.s(r[0]), k -> new double[4]);
            for (int i = 0; i < 4; i++) {
                v[i] += add[i];
                // Each product adds to its category and to the grand total at once, so the KPIs
                // equal the column sums.
                all[i] += add[i];
            }
        }
        DefaultCategoryDataset set = new DefaultCategoryDataset();
        List<Object[]> rows = new ArrayList<>();
        List<Map.Entry<String, double[]>> sorted = new ArrayList<>(cats.entrySet());
        // Re-sorted by sale value, descending. The TreeMap's name order only decides which of two
        // equal values comes first.
        sorted.sort((x, y) -> Double.compare(y.getValue()[3], x.getValue()[3]));
        for (int i = 0; i < sorted.size(); i++) {
            double[] v = sorted.get(i).getValue();
            // The margin column is sale value with tax minus cost, and the share is this
            // category's sale value against all of it.
            rows.add(new Object[]{sorted.get(i).getKey(), v[0], v[1], v[2], v[3], v[3] - v[2], percent(v[3], all[3])});
            if (i < 10) {
                set.addValue(v[3], "s", shortName(sorted.get(i).getKey()));
            }
        }
        page.kpi(0, DuoUi.t("ui.reports.productcount"), DuoUi.number(all[0]));
        page.kpi(1, DuoUi.t("ui.reports.totalstock"), DuoUi.number(all[1]));
        page.kpi(2, DuoUi.t("ui.reports.costvalue"), DuoUi.money(all[2]));
        page.kpi(3, DuoUi.t("ui.reports.salevalue"), DuoUi.money(all[3]));
        page.showChart(DuoUi.t("ui.rp.view.stock.value"), DuoReportsPanel.bar(set));
        page.table(DuoUi.t("ui.rp.view.stock.value"),
                new String[]{DuoUi.t("ui.category"), DuoUi.t("ui.reports.productcount"), DuoUi.t("ui.stock"),
                        DuoUi.t("ui.reports.costvalue"), DuoUi.t("ui.reports.salevalue"), DuoUi.t("ui.rp.stock.margin"), DuoUi.t("ui.rp.col.share")},
                new DuoUi.Kind[]{TEXT, NUMBER, NUMBER, MONEY, BLUE, MONEY, MUTED}, new int[]{220, 90, 90, 140, 140, 140, 80}, rows);
    }

    // -- 고객/회원 --------------------------------------------------------------------------------

    /**
     * The customers, seen by what they are for : new ones, regulars, point holders, or the coupons they used.
     */
    void customers(LocalDate from, LocalDate to, String view) throws SQLException {
        // Any view other than new, regular and points, such as "coupons", lists coupon uses.
        switch (view) {
            case "new" -> newCustomers(from, to);
            case "regular" -> regulars(from, to);
            case "points" -> points(from, to);
            default -> couponUses(from, to);
        }
    }

    /** Orders and gross sales per customer in the period; lines without a customer are skipped. */
    private Map<String, double[]> bought(LocalDate from, LocalDate to) throws SQLException {
        // Slots per customer id are 0 orders and 1 gross.
        Map<String, double[]> out = new HashMap<>();
        Map<String, Set<String>> tickets = new HashMap<>();
        for (DuoReportsPanel.Line l : page.lines(start(from), end(to))) {
            if (l.customer.isEmpty()) {
                continue;
            }
            double[] v = out.computeIfAbsent(l.customer, k -> new double[2]);
            // Gross takes every line of the customer, refunds included.
            v[1] += l.gross;
            // add returns true only the first time a ticket is seen for this customer, so several
            // lines of one ticket count as one order. Refund lines never add an order.
            if (!l.refund && tickets.computeIfAbsent(l.customer, k -> new HashSet<>()).add(l.ticket)) {
                v[0] += 1;
            }
        }
        return out;
    }

    /**
     * The customers added in the period, and what they bought in it. The added date is read from
     * duo_customer_since, which may be missing, so that query never fails the page.
     */
    private void newCustomers(LocalDate from, LocalDate to) throws SQLException {
        Map<String, double[]> bought = bought(from, to);
        Map<LocalDate, Double> days = new TreeMap<>();
        // Every day of the period starts at zero, so the chart shows days with no new customers as
        // empty bars instead of leaving them out.
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            days.put(d, 0.0);
        }
        List<Object[]> rows = new ArrayList<>();
        int buyers = 0;
        double total = 0;
        // Read through maybe, so a till without duo_customer_since shows an empty list and zero
        // KPIs instead of an error.
        for (Object[] r : maybe("SELECT c.ID, c.NAME, c.PHONE, c.EMAIL, s.CREATED FROM duo_customer_since s "
                + "JOIN customers c ON c.ID = s.CUSTOMER WHERE s.CREATED >= ? AND s.CREATED < ? ORDER BY s.CREATED DESC", start(from), end(to))) {
            // A customer added in the period who bought nothing still gets a row, with zeros.
            double[] v = bought.getOrDefault(DuoDb.s(r[0]), new double[2]);
            buyers += v[0] > 0 ? 1 : 0;
            total += v[1];
            LocalDateTime w = DuoDb.time(r[4]);
            if (w != null) {
                // The creation date always falls inside the period here, so it lands on one of the
                // pre-filled days.
                days.merge(w.toLocalDate(), 1.0, Double::sum);
            }
            rows.add(new Object[]{DuoDb.s(r[1]), DuoDb.s(r[2]), DuoDb.s(r[3]), time(r[4]), v[0], v[1]});
        }
        page.kpi(0, DuoUi.t("ui.rp.cust.new"), String.valueOf(rows.size()));
        page.kpi(1, DuoUi.t("ui.rp.cust.newbuyers"), String.valueOf(buyers));
        page.kpi(2, DuoUi.t("ui.reports.totalsales"), DuoUi.money(total));
        // The last KPI counts every customer ever stored, not only those of the period.
        page.kpi(3, DuoUi.t("ui.reports.customercount"), DuoUi.number(DuoDb.number(app, "SELECT COUNT(*) FROM customers")));
        DefaultCategoryDataset set = new DefaultCategoryDataset();
        DateTimeFormatter md = DateTimeFormatter.ofPattern("MM-dd");
        for (Map.Entry<LocalDate, Double> e : days.entrySet()) {
            set.addValue(e.getValue(), "s", md.format(e.getKey()));
        }
        page.showChart(DuoUi.t("ui.rp.view.customers.new"), DuoReportsPanel.bar(set));
        page.table(DuoUi.t("ui.rp.view.customers.new"),
                new String[]{DuoUi.t("ui.customer"), DuoUi.t("ui.phone"), DuoUi.t("ui.email"), DuoUi.t("ui.rp.cust.added"),
                        DuoUi.t("ui.reports.orders"), DuoUi.t("ui.reports.sales2")},
                new DuoUi.Kind[]{TEXT, MUTED, MUTED, MUTED, NUMBER, BLUE}, new int[]{200, 130, 200, 140, 80, 130}, rows);
    }

    /**
     * The customers with at least {@link #REGULAR_FROM} orders ever, and what they bought in the period.
     */
    private void regulars(LocalDate from, LocalDate to) throws SQLException {
        Map<String, double[]> bought = bought(from, to);
        List<Object[]> rows = new ArrayList<>();
        int active = 0;
        double total = 0, visits = 0;
        // Counts sale tickets (type 0) per customer over all time, not just the period. The
        // threshold is concatenated from the constant, not from input.
        for (Object[] r : rows("SELECT c.ID, c.NAME, c.PHONE, COUNT(*), MAX(r.DATENEW) FROM tickets t "
                + "JOIN receipts r ON r.ID = t.ID JOIN customers c ON c.ID = t.CUSTOMER "
                + "WHERE t.TICKETTYPE = 0 GROUP BY c.ID, c.NAME, c.PHONE HAVING COUNT(*) >= " + REGULAR_FROM)) {
            // A regular with no orders in the period still appears, with zeros. Only those with at
            // least one order there count as active.
            double[] v = bought.getOrDefault(DuoDb.s(r[0]), new double[2]);
            active += v[0] > 0 ? 1 : 0;
            total += v[1];
            // The average visits KPI is lifetime tickets per regular. Regulars with 3, 4 and 8
            // tickets give 5.0.
            visits += DuoDb.d(r[3]);
            rows.add(new Object[]{DuoDb.s(r[1]), DuoDb.s(r[2]), DuoDb.d(r[3]), v[0], v[1], time(r[4])});
        }
        // Descending by lifetime ticket count (column 2), so the most frequent customers come
        // first.
        rows.sort((x, y) -> Double.compare((Double) y[2], (Double) x[2]));
        page.kpi(0, DuoUi.t("ui.rp.cust.regular"), String.valueOf(rows.size()));
        page.kpi(1, DuoUi.t("ui.rp.cust.regularactive"), String.valueOf(active));
        page.kpi(2, DuoUi.t("ui.reports.totalsales"), DuoUi.money(total));
        page.kpi(3, DuoUi.t("ui.rp.cust.avgvisits"), rows.isEmpty() ? "-" : String.format(Locale.ROOT, "%.1f", visits / rows.size()));
        page.table(DuoUi.t("ui.rp.view.customers.regular"),
                new String[]{DuoUi.t("ui.customer"), DuoUi.t("ui.phone"), DuoUi.t("ui.rp.cust.visits"),
                        DuoUi.t("ui.rp.cust.visitsperiod"), DuoUi.t("ui.reports.sales2"), DuoUi.t("ui.rp.cust.last")},
                new DuoUi.Kind[]{TEXT, MUTED, NUMBER, NUMBER, BLUE, MUTED}, new int[]{200, 130, 100, 110, 130, 140}, rows);
    }

    /**
     * Points given and used in the period.
     * <p>
     * The points held are summed over every row ever written, so they do not move with the period chosen.
     */
    private void points(LocalDate from, LocalDate to) throws SQLException {
        // Run first so the point table exists before it is queried, since a failure on the query
        // below would abort the report.
        DuoLoyalty.ensureTables(app);
        double given = 0, used = 0;
        Set<String> people = new HashSet<>();
        Map<LocalDate, double[]> days = new TreeMap<>();
        List<Object[]> rows = new ArrayList<>();
        for (Object[] r : rows("SELECT d.DATENEW, c.NAME, d.POINTS, d.NOTE, d.CUSTOMER FROM duo_points d "
                + "LEFT JOIN customers c ON c.ID = d.CUSTOMER WHERE d.DATENEW >= ? AND d.DATENEW < ? ORDER BY d.DATENEW DESC", start(from), end(to))) {
            // A positive row counts as points given and a negative row as points used. A row of
            // -200 adds 0 to given and 200 to used, and the table splits each row into the same
            // two columns.
            double p = DuoDb.d(r[2]);
            given += Math.max(0.0, p);
            used += Math.max(0.0, -p);
            // Counts every customer id with a points row in the period, whether they earned or
            // spent.
            people.add(DuoDb.s(r[4]));
            LocalDateTime w = DuoDb.time(r[0]);
            if (w != null) {
                // Only given points are charted, and only days that have rows get a bar.
                days.computeIfAbsent(w.toLocalDate(), k -> new double[1])[0] += Math.max(0.0, p);
            }
            rows.add(new Object[]{time(r[0]), r[1] == null ? "-" : DuoDb.s(r[1]), Math.max(0.0, p), Math.max(0.0, -p),
                    "shop".equals(DuoDb.s(r[3])) ? DuoUi.t("ui.webshop") : DuoDb.s(r[3])});
        }
        page.kpi(0, DuoUi.t("ui.rp.points.given"), DuoUi.number(given) + " P");
        page.kpi(1, DuoUi.t("ui.rp.points.used"), DuoUi.number(used) + " P");
        // The held figure sums every row ever written, unfiltered by period.
        page.kpi(2, DuoUi.t("ui.rp.points.held"), DuoUi.number(DuoDb.number(app, "SELECT SUM(POINTS) FROM duo_points")) + " P");
        page.kpi(3, DuoUi.t("ui.reports.customercount"), String.valueOf(people.size()));
        DefaultCategoryDataset set = new DefaultCategoryDataset();
        DateTimeFormatter md = DateTimeFormatter.ofPattern("MM-dd");
        for (Map.Entry<LocalDate, double[]> e : days.entrySet()) {
            set.addValue(e.getValue()[0], "s", md.format(e.getKey()));
        }
        page.showChart(DuoUi.t("ui.rp.points.given"), DuoReportsPanel.bar(set));
        page.table(DuoUi.t("ui.rp.view.customers.points"),
                new String[]{DuoUi.t("ui.date"), DuoUi.t("ui.customer"), DuoUi.t("ui.rp.points.given"), DuoUi.t("ui.rp.points.used"), DuoUi.t("ui.rp.col.note")},
                new DuoUi.Kind[]{MUTED, TEXT, NUMBER, NUMBER, MUTED}, new int[]{140, 200, 100, 100, 220}, rows);
    }

    private void couponUses(LocalDate from, LocalDate to) throws SQLException {
        // Run first so the coupon tables exist before the use table is queried.
        DuoCoupons.ensureTables(app);
        double discount = 0;
        Set<String> people = new HashSet<>();
        Set<String> kinds = new HashSet<>();
        List<Object[]> rows = new ArrayList<>();
        for (Object[] r : rows("SELECT u.DATENEW, u.NAME, u.CODE, c.NAME, u.DISCOUNT, u.CUSTOMER, u.COUPON FROM duo_coupon_uses u "
                + "LEFT JOIN customers c ON c.ID = u.CUSTOMER WHERE u.DATENEW >= ? AND u.DATENEW < ? ORDER BY u.DATENEW DESC", start(from), end(to))) {
            discount += DuoDb.d(r[4]);
            // Uses without a customer are still counted and shown, but they add no one to the
            // customer count.
            if (r[5] != null) {
                people.add(DuoDb.s(r[5]));
            }
            // Distinct coupon ids used in the period, for the kinds KPI.
            kinds.add(DuoDb.s(r[6]));
            // A use with no matching customer name shows as the walk-in label.
            rows.add(new Object[]{time(r[0]), DuoDb.s(r[1]), DuoDb.s(r[2]), r[3] == null ? DuoUi.t("ui.walkin") : DuoDb.s(r[3]), DuoDb.d(r[4])});
        }
        page.kpi(0, DuoUi.t("ui.rp.coupon.uses"), String.valueOf(rows.size()));
        page.kpi(1, DuoUi.t("ui.rp.coupon.discount"), DuoUi.money(discount));
        page.kpi(2, DuoUi.t("ui.rp.coupon.kinds"), String.valueOf(kinds.size()));
        page.kpi(3, DuoUi.t("ui.reports.customercount"), String.valueOf(people.size()));
        page.table(DuoUi.t("ui.rp.view.customers.coupons"),
                new String[]{DuoUi.t("ui.date"), DuoUi.t("ui.rp.coupon.name"), DuoUi.t("ui.rp.coupon.code"), DuoUi.t("ui.customer"), DuoUi.t("ui.rp.coupon.discount")},
                new DuoUi.Kind[]{MUTED, TEXT, DuoUi.Kind.PILL, MUTED, BLUE}, new int[]{140, 220, 140, 180, 130}, rows);
    }

    // -- 배달/픽업 --------------------------------------------------------------------------------

    /** The name of the app or parcel carrier a delivery went through. */
    private String appName(String id) {
        // Parcel ids are checked first so a carrier id never falls into the app names below.
        if (Parcel.isParcel(id)) {
            return Parcel.name(Parcel.carrierOf(id));
        }
        // A null id is read as empty and so falls to the own-delivery label, like any id not
        // listed. The custom app's name comes from the "delivery.customname" setting, with a
        // translated fallback.
        return switch (id == null ? "" : id) {
            case "uber" -> "Uber";
            case "google" -> "Google Maps";
            case "custom" -> DuoSettings.get(app, "delivery.customname", DuoUi.t("ui.rp.dlv.other"));
            default -> DuoUi.t("ui.rp.dlv.own");
        };
    }

    /**
     * The deliveries in the period, as a list or grouped by travel, area, app or staff.
     * Cancelled ones are left out of the counts.
     */
    void delivery(LocalDate from, LocalDate to, String view) throws SQLException {
        List<Delivery.Record> all = new ArrayList<>();
        // The list is asked for from the period's start. This loop keeps only records created
        // before the exclusive end, and drops those with no creation time.
        for (Delivery.Record r : Delivery.list(DuoDb.connection(app), start(from))) {
            if (r.created != null && r.created.isBefore(end(to))) {
                all.add(r);
            }
        }
        int sent = 0, done = 0;
        double fees = 0, km = 0;
        for (Delivery.Record r : all) {
            // Cancelled deliveries stay in the list view but are left out of every count, fee and
            // distance.
            if ("cancelled".equals(r.stage)) {
                continue;
            }
            sent++;
            done += "done".equals(r.stage) ? 1 : 0;
            fees += r.fee;
            km += r.km;
        }
        page.kpi(0, DuoUi.t("ui.rp.dlv.count"), String.valueOf(sent));
        // The done rate is done over sent. With nothing sent, percent shows "-".
        page.kpi(1, DuoUi.t("ui.rp.dlv.donerate"), percent(done, sent));
        page.kpi(2, DuoUi.t("ui.rp.dlv.fees"), DuoUi.money(fees));
        // The average distance is per sent delivery, with "-" when none were sent.
        page.kpi(3, DuoUi.t("ui.rp.dlv.avgkm"), sent == 0 ? "-" : String.format(Locale.ROOT, "%.1f km", km / sent));
        String title = DuoUi.t("ui.rp.view.delivery." + view);
        if ("list".equals(view)) {
            List<Object[]> rows = new ArrayList<>();
            for (Delivery.Record r : all) {
                boolean parcel = Parcel.isParcel(r.app);
                // Any stage other than done and cancelled shows as sent.
                DuoUi.Badge stage = "done".equals(r.stage)
                        ? new DuoUi.Badge(DuoUi.t("ui.dlv.stage.done"), DuoUi.GREEN, DuoUi.GREEN_SOFT)
                        : "cancelled".equals(r.stage)
                        ? new DuoUi.Badge(DuoUi.t("ui.dlv.stage.cancelled"), DuoTheme.MUTED, DuoUi.GREY_SOFT)
                        : new DuoUi.Badge(DuoUi.t("ui.dlv.stage.sent"), DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
                rows.add(new Object[]{MINUTE.format(r.created), r.orderNo, r.customer, r.dropoff, appName(r.app),
                        parcel ? "" : DuoUi.t("ui.dlv.travel." + Delivery.travel(r.travel)),
                        r.km, r.fee, r.staff, stage});
            }
            page.table(title,
                    new String[]{DuoUi.t("ui.date"), DuoUi.t("ui.dash.orderno"), DuoUi.t("ui.customer"), DuoUi.t("ui.rp.dlv.address"),
                            DuoUi.t("ui.rp.dlv.app"), DuoUi.t("ui.dlv.travel"), "km", DuoUi.t("ui.rp.dlv.fee"), DuoUi.t("ui.rp.dlv.staff"), DuoUi.t("ui.status")},
                    new DuoUi.Kind[]{MUTED, TEXT, TEXT, MUTED, TEXT, MUTED, NUMBER, BLUE, MUTED, BADGE},
                    new int[]{130, 80, 150, 240, 120, 100, 60, 100, 110, 90}, rows);
            return;
        }
        Map<String, double[]> groups = new LinkedHashMap<>();
        if ("travel".equals(view)) {
            // The travel view starts with one zero row per way, in Delivery.TRAVELS order, so
            // unused ways still show and the order stays fixed.
            for (String way : Delivery.TRAVELS) {
                groups.put(DuoUi.t("ui.dlv.travel." + way), new double[5]);
            }
        }
        for (Delivery.Record r : all) {
            if ("cancelled".equals(r.stage)) {
                continue;
            }
            // Parcels have no travel way, so the travel view leaves them out. Other views still
            // count them.
            if ("travel".equals(view) && Parcel.isParcel(r.app)) {
                continue;
            }
            String key = switch (view) {
                // Must give the same translated label as the pre-seeded keys above so records land
                // on those rows rather than new ones.
                case "travel" -> DuoUi.t("ui.dlv.travel." + Delivery.travel(r.travel));
                case "area" -> area(r.dropoff);
                case "app" -> appName(r.app);
                // "staff" and any other unlisted view group by staff name, with "-" for an empty
                // one.
                default -> r.staff.isEmpty() ? "-" : r.staff;
            };
            // Slots are 0 count, 1 done, 2 km, 3 fee, 4 minutes.
            double[] v = groups.computeIfAbsent(key, k -> new double[5]);
            v[0] += 1;
            v[1] += "done".equals(r.stage) ? 1 : 0;
            v[2] += r.km;
            v[3] += r.fee;
            v[4] += r.minutes;
        }
        List<Map.Entry<String, double[]>> sorted = new ArrayList<>(groups.entrySet());
        // Travel rows keep their fixed order, and other groupings sort by count, descending.
        if (!"travel".equals(view)) {
            sorted.sort((x, y) -> Double.compare(y.getValue()[0], x.getValue()[0]));
        }
        DefaultCategoryDataset set = new DefaultCategoryDataset();
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < sorted.size(); i++) {
            double[] v = sorted.get(i).getValue();
            // The km column is the group's total distance, not an average. Average minutes are
            // rounded to a whole number, and a pre-seeded travel row with no deliveries shows 0
            // instead of dividing by zero.
            rows.add(new Object[]{sorted.get(i).getKey(), v[0], v[1], percent(v[1], v[0]), v[2], v[0] == 0 ? 0.0 : Math.rint(v[4] / v[0]), v[3]});
            if (i < 10) {
                set.addValue(v[0], "s", shortName(sorted.get(i).getKey()));
            }
        }
        page.showChart(title, DuoReportsPanel.bar(set));
        String first = DuoUi.t("travel".equals(view) ? "ui.dlv.travel" : "area".equals(view) ? "ui.rp.dlv.area" : "app".equals(view) ? "ui.rp.dlv.app" : "ui.rp.dlv.staff");
        page.table(title,
                new String[]{first, DuoUi.t("ui.rp.dlv.count"), DuoUi.t("ui.rp.dlv.done"), DuoUi.t("ui.rp.dlv.donerate"),
                        "km", DuoUi.t("ui.rp.dlv.avgmin"), DuoUi.t("ui.rp.dlv.fee")},
                new DuoUi.Kind[]{TEXT, NUMBER, NUMBER, MUTED, NUMBER, NUMBER, BLUE}, new int[]{220, 90, 90, 100, 90, 110, 130}, rows);
    }

    // -- 매출마감 ---------------------------------------------------------------------------------

    /**
     * The closing figures per day or per tax rate, or the cash sessions closed in the period.
     */
    void closing(LocalDate from, LocalDate to, String view) throws SQLException {
        if ("sessions".equals(view)) {
            sessions(from, to);
            return;
        }
        List<DuoReportsPanel.Line> lines = page.lines(start(from), end(to));
        Map<LocalDate, double[]> days = new TreeMap<>();
        Map<Double, double[]> rates = new TreeMap<>();
        // The same six slots are used in each day's array, so the day table can read them by the
        // same index.
        double[] all = new double[6]; // gross, discount, refund, coupon, tax, profit
        for (DuoReportsPanel.Line l : lines) {
            double[] v = days.computeIfAbsent(l.day, k -> new double[6]);
            // Refund wins over discount when a line is both. Slot 2 is refunds, slot 1 discounts,
            // slot 0 everything else.
            int at = l.refund ? 2 : l.discount() ? 1 : 0;
            // Refund and discount lines are stored with their gross negated, so a negative gross
            // becomes a positive deduction to subtract.
            double amount = at == 0 ? l.gross : -l.gross;
            v[at] += amount;
            all[at] += amount;
            // Tax is net times rate for every line, refunds and discounts included, so their
            // negative net lowers the tax.
            v[4] += l.net * l.rate;
            all[4] += l.net * l.rate;
            v[5] += l.profit;
            all[5] += l.profit;
            // Keyed by rate, so the tax table lists rates from low to high. Slots are 0 net, 1
            // tax.
            double[] r = rates.computeIfAbsent(l.rate,k -> new double[2]);
            r[0] += l.net;
            r[1] += l.net * l.rate;
        }
        // Coupon payments are read from payments, not lines, and go into slot 3. They are shown
        // but never subtracted from the real figure.
        for (Object[] r : rows("SELECT r.DATENEW, p.TOTAL FROM payments p JOIN receipts r ON r.ID = p.RECEIPT "
                + "WHERE p.PAYMENT = 'coupon' AND r.DATENEW >= ? AND r.DATENEW < ?", start(from), end(to))) {
            LocalDateTime w = DuoDb.time(r[0]);
            if (w != null) {
                // A day with only coupon payments gets its own row. A payment with no readable
                // time adds to neither the day nor the total.
                days.computeIfAbsent(w.toLocalDate(), k -> new double[6])[3] += DuoDb.d(r[1]);
                all[3] += DuoDb.d(r[1]);
            }
        }
        // Real is gross minus discounts minus refunds. Gross 1000 with a -50 discount line and a
        // -200 refund line gives slots 1000, 50, 200 and real 750.
        double real = all[0] - all[1] - all[2];
        page.kpi(0, DuoUi.t("ui.rp.close.gross"), DuoUi.money(all[0]));
        // The second KPI combines discounts and refunds into one deduction.
        page.kpi(1, DuoUi.t("ui.rp.close.less"), DuoUi.money(all[1] + all[2]));
        page.kpi(2, DuoUi.t("ui.rp.close.real"), DuoUi.money(real));
        page.kpi(3, DuoUi.t("ui.rp.close.profit"), DuoUi.money(all[5]));
        List<Object[]> rows = new ArrayList<>();
        if ("tax".equals(view)) {
            for (Map.Entry<Double, double[]> e : rates.entrySet()) {
                double[] v = e.getValue();
                rows.add(new Object[]{String.format(Locale.ROOT, "%.2f", e.getKey() * 100) + "%", v[0], v[1], v[0] + v[1]});
            }
            // The total row is built from real and the summed tax, with real minus tax as its
            // base, not from adding up the rate rows above it.
            rows.add(new Object[]{DuoUi.t("ui.total"), real - all[4], all[4], real});
            page.table(DuoUi.t("ui.rp.view.closing.tax"),
                    new String[]{DuoUi.t("ui.rp.close.rate"), DuoUi.t("ui.rp.close.base"), DuoUi.t("ui.rp.close.tax"), DuoUi.t("ui.rp.close.withtax")},
                    new DuoUi.Kind[]{TEXT, MONEY, MONEY, BLUE}, new int[]{160, 170, 170, 170}, rows);
            return;
        }
        DefaultCategoryDataset set = new DefaultCategoryDataset();
        DateTimeFormatter md = DateTimeFormatter.ofPattern("MM-dd");
        for (Map.Entry<LocalDate, double[]> e : days.entrySet()) {
            double[] v = e.getValue();
            // The chart plots each day's real figure, worked out the same way as the KPI.
            set.addValue(v[0] - v[1] - v[2], "s", md.format(e.getKey()));
            // Prepending lists the newest day first while the chart runs oldest to newest.
            rows.add(0, new Object[]{e.getKey().format(DAY), v[0], v[1], v[2], v[3], v[0] - v[1] - v[2], v[4], v[5]});
        }
        page.showChart(DuoUi.t("ui.rp.close.real"), DuoReportsPanel.line(set));
        page.table(DuoUi.t("ui.rp.view.closing.day"),
                new String[]{DuoUi.t("ui.date"), DuoUi.t("ui.rp.close.gross"), DuoUi.t("ui.rp.close.discount"),
                        DuoUi.t("ui.rp.close.refunds"), DuoUi.t("ui.rp.close.coupons"), DuoUi.t("ui.rp.close.real"),
                        DuoUi.t("ui.rp.close.tax"), DuoUi.t("ui.rp.close.profit")},
                new DuoUi.Kind[]{TEXT, MONEY, MONEY, MONEY, MONEY, BLUE, MONEY, MONEY}, new int[]{120, 130, 110, 110, 110, 130, 110, 130}, rows);
    }

    private void sessions(LocalDate from, LocalDate to) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        double sales = 0, out = 0, orders = 0;
        // One row per cash session whose end falls in the period, newest end first. Each subquery
        // adds up that session's receipts by the session's MONEY id: sales without cash in, cash
        // out and debt payments, the count of sale tickets, then cash in and cash out.
        for (Object[] r : rows("SELECT c.HOSTSEQUENCE, c.HOST, c.DATESTART, c.DATEEND, "
                        + "(SELECT SUM(p.TOTAL) FROM payments p JOIN receipts r ON r.ID = p.RECEIPT WHERE r.MONEY = c.MONEY AND p.PAYMENT NOT IN ('cashin', 'cashout', 'debtpaid')), "
                        + "(SELECT COUNT(*) FROM tickets t JOIN receipts r ON r.ID = t.ID WHERE r.MONEY = c.MONEY AND t.TICKETTYPE = 0), "
                        + "(SELECT SUM(p.TOTAL) FROM payments p JOIN receipts r ON r.ID = p.RECEIPT WHERE r.MONEY = c.MONEY AND p.PAYMENT = 'cashin'), "
                        + "(SELECT SUM(p.TOTAL) FROM payments p JOIN receipts r ON r.ID = p.RECEIPT WHERE r.MONEY = c.MONEY AND p.PAYMENT = 'cashout') "
                        + "FROM closedcash c WHERE c.DATEEND >= ? AND c.DATEEND < ? ORDER BY c.DATEEND DESC", start(from), end(to))) {
            // Null sums in sessions without such payments are read through DuoDb.d.
            sales += DuoDb.d(r[4]);
            orders += DuoDb.d(r[5]);
            // Cash out is shown and totalled as a positive amount.
            out += Math.abs(DuoDb.d(r[7]));
            // The session number is shown with a leading "#".
            rows.add(new Object[]{"#" + DuoUi.number(DuoDb.d(r[0])), DuoDb.s(r[1]), time(r[2]), time(r[3]),
                    DuoDb.d(r[5]), DuoDb.d(r[4]), DuoDb.d(r[6]), Math.abs(DuoDb.d(r[7]))});
        }
        page.kpi(0, DuoUi.t("ui.rp.close.sessions"), String.valueOf(rows.size()));
        page.kpi(1, DuoUi.t("ui.reports.totalsales"), DuoUi.money(sales));
        page.kpi(2, DuoUi.t("ui.reports.totalorders"), DuoUi.number(orders));
        page.kpi(3, DuoUi.t("ui.rp.close.cashout"), DuoUi.money(out));
        page.table(DuoUi.t("ui.rp.view.closing.sessions"),
                new String[]{DuoUi.t("ui.dash.closing.no"), DuoUi.t("ui.rp.close.host"), DuoUi.t("ui.dash.closing.start"),
                        DuoUi.t("ui.dash.closing.end"), DuoUi.t("ui.reports.orders"), DuoUi.t("ui.reports.sales2"),
                        DuoUi.t("ui.rp.close.cashin"), DuoUi.t("ui.rp.close.cashout")},
                new DuoUi.Kind[]{TEXT, MUTED, MUTED, MUTED, NUMBER, BLUE, MONEY, MONEY}, new int[]{70, 130, 140, 140, 80, 140, 120, 120}, rows);
    }

    // -- 웹주문 -----------------------------------------------------------------------------------

    /**
     * The web shop orders per day, or by payment and shipping. "cancelled" ones are kept out of the sums.
     */
    void web(LocalDate from, LocalDate to, String view) throws SQLException {
        // The window is kept as values because every order is filtered against it in Java below.
        LocalDateTime start = start(from), end = end(to);
        Map<LocalDate, double[]> days = new TreeMap<>();
        // Every day is seeded so the day chart shows days without orders. Slots are listed in the
        // trailing comment.
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            days.put(d, new double[3]); // ordered, sales, cancelled
        }
        Map<String, double[]> pay = new LinkedHashMap<>();
        Map<String, double[]> ship = new LinkedHashMap<>();
        int orders = 0, cancelled = 0;
        double total = 0;
        // Every web order is read, and the period is applied by the creation-time check, with the
        // same half-open bounds as the SQL reports.
        for (WebOrders.Order o : WebOrders.list(DuoDb.connection(app), null)) {
            if (o.created == null || o.created.isBefore(start) || !o.created.isBefore(end)) {
                continue;
            }
            boolean gone = "cancelled".equals(o.stage);
            // An order passing the check always falls on a seeded day, so this only returns the
            // existing array.
            double[] d = days.computeIfAbsent(o.created.toLocalDate(), k -> new double[3]);
            // Empty titles are pooled under "-". The LinkedHashMap keeps groups in the order first
            // seen.
            double[] p = pay.computeIfAbsent(o.payTitle.isEmpty() ? "-" : o.payTitle, k -> new double[3]);
            double[] s = ship.computeIfAbsent(o.shipTitle.isEmpty() ? "-" : o.shipTitle, k -> new double[3]);
            // Each order counts once in its day, its payment group and its shipping group, with
            // the same slot rules in all three.
            for (double[] v : new double[][]{d, p, s}) {
                if (gone) {
                    v[2] += 1;
                } else {
                    v[0] += 1;
                    v[1] += o.total;
                }
            }
            // Cancelled orders are counted but kept out of the order total and amount, so the
            // average only covers live orders.
            if (gone) {
                cancelled++;
                continue;
            }
            orders++;
            total += o.total;
        }
        page.kpi(0, DuoUi.t("ui.rp.web.orders"), String.valueOf(orders));
        page.kpi(1, DuoUi.t("ui.rp.web.amount"), DuoUi.money(total));
        page.kpi(2, DuoUi.t("ui.rp.web.cancelled"), String.valueOf(cancelled));
        page.kpi(3, DuoUi.t("ui.reports.average"), DuoUi.money(orders == 0 ? 0 : total / orders));
        DefaultCategoryDataset set = new DefaultCategoryDataset();
        List<Object[]> rows = new ArrayList<>();
        if ("day".equals(view)) {
            DateTimeFormatter md = DateTimeFormatter.ofPattern("MM-dd");
            for (Map.Entry<LocalDate, double[]> e : days.entrySet()) {
                double[] v = e.getValue();
                // All days are charted, and only days with an order or a cancellation get a table
                // row, newest first.
                set.addValue(v[1], "s", md.format(e.getKey()));
                if (v[0] > 0 || v[2] > 0) {
                    rows.add(0, new Object[]{e.getKey().format(DAY), v[0], v[1], v[2]});
                }
            }
            page.showChart(DuoUi.t("ui.reports.webtrend"), DuoReportsPanel.line(set));
            page.table(DuoUi.t("ui.rp.view.web.day"),
                    new String[]{DuoUi.t("ui.date"), DuoUi.t("ui.rp.web.orders"), DuoUi.t("ui.rp.web.amount"), DuoUi.t("ui.rp.web.cancelled")},
                    new DuoUi.Kind[]{TEXT, NUMBER, BLUE, NUMBER}, new int[]{160, 110, 160, 110}, rows);
            return;
        }
        // Payment rows come first, then shipping rows, in one table whose first column names the
        // group. Only payment groups are charted.
        for (Map.Entry<String, double[]> e : pay.entrySet()) {
            double[] v = e.getValue();
            set.addValue(v[1], "s", shortName(e.getKey()));
            // The share is against the total of live orders. The payment rows and the shipping
            // rows each add up to it separately.
            rows.add(new Object[]{DuoUi.t("ui.rp.web.bypay"), e.getKey(), v[0], v[1], v[2], percent(v[1], total)});
        }
        for (Map.Entry<String, double[]> e : ship.entrySet()) {
            double[] v = e.getValue();
            rows.add(new Object[]{DuoUi.t("ui.rp.web.byship"), e.getKey(), v[0], v[1], v[2], percent(v[1], total)});
        }
        page.showChart(DuoUi.t("ui.rp.web.bypay"), DuoReportsPanel.bar(set));
        page.table(DuoUi.t("ui.rp.view.web.channel"),
                new String[]{DuoUi.t("ui.rp.col.group"), DuoUi.t("ui.rp.web.channel"), DuoUi.t("ui.rp.web.orders"),
                        DuoUi.t("ui.rp.web.amount"), DuoUi.t("ui.rp.web.cancelled"), DuoUi.t("ui.rp.col.share")},
                new DuoUi.Kind[]{MUTED, TEXT, NUMBER, BLUE, NUMBER, MUTED}, new int[]{130, 260, 100, 150, 100, 80}, rows);
    }

    // -- 쿠폰 ------------------------------------------------------------------------------------

    /**
     * The coupons with their uses, their effect on sales, or the vouchers.
     *
     * <p>Where a coupon has numbered codes in {@code duo_coupon_codes}, those are counted as issued
     * and used; otherwise its MAXUSES and its uses in {@code duo_coupon_uses} are read.
     */
    void coupons(LocalDate from, LocalDate to, String view) throws SQLException {
        // Both table sets are ensured before any query, the loyalty one for the voucher view.
        DuoCoupons.ensureTables(app);
        DuoLoyalty.ensureTables(app);
        if ("vouchers".equals(view)) {
            vouchers(from, to);
            return;
        }
        Map<String, double[]> ever = new HashMap<>();
        Map<String, double[]> inPeriod = new HashMap<>();
        Map<String, double[]> numbers = new HashMap<>();
        Map<String, double[]> brought = new HashMap<>();
        // Lifetime uses and discount per coupon. The coupons view uses it for coupons without
        // numbered codes, and every view for the lifetime KPI.
        for (Object[] r : rows("SELECT COUPON, COUNT(*), SUM(DISCOUNT) FROM duo_coupon_uses GROUP BY COUPON")) {
            ever.put(DuoDb.s(r[0]), new double[]{DuoDb.d(r[1]), DuoDb.d(r[2])});
        }
        for (Object[] r : rows("SELECT COUPON, COUNT(*), SUM(DISCOUNT) FROM duo_coupon_uses WHERE DATENEW >= ? AND DATENEW < ? GROUP BY COUPON",
                start(from), end(to))) {
            inPeriod.put(DuoDb.s(r[0]), new double[]{DuoDb.d(r[1]), DuoDb.d(r[2])});
        }
        // Per coupon, the number of codes and how many are used, read as SUM(USED).
        for (Object[] r : rows("SELECT COUPON, COUNT(*), SUM(USED) FROM duo_coupon_codes GROUP BY COUPON")) {
            numbers.put(DuoDb.s(r[0]), new double[]{DuoDb.d(r[1]), DuoDb.d(r[2])});
        }
        // The sales each coupon brought: the payments of the receipts it was used on.
        for (Object[] r : rows("SELECT u.COUPON, (SELECT SUM(p.TOTAL) FROM payments p WHERE p.RECEIPT = u.RECEIPT) "
                + "FROM duo_coupon_uses u WHERE u.DATENEW >= ? AND u.DATENEW < ?", start(from), end(to))) {
            brought.computeIfAbsent(DuoDb.s(r[0]), k -> new double[1])[0] += DuoDb.d(r[1]);
        }
        boolean effect = "effect".equals(view);
        List<Object[]> rows = new ArrayList<>();
        double uses = 0, discount = 0, sales = 0, usesEver = 0;
        DefaultCategoryDataset set = new DefaultCategoryDataset();
        // The list decides the row order (by name) and the coupon count KPI.
        List<Object[]> list = rows("SELECT ID, CODE, NAME, MAXUSES, ACTIVE FROM duo_coupons ORDER BY NAME");
        for (Object[] r : list) {
            String id = DuoDb.s(r[0]);
            double[] e = ever.getOrDefault(id, new double[2]);
            double[] p = inPeriod.getOrDefault(id, new double[2]);
            double[] n = numbers.getOrDefault(id, new double[2]);
            double got = brought.getOrDefault(id, new double[1])[0];
            uses += p[0];
            discount += p[1];
            sales += got;
            usesEver += e[0];
            // Numbered codes win when the coupon has any. 50 codes with 12 used give issued 50,
            // used 12, unused 38. Without codes, MAXUSES 100 and 30 lifetime uses give 100, 30 and
            // 70. An issued value of 0 shows "-" for issued and unused.
            double issued = n[0] > 0 ? n[0] : DuoDb.d(r[3]);
            double used = n[0] > 0 ? n[1] : e[0];
            if (effect) {
                // The effect view only lists coupons used in the period. Average is sales brought
                // per use, and rate is discount as a share of those sales.
                if (p[0] > 0) {
                    rows.add(new Object[]{DuoDb.s(r[2]), DuoDb.s(r[1]), p[0], p[1], got,
                            p[0] == 0 ? 0.0 : got / p[0], percent(p[1], got)});
                    set.addValue(got, "s", shortName(DuoDb.s(r[2])));
                }
                // Skips the coupons-view row for every coupon, used or not, in the effect view.
                continue;
            }
            // Unused is clamped at 0 in case more uses are recorded than were issued.
            rows.add(new Object[]{DuoDb.s(r[2]), DuoDb.s(r[1]), issued > 0 ? DuoUi.number(issued) : "-", used,
                    issued > 0 ? DuoUi.number(Math.max(0, issued - used)) : "-",
                    p[0], p[1], DuoDb.d(r[4]) != 0 ? new DuoUi.Badge(DuoUi.t("ui.rp.coupon.active"), DuoUi.GREEN, DuoUi.GREEN_SOFT)
                    : new DuoUi.Badge(DuoUi.t("ui.rp.coupon.stopped"), DuoTheme.MUTED, DuoUi.GREY_SOFT)});
        }
        if (effect) {
            double ordersAll = DuoDb.number(app, "SELECT COUNT(*) FROM receipts r JOIN tickets t ON t.ID = r.ID "
                    + "WHERE t.TICKETTYPE = 0 AND r.DATENEW >= ? AND r.DATENEW < ?", start(from), end(to));
            double salesAll = DuoDb.number(app, "SELECT SUM(p.TOTAL) FROM payments p JOIN receipts r ON r.ID = p.RECEIPT "
                    + "JOIN tickets t ON t.ID = r.ID WHERE t.TICKETTYPE = 0 AND r.DATENEW >= ? AND r.DATENEW < ?", start(from), end(to));
            // Orders without a coupon are all sale receipts in the period minus the coupon use
            // count, which counts each use as one order.
            double others = ordersAll - uses;
            page.kpi(0, DuoUi.t("ui.rp.coupon.sales"), DuoUi.money(sales));
            page.kpi(1, DuoUi.t("ui.rp.coupon.discount"), DuoUi.money(discount));
            page.kpi(2, DuoUi.t("ui.rp.coupon.avgwith"), DuoUi.money(uses == 0 ? 0 : sales / uses));
            // Average without a coupon is the rest of the sales over the rest of the orders. 200
            // orders, 40 uses, 10000 in all and 2500 brought give 7500 / 160 = 46.875. It shows 0
            // when there are no such orders.
            page.kpi(3, DuoUi.t("ui.rp.coupon.avgwithout"), DuoUi.money(others <= 0 ? 0 : (salesAll - sales) / others));
            page.showChart(DuoUi.t("ui.rp.coupon.sales"), DuoReportsPanel.bar(set));
            page.table(DuoUi.t("ui.rp.view.coupons.effect"),
                    new String[]{DuoUi.t("ui.rp.coupon.name"), DuoUi.t("ui.rp.coupon.code"), DuoUi.t("ui.rp.coupon.uses"),
                            DuoUi.t("ui.rp.coupon.discount"), DuoUi.t("ui.rp.coupon.sales"), DuoUi.t("ui.rp.coupon.avgwith"),
                            DuoUi.t("ui.rp.coupon.rate")},
                    new DuoUi.Kind[]{TEXT, DuoUi.Kind.PILL, NUMBER, MONEY, BLUE, MONEY, MUTED}, new int[]{220, 130, 90, 130, 140, 140, 100}, rows);
            return;
        }
        page.kpi(0, DuoUi.t("ui.rp.coupon.count"), String.valueOf(list.size()));
        page.kpi(1, DuoUi.t("ui.rp.coupon.usesever"), DuoUi.number(usesEver));
        page.kpi(2, DuoUi.t("ui.rp.coupon.uses"), DuoUi.number(uses));
        page.kpi(3, DuoUi.t("ui.rp.coupon.discount"), DuoUi.money(discount));
        page.table(DuoUi.t("ui.rp.view.coupons.coupons"),
                new String[]{DuoUi.t("ui.rp.coupon.name"), DuoUi.t("ui.rp.coupon.code"), DuoUi.t("ui.rp.coupon.issued"),
                        DuoUi.t("ui.rp.coupon.used"), DuoUi.t("ui.rp.coupon.unused"), DuoUi.t("ui.rp.coupon.uses"),
                        DuoUi.t("ui.rp.coupon.discount"), DuoUi.t("ui.status")},
                new DuoUi.Kind[]{TEXT, DuoUi.Kind.PILL, TEXT, NUMBER, TEXT, NUMBER, BLUE, BADGE},
                new int[]{220, 130, 90, 90, 90, 110, 130, 90}, rows);
    }

    /**
     * The vouchers issued or used in the period or still open, and what was sold of the voucher
     * category in the period.
     */
    private void vouchers(LocalDate from, LocalDate to) throws SQLException {
        // Ensures the voucher columns the query below reads before it runs.
        DuoLoyalty.ensureVoucherColumns(app);
        LocalDateTime start = start(from), end = end(to);
        int issued = 0, used = 0, open = 0;
        List<Object[]> rows = new ArrayList<>();
        // Every voucher is read, and the period is applied per row in Java, so still-open vouchers
        // from before the period can be listed too.
        for (Object[] r : rows("SELECT v.VOUCHER_NUMBER, c.NAME, v.AMOUNT, v.STATUS, v.ISSUED_ON, v.EXPIRES_ON, v.USED_ON "
                + "FROM vouchers v LEFT JOIN customers c ON c.ID = v.CUSTOMER ORDER BY v.ISSUED_ON DESC")) {
            LocalDateTime on = DuoDb.time(r[4]), spent = DuoDb.time(r[6]), expires = DuoDb.time(r[5]);
            // Usable means status "A" once trimmed and an amount above 0.004, so a leftover below
            // that counts as spent.
            boolean usable = "A".equals(DuoDb.s(r[3]).trim()) && DuoDb.d(r[2]) > 0.004;
            // Both period checks use the same half-open window as the SQL reports.
            boolean issuedNow = on != null && !on.isBefore(start) && on.isBefore(end);
            boolean usedNow = spent != null && !spent.isBefore(start) && spent.isBefore(end);
            issued += issuedNow ? 1 : 0;
            used += usedNow ? 1 : 0;
            // Open counts every usable voucher, whatever the period.
            open += usable ? 1 : 0;
            // A voucher is listed when it was issued in the period, used in it, or is still
            // usable.
            if (!issuedNow && !usedNow && !usable) {
                continue;
            }
            rows.add(new Object[]{DuoDb.s(r[0]), r[1] == null ? "-" : DuoDb.s(r[1]), DuoDb.d(r[2]),
                    on == null ? "" : on.toLocalDate().format(DAY),
                    expires == null ? "" : expires.toLocalDate().format(DAY),
                    spent == null ? "" : spent.toLocalDate().format(DAY),
                    usable ? new DuoUi.Badge(DuoUi.t("ui.dm.voucher.open"), DuoUi.GREEN, DuoUi.GREEN_SOFT)
                            : new DuoUi.Badge(DuoUi.t("ui.dm.voucher.used"), DuoTheme.MUTED, DuoUi.GREY_SOFT)});
        }
        // The voucher category's sales in the period, with tax added from each line's rate, or 0
        // when the line has no tax row. Only lines with positive units count, so returns do not
        // lower it.
        double sold = DuoDb.number(app, "SELECT SUM(l.UNITS * l.PRICE * (1 + COALESCE(x.RATE, 0))) FROM ticketlines l "
                + "JOIN receipts r ON r.ID = l.TICKET JOIN products pr ON pr.ID = l.PRODUCT "
                + "LEFT JOIN taxes x ON x.ID = l.TAXID "
                + "WHERE pr.CATEGORY = ? AND r.DATENEW >= ? AND r.DATENEW < ? AND l.UNITS > 0",
                "DUOVOUCHER", start, end);
        page.kpi(0, DuoUi.t("ui.rp.voucher.issued"), String.valueOf(issued));
        page.kpi(1, DuoUi.t("ui.rp.voucher.used"), String.valueOf(used));
        page.kpi(2, DuoUi.t("ui.rp.voucher.open"), String.valueOf(open));
        page.kpi(3, DuoUi.t("ui.rp.voucher.sold"), DuoUi.money(sold));
        page.table(DuoUi.t("ui.rp.view.coupons.vouchers"),
                new String[]{DuoUi.t("ui.rp.voucher.number"), DuoUi.t("ui.customer"), DuoUi.t("ui.rp.voucher.left"),
                        DuoUi.t("ui.rp.voucher.issuedon"), DuoUi.t("ui.rp.voucher.expires"), DuoUi.t("ui.rp.voucher.usedon"),
                        DuoUi.t("ui.status")},
                new DuoUi.Kind[]{TEXT, MUTED, BLUE, MUTED, MUTED, MUTED, BADGE},
                new int[]{160, 180, 130, 110, 110, 110, 110}, rows);
    }
}
