package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.dashboard.DashboardPanel;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DataLogicSystem;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.forms.ReceiptText;
import com.brivaro.pos.printer.TicketParser;
import com.brivaro.pos.printer.ticket.BasicTicket;
import com.brivaro.pos.printer.ticket.IndicText;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import lombok.Generated;

import org.jfree.chart.ChartPanel;
import org.jfree.data.category.DefaultCategoryDataset;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "Close cash" page: the current shift's figures (summary, payments by method,
 * discounts, coupons, points and non-sales) with hourly charts, a history tab of
 * closed shifts, and printing of interim and closing reports.
 */
public class DuoClosePanel extends JPanel implements JPanelView, DuoPage {

    @Generated private static final Logger log = LoggerFactory.getLogger(DuoClosePanel.class);

    /** Payment keys as brivaro stores them, in the report's order. */
    private static final String[][] WAYS = {
        {"cash", "ui.pay.cash"},
        {"ccard", "ui.pay.card"},
        {"easypay", "ui.pay.easypay"},
        {"bank", "ui.pay.bank"},
        {"debt", "ui.pay.debt"},
        {"voucherin", "ui.pay.voucher"},
        {"points", "ui.pay.points"},
        {"coupon", "ui.pay.coupon"}
    };

    /** The figures the report is built from — shared with the history's reprints. */
    static final class Figures {
        int orders;
        int refundsCount;
        double gross;          // non-discount, non-refund, non-voucher sales
        double discount;       // manual cart discounts (lines without a product)
        double refunds;        // refunds as a positive figure
        double real;           // gross − discount − refunds  (includes exempt)
        double taxable;        // lines with a tax rate, VAT included
        double vat;
        double exempt;
        double net;            // real − VAT
        double voucherSales;   // gift vouchers SOLD — not a sale
        double cashIn;         // cashin
        double cashOut;        // cashout (stored negative, reported positive)
        double debtPaid;
        double other;
        double pointsEarned, pointsUsed;
        int pointsCustomers;
        final List<Object[]> coupons = new ArrayList<>();           // name, uses, value

        final Map<String, double[]> byHour = new LinkedHashMap<>(); // label, [total, count]

        final Map<String, Double> ways = new LinkedHashMap<>();
        double payTotal;
        double cashExpected;   // cash, cash refunds, cash in and cash out

    }

    private final AppView app;
    private final DataLogicSystem dlSystem;

    private final JPanel grid = new JPanel(new GridLayout(2, 3, 18, 18));

    private final JLabel sessionLabel = new JLabel();
    /** Sales and orders per hour. */
    private final ChartPanel salesChart = new ChartPanel(null);
    private final ChartPanel ordersChart = new ChartPanel(null);

    /** The figures currently displayed. */
    private Figures f = new Figures();

    public DuoClosePanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        this.dlSystem = (DataLogicSystem) app.getBean("com.brivaro.pos.forms.DataLogicSystem");
        setBackground(DuoTheme.PAGE);

        grid.setOpaque(false);

        sessionLabel.setFont(DuoTheme.font(Font.BOLD, 14f));
        sessionLabel.setForeground(DuoTheme.PRIMARY);
        sessionLabel.setIcon(DuoIcons.get("Clock", 16, DuoTheme.PRIMARY));
        sessionLabel.setIconTextGap(8);

        // Current tab: the session line, the hourly charts and the cards.
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(sessionLabel, BorderLayout.WEST);
        for (ChartPanel c : new ChartPanel[]{salesChart, ordersChart}) {
            c.setPreferredSize(new Dimension(300, 230));   // panel's preferred height = chart
            c.setPopupMenu(null);
            c.setMouseWheelEnabled(false);
            c.setOpaque(false);
        }
        JPanel charts = DuoUi.row(18,
                DuoUi.section(DuoUi.t("ui.close.saleshour"), null, null, salesChart),
                DuoUi.section(DuoUi.t("ui.close.ordershour"), null, null, ordersChart));
        current = DuoUi.stack(16, top, charts, grid);

        // Now | History — a two-button switch.
        JPanel tabs = new JPanel(new GridLayout(1, 2, 4, 0));
        tabs.setOpaque(false);
        ButtonGroup group = new ButtonGroup();
        for (JToggleButton b : new JToggleButton[]{nowTab, historyTab}) {
            b.setFocusable(false);
            b.setFont(DuoTheme.font(Font.BOLD, 14f));
            b.setPreferredSize(new Dimension(150, 40));
            b.addActionListener(e -> showTab());
            group.add(b);
            tabs.add(b);
        }
        // One row: the session line on the left, the Now/History switch on
        // the right — not a separate band over each tab.
        top.add(tabs, BorderLayout.EAST);
        this.topRow = top;
        this.tabsPanel = tabs;

