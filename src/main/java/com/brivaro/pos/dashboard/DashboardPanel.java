/*
 * Builds the admin dashboard and fills it from the database for a chosen period. The filter bar's
 * range choice or typed From/To dates go through period() to become a half-open [start, end)
 * window. reload() then queries totals for that window into the KPI cards, charts, closing and
 * expense tables and the optional web-orders block, and hands the same window to the DashboardMore
 * companion; recent orders and low stock ignore the window. reload runs from activate, from a
 * one-minute Swing timer that deactivate stops, and from the combo, the refresh button and the
 * date fields. The shared filling flag keeps reload's own writes into From/To from being taken as
 * user edits.
 */
package com.brivaro.pos.dashboard;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.online.WebOrderService;
import com.brivaro.pos.ui.DuoBalloon;
import com.brivaro.pos.ui.DuoDb;
import com.brivaro.pos.ui.DuoIcons;
import com.brivaro.pos.ui.DuoPage;
import com.brivaro.pos.ui.DuoSettings;
import com.brivaro.pos.ui.DuoTheme;
import com.brivaro.pos.ui.DuoUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lombok.extern.slf4j.Slf4j;

import org.jfree.chart.ChartPanel;
import org.jfree.data.category.DefaultCategoryDataset;

/** Admin home. */
@Slf4j
public class DashboardPanel extends JPanel implements JPanelView, DuoPage {

    /**
     * Period of the timer started in activate: 60000 ms, so the dashboard reloads once a minute
     * while shown.
     */
    private static final int REFRESH_MILLIS = 60000;
    /**
     * Fallback low-stock threshold, used when the "stock.low" setting is absent and a product has
     * no STOCKSECURITY of its own.
     */
    private static final double DEFAULT_LOW = 3.0;
    /** Fiscal-year start property, as a month number (default January). */
    public static final String FISCAL_START = "dash.fiscalstart";

    /** Date-range choices, in display order. */
    static final String[] RANGES = {"today", "yesterday", "last7", "last30",
        "thismonth", "lastmonth", "thismonthlastyear", "thisyear", "lastyear",
        "thisfiscal", "lastfiscal", "custom"};
    /**
     * Index of the last entry, "custom"; period() clamps any choice to 0..CUSTOM, and reload and
     * the date listeners compare the combo index with it, so "custom" has to stay the last element
     * of RANGES.
     */
    static final int CUSTOM = RANGES.length - 1;

    /**
     * Source of the database connection, the settings, the current user and the inventory location
     * for every query below.
     */
    private final AppView app;

    /**
     * Filled in RANGES order by filterBar, so the selected index is the RANGES index that period()
     * resolves.
     */
    private final JComboBox<String> range = new JComboBox<>();
    /**
     * Holds ISO dates (the form LocalDate.parse accepts); reload writes the resolved window here
     * for preset ranges, and a typed valid date switches the combo to custom.
     */
    private final JTextField from = new JTextField();
    private final JTextField to = new JTextField();
    /**
     * Shows the resolved window as one day, or as the first day "~" the last included day.
     */
    private final javax.swing.JLabel rangeText = new javax.swing.JLabel();