        body.setOpaque(false);
        body.add(current, BorderLayout.CENTER);
        add(DuoUi.page(body), BorderLayout.CENTER);
    }

    /** Paints the selected tab. The switch moves with its tab. */
    private void showTab() {
        body.removeAll();
        if (historyTab.isSelected()) {
            if (history == null) history = new ClosedList();
            JPanel tabsRow = new JPanel(new BorderLayout());
            tabsRow.setOpaque(false);
            tabsRow.add(tabsPanel, BorderLayout.EAST);
            body.add(DuoUi.stack(16, tabsRow, history), BorderLayout.CENTER);
            history.reload();
        } else {
            topRow.add(tabsPanel, BorderLayout.EAST);
            body.add(current, BorderLayout.CENTER);
        }
        body.revalidate();
        body.repaint();
    }

    /** Closed shifts and their figures — the same frame the other pages use. */
    private final class ClosedList extends JPanel {
        private final JTextField search = DuoUi.search(DuoUi.t("ui.close.histsearch"));
        private final JComboBox<String> period = new JComboBox<>(new String[]{
            DuoUi.t("ui.close.last30"), DuoUi.t("ui.cash.month"), DuoUi.t("ui.expense.lastmonth"),
            DuoUi.t("ui.expense.year"), DuoUi.t("ui.expense.allperiod")});

        private final DuoUi.Kpi countKpi = new DuoUi.Kpi(DuoUi.t("ui.close.kpicloses"), "CircleCheck", DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
        private final DuoUi.Kpi salesKpi = new DuoUi.Kpi(DuoUi.t("ui.close.kpisales"), "TrendingUp", DuoUi.GREEN, DuoUi.GREEN_SOFT);
        private final DuoUi.Kpi ordersKpi = new DuoUi.Kpi(DuoUi.t("ui.close.orders"), "Receipt", DuoUi.PURPLE, DuoUi.PURPLE_SOFT);
        private final DuoUi.Kpi outKpi = new DuoUi.Kpi(DuoUi.t("ui.cash.totalout"), "TrendingDown", DuoTheme.DANGER, DuoUi.RED_SOFT);

        private final DuoUi.Table table = new DuoUi.Table(DuoUi.t("ui.close.histcount"), "ClipboardList",
                DuoUi.t("ui.close.histnone"),
                new DuoUi.Column(DuoUi.t("ui.close.no"), DuoUi.Kind.PILL, 90, true),
                new DuoUi.Column(DuoUi.t("ui.close.start"), DuoUi.Kind.MUTED, 150, true),
                new DuoUi.Column(DuoUi.t("ui.close.end"), DuoUi.Kind.MUTED, 150, true),
                new DuoUi.Column(DuoUi.t("ui.close.kpisales"), DuoUi.Kind.MONEY_BLUE, 140, true),
                new DuoUi.Column(DuoUi.t("ui.close.orders"), DuoUi.Kind.NUMBER, 90, true),
                new DuoUi.Column(DuoUi.t("ui.close.expected"), DuoUi.Kind.MONEY, 140, true),
                new DuoUi.Column(DuoUi.t("ui.cash.totalout"), DuoUi.Kind.MONEY, 120, true),
                new DuoUi.Column(DuoUi.t("ui.close.host"), DuoUi.Kind.TEXT, 110, false),
                new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 100, false, "Eye", "Printer"));

        // key (MONEY), sequence no, start, end, host, sales, orders, expected, out
        private final List<Object[]> rows = new ArrayList<>();
        private final List<Object[]> shown = new ArrayList<>();

        ClosedList() {
            super(new BorderLayout());
            setOpaque(false);
            period.setPreferredSize(new Dimension(160, 42));
            period.addActionListener(e -> reload());
            search.getDocument().addDocumentListener(DuoUi.onChange(this::showRows));

            JButton refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
            refresh.addActionListener(e -> reload());
            table.onAction((key, action) -> {
                Object[] r = null;
                for (Object[] x : rows) if (x[0].equals(key)) r = x;
                if (r != null) showClose(r, action == 1);
            });

            JPanel kpis = new JPanel(new GridLayout(1, 4, 18, 0));
            kpis.setOpaque(false);
            for (DuoUi.Kpi k : new DuoUi.Kpi[]{countKpi, salesKpi, ordersKpi, outKpi}) kpis.add(k);

            JButton export = DuoExport.button(DuoClosePanel.this, this::exportData);
            add(DuoUi.stack(18, kpis, DuoUi.filterBar(search, period, DuoUi.pageSizes(25, table::setPageSize), refresh, export), table), BorderLayout.CENTER);
        }

        /** Closes that carry a DATEEND — without it the shift is still open. */
        void reload() {
            rows.clear();
            LocalDate today = LocalDate.now();
            LocalDateTime from;
            LocalDateTime to = null;
            switch (period.getSelectedIndex()) {
                case 0 -> from = today.minusDays(29).atStartOfDay();
                case 1 -> from = today.withDayOfMonth(1).atStartOfDay();
                case 2 -> { from = today.withDayOfMonth(1).minusMonths(1).atStartOfDay(); to = today.withDayOfMonth(1).atStartOfDay(); }
                case 3 -> from = today.withDayOfYear(1).atStartOfDay();
                default -> from = LocalDateTime.of(1970, 1, 1, 0, 0);
            }
            // Open-ended periods run to a far future date.
            if (to == null) to = LocalDateTime.of(9999, 1, 1, 0, 0);
            try {
                Map<String, double[]> money = new LinkedHashMap<>();   // MONEY -> {sales, out, cash, orders}
                for (Object[] r : DuoDb.rows(app, 0,
                        "SELECT r.MONEY, "
                        + "SUM(CASE WHEN p.PAYMENT = 'cashout' THEN 0 - p.TOTAL ELSE 0 END), "
                        + "SUM(CASE WHEN p.PAYMENT IN ('cash', 'cashrefund', 'cashin', 'cashout') THEN p.TOTAL ELSE 0 END) "
                        + "FROM payments p JOIN receipts r ON r.ID = p.RECEIPT "
                        + "JOIN closedcash c ON c.MONEY = r.MONEY "
                        + "WHERE c.DATEEND >= ? AND c.DATEEND < ? GROUP BY r.MONEY", from, to))
                    // sales as the shift's report has them: no credit paid back, no vouchers sold
                    money.put(DuoDb.s(r[0]), new double[]{figures(app, DuoDb.s(r[0]), null).real, DuoDb.d(r[1]), DuoDb.d(r[2]), 0});
                for (Object[] r : DuoDb.rows(app, 0,
                        "SELECT r.MONEY, COUNT(*) FROM tickets t JOIN receipts r ON r.ID = t.ID "
                        + "JOIN closedcash c ON c.MONEY = r.MONEY "
                        + "WHERE t.TICKETTYPE = 0 AND c.DATEEND >= ? AND c.DATEEND < ? GROUP BY r.MONEY", from, to))
                    money.computeIfAbsent(DuoDb.s(r[0]), k -> new double[4])[3] = DuoDb.d(r[1]);

                for (Object[] r : DuoDb.rows(app, 0,
                        "SELECT MONEY, HOSTSEQUENCE, DATESTART, DATEEND, HOST FROM closedcash "
                        + "WHERE DATEEND IS NOT NULL AND DATEEND >= ? AND DATEEND < ? ORDER BY DATEEND DESC", from, to)) {
                    double[] v = money.getOrDefault(DuoDb.s(r[0]), new double[4]);
                    rows.add(new Object[]{DuoDb.s(r[0]), (int) DuoDb.d(r[1]), DuoDb.time(r[2]), DuoDb.time(r[3]),
                            DuoDb.s(r[4]), v[0], (int) v[3], v[2], v[1]});
                }
            } catch (SQLException e) {
                log.warn("Closes not loaded: {}", e.getMessage());
                DuoUi.error(DuoClosePanel.this, e.getMessage());
            }
            showRows();
        }

        private String when(Object v) {
            return v == null ? "-" : ((LocalDateTime) v).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        }

        private void showRows() {
            String q = search.getText().trim().toLowerCase(Locale.ROOT);
            List<Object[]> list = new ArrayList<>();
            List<Object> keys = new ArrayList<>();
            shown.clear();
            double sales = 0, out = 0;
            int orders = 0;
            for (Object[] r : rows) {
                String text = ("#" + r[1] + " " + when(r[2]) + " " + when(r[3]) + " " + r[4]).toLowerCase(Locale.ROOT);
                if (!q.isEmpty() && !text.contains(q)) continue;
                list.add(new Object[]{"#" + r[1], when(r[2]), when(r[3]), r[5], (double) (int) r[6], r[7], r[8], r[4], ""});
                keys.add(r[0]);
                shown.add(r);
                sales += (double) r[5];
                orders += (int) r[6];
                out += (double) r[8];
            }
            table.setRows(list, keys);
            countKpi.set(String.valueOf(shown.size()), (String) period.getSelectedItem());
            salesKpi.set(DuoUi.money(sales), "");
            ordersKpi.set(String.valueOf(orders), "");
            outKpi.set(DuoUi.money(out), "");
        }

        /** The shown closes, for the export. */
        private DuoExport.Data exportData() {
            String[] head = {
                DuoUi.t("ui.close.no"), DuoUi.t("ui.close.start"), DuoUi.t("ui.close.end"),
                DuoUi.t("ui.close.kpisales"), DuoUi.t("ui.close.orders"),
                DuoUi.t("ui.close.expected"), DuoUi.t("ui.cash.totalout"), DuoUi.t("ui.close.host")
            };
            List<String[]> text = new ArrayList<>();
            List<Object[]> raw = new ArrayList<>();
            for (Object[] r : shown) {
                text.add(new String[]{"#" + r[1], when(r[2]), when(r[3]), fmt((double) r[5]),
                    String.valueOf(r[6]), fmt((double) r[7]), fmt((double) r[8]), (String) r[4]});
                raw.add(new Object[]{r[1], when(r[2]), when(r[3]), r[5], r[6], r[7], r[8], r[4]});
            }
            return new DuoExport.Data("duopos-closes-" + LocalDate.now(), DuoUi.t("ui.close.tabhistory"),
                    (String) period.getSelectedItem(), head, text, raw);
        }

        /** Reprint of a stored close — figures recomputed from the stored data. */
        private void showClose(Object[] r, boolean printNow) {
            Figures fig;
            try {
                LocalDateTime start = (LocalDateTime) r[2];
                fig = figures(app, (String) r[0], start == null ? null : Timestamp.valueOf(start));
            } catch (SQLException e) {
                DuoUi.error(DuoClosePanel.this, e.getMessage());
                return;
            }
            ReceiptText rt = ReceiptText.forSettings(app.getProperties(), false);
            String session = MessageFormat.format(rt.get("ui.close.histsession"), r[1], when(r[2]), when(r[3]));
            List<String[]> lines = report("ui.close.reprint", fig, session);
            if (printNow || preview(DuoUi.t("ui.close.histview"), lines, DuoUi.t("ui.close.printnow"), null)) {
                printLines(lines);
            }
        }
    }

    private Component owner = this;

    /** "Now" and "History" are tabs; only one is shown at a time. */
    private JPanel current;
    private final JPanel body = new JPanel(new BorderLayout());
    private final JToggleButton nowTab = new JToggleButton(DuoUi.t("ui.close.tabnow"), true);
    private final JToggleButton historyTab = new JToggleButton(DuoUi.t("ui.close.tabhistory"));
    private ClosedList history;
    private JPanel topRow;
    private JPanel tabsPanel;

    /** Loads this shift's close figures. */
    private void load() {
        Figures result;
        try {
            result = figures(app, app.getActiveCashIndex(), app.getActiveCashDateStart());
        } catch (SQLException e) {
            log.warn("Close figures not loaded: {}", e.getMessage());
            DuoUi.error(owner, e.getMessage());
            result = new Figures();
        }
        this.f = result;

        DefaultCategoryDataset salesSet = new DefaultCategoryDataset();
        DefaultCategoryDataset ordersSet = new DefaultCategoryDataset();
        for (Map.Entry<String, double[]> e : result.byHour.entrySet()) {
            salesSet.addValue(e.getValue()[0], "s", e.getKey());
            ordersSet.addValue(e.getValue()[1], "o", e.getKey());
        }
        salesChart.setChart(DashboardPanel.chart(salesSet, DuoTheme.PRIMARY, false));
        ordersChart.setChart(DashboardPanel.chart(ordersSet, DuoUi.GREEN, true));

        Date start = app.getActiveCashDateStart();
        sessionLabel.setText(MessageFormat.format(DuoUi.t("ui.close.session"),
                app.getActiveCashSequence(),
                start == null ? "-" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(start)));
        showCards();
    }

    /** Figures of one shift, read from the stored tickets. */
    static Figures figures(AppView app, String money, Date start) throws SQLException {
        Figures result = new Figures();

        // Payments, by method.
        for (Object[] r : DuoDb.rows(app, 0,
                "SELECT p.PAYMENT, SUM(p.TOTAL) FROM payments p JOIN receipts r ON r.ID = p.RECEIPT "
                + "WHERE r.MONEY = ? GROUP BY p.PAYMENT", money)) {
            String way = DuoDb.s(r[0]);
            double v = DuoDb.d(r[1]);
            switch (way) {
                case "cashin" -> result.cashIn += v;
                case "cashout" -> result.cashOut += -v;
                case "debtpaid" -> result.debtPaid += -v;   // stored negative, as it lowers the debt
                // Cash refunds are counted against cash.
                case "cashrefund" -> result.ways.merge("cash", v, Double::sum);
                default -> {
                    boolean known = false;
                    for (String[] w : WAYS) known |= w[0].equals(way);
                    if (known) result.ways.merge(way, v, Double::sum);
                    else result.other += v;
                }
            }
        }
        for (String[] w : WAYS) result.payTotal += result.ways.getOrDefault(w[0], 0d);
        result.payTotal += result.other;

        // Cash expected: cash payments, cash refunds, cash in and cash out.
        result.cashExpected = DuoDb.number(app,
                "SELECT SUM(p.TOTAL) FROM payments p JOIN receipts r ON r.ID = p.RECEIPT "
                + "WHERE r.MONEY = ? AND p.PAYMENT IN ('cash', 'cashrefund', 'cashin', 'cashout')", money);

        // Document counts.
        result.orders = (int) DuoDb.number(app,
                "SELECT COUNT(*) FROM tickets t JOIN receipts r ON r.ID = t.ID "
                + "WHERE r.MONEY = ? AND t.TICKETTYPE = 0", money);
        result.refundsCount = (int) DuoDb.number(app,
                "SELECT COUNT(*) FROM tickets t JOIN receipts r ON r.ID = t.ID "
                + "WHERE r.MONEY = ? AND t.TICKETTYPE = 1", money);

        // Breakdown computed line by line — real, taxable and non-taxable sales.
        for (Object[] r : DuoDb.rows(app, 0,
                "SELECT l.UNITS, l.PRICE, COALESCE(x.RATE, 0), t.TICKETTYPE, pr.CATEGORY, l.PRODUCT "
                + "FROM ticketlines l JOIN tickets t ON t.ID = l.TICKET JOIN receipts r ON r.ID = t.ID "
                + "LEFT JOIN taxes x ON x.ID = l.TAXID "
                + "LEFT JOIN products pr ON pr.ID = l.PRODUCT WHERE r.MONEY = ?", money)) {
            double net = DuoDb.d(r[0]) * DuoDb.d(r[1]);
            double tax = net * DuoDb.d(r[2]);
            double gross = net + tax;
            if ("DUOVOUCHER".equals(DuoDb.s(r[4]))) {
                result.voucherSales += gross;                  // a sold voucher is not a sale
                continue;
            }
            if (DuoDb.d(r[3]) != 0) {
                result.refunds += -gross;
            } else if (r[5] == null && gross < 0) {
                result.discount += -gross;                     // manual line = cart discount
            } else {
                result.gross += gross;
            }
            if (DuoDb.d(r[2]) > 0) { result.taxable += gross; result.vat += tax; }
            else result.exempt += gross;
        }
        result.real = result.gross - result.discount - result.refunds;
        result.net = result.real - result.vat;

        // Points movements of this shift.
        DuoLoyalty.ensureTables(app);
        for (Object[] r : DuoDb.rows(app, 0,
                "SELECT d.POINTS, d.CUSTOMER FROM duo_points d JOIN receipts r ON r.ID = d.RECEIPT "
                + "WHERE r.MONEY = ?", money)) {
            double pts = DuoDb.d(r[0]);
            if (pts >= 0) result.pointsEarned += pts;
            else result.pointsUsed += -pts;
        }
        result.pointsCustomers = (int) DuoDb.number(app,
                "SELECT COUNT(DISTINCT d.CUSTOMER) FROM duo_points d JOIN receipts r ON r.ID = d.RECEIPT "
                + "WHERE r.MONEY = ?", money);

        // Coupons redeemed, by name.
        DuoCoupons.ensureTables(app);
        Map<String, Object[]> coupons = new LinkedHashMap<>();
        for (Object[] r : DuoDb.rows(app, 0,
                "SELECT NAME, CODE, DISCOUNT FROM duo_coupon_uses WHERE MONEY = ? ORDER BY DATENEW", money)) {
            String name = DuoDb.s(r[0]).isEmpty() ? DuoDb.s(r[1]) : DuoDb.s(r[0]) + " (" + DuoDb.s(r[1]) + ")";
            Object[] c = coupons.computeIfAbsent(name, k -> new Object[]{k, 0, 0d});
            c[1] = (int) c[1] + 1;
            c[2] = (double) c[2] + DuoDb.d(r[2]);
        }
        result.coupons.addAll(coupons.values());

        // Sales per hour of the shift, starting at the shift start or the first
        // sale, whichever is earlier.
        List<Object[]> sales = DuoDb.rows(app, 0,
                "SELECT r.DATENEW, (SELECT SUM(p.TOTAL) FROM payments p WHERE p.RECEIPT = r.ID "
                + "AND p.PAYMENT NOT IN ('cashin', 'cashout', 'debtpaid')) "
                + "FROM receipts r JOIN tickets t ON t.ID = r.ID "
                + "WHERE r.MONEY = ? AND t.TICKETTYPE = 0 ORDER BY r.DATENEW", money);
        LocalDateTime from = start == null ? LocalDateTime.now() : new Timestamp(start.getTime()).toLocalDateTime();
        if (!sales.isEmpty() && DuoDb.time(sales.get(0)[0]) != null
                && DuoDb.time(sales.get(0)[0]).isBefore(from)) from = DuoDb.time(sales.get(0)[0]);
        LocalDateTime to = LocalDateTime.now();
        // Long shifts are binned by day instead of running one chart bar per hour off the page.
        boolean byDay = Duration.between(from, to).toHours() >= 24;
        DateTimeFormatter label = DateTimeFormatter.ofPattern(byDay ? "MM-dd" : "HH:00");
        LocalDateTime step = byDay ? from.toLocalDate().atStartOfDay() : from.withMinute(0).withSecond(0).withNano(0);
        for (int i = 0; i < 40 && !step.isAfter(to); i++, step = byDay ? step.plusDays(1) : step.plusHours(1))
            result.byHour.put(step.format(label), new double[2]);
        for (Object[] r : sales) {
            LocalDateTime when = DuoDb.time(r[0]);
            if (when == null) continue;
            double[] v = result.byHour.computeIfAbsent(when.format(label), k -> new double[2]);
            v[0] += DuoDb.d(r[1]);
            v[1] += 1;
        }
        return result;
    }

    /** Formats money, showing near-zero amounts as zero. */
    private static String fmt(double v) {
        return DuoUi.money(Math.abs(v) < 0.005 ? 0 : v);
    }

    /** Rebuilds the cards from {@link #f}. */
    private void showCards() {
        grid.removeAll();

        grid.add(card(DuoUi.t("ui.close.summary"), "ClipboardList", DuoTheme.PRIMARY, rows(
                row(DuoUi.t("ui.close.gross"), fmt(f.gross), false),
                row(DuoUi.t("ui.close.discount"), fmt(-f.discount), false),
                row(MessageFormat.format(DuoUi.t("ui.close.refunds"), f.refundsCount), fmt(-f.refunds), false),
                row(DuoUi.t("ui.close.real"), fmt(f.real), true),
                row(DuoUi.t("ui.close.taxable"), fmt(f.taxable), false),
                row(DuoUi.t("ui.close.vat"), fmt(f.vat), false),
                row(DuoUi.t("ui.close.exempt"), fmt(f.exempt), false),
                row(DuoUi.t("ui.close.net"), fmt(f.net), true),
                row(DuoUi.t("ui.close.orders"), String.valueOf(f.orders), false))));

        List<JComponent> pay = new ArrayList<>();
        for (String[] w : WAYS)
            pay.add(row(DuoUi.t(w[1]), fmt(f.ways.getOrDefault(w[0], 0d)), false));
        pay.add(row(DuoUi.t("ui.reports.other"), fmt(f.other), false));
        pay.add(row(DuoUi.t("ui.close.paytotal"), fmt(f.payTotal), true));
        grid.add(card(DuoUi.t("ui.close.byway"), "CreditCard", DuoUi.GREEN, rows(pay.toArray(new JComponent[0]))));

        double free = f.ways.getOrDefault("coupon", 0d);
        double points = f.ways.getOrDefault("points", 0d);
        double vouchers = f.ways.getOrDefault("voucherin", 0d);
        grid.add(card(DuoUi.t("ui.close.discounts"), "Percent", DuoUi.ORANGE, rows(
                row(DuoUi.t("ui.close.cartdiscount"), fmt(f.discount), false),
                row(DuoUi.t("ui.pay.coupon"), fmt(free), false),
                row(DuoUi.t("ui.close.pointsused"), fmt(points), false),
                row(DuoUi.t("ui.close.vouchersused"), fmt(vouchers), false),
                row(DuoUi.t("ui.close.discounttotal"), fmt(f.discount + free + points + vouchers), true))));

        grid.add(card(DuoUi.t("ui.close.coupons"), "Ticket", DuoUi.PURPLE, couponRows()));

        grid.add(card(DuoUi.t("ui.close.points"), "Coins", DuoUi.ORANGE, rows(
                row(DuoUi.t("ui.close.pointsearned"), DuoUi.number(f.pointsEarned) + " P", false),
                row(DuoUi.t("ui.close.pointsused2"), DuoUi.number(f.pointsUsed) + " P", false),
                row(DuoUi.t("ui.close.pointscustomers"), String.valueOf(f.pointsCustomers), false))));

        grid.add(card(DuoUi.t("ui.close.nonsales"), "Wallet", DuoTheme.PRIMARY, rows(
                row(DuoUi.t("ui.close.voucherssold"), fmt(f.voucherSales), false),
                row(DuoUi.t("ui.cash.in"), fmt(f.cashIn), false),
                row(DuoUi.t("ui.cash.out"), fmt(-f.cashOut), false),
                row(DuoUi.t("ui.close.debtpaid"), fmt(f.debtPaid), false),
                row(DuoUi.t("ui.close.expected"), fmt(f.cashExpected), true))));

        grid.revalidate();
        grid.repaint();
    }

    /** Coupons redeemed, one line each, with a total. */
    private JComponent couponRows() {
        List<JComponent> out = new ArrayList<>();
        int uses = 0;
        double given = 0;
        for (Object[] c : f.coupons) {
            out.add(row(c[0] + "  ×" + c[1], fmt(-(double) c[2]), false));
            uses += (int) c[1];
            given += (double) c[2];
        }
        if (f.coupons.isEmpty()) {
            JLabel none = new JLabel(DuoUi.t("ui.close.nocoupons"));
            none.setFont(DuoTheme.font(Font.PLAIN, 13f));
            none.setForeground(DuoTheme.MUTED);
            none.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
            out.add(none);
        }
        out.add(row(MessageFormat.format(DuoUi.t("ui.close.coupontotal"), uses), fmt(-given), true));
        return rows(out.toArray(new JComponent[0]));
    }

    private static JComponent card(String title, String icon, Color color, JComponent body) {
        DuoUi.Card card = new DuoUi.Card(new BorderLayout());
        JLabel l = new JLabel(title, DuoIcons.get(icon, 17, color), SwingConstants.LEFT);
        l.setIconTextGap(8);
        l.setFont(DuoTheme.font(Font.BOLD, 15f));
        l.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0xF1F5F9)),
                BorderFactory.createEmptyBorder(14, 18, 12, 18)));
        card.add(l, BorderLayout.NORTH);
        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.setBorder(BorderFactory.createEmptyBorder(10, 18, 14, 18));
        holder.add(body, BorderLayout.NORTH);
        card.add(holder, BorderLayout.CENTER);
        return card;
    }

    private static JComponent rows(JComponent... rows) {
        JPanel p = new JPanel(new GridLayout(0, 1, 0, 2));
        p.setOpaque(false);
        for (JComponent r : rows) p.add(r);
        return p;
    }

    private static JComponent row(String name, String value, boolean strong) {
        return rowOf(name, new JLabel(value), strong);
    }

    private static JComponent rowOf(String name, JLabel value, boolean strong) {
        JPanel r = new JPanel(new BorderLayout());
        r.setOpaque(strong);
        r.setBackground(new Color(0xF8FAFC));
        r.setBorder(BorderFactory.createEmptyBorder(5, strong ? 8 : 0, 5, strong ? 8 : 0));
        JLabel n = new JLabel(name);
        n.setFont(DuoTheme.font(strong ? Font.BOLD : Font.PLAIN, 13.5f));
        n.setForeground(strong ? DuoTheme.TEXT : DuoTheme.MUTED);
        value.setFont(DuoTheme.font(Font.BOLD, strong ? 14.5f : 13.5f));
        value.setForeground(strong ? DuoTheme.PRIMARY : DuoTheme.TEXT);
        value.setHorizontalAlignment(SwingConstants.RIGHT);
        r.add(n, BorderLayout.WEST);
        r.add(value, BorderLayout.EAST);
        return r;
    }

    /** The shift's current figures, laid out as a receipt. */
    private List<String[]> report(String titleKey) {
        return report(titleKey, f, receiptSession());
    }

    private String receiptSession() {
        ReceiptText rt = ReceiptText.forSettings(app.getProperties(), false);
        Date start = app.getActiveCashDateStart();
        return MessageFormat.format(rt.get("ui.close.session"), app.getActiveCashSequence(),
                start == null ? "-" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(start));
    }

    /** The given figures laid out as printable/renderable lines: {kind, label[, value]}. */
    private List<String[]> report(String titleKey, Figures f, String session) {
        ReceiptText rt = ReceiptText.forSettings(app.getProperties(), false);
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[]{"C", rt.get(titleKey)});
        lines.add(new String[]{"C", session});
        lines.add(new String[]{"-"});
        lines.add(new String[]{"H", rt.get("ui.close.summary")});
        lines.add(new String[]{"R", rt.get("ui.close.gross"), fmt(f.gross)});
        lines.add(new String[]{"R", rt.get("ui.close.discount"), fmt(-f.discount)});
        lines.add(new String[]{"R", MessageFormat.format(rt.get("ui.close.refunds"), f.refundsCount), fmt(-f.refunds)});
        lines.add(new String[]{"R", rt.get("ui.close.real"), fmt(f.real)});
        lines.add(new String[]{"R", rt.get("ui.close.vat"), fmt(f.vat)});
        lines.add(new String[]{"R", rt.get("ui.close.net"), fmt(f.net)});
        lines.add(new String[]{"R", rt.get("ui.close.orders"), String.valueOf(f.orders)});
        lines.add(new String[]{"-"});
        lines.add(new String[]{"H", rt.get("ui.close.byway")});
        for (String[] w : WAYS) lines.add(new String[]{"R", rt.get(w[1]), fmt(f.ways.getOrDefault(w[0], 0d))});
        lines.add(new String[]{"R", rt.get("ui.reports.other"), fmt(f.other)});
        lines.add(new String[]{"R", rt.get("ui.close.paytotal"), fmt(f.payTotal)});
        lines.add(new String[]{"-"});
        lines.add(new String[]{"H", rt.get("ui.close.nonsales")});
        lines.add(new String[]{"R", rt.get("ui.close.voucherssold"), fmt(f.voucherSales)});
        lines.add(new String[]{"R", rt.get("ui.cash.in"), fmt(f.cashIn)});
        lines.add(new String[]{"R", rt.get("ui.cash.out"), fmt(-f.cashOut)});
        lines.add(new String[]{"R", rt.get("ui.close.debtpaid"), fmt(f.debtPaid)});
        lines.add(new String[]{"R", rt.get("ui.close.expected"), fmt(f.cashExpected)});
        lines.add(new String[]{"-"});
        lines.add(new String[]{"H", rt.get("ui.close.coupons")});
        int uses = 0;
        double given = 0;
        for (Object[] c : f.coupons) {
            lines.add(new String[]{"R", c[0] + " x" + c[1], fmt(-(double) c[2])});
            uses += (int) c[1];
            given += (double) c[2];
        }
        lines.add(new String[]{"R", MessageFormat.format(rt.get("ui.close.coupontotal"), uses), fmt(-given)});
        lines.add(new String[]{"-"});
        lines.add(new String[]{"R", rt.get("ui.close.points"),
            DuoUi.number(f.pointsEarned) + " / -" + DuoUi.number(f.pointsUsed) + " P"});
        lines.add(new String[]{"C", rt.dateTime(new Date())});
        return lines;
    }

    /** Escapes the few characters that would break the TicketParser's XML. */
    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Shows the report in a receipt-style preview. Returns whether to print it. */
    private boolean preview(String titleKey) {
        return preview(DuoUi.t("ui.close.preview"), report(titleKey), DuoUi.t("ui.close.printnow"), null);
    }

    private boolean preview(String title, List<String[]> lines, String mainText, JComponent extra) {
        Font mono = new Font(BasicTicket.receiptFamily(), Font.PLAIN, 13);
        JPanel paper = new JPanel();
        paper.setLayout(new BoxLayout(paper, BoxLayout.Y_AXIS));
        paper.setBackground(Color.WHITE);
        paper.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DuoTheme.LINE),
                BorderFactory.createEmptyBorder(14, 16, 14, 16)));
        for (String[] l : lines) {
            JPanel line = new JPanel(new BorderLayout());
            line.setOpaque(false);
            line.setAlignmentX(0f);
            if ("-".equals(l[0])) {
                line.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(5, 0, 5, 0),
                        BorderFactory.createDashedBorder(DuoTheme.MUTED, 1f, 3f, 2f, false)));
                line.add(Box.createVerticalStrut(1));
                line.setMaximumSize(new Dimension(Integer.MAX_VALUE, 12));
            } else {
                JLabel left = new JLabel(l[1]);
                left.setFont(IndicText.forText(l[1], mono.deriveFont("H".equals(l[0]) ? Font.BOLD : Font.PLAIN)));
                left.setForeground(Color.BLACK);
                if ("C".equals(l[0])) {
                    left.setHorizontalAlignment(SwingConstants.CENTER);
                    line.add(left, BorderLayout.CENTER);
                } else {
                    line.add(left, BorderLayout.WEST);
                }
                if (l.length > 2) {
                    JLabel right = new JLabel(l[2]);
                    right.setFont(IndicText.forText(l[2], mono));
                    right.setForeground(Color.BLACK);
                    line.add(right, BorderLayout.EAST);
                }
                line.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
                line.setMaximumSize(new Dimension(Integer.MAX_VALUE, line.getPreferredSize().height));
            }
            paper.add(line);
        }
        JScrollPane scroll = new JScrollPane(paper,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        scroll.setPreferredSize(new Dimension(380, Math.min(paper.getPreferredSize().height + 4, 560)));

        JComponent content = scroll;
        if (extra != null) {
            JPanel holder = new JPanel(new BorderLayout(0, 12));
            holder.setOpaque(false);
            holder.add(scroll, BorderLayout.CENTER);
            holder.add(extra, BorderLayout.SOUTH);
            content = holder;
        }

        DuoUi.Dialog d = new DuoUi.Dialog(owner, title, content, 440);
        d.addCancel(DuoUi.t("ui.cancel"));
        d.addMain(mainText, () -> true);
        return d.open();
    }

    /** Prints a report of the current shift, without closing it. */
    private boolean print(String titleKey) {
        return printLines(report(titleKey));
    }

    /** Sends the lines to the ticket printer. Returns whether printing succeeded. */
    private boolean printLines(List<String[]> lines) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><output><ticket>");
        for (String[] l : lines) {
            switch (l[0]) {
                case "-" -> sb.append("<line><text>------------------------------------------</text></line>");
                case "H" -> sb.append("<line><text bold=\"true\">").append(xml(l[1])).append("</text></line>");
                case "C" -> sb.append("<line><text align=\"center\" length=\"42\">").append(xml(l[1])).append("</text></line>");
                default -> sb.append("<line><text align=\"left\" length=\"26\">").append(xml(l[1]))
                        .append("</text><text align=\"right\" length=\"16\">").append(xml(l[2])).append("</text></line>");
            }
        }
        sb.append("</ticket></output>");
        try {
            DuoPrintLog.describe("closing", "");
            new TicketParser(app.getDeviceTicket(), dlSystem).printTicket(sb.toString());
            return true;
        } catch (Exception e) {
            DuoUi.error(owner, DuoUi.t("ui.close.printfailed") + "\n" + e.getMessage());
            return false;
        }
    }

    /** Asks, then closes the shift. */
    private void close() {
        if (!DuoUi.confirm(owner, DuoUi.t("ui.close.ask"))) return;
        closeNow();
    }

    /**
     * Stamps the shift's DATEEND and opens the next one. Returns whether the
     * closing took place.
     */
    private boolean closeNow() {
        // One instant for the shift's end and the next shift's start.
        Date now = new Date();
        String money = app.getActiveCashIndex();
        int closing = app.getActiveCashSequence();

        // Built before the new shift exists: the report must carry THIS shift's
        // figures and sequence number.
        List<String[]> lines = report("ui.close.title");
        try {
            if (app.getActiveCashDateEnd() == null) {
                DuoDb.write(app, DuoDb.sql(
                        "UPDATE closedcash SET DATEEND = ?, NOSALES = 0 WHERE HOST = ? AND MONEY = ?",
                        new Timestamp(now.getTime()), app.getProperties().getHost(), money));
            }
            app.setActiveCash(UUID.randomUUID().toString(), app.getActiveCashSequence() + 1, now, null);
            dlSystem.execInsertCash(new Object[]{app.getActiveCashIndex(), app.getProperties().getHost(),
                app.getActiveCashSequence(), app.getActiveCashDateStart(), app.getActiveCashDateEnd(), 0});
            dlSystem.execDrawerOpened(new Object[]{app.getAppUserView().getUser().getName(), "Close Cash"});
        } catch (SQLException | BasicException | RuntimeException e) {
            log.warn("Close failed", e);
            DuoUi.error(owner, DuoUi.t("ui.close.failed") + "\n"
                    + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            return false;
        }

        boolean printed = printLines(lines);
        DuoUi.notice(owner, MessageFormat.format(DuoUi.t("ui.close.donewith"), closing, app.getActiveCashSequence())
                + (printed ? "" : "\n" + DuoUi.t("ui.close.notprinted")));
        load();   // the new shift starts from zero
        if (history != null) history.reload();   // the closed shift joins the history list
        return true;
    }

    /**
     * Closes the register from a dialog: previews the closing report with an
     * interim print button and closes the shift when confirmed.
     */
    public static void closeBox(Component parent, AppView app) {
        DuoClosePanel p = new DuoClosePanel(app);
        p.owner = parent;
        p.load();
        JButton print = DuoUi.orange(DuoUi.t("ui.close.print"), "Printer");
        print.addActionListener(e -> p.print("ui.close.interim"));

        JLabel note = new JLabel("<html>" + DuoUi.t("ui.close.boxnote") + "</html>");
        note.setForeground(DuoTheme.MUTED);
        note.setFont(DuoTheme.font(Font.PLAIN, 12f));
        JPanel extra = new JPanel(new BorderLayout(10, 6));
        extra.setOpaque(false);
        extra.add(note, BorderLayout.CENTER);
        extra.add(print, BorderLayout.EAST);

        // Warns when the shift has no activity before closing it.
        Figures fig = p.f;
        boolean idle = fig.orders == 0 && fig.refundsCount == 0
                && Math.abs(fig.payTotal) < 0.005 && Math.abs(fig.cashIn) < 0.005
                && Math.abs(fig.cashOut) < 0.005 && Math.abs(fig.debtPaid) < 0.005;
        if (idle) {
            Date start = app.getActiveCashDateStart();
            JLabel empty = new JLabel("<html>" + MessageFormat.format(DuoUi.t("ui.close.emptynote"),
                    app.getActiveCashSequence(),
                    start == null ? "-" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(start),
                    app.getProperties().getHost()) + "</html>");
            empty.setForeground(DuoUi.ORANGE);
            empty.setFont(DuoTheme.font(Font.BOLD, 13f));
            extra.add(empty, BorderLayout.NORTH);
        }
        if (p.preview(DuoUi.t("ui.close.boxtitle"), p.report("ui.close.title"), DuoUi.t("ui.close.close"), extra))
            p.closeNow();
    }

    /* ---- DuoPage ----------------------------------------------------------- */

    @Override
    public String getTitle() {
        return DuoUi.t("ui.close.title");
    }

    @Override
    public String getSubtitle() {
        return DuoUi.t("ui.close.subtitle");
    }

    @Override
    public JComponent[] getHeaderActions() {
        JButton print = DuoUi.orange(DuoUi.t("ui.close.print"), "Printer");
        print.addActionListener(e -> {
            if (preview("ui.close.interim")) print("ui.close.interim");
        });
        JButton close = DuoUi.primary(DuoUi.t("ui.close.close"), "CircleCheck");
        close.addActionListener(e -> close());
        return new JComponent[]{print, close};
    }

    @Override
    public String[] getHelp() {
        return new String[]{DuoUi.t("ui.help.close.1"), DuoUi.t("ui.help.close.2"), DuoUi.t("ui.help.close.3")};
    }

    @Override
    public void activate() throws BasicException {
        load();
    }

    @Override
    public boolean deactivate() {
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }
}