    /**
     * Each card gets a value and a note through set() in reload; sales, orders and customers
     * depend on the window except for the customer total.
     */
    private final DuoUi.Kpi sales = new DuoUi.Kpi(DuoUi.t("ui.dash.sales"), "TrendingUp", DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
    private final DuoUi.Kpi orders = new DuoUi.Kpi(DuoUi.t("ui.dash.orders"), "ShoppingBag", DuoUi.GREEN, DuoUi.GREEN_SOFT);
    private final DuoUi.Kpi customers = new DuoUi.Kpi(DuoUi.t("ui.dash.customers"), "Users", DuoUi.PURPLE, DuoUi.PURPLE_SOFT);
    private final DuoUi.Kpi products = new DuoUi.Kpi(DuoUi.t("ui.dash.products"), "Package", DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
    /**
     * Filled asynchronously by showDollar rather than by a database query.
     */
    private final RateCard dollar = new RateCard();
    private final DuoUi.Kpi vouchers = new DuoUi.Kpi(DuoUi.t("ui.dash.vouchers"), "Ticket", DuoUi.PURPLE, DuoUi.PURPLE_SOFT);
    private final DuoUi.Kpi coupons = new DuoUi.Kpi(DuoUi.t("ui.dash.coupons"), "Percent", DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
    private final DuoUi.Kpi credit = new DuoUi.Kpi(DuoUi.t("ui.dash.credit"), "BookOpen", DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
    private final DuoUi.Kpi refunds = new DuoUi.Kpi(DuoUi.t("ui.dash.refunds"), "RotateCcw", DuoTheme.DANGER, DuoUi.RED_SOFT);
    private final DuoUi.Kpi points = new DuoUi.Kpi(DuoUi.t("ui.dash.points"), "Coins", new Color(0xCA8A04), new Color(0xFEF9C3));

    /**
     * Created without a chart; chart() installs a new bar chart on each reload.
     */
    private final ChartPanel salesChart = new ChartPanel(null);
    private final ChartPanel ordersChart = new ChartPanel(null);
    /**
     * Text is set in chart() and names the grouping unit (hour, day or month) picked for the
     * window.
     */
    private final javax.swing.JLabel salesChartTitle = new javax.swing.JLabel();
    private final javax.swing.JLabel ordersChartTitle = new javax.swing.JLabel();
    /**
     * Columns come from DashboardMore, and its rows come from more.orders in recentAndLow, so both
     * sides share one definition.
     */
    private final DuoUi.Table recent = new DuoUi.Table(" ", "ShoppingBag", DuoUi.t("ui.dash.noorders"), DashboardMore.orderColumns());
    /**
     * Rows built in recentAndLow must match these four columns in order: name, reference, a Badge
     * for stock and a Double for the minimum.
     */
    private final DuoUi.Table low = new DuoUi.Table(" ", "CircleCheck", DuoUi.t("ui.dash.allstocked"),
        new DuoUi.Column(DuoUi.t("ui.product"), DuoUi.Kind.TEXT, 140, false),
        new DuoUi.Column(DuoUi.t("ui.sku"), DuoUi.Kind.PILL, 90, false),
        new DuoUi.Column(DuoUi.t("ui.stock"), DuoUi.Kind.BADGE, 60, false),
        new DuoUi.Column(DuoUi.t("ui.min"), DuoUi.Kind.NUMBER, 50, false));

    /**
     * Rows are built in closingsAndExpenses in this six-column order and keyed by the shift's
     * MONEY id.
     */
    private final DuoUi.Table closings = new DuoUi.Table(" ", "CalendarClock", DuoUi.t("ui.dash.noclosings"),
        new DuoUi.Column(DuoUi.t("ui.dash.closing.no"), DuoUi.Kind.TEXT, 60, false),
        new DuoUi.Column(DuoUi.t("ui.dash.closing.start"), DuoUi.Kind.MUTED, 110, false),
        new DuoUi.Column(DuoUi.t("ui.dash.closing.end"), DuoUi.Kind.MUTED, 110, false),
        new DuoUi.Column(DuoUi.t("ui.dash.closing.sales"), DuoUi.Kind.TEXT, 100, false),
        new DuoUi.Column(DuoUi.t("ui.dash.closing.orders"), DuoUi.Kind.NUMBER, 60, false),
        new DuoUi.Column(DuoUi.t("ui.dash.closing.out"), DuoUi.Kind.TEXT, 90, false));
    /**
     * One row per cash-out payment in the window, keyed by the payment ID.
     */
    private final DuoUi.Table expenses = new DuoUi.Table(" ", "Wallet", DuoUi.t("ui.dash.noexpenses"),
        new DuoUi.Column(DuoUi.t("ui.time"), DuoUi.Kind.MUTED, 110, false),
        new DuoUi.Column(DuoUi.t("ui.dash.expense.note"), DuoUi.Kind.TEXT, 200, false),
        new DuoUi.Column(DuoUi.t("ui.dash.expense.amount"), DuoUi.Kind.TEXT, 100, false));
    /**
     * Both titles carry a count or total, formatted with MessageFormat after their tables are
     * filled.
     */
    private final javax.swing.JLabel expensesTitle = new javax.swing.JLabel();
    private final javax.swing.JLabel closingsTitle = new javax.swing.JLabel();

    /**
     * Non-null only between activate and deactivate; activate creates a new timer each time it
     * runs.
     */
    private javax.swing.Timer timer;

    /**
     * General setting: set "1" to show the web-orders figures on the dashboard
     * (still requires the user's web-orders permission and the orders feature).
     */
    public static final String SHOW_WEB_ORDERS = "dash.weborders";

    /**
     * The new, waiting and attention cards count every order WebOrders.list returns; only
     * webPeriod is limited to the window.
     */
    private final DuoUi.Kpi webNew = new DuoUi.Kpi(DuoUi.t("ui.dash.web.new"), "Bell", DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
    private final DuoUi.Kpi webWaiting = new DuoUi.Kpi(DuoUi.t("ui.dash.web.waiting"), "Clock", DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
    private final DuoUi.Kpi webPeriod = new DuoUi.Kpi(DuoUi.t("ui.dash.web.period"), "Globe", DuoUi.GREEN, DuoUi.GREEN_SOFT);
    private final DuoUi.Kpi webAttention = new DuoUi.Kpi(DuoUi.t("ui.dash.web.attention"), "TriangleAlert", DuoTheme.DANGER, DuoUi.RED_SOFT);
    /**
     * Shows the first eight orders in the order WebOrders.list returns them.
     */
    private final DuoUi.Table webRecent = new DuoUi.Table(" ", "Globe", DuoUi.t("ui.dash.web.none"),
        new DuoUi.Column(DuoUi.t("ui.dash.orderno"), DuoUi.Kind.TEXT, 110, false),
        new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.MUTED, 160, false),
        new DuoUi.Column(DuoUi.t("ui.total"), DuoUi.Kind.TEXT, 100, false),
        new DuoUi.Column(DuoUi.t("ui.status"), DuoUi.Kind.BADGE, 100, false),
        new DuoUi.Column(DuoUi.t("ui.time"), DuoUi.Kind.MUTED, 100, false));
    /**
     * Keyed by row position, since no customer id is used here.
     */
    private final DuoUi.Table webCustomers = new DuoUi.Table(" ", "Users", DuoUi.t("ui.dash.web.nocustomers"),
        new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.TWO_LINES, 180, false),
        new DuoUi.Column(DuoUi.t("ui.dash.web.orders"), DuoUi.Kind.NUMBER, 70, false),
        new DuoUi.Column(DuoUi.t("ui.total"), DuoUi.Kind.TEXT, 100, false),
        new DuoUi.Column(DuoUi.t("ui.dash.web.last"), DuoUi.Kind.MUTED, 100, false));
    /**
     * Built once in the constructor and hidden until webOrders finds both the feature and the
     * setting enabled.
     */
    private javax.swing.JComponent webSection;

    /**
     * Supplies extra sections (top, status, more, lists) placed in the layout, loads them with the
     * same window, and receives the low-stock counts.
     */
    private final DashboardMore more;

    /** Suppresses the reload triggered by the panel's own From/To writes. */
    private boolean filling;

    /**
     * Builds the whole layout once; no data is loaded until activate calls reload. filterBar is
     * called only here, which matters because it adds combo items and listeners each time it runs.
     */
    public DashboardPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        this.more = new DashboardMore(app);
        setBackground(DuoTheme.PAGE);

        // Every table pages at six rows, so the paired cards in each two-column row line up.
        recent.setPageSize(6);
        low.setPageSize(6);
        closings.setPageSize(6);
        expenses.setPageSize(6);
        webRecent.setPageSize(6);
        webCustomers.setPageSize(6);

        // Both charts share one fixed preferred size so the two chart cards in their row match.
        for (ChartPanel c : new ChartPanel[]{salesChart, ordersChart}) {
            c.setPreferredSize(new java.awt.Dimension(300, 230));
            // Plain display only: page scrolling must not be eaten, and there's
            // no export/save menu on a dashboard.
            c.setPopupMenu(null);
            c.setMouseWheelEnabled(false);
            c.setOpaque(false);
        }

        // Recent orders on the wider left cell, low stock on the right.
        JPanel tables = twoColumns(
            DuoUi.section(DuoUi.t("ui.dash.recent"), "ShoppingBag", DuoTheme.PRIMARY, recent),
            DuoUi.section(DuoUi.t("ui.dash.lowstock"), "TriangleAlert", DuoUi.ORANGE, low));

        JPanel bottom = twoColumns(
            titled(closingsTitle, "CalendarClock", DuoTheme.PRIMARY, closings),
            titled(expensesTitle, "Wallet", DuoTheme.DANGER, expenses));

        // Opens the web-orders page from inside the web section.
        JButton openOrders = DuoUi.secondary(DuoUi.t("ui.dash.web.open"), "ExternalLink");
        openOrders.addActionListener(e -> WebOrderService.openPage(app));
        JPanel openRow = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 0, 0));
        openRow.setOpaque(false);
        openRow.add(openOrders);

        webSection = DuoUi.stack(18,
            DuoUi.row(18, webNew, webWaiting, webPeriod, webAttention),
            twoColumns(
                DuoUi.section(DuoUi.t("ui.dash.web.recent"), "Globe", DuoTheme.PRIMARY,
                    DuoUi.stack(10, webRecent, openRow)),
                DuoUi.section(DuoUi.t("ui.dash.web.customers"), "Users", DuoUi.PURPLE, webCustomers)));
        // Starts hidden; webOrders shows it only when the feature, the permission and the setting
        // all allow it.
        webSection.setVisible(false);

        // The stack order is the top-to-bottom order on the page; the DashboardMore parts are
        // slotted between the panel's own rows.
        add(DuoUi.page(DuoUi.stack(18,
            filterBar(),
            more.top,
            DuoUi.row(18, sales, orders, customers, products, dollar),
            DuoUi.row(18, vouchers, coupons, credit, refunds, points),
            DuoUi.row(18,
                titled(salesChartTitle, null, null, salesChart),
                titled(ordersChartTitle, null, null, ordersChart)),
            more.status,
            webSection,
            tables,
            more.more,
            bottom,
            more.lists)), BorderLayout.CENTER);
    }

    /**
     * Lays out two cards side by side with GridBag: both fill their cell and grow vertically,
     * extra width is split 0.55/0.45, and the first gets an 18 px right gap. Example: 100 px of
     * spare width gives 55 px to the left card and 45 px to the right.
     */
    private static JPanel twoColumns(JComponent a, JComponent b) {
        JPanel p = new JPanel(new java.awt.GridBagLayout());
        p.setOpaque(false);
        java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
        c.fill = java.awt.GridBagConstraints.BOTH;
        c.weighty = 1;
        c.weightx = 0.55;
        c.insets = new java.awt.Insets(0, 0, 0, 18);
        p.add(a, c);
        c.weightx = 0.45;
        c.insets = new java.awt.Insets(0, 0, 0, 0);
        p.add(b, c);
        return p;
    }

    /** Card whose title row carries its own icon; the label text is set later. */
    private static JComponent titled(javax.swing.JLabel title, String icon, Color color, JComponent body) {
        // The label is added with no text; callers set it later. A null icon (as for the charts)
        // leaves the title as plain text.
        DuoUi.Card card = new DuoUi.Card(new BorderLayout(0, 12));
        title.setFont(DuoTheme.font(java.awt.Font.BOLD, 15));
        title.setForeground(DuoTheme.TEXT);
        if (icon != null) {
            title.setIcon(DuoIcons.get(icon, 18, color));
            title.setIconTextGap(8);
        }
        card.add(title, BorderLayout.NORTH);
        card.add(body, BorderLayout.CENTER);
        return card;
    }

    /** Period picker and refresh. */
    private JComponent filterBar() {
        // Builds the period picker; labels are looked up per RANGES key so the index order is
        // preserved.
        for (String r : RANGES) {
            range.addItem(DuoUi.t("ui.dash.range." + r));
        }
        range.setFont(DuoTheme.font(java.awt.Font.BOLD, 14));
        range.setFocusable(false);
        range.setPreferredSize(new java.awt.Dimension(240, 40));
        range.setMaximumRowCount(RANGES.length);
        // Swing passes index -1 when rendering the value shown in the closed combo, which is the
        // only case that gets the calendar icon and the narrower border.
        range.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value,
                    int index, boolean selected, boolean focus) {
                javax.swing.JLabel l = (javax.swing.JLabel) super.getListCellRendererComponent(
                    list, value, index, selected, focus);
                l.setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));
                if (index < 0) {
                    // Closed-box display gets the leading calendar mark.
                    l.setIcon(com.brivaro.pos.ui.DuoIcons.get("Calendar", 16, DuoTheme.PRIMARY));
                    l.setIconTextGap(8);
                    l.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
                }
                return l;
            }
        });

        // Enter in either field reloads at once; a document change that parses as a date schedules
        // a switch to the custom range.
        for (JTextField f : new JTextField[]{from, to}) {
            f.setFont(DuoTheme.font(java.awt.Font.PLAIN, 14));
            f.setPreferredSize(new java.awt.Dimension(140, 40));
            DuoUi.datePicker(f);
            f.addActionListener(e -> reload());
            f.getDocument().addDocumentListener(com.brivaro.pos.ui.DuoUi.onChange(() -> {
                // Skips reload's own writes (filling) and half-typed text that does not yet parse,
                // so typing one digit at a time does not reload on each key.
                if (!filling && date(f) != null) {
                    // Deferred so the combo change, and the reload it triggers, run after the
                    // document event has finished instead of inside it.
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        // Selecting CUSTOM fires the combo's action listener, which reloads; when
                        // custom is already selected, reload is called directly.
                        if (range.getSelectedIndex() != CUSTOM) {
                            range.setSelectedIndex(CUSTOM);
                        } else {
                            reload();
                        }
                    });
                }
            }));
        }
        from.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.dash.from"));
        to.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.dash.to"));

        // Default day is today.
        java.time.LocalDate today = java.time.LocalDate.now();
        // The document listeners are already attached here, so filling stays true while the fields
        // get today's date, which keeps the initial fill from selecting custom.
        filling = true;
        from.setText(today.toString());
        to.setText(today.toString());
        filling = false;

        javax.swing.JLabel dash = new javax.swing.JLabel("~");
        dash.setForeground(DuoTheme.MUTED);
        JPanel custom = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 0));
        custom.setOpaque(false);
        custom.add(from);
        custom.add(dash);
        custom.add(to);

        // Every selection change reloads, including the switch to custom made by the date
        // listeners.
        range.addActionListener(e -> reload());

        rangeText.setFont(DuoTheme.font(java.awt.Font.PLAIN, 13));
        rangeText.setForeground(DuoTheme.MUTED);

        // Manual reload, in addition to the timer.
        JButton refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.dash.refresh"));
        refresh.addActionListener(e -> reload());
        DuoBalloon.install(refresh);

        javax.swing.JLabel caption = new javax.swing.JLabel(DuoUi.t("ui.dash.period"));
        caption.setFont(DuoTheme.font(java.awt.Font.BOLD, 14));

        JPanel left = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 10, 0));
        left.setOpaque(false);
        left.add(caption);
        left.add(range);
        left.add(custom);
        left.add(rangeText);

        JPanel right = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 12, 0));
        right.setOpaque(false);
        right.add(refresh);

        // Picker, dates and range text on the left; the refresh button is pinned to the right
        // edge.
        DuoUi.Card bar = new DuoUi.Card(new BorderLayout());
        bar.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));
        bar.add(left, BorderLayout.CENTER);
        bar.add(right, BorderLayout.EAST);
        return bar;
    }

    // ---- range -> [start, end) ----

    /**
     * Resolve a range index to a half-open window.
     * "This fiscal year" / "Last fiscal year" run from {@code fiscalStart}
     * (month, 1-12). {@code customFrom}/{@code customTo} are
     * inclusive and used only for {@code custom}.
     */
    static java.time.LocalDateTime[] period(int choice, java.time.LocalDate today, int fiscalStart,
                                            java.time.LocalDate customFrom, java.time.LocalDate customTo) {
        // First day of the current month, the base for all the month ranges.
        java.time.LocalDate month = today.withDayOfMonth(1);
        // Clamps the fiscal month into 1..12, so 0 becomes 1 and 13 becomes 12.
        int fs = Math.max(1, Math.min(12, fiscalStart));
        // Start of the current fiscal year. Example: with fiscalStart 4 and today in February, the
        // first of April this year is after today, so it moves back a year, and thisfiscal runs
        // from April last year to April this year.
        java.time.LocalDate fiscalFrom = java.time.LocalDate.of(today.getYear(), fs, 1);
        if (fiscalFrom.isAfter(today)) {
            fiscalFrom = fiscalFrom.minusYears(1);
        }
        java.time.LocalDate a;
        java.time.LocalDate b;
        // Clamps the index so -1 (no selection) maps to "today". "today" has no case of its own
        // and takes the default branch.
        switch (RANGES[Math.max(0, Math.min(CUSTOM, choice))]) {
            case "yesterday" -> { a = today.minusDays(1); b = today; }
            // today minus 6 through today inclusive is seven days, with b on tomorrow because the
            // end is exclusive; last30 works the same way with 29.
            case "last7" -> { a = today.minusDays(6); b = today.plusDays(1); }
            case "last30" -> { a = today.minusDays(29); b = today.plusDays(1); }
            case "thismonth" -> { a = month; b = month.plusMonths(1); }
            case "lastmonth" -> { a = month.minusMonths(1); b = month; }
            // The same calendar month one year back, one month long.
            case "thismonthlastyear" -> { a = month.minusYears(1); b = a.plusMonths(1); }
            case "thisyear" -> { a = today.withDayOfYear(1); b = a.plusYears(1); }
            case "lastyear" -> { a = today.withDayOfYear(1).minusYears(1); b = a.plusYears(1); }
            case "thisfiscal" -> { a = fiscalFrom; b = fiscalFrom.plusYears(1); }
            case "lastfiscal" -> { a = fiscalFrom.minusYears(1); b = fiscalFrom; }
            // Custom dates are inclusive, so the end is the day after customTo; a missing date
            // means today. If the end is not after the start, the window becomes the start day
            // alone. Example: from the 10th to the 8th gives b = the 9th, which is not after the
            // 10th, so b becomes the 11th.
            case "custom" -> {
                a = customFrom == null ? today : customFrom;
                b = (customTo == null ? today : customTo).plusDays(1);
                if (!b.isAfter(a)) {
                    b = a.plusDays(1);
                }
            }
            default -> { a = today; b = today.plusDays(1); }
        }
        // Both bounds are midnights; callers treat start as inclusive and end as exclusive.
        return new java.time.LocalDateTime[]{a.atStartOfDay(), b.atStartOfDay()};
    }

    /** From/To field as a date, or null when empty/invalid. */
    private static java.time.LocalDate date(JTextField f) {
        // Accepts only ISO yyyy-MM-dd after trimming; any failure, including blank text, returns
        // null, which period() treats as today.
        try {
            return java.time.LocalDate.parse(f.getText().trim());
        } catch (Exception e) {
            return null;
        }
    }

    // ---- data ----

    private double number(String sql, Object... params) {
        try {
            return DuoDb.number(app, sql, params);
        } catch (SQLException e) {
            // One missing/misnamed figure shouldn't blank the whole dashboard.
            log.debug("Dashboard figure skipped: {}", e.getMessage());
            return 0;
        }
    }

    /**
     * Resolves the window, mirrors it into the date fields, fills the cards in order, then the
     * async rate, charts, tables, web block and DashboardMore. Any exception that escapes, such as
     * a SQLException from the table loaders that don't go through number(), stops the remaining
     * steps and is logged as a warning; anything already set keeps its new value.
     */
    private void reload() {
        try {
            java.time.LocalDate today = java.time.LocalDate.now();
            // Fiscal start month from settings, default 1; the cast drops any fraction.
            int fiscalStart = (int) DuoSettings.number(app, FISCAL_START, 1);
            java.time.LocalDateTime[] p = period(range.getSelectedIndex(), today, fiscalStart,
                date(from), date(to));
            java.time.LocalDateTime start = p[0];
            java.time.LocalDateTime end = p[1];
            // Mirror the resolved window into the custom inputs so it's visible
            // (and reusable) as a normal date range.
            if (range.getSelectedIndex() != CUSTOM) {
                String a = start.toLocalDate().toString();
                String b = end.toLocalDate().minusDays(1).toString();
                // filling keeps the listeners from switching to custom, and the equality checks
                // avoid firing document events when nothing changed.
                filling = true;
                try {
                    if (!a.equals(from.getText())) {
                        from.setText(a);
                    }
                    if (!b.equals(to.getText())) {
                        to.setText(b);
                    }
                } finally {
                    filling = false;
                }
            }

            // A span of one day shows only the start; longer spans add the last included day, e.g.
            // thismonth spans 30 or 31 days and shows both ends.
            java.time.format.DateTimeFormatter day = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd");
            rangeText.setText(day.format(start)
                + (java.time.temporal.ChronoUnit.DAYS.between(start, end) > 1
                ? " ~ " + day.format(end.minusDays(1)) : ""));

            // The translated label of the selected range, used as the note on several cards.
            String periodName = (String) range.getSelectedItem();

            // Vouchers sold are credit, not sales: their line value (tax
            // included) is deducted from the Sales card.
            String voucherCat = "DUOVOUCHER";
            // Voucher value sold in the window: units × price × (1 + tax rate), with rate 0 when
            // the line's tax has no row. Only positive units count. Example: 2 units at 50 with
            // rate 0.1 give 110.
            double voucherSold = number(
                "SELECT SUM(l.UNITS * l.PRICE * (1 + COALESCE(x.RATE, 0))) " +
                    "FROM ticketlines l JOIN receipts r ON r.ID = l.TICKET " +
                    "JOIN products pr ON pr.ID = l.PRODUCT " +
                    "LEFT JOIN taxes x ON x.ID = l.TAXID " +
                    "WHERE pr.CATEGORY = ? AND r.DATENEW >= ? AND r.DATENEW < ? AND l.UNITS > 0",
                voucherCat, start, end);
            // Sums every payment on receipts in the window, with no ticket-type filter, then
            // subtracts voucherSold so vouchers are counted as credit rather than sales.
            double total = number("SELECT SUM(p.TOTAL) FROM receipts r " +
                    "JOIN tickets t ON t.ID = r.ID " +
                    "JOIN payments p ON p.RECEIPT = r.ID " +
                    "WHERE r.DATENEW >= ? AND r.DATENEW < ?", start, end)
                - voucherSold;
            // Orders are receipts whose ticket type is 0; refunds (type 1) are counted separately
            // below.
            double count = number("SELECT COUNT(*) FROM receipts r JOIN tickets t ON t.ID = r.ID " +
                "WHERE r.DATENEW >= ? AND r.DATENEW < ? AND t.TICKETTYPE = 0", start, end);

            sales.set(DuoUi.money(total), periodName);
            // The average is shown only when count > 0, which avoids dividing by zero; otherwise
            // the note is the period name.
            orders.set(DuoUi.number(count),
                count > 0 ? DuoUi.t("ui.dash.average") + " " + DuoUi.money(total / count) : periodName);
            // The total counts all visible customers whatever the window; the note counts distinct
            // customers with a ticket in the window.
            customers.set(DuoUi.number(number("SELECT COUNT(*) FROM customers WHERE VISIBLE = 1")),
                java.text.MessageFormat.format(DuoUi.t("ui.dash.buyers"),
                    (long) number("SELECT COUNT(DISTINCT t.CUSTOMER) FROM tickets t JOIN receipts r ON r.ID = t.ID WHERE r.DATENEW >= ? AND r.DATENEW < ? AND t.CUSTOMER IS NOT NULL", start, end)));

            // -- gift vouchers: sold in the period, and the active amount
            // still outstanding --
            double voucherUnits = number("SELECT SUM(l.UNITS) FROM ticketlines l JOIN receipts r ON r.ID = l.TICKET " +
                "JOIN products pr ON pr.ID = l.PRODUCT WHERE pr.CATEGORY = ? AND r.DATENEW >= ? AND r.DATENEW < ? AND l.UNITS > 0", voucherCat, start, end);
            // Shows the same voucherSold that was taken off sales; the outstanding amount sums
            // status 'A' vouchers at any date.
            vouchers.set(DuoUi.money(voucherSold),
                java.text.MessageFormat.format(DuoUi.t("ui.dash.vouchersnote"), DuoUi.number(voucherUnits),
                    DuoUi.money(number("SELECT SUM(AMOUNT) FROM vouchers WHERE STATUS = 'A'"))));

            // -- coupons: coupon payments in the period --
            double couponSum = number("SELECT SUM(p.TOTAL) FROM payments p JOIN receipts r ON r.ID = p.RECEIPT " +
                "WHERE p.PAYMENT = 'coupon' AND r.DATENEW >= ? AND r.DATENEW < ?", start, end);
            // The coupon value and the number of coupon payments both come from payments of method
            // 'coupon' within the window.
            double couponCount = number("SELECT COUNT(*) FROM payments p JOIN receipts r ON r.ID = p.RECEIPT " +
                "WHERE p.PAYMENT = 'coupon' AND r.DATENEW >= ? AND r.DATENEW < ?", start, end);
            coupons.set(DuoUi.money(couponSum),
                java.text.MessageFormat.format(DuoUi.t("ui.dash.couponsnote"), (long) couponCount));

            // -- account credit (debtor): given and repaid in the period, and
            // still owed by customers right now --
            double creditGiven = number("SELECT SUM(p.TOTAL) FROM payments p JOIN receipts r ON r.ID = p.RECEIPT " +
                "WHERE p.PAYMENT = 'debt' AND r.DATENEW >= ? AND r.DATENEW < ?", start, end);
            // Abs makes the repaid amount read as a magnitude whatever sign the 'debtpaid' rows
            // carry.
            double creditPaid = Math.abs(number("SELECT SUM(p.TOTAL) FROM payments p JOIN receipts r ON r.ID = p.RECEIPT " +
                "WHERE p.PAYMENT = 'debtpaid' AND r.DATENEW >= ? AND r.DATENEW < ?", start, end));
            // The value is 'debt' payments in the window; the note adds the amount repaid and the
            // current positive CURDEBT across all customers.
            credit.set(DuoUi.money(creditGiven),
                java.text.MessageFormat.format(DuoUi.t("ui.dash.creditnote"),
                    DuoUi.money(creditPaid), DuoUi.money(number("SELECT SUM(CURDEBT) FROM customers WHERE CURDEBT > 0"))));

            // -- returns: refund tickets --
            double refundSum = Math.abs(number("SELECT SUM(p.TOTAL) FROM receipts r JOIN tickets t ON t.ID = r.ID " +
                "JOIN payments p ON p.RECEIPT = r.ID WHERE t.TICKETTYPE = 1 AND r.DATENEW >= ? AND r.DATENEW < ?", start, end));
            // Refund count is ticket type 1; the refund sum above is taken as an absolute value.
            double refundCount = number("SELECT COUNT(*) FROM receipts r JOIN tickets t ON t.ID = r.ID " +
                "WHERE t.TICKETTYPE = 1 AND r.DATENEW >= ? AND r.DATENEW < ?", start, end);
            refunds.set(DuoUi.money(refundSum),
                java.text.MessageFormat.format(DuoUi.t("ui.dash.refundsnote"), (long) refundCount));

            // -- loyalty: points redeemed at the counter, and points awarded
            // in the period --
            double pointsUsed = number("SELECT SUM(p.TOTAL) FROM payments p JOIN receipts r ON r.ID = p.RECEIPT " +
                "WHERE p.PAYMENT = 'points' AND r.DATENEW >= ? AND r.DATENEW < ?", start, end);
            // Points awarded count only positive duo_points rows, so deductions don't lower the
            // figure.
            double pointsGiven = number("SELECT SUM(POINTS) FROM duo_points WHERE POINTS > 0 AND DATENEW >= ? AND DATENEW < ?", start, end);
            // Points redeemed come from 'points' payment totals and are shown as a plain number
            // with a " P" suffix, not as money.
            points.set(DuoUi.number(pointsUsed) + " P",
                java.text.MessageFormat.format(DuoUi.t("ui.dash.pointsnote"), DuoUi.number(pointsGiven)));

            // The rate is fetched in the background; the remaining loaders run in this order on
            // the calling thread, and DashboardMore gets the same window and label last.
            showDollar();
            chart(start, end);
            recentAndLow(today);
            closingsAndExpenses(start, end);
            webOrders(today, start, end, periodName);
            more.load(start, end, periodName);
            // Row counts and label texts change component sizes, so the layout is redone after
            // loading.
            revalidate();
            repaint();
        } catch (Exception e) {
            log.warn("Dashboard not loaded: {}", e.getMessage(), e);
        }
    }

    /** Fetch the reference rate off the EDT. */
    private void showDollar() {
        // DollarRate.get runs on a worker thread and done() updates the card on the EDT. Any
        // failure, including an exception rethrown by get(), shows the card with null. Each reload
        // starts a new worker.
        new javax.swing.SwingWorker<DollarRate.Reading, Void>() {
            @Override
            protected DollarRate.Reading doInBackground() {
                return DollarRate.get();
            }

            @Override
            protected void done() {
                try {
                    dollar.show(get());
                } catch (Exception e) {
                    dollar.show(null);
                }
            }
        }.execute();
    }

    /**
     * Chooses buckets from the window length: one day or less gives 24 hourly buckets, up to 62
     * days gives one per day, and longer gives one per calendar month. Example: thisyear has
     * months between the first of January and the first of December + 1 = 12 buckets; last30 gives
     * 30 daily buckets.
     */
    private void chart(java.time.LocalDateTime start, java.time.LocalDateTime end) throws SQLException {
        long span = java.time.temporal.ChronoUnit.DAYS.between(start, end);
        int unit = span <= 1 ? 0 : span <= 62 ? 1 : 2;
        int n = unit == 0 ? 24 : unit == 1 ? (int) span : (int) java.time.temporal.ChronoUnit.MONTHS.between(
            start.toLocalDate().withDayOfMonth(1), end.minusDays(1).toLocalDate().withDayOfMonth(1)) + 1;
        // Keeps at least one bucket so the arrays and dataset are never empty.
        n = Math.max(1, n);

        double[] total = new double[n];
        int[] count = new int[n];
        // Per receipt: its payments less its voucher lines, so selling a
        // voucher isn't charted as a sale.
        for (Object[] r : DuoDb.rows(app, 0,
            "SELECT r.DATENEW, (SELECT SUM(p.TOTAL) FROM payments p WHERE p.RECEIPT = r.ID), t.TICKETTYPE, " +
                "(SELECT SUM(l.UNITS * l.PRICE * (1 + COALESCE(x.RATE, 0))) FROM ticketlines l " +
                    "JOIN products pr ON pr.ID = l.PRODUCT LEFT JOIN taxes x ON x.ID = l.TAXID " +
                    "WHERE l.TICKET = r.ID AND pr.CATEGORY = ?) " +
                "FROM receipts r JOIN tickets t ON t.ID = r.ID WHERE r.DATENEW >= ? AND r.DATENEW < ?",
            "DUOVOUCHER", start, end)) {
            java.time.LocalDateTime when = DuoDb.time(r[0]);
            if (when == null) {
                continue;
            }
            // Bucket index: whole hours, days, or calendar months from start. Example: an hourly
            // window with a receipt at 14:35 gives 14; the range check below drops anything
            // outside 0..n-1.
            int i = (int) (unit == 0 ? java.time.temporal.ChronoUnit.HOURS.between(start, when)
                : unit == 1 ? java.time.temporal.ChronoUnit.DAYS.between(start, when)
                : java.time.temporal.ChronoUnit.MONTHS.between(start.toLocalDate().withDayOfMonth(1), when.toLocalDate().withDayOfMonth(1)));
            if (i >= 0 && i < n) {
                // Every ticket type adds to the sales bars, net of voucher lines, while only type
                // 0 adds to the order count.
                total[i] += DuoDb.d(r[1]) - DuoDb.d(r[3]);
                if (DuoDb.d(r[2]) == 0) {
                    count[i]++;
                }
            }
        }

        DefaultCategoryDataset s = new DefaultCategoryDataset();
        DefaultCategoryDataset o = new DefaultCategoryDataset();
        // Labels are "00".."23" for hours, short weekday names for up to seven days, "month/day"
        // for longer day ranges, and short month names for months, all in the default locale.
        for (int i = 0; i < n; i++) {
            String label;
            if (unit == 0) {
                label = String.format("%02d", i);
            } else if (unit == 1) {
                java.time.LocalDate d = start.toLocalDate().plusDays(i);
                label = n <= 7
                    ? d.getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.getDefault())
                    : d.getMonthValue() + "/" + d.getDayOfMonth();
            } else {
                java.time.LocalDate d = start.toLocalDate().plusMonths(i);
                label = d.getMonth().getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.getDefault());
            }
            s.addValue(total[i], "s", label);
            o.addValue(count[i], "o", label);
        }

        // Both chart titles name the same unit because both charts share these buckets.
        String by = DuoUi.t(unit == 0 ? "ui.dash.byhour" : unit == 1 ? "ui.dash.byday" : "ui.dash.bymonth");
        salesChartTitle.setText(DuoUi.t("ui.dash.saleschart") + "  ·  " + by);
        ordersChartTitle.setText(DuoUi.t("ui.dash.orderschart") + "  ·  " + by);
        // Each reload installs new charts built by DashCharts rather than updating the datasets in
        // place.
        salesChart.setChart(DashCharts.bars(s, false, false, DashCharts.VIOLET));
        ordersChart.setChart(DashCharts.bars(o, false, true, DashCharts.MINT));
    }

    /** Recent orders and low-stock products are shown regardless of the date range. */
    private void recentAndLow(java.time.LocalDate today) throws SQLException {
        // Recent orders come from DashboardMore with no window, and the keys list is filled
        // alongside the rows.
        List<Object> keys = new ArrayList<>();
        List<Object[]> rows = more.orders(null, null, 8, keys);
        recent.setRows(rows, keys);

        rows = new ArrayList<>();
        keys = new ArrayList<>();
        // Global threshold, used wherever a product has no STOCKSECURITY at this location.
        double def = DuoSettings.number(app, "stock.low", DEFAULT_LOW);
        // The same location filters both stock units and stock levels.
        String loc = app.getInventoryLocation();
        // Vouchers aren't stock — their "units" are issued credits, so they
        // must never show up in a low-stock alert.
        List<Object[]> lowRows = DuoDb.rows(app, 0,
            // Stage the stock level in a subquery so its alias can be used in
            // the outer WHERE.
            "SELECT NAME, REFERENCE, UNITS, STOCKSECURITY FROM ("
                + "SELECT p.NAME, p.REFERENCE, "
                + "COALESCE((SELECT SUM(s.UNITS) FROM stockcurrent s WHERE s.PRODUCT = p.ID AND s.LOCATION = ?), 0) AS UNITS, "
                + "(SELECT MAX(l.STOCKSECURITY) FROM stocklevel l WHERE l.PRODUCT = p.ID AND l.LOCATION = ?) AS STOCKSECURITY "
                + "FROM products p "
                + "WHERE p.ISSERVICE = 0 AND p.ISCONSTANT = 0 AND p.CATEGORY <> ? "
                + "AND EXISTS (SELECT 1 FROM products_cat c WHERE c.PRODUCT = p.ID)"
                + ") x "
                + "WHERE UNITS <= COALESCE(STOCKSECURITY, ?) ORDER BY UNITS, NAME",
            loc, loc, "DUOVOUCHER", def);
        // The Min column repeats the threshold used in the query: the product's own level, else
        // the default.
        for (Object[] r : lowRows) {
            double units = DuoDb.d(r[2]);
            // floor = per-product StockSecurity, else the global `stock.low` default
            rows.add(new Object[]{DuoDb.s(r[0]), DuoDb.s(r[1]),
                new DuoUi.Badge(DuoUi.number(units), units <= 0 ? DuoTheme.DANGER : DuoUi.ORANGE,
                    units <= 0 ? DuoUi.RED_SOFT : DuoUi.ORANGE_SOFT),
                Double.valueOf(r[3] == null ? def : DuoDb.d(r[3]))});
            // Rows are keyed by the product reference.
            keys.add(r[1]);
        }
        low.setRows(rows, keys);
        // Sold out means units at or below zero; DashboardMore gets the low and sold-out counts.
        int soldOutCount = 0;
        for (Object[] r : lowRows) {
            soldOutCount += DuoDb.d(r[2]) <= 0 ? 1 : 0;
        }
        more.stock(lowRows.size(), soldOutCount);
        // Goes straight to DuoDb.number, so a failure here propagates to reload instead of
        // becoming 0. The note counts the rows in the low-stock list.
        products.set(DuoUi.number(DuoDb.number(app, "SELECT COUNT(*) FROM products WHERE ISCONSTANT = 0")),
            java.text.MessageFormat.format(DuoUi.t("ui.dash.lowcount"), lowRows.size()));
    }

    /** Shift closings and cash-out expenses in the period. */
    private void closingsAndExpenses(java.time.LocalDateTime start, java.time.LocalDateTime end) throws SQLException {
        // Lists shifts whose end falls in the window, newest first. Sales exclude cashin, cashout
        // and debtpaid payments, orders count type 0 tickets, and cash out is shown as a
        // magnitude.
        java.time.format.DateTimeFormatter when = java.time.format.DateTimeFormatter.ofPattern("MM-dd HH:mm");

        List<Object[]> rows = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        double closedSales = 0;
        // MONEY is the shift's id and keys each closing row.
        for (Object[] r : DuoDb.rows(app, 0,
            "SELECT c.MONEY, c.HOSTSEQUENCE, c.DATESTART, c.DATEEND, "
                + "(SELECT SUM(p.TOTAL) FROM payments p JOIN receipts r ON r.ID = p.RECEIPT "
                + "WHERE r.MONEY = c.MONEY AND p.PAYMENT NOT IN ('cashin', 'cashout', 'debtpaid')), "
                + "(SELECT COUNT(*) FROM tickets t JOIN receipts r ON r.ID = t.ID WHERE r.MONEY = c.MONEY AND t.TICKETTYPE = 0), "
                // The shift's cash paid out, from its payment rows.
                + "(SELECT SUM(p.TOTAL) FROM payments p JOIN receipts r ON r.ID = p.RECEIPT "
                + "WHERE r.MONEY = c.MONEY AND p.PAYMENT = 'cashout') "
                + "FROM closedcash c WHERE c.DATEEND >= ? AND c.DATEEND < ? ORDER BY c.DATEEND DESC",
            start, end)) {
            java.time.LocalDateTime ds = DuoDb.time(r[2]);
            java.time.LocalDateTime de = DuoDb.time(r[3]);
            // Running total of shift sales for the title, alongside the shift count.
            closedSales += DuoDb.d(r[4]);
            // HOSTSEQUENCE is shown as the closing number with a leading "#".
            rows.add(new Object[]{"#" + DuoUi.number(DuoDb.d(r[1])),
                ds == null ? "" : when.format(ds), de == null ? "" : when.format(de),
                DuoUi.money(DuoDb.d(r[4])), Double.valueOf(DuoDb.d(r[5])),
                DuoUi.money(Math.abs(DuoDb.d(r[6])))});
            keys.add(r[0]);
        }
        closings.setRows(rows, keys);
        closingsTitle.setText(java.text.MessageFormat.format(DuoUi.t("ui.dash.closings"), rows.size(), DuoUi.money(closedSales)));

        rows = new ArrayList<>();
        keys = new ArrayList<>();
        double out = 0;
        // Lists each cash-out payment in the window, newest first; an empty note shows "-", and
        // amounts are taken as magnitudes so the title total is their sum.
        for (Object[] r : DuoDb.rows(app, 0,
            "SELECT r.DATENEW, p.NOTES, p.TOTAL, p.ID FROM payments p JOIN receipts r ON r.ID = p.RECEIPT "
                + "WHERE p.PAYMENT = 'cashout' AND r.DATENEW >= ? AND r.DATENEW < ? ORDER BY r.DATENEW DESC",
            start, end)) {
            java.time.LocalDateTime w = DuoDb.time(r[0]);
            double amount = Math.abs(DuoDb.d(r[2]));
            out += amount;
            rows.add(new Object[]{w == null ? "" : when.format(w),
                DuoDb.s(r[1]).isEmpty() ? "-" : DuoDb.s(r[1]), DuoUi.money(amount)});
            keys.add(r[3]);
        }
        expenses.setRows(rows, keys);
        expensesTitle.setText(java.text.MessageFormat.format(DuoUi.t("ui.dash.expenses"), DuoUi.money(out)));
    }

    // ---- web orders ----

    /** Whether the web-orders block shows at all: needs the feature and the setting. */
    public static boolean showWebOrders(boolean featureOn, String saved) {
        // True only when the feature flag is on and the setting is exactly "1"; calling equals on
        // the literal keeps a null setting from throwing.
        return featureOn && "1".equals(saved);
    }

    /** Fill the web-orders block (counts, list, customers). The block is
     *  built once in the constructor; this only fills data, so returning to
     *  the dashboard refreshes it. */
    private void webOrders(java.time.LocalDate today, java.time.LocalDateTime start,
                           java.time.LocalDateTime end, String periodName) {
        // Needs the "orders" feature and the user's permission named by the web-orders panel's
        // class name.
        boolean licensed = com.brivaro.pos.forms.DuoFeatures.on("orders")
            && app.getAppUserView().getUser().hasPermission(com.brivaro.pos.ui.DuoWebOrdersPanel.class.getName());
        boolean visible = showWebOrders(licensed, DuoSettings.get(app, SHOW_WEB_ORDERS, ""));
        // Visibility is touched only when it changes, so the relayout below doesn't happen on
        // every reload.
        if (webSection.isVisible() != visible) {
            webSection.setVisible(visible);
            // Shrinks/grows the section above; without this the change only
            // appears after the next unrelated resize.
            revalidate();
            repaint();
        }
        // When hidden, no web orders are read at all.
        if (!visible) {
            return;
        }
        java.util.List<com.brivaro.pos.online.WebOrders.Order> all;
        try {
            // A read failure is logged at debug level and leaves an empty list, so every web
            // figure shows zero.
            all = com.brivaro.pos.online.WebOrders.list(DuoDb.connection(app), null);
        } catch (SQLException e) {
            log.debug("Web orders not read for the dashboard: {}", e.getMessage());
            all = new java.util.ArrayList<>();
        }
        int fresh = 0;
        int waiting = 0;
        int alerts = 0;
        int periodCount = 0;
        double periodTotal = 0;
        java.util.List<Object[]> rows = new java.util.ArrayList<>();
        java.util.List<Object> keys = new java.util.ArrayList<>();
        java.time.format.DateTimeFormatter hm = java.time.format.DateTimeFormatter.ofPattern("HH:mm");
        java.time.format.DateTimeFormatter mdHm = java.time.format.DateTimeFormatter.ofPattern("MM-dd HH:mm");
        // Stage and attention counts cover every listed order. Period figures take only
        // non-cancelled orders created in [start, end): one created exactly at start counts, one
        // created exactly at end does not.
        for (com.brivaro.pos.online.WebOrders.Order o : all) {
            if ("new".equals(o.stage)) {
                fresh++;
            } else if ("accepted".equals(o.stage)) {
                waiting++;
            }
            if (o.attention) {
                alerts++;
            }
            if (o.created != null && !o.created.isBefore(start) && o.created.isBefore(end)
                && !"cancelled".equals(o.stage)) {
                periodCount++;
                periodTotal += o.total;
            }
            if (rows.size() < 8) {
                rows.add(new Object[]{"#" + o.number, o.name.isEmpty() ? "-" : o.name, DuoUi.money(o.total),
                    com.brivaro.pos.ui.DuoWebOrdersPanel.stageBadge(o),
                    o.created == null ? "" : (o.created.toLocalDate().equals(today) ? hm.format(o.created) : mdHm.format(o.created))});
                keys.add(o.id);
            }
        }
        webNew.set(String.valueOf(fresh), DuoUi.t("ui.dash.web.newnote"));
        webWaiting.set(String.valueOf(waiting), DuoUi.t("ui.dash.web.waitingnote"));
        webPeriod.set(DuoUi.money(periodTotal),
            java.text.MessageFormat.format(DuoUi.t("ui.dash.web.periodnote"), periodCount, periodName));
        webAttention.set(String.valueOf(alerts), DuoUi.t("ui.dash.web.attentionnote"));
        webRecent.setRows(rows, keys);

        // Customers: who orders online, how often, for how much. Same range as
        // the cards above.
        java.util.List<Object[]> people = new java.util.ArrayList<>();
        java.util.List<Object> peopleKeys = new java.util.ArrayList<>();
        // WebCustomers.of groups the same list for the window; each customer's second line is the
        // email, else the phone.
        for (com.brivaro.pos.online.WebCustomers.Customer c : com.brivaro.pos.online.WebCustomers.of(all, start, end)) {
            people.add(new Object[]{new com.brivaro.pos.ui.DuoUi.TwoLines(
                    c.name.isEmpty() ? "-" : c.name, c.email.isEmpty() ? c.phone : c.email),
                Double.valueOf(c.orders), DuoUi.money(c.total), c.last == null ? "" : mdHm.format(c.last)});
            // Keys are row positions 0, 1, 2 and so on.
            peopleKeys.add(Integer.valueOf(peopleKeys.size()));
        }
        webCustomers.setRows(people, peopleKeys);
    }

    /** Polished line chart for the dashboard. */
    public static org.jfree.chart.JFreeChart chart(DefaultCategoryDataset set, Color color, boolean whole) {
        org.jfree.chart.JFreeChart chart = org.jfree.chart.ChartFactory.createLineChart(
            null, null, null, set, org.jfree.chart.plot.PlotOrientation.VERTICAL, false, true, false);
        chart.setBackgroundPaint(Color.WHITE);
        chart.setAntiAlias(true);

        org.jfree.chart.plot.CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(Color.WHITE);
        plot.setOutlineVisible(false);
        plot.setRangeGridlinePaint(new Color(0xE5E7EB));
        plot.setDomainGridlinesVisible(true);
        plot.setDomainGridlinePaint(new Color(0xF1F5F9));

        java.awt.Font f = DuoTheme.font(java.awt.Font.PLAIN, 11);
        plot.getDomainAxis().setTickLabelFont(f);
        plot.getDomainAxis().setAxisLinePaint(new Color(0x94A3B8));
        org.jfree.chart.axis.NumberAxis values = (org.jfree.chart.axis.NumberAxis) plot.getRangeAxis();
        values.setTickLabelFont(f);
        // Start at zero, and never let a single hour/day collapse the scale to
        // sub-unit noise — a one-sale hour should read as 1, not 0.30.
        values.setAutoRangeMinimumSize(whole ? 4.0 : 1.0);
        // Keeps the value axis at zero or above.
        values.setRangeType(org.jfree.data.RangeType.POSITIVE);
        values.setAxisLinePaint(new Color(0x94A3B8));
        if (whole) {
            // Counts sold in a day or an hour are integers; a tick of 0.5 is
            // meaningless.
            values.setStandardTickUnits(org.jfree.chart.axis.NumberAxis.createIntegerTickUnits());
        }

        // createLineChart installs a LineAndShapeRenderer, so the cast holds; turning shapes on
        // marks each point on the line.
        org.jfree.chart.renderer.category.LineAndShapeRenderer r =
            (org.jfree.chart.renderer.category.LineAndShapeRenderer) plot.getRenderer();
        r.setSeriesPaint(0, color);
        r.setSeriesStroke(0, new java.awt.BasicStroke(2.4f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
        r.setSeriesShapesVisible(0, true);
        return chart;
    }

    @Override
    public String getTitle() {
        return DuoUi.t("Menu.Dashboard");
    }

    @Override
    public String[] getHelp() {
        return new String[]{DuoUi.t("ui.help.dash.period"), DuoUi.t("ui.help.dash.1"),
            DuoUi.t("ui.help.dash.cards"), DuoUi.t("ui.help.dash.2"),
            DuoUi.t("ui.help.dash.3"), DuoUi.t("ui.help.dash.closings"), DuoUi.t("ui.help.dash.more")};
    }

    @Override
    public void activate() throws BasicException {
        reload();
        // Live-ish without hammering the database.
        timer = new javax.swing.Timer(REFRESH_MILLIS, e -> reload());
        timer.start();
    }

    @Override
    public boolean deactivate() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }
}
