/*
 * Builds the reports page as a Swing panel. A row of tab toggles and a view picker choose a
 * report, and two date fields bound its range. reload dispatches to one of this class's builders
 * (sales, products, customers, web, stock) or to DuoReportsMore. Each builder runs SQL through
 * DuoDb, then fills the four KPI cards with kpi, optionally a chart with showChart, and the table
 * with table. The builders share the tab field, the picker's selected index, the date fields and
 * the KPI text. Export, print and mail all start from exportData, which joins the date range, the
 * KPI text and the table on show.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.catalog.DuoCatalog;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DuoFeatures;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.online.WebCustomers;
import com.brivaro.pos.online.WebOrders;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import lombok.extern.slf4j.Slf4j;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.RangeType;
import org.jfree.data.category.DefaultCategoryDataset;

/// Reports page: tabs with views, four KPIs, a chart and a table for every report.
@Slf4j
public class DuoReportsPanel extends JPanel implements JPanelView, DuoPage {

    /**
     * ISO yyyy-MM-dd format. It gives the date fields their default text, parses them in reload,
     * and formats the date column of the daily table.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ISO_LOCAL_DATE;

    /// A report tab: the topic the shopkeeper is looking at.
    enum Tab {SALES, SELLING, PAYMENTS, STOCK, CUSTOMERS, DELIVERY, CLOSING, WEB, COUPONS}

    /// The views a tab answers with.
    ///
    /// `DuoReportsMore` answers the views this panel does not compute itself.
    static String[] views(Tab tab) {
        // The order of each array matters. fillViews adds the combo items in this order, and
        // reload and fileBase turn the combo's selected index back into a view key by position.
        // Index 0 is therefore the view a tab opens on. The default branch only covers COUPONS,
        // because every other constant has its own case.
        return switch (tab) {
            case SALES -> new String[]{"day", "week", "month", "year", "compare"};
            case SELLING -> new String[]{"product", "category", "brand", "top", "slow"};
            case PAYMENTS -> new String[]{"method", "hour"};
            case STOCK -> new String[]{"levels", "in", "out", "low", "soldout", "value"};
            case CUSTOMERS -> new String[]{"summary", "new", "regular", "points", "coupons"};
            case DELIVERY -> new String[]{"list", "travel", "area", "app", "staff"};
            case CLOSING -> new String[]{"day", "tax", "sessions"};
            case WEB -> new String[]{"customers", "day", "channel"};
            default -> new String[]{"coupons", "vouchers", "effect"};
        };
    }

    /// The tab labels.
    private static String tabName(Tab tab) {
        // Four tabs use keys under ui.reports; the rest build a key from the constant name, so
        // DELIVERY looks up ui.rp.tab.delivery.
        return switch (tab) {
            case SALES -> DuoUi.t("ui.reports.sales");
            case STOCK -> DuoUi.t("ui.reports.stock");
            case CUSTOMERS -> DuoUi.t("ui.reports.customers");
            case WEB -> DuoUi.t("ui.reports.web");
            default -> DuoUi.t("ui.rp.tab." + tab.name().toLowerCase(Locale.ROOT));
        };
    }

    private final AppView app;
    /**
     * The helper is built with this panel, and it is in the same package. That gives it access to
     * the package-visible kpi, table, showChart, line and bar.
     */
    private final DuoReportsMore more;
    /**
     * Starts on SALES, matching the toggle the constructor creates already selected. SALES is
     * never skipped, unlike WEB, DELIVERY and COUPONS.
     */
    private Tab tab = Tab.SALES;
    /**
     * The default range runs from 30 days ago through today, both ends inclusive. It is kept as
     * text and parsed again on every reload.
     */
    private final JTextField from = new JTextField(LocalDate.now().minusDays(30).format(DAY));
    private final JTextField to = new JTextField(LocalDate.now().format(DAY));
    /**
     * Exactly four cards, indexed 0 to 3. kpi writes the card and the matching kpiText slot with
     * the same index.
     */
    private final DuoUi.Kpi[] kpis = new DuoUi.Kpi[4];
    private final ChartPanel chart = new ChartPanel(null);
    private final JLabel chartTitle = new JLabel();
    private final DuoUi.Card chartCard;
    private final JPanel tableHolder = new JPanel(new BorderLayout());
    private final JLabel tableTitle = new JLabel();
    private final JPanel tabs = new JPanel(new DuoCatalog.WrapLayout(FlowLayout.LEFT, 4, 4));

    /// The view picker beside the page tabs.
    private final JComboBox<String> view = new JComboBox<>();
    /**
     * Set while fillViews rebuilds the combo. removeAllItems, addItem and setSelectedIndex all
     * fire action events, and this flag keeps them from each starting a reload. The tab listener
     * then reloads once, after the refill.
     */
    private boolean fillingViews;
    /// The table on the page, and the rows behind it, for export and print.
    ///
    /// `exportHead` and `exportRows` are used when no table is shown.
    private DuoUi.Table shownTable;
    /**
     * Stays empty until the first table call. exportData only reads it while shownTable is still
     * null.
     */
    private String[] exportHead = new String[0];
    private final java.util.List<String[]> exportRows = new java.util.ArrayList<>();
    /// The KPIs as they stood, for print and mail.
    final String[] kpiText = new String[4];

    /**
     * Builds the whole page once: the tab bar, the controls row, four KPI cards, the chart card
     * and the table card. No data is loaded here; loading waits for activate or a control event.
     */
    public DuoReportsPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        more = new DuoReportsMore(app, this);
        setBackground(DuoTheme.PAGE);
        tabs.setOpaque(true);
        tabs.setBackground(DuoUi.GREY_SOFT);
        tabs.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        ButtonGroup g = new ButtonGroup();
        // WEB, DELIVERY and COUPONS get a toggle only when their feature or setting is on. A
        // hidden tab can never become the selected tab.
        boolean web = DuoFeatures.on("orders");
        boolean delivery = DuoSettings.flag(app, "delivery.on", false);
        boolean cards = DuoFeatures.on("coupons") || DuoFeatures.on("vouchers");
        for (Tab which : Tab.values()) {
            if (which == Tab.WEB && !web) continue;
            if (which == Tab.DELIVERY && !delivery) continue;
            if (which == Tab.COUPONS && !cards) continue;
            String name = tabName(which);
            // Painted by hand. A selected toggle gets a white rounded fill and dark text, an
            // unselected one muted text on the bar's grey. The text is centred: for a width of 100
            // and a text width of 40, it starts at x = 30.
            JToggleButton b = new JToggleButton(name, which == Tab.SALES) {
                @Override
                protected void paintComponent(Graphics gr) {
                    // Draws on a copy of the Graphics, so the antialias hint and colour stay off
                    // the shared context. The copy is disposed at the end.
                    Graphics2D g2 = (Graphics2D) gr.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    if (isSelected()) {
                        g2.setColor(Color.WHITE);
                        g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
                    }
                    g2.setFont(getFont());
                    g2.setColor(isSelected() ? DuoTheme.TEXT : DuoTheme.MUTED);
                    FontMetrics fm = g2.getFontMetrics();
                    g2.drawString(getText(), (getWidth() - fm.stringWidth(getText())) / 2,
                            (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
                    g2.dispose();
                }
            };
            b.setFont(DuoTheme.font(Font.BOLD, 14));
            b.setFocusable(false);
            b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Width is the label width plus 36 pixels of padding. A label 60 pixels wide gives a
            // 96 by 36 toggle.
            b.setPreferredSize(new Dimension(b.getFontMetrics(b.getFont()).stringWidth(name) + 36, 36));
            // Order matters here. The tab is set first, because fillViews and reload both read it.
            // fillViews resets the picker to the tab's first view, and reload then builds that
            // view.
            b.addActionListener(e -> {
                tab = which;
                fillViews();
                reload();
            });
            // The ButtonGroup keeps exactly one tab toggle selected at a time.
            g.add(b);
            tabs.add(b);
        }

        view.setFont(DuoTheme.font(Font.BOLD, 14));
        view.setFocusable(false);
        view.setPreferredSize(new Dimension(230, 42));
        view.setMaximumRowCount(12);
        // The first fill happens before the listener is attached, so building the page triggers no
        // load.
        fillViews();
        view.addActionListener(e -> { if (!fillingViews) reload(); });
        for (JTextField f : new JTextField[]{from, to}) {
            f.setPreferredSize(new Dimension(130, 42));
            f.setFont(DuoTheme.font(Font.PLAIN, 14));
            DuoUi.datePicker(f);
            // Pressing Enter in either date field reloads. The date picker fills the same text
            // that reload parses.
            f.addActionListener(e -> reload());
        }
        JButton refresh = DuoUi.secondary(DuoUi.t("ui.refresh"), "RefreshCw");
        refresh.addActionListener(e -> reload());
        // The export button is given exportData as its source, so it always exports whatever
        // report is showing when clicked.
        JButton export = DuoExport.button(this, this::exportData);
        JButton print = DuoUi.secondary(DuoUi.t("ui.rp.print"), "Printer");
        print.addActionListener(e -> print());
        JButton mail = DuoUi.secondary(DuoUi.t("ui.rp.mail"), "Mail");
        mail.addActionListener(e -> mail());
        JPanel controls = new JPanel(new DuoCatalog.WrapLayout(FlowLayout.LEFT, 8, 6));
        controls.setOpaque(false);
        JLabel tilde = new JLabel("~");
        tilde.setForeground(DuoTheme.MUTED);
        controls.add(view);
        controls.add(from);
        controls.add(tilde);
        controls.add(to);
        controls.add(refresh);
        controls.add(export);
        controls.add(print);
        controls.add(mail);
        DuoUi.Card bar = new DuoUi.Card(new BorderLayout(0, 8));
        bar.add(tabs, BorderLayout.NORTH);
        bar.add(controls, BorderLayout.CENTER);

        // One accent colour per KPI index, in the same order as the cards.
        Color[] colors = {DuoTheme.PRIMARY, DuoTheme.TEXT, DuoUi.GREEN, DuoUi.PURPLE};
        for (int i = 0; i < 4; i++) {
            // The cards start with a single-space caption until the first report calls kpi.
            kpis[i] = new DuoUi.Kpi(" ", null, null, null);
            kpis[i].setColor(colors[i]);
        }
        chart.setPreferredSize(new Dimension(400, 260));
        // Removes the chart's popup menu and disables wheel zoom.
        chart.setPopupMenu(null);
        chart.setMouseWheelEnabled(false);
        chartTitle.setFont(DuoTheme.font(Font.BOLD, 15));
        chartCard = new DuoUi.Card(new BorderLayout(0, 12));
        chartCard.add(chartTitle, BorderLayout.NORTH);
        chartCard.add(chart, BorderLayout.CENTER);
        tableTitle.setFont(DuoTheme.font(Font.BOLD, 15));
        tableTitle.setIcon(DuoIcons.get("ChartColumn", 18, DuoTheme.PRIMARY));
        tableTitle.setIconTextGap(8);
        tableHolder.setOpaque(false);
        JPanel tableCard = new JPanel(new BorderLayout(0, 12));
        tableCard.setOpaque(false);
        tableCard.add(tableTitle, BorderLayout.NORTH);
        tableCard.add(tableHolder, BorderLayout.CENTER);
        // Stacks the bar, the KPI row, the chart card and the table card with 18-pixel gaps. The
        // table card sits last, under the chart.
        add(DuoUi.page(DuoUi.stack(18, bar, DuoUi.row(18, kpis), chartCard, tableCard)), BorderLayout.CENTER);
    }

    // region DuoPage

    @Override
    public String getTitle() {
        return DuoUi.t("ui.reports.title");
    }

    @Override
    public String getSubtitle() {
        return DuoUi.t("ui.reports.subtitle");
    }

    @Override
    public String[] getHelp() {
        return new String[]{
                DuoUi.t("ui.help.reports.1"),
                DuoUi.t("ui.help.reports.2"),
                DuoUi.t("ui.help.reports.3"),
                DuoUi.t("ui.help.reports.4")};
    }

    // endregion

    // region JPanelView

    @Override
    public void activate() throws BasicException {
        // Every time the page is activated, the current tab and view are rebuilt from the
        // database.
        reload();
    }

    @Override
    public boolean deactivate() {
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    // endregion

    // region Data

    /// One report line with the context the group-bys need, built once per load.
    static final class Line {
        /**
         * The receipt date with its time dropped. Daily grouping keys on it.
         */
        LocalDate day;
        String ticket;
        String customer;
        String product;
        String productName;
        /**
         * True when the ticket's type is not zero. Refund lines still add to gross and profit, but
         * they are left out of order counts.
         */
        boolean refund;
        double units;
        double gross; // price with tax, for the top-line figures
        double profit; // sale price minus buying price, times units
        String category;
        String supplier;
        double rate; // the tax rate
        double net; // units times price, without tax

        /**
         * A line is treated as a discount when it is not a refund, has no product ID and has a
         * negative gross. For example, product "" with gross -5 counts; the same line on a refund
         * ticket does not.
         */
        boolean discount() {
            return !refund && product.isEmpty() && gross < 0;
        }
    }

    /// This period's lines, vouchers set aside.
    List<Line> lines(LocalDateTime start, LocalDateTime end) throws SQLException {
        // One Line per ticket line on a receipt dated from start (inclusive) to end (exclusive).
        // The left joins keep lines whose tax, product, category or supplier is missing.
        List<Line> out = new ArrayList<>();
        // The IS NULL test is needed because a NULL category would fail the <> comparison. Without
        // it, lines with no product or no category would be dropped along with the voucher
        // category.
        for (Object[] r : DuoDb.rows(app, 0,
                "SELECT r.DATENEW, t.ID, t.TICKETTYPE, t.CUSTOMER, l.PRODUCT, p.NAME,"
                        + " l.UNITS, l.PRICE, tx.RATE, p.PRICEBUY, c.NAME, s.NAME"
                        + " FROM ticketlines l JOIN tickets t ON t.ID = l.TICKET"
                        + " JOIN receipts r ON r.ID = t.ID"
                        + " LEFT JOIN taxes tx ON tx.ID = l.TAXID"
                        + " LEFT JOIN products p ON p.ID = l.PRODUCT"
                        + " LEFT JOIN categories c ON c.ID = p.CATEGORY"
                        + " LEFT JOIN suppliers s ON s.ID = p.SUPPLIER"
                        + " WHERE r.DATENEW >= ? AND r.DATENEW < ? AND (p.CATEGORY IS NULL OR p.CATEGORY <> ?)",
                start, end, "DUOVOUCHER")) {
            Line l = new Line();
            l.day = DuoDb.time(r[0]).toLocalDate();
            l.ticket = DuoDb.s(r[1]);
            l.refund = DuoDb.d(r[2]) != 0;
            l.customer = DuoDb.s(r[3]);
            l.product = DuoDb.s(r[4]);
            // A line without a product row gets the shared "other" label. products then groups all
            // of these lines into a single row.
            l.productName = r[5] == null ? DuoUi.t("ui.reports.other") : DuoDb.s(r[5]);
            l.units = DuoDb.d(r[6]);
            double price = DuoDb.d(r[7]);
            // Gross includes tax: 2 units at 10.00 with a rate of 0.2 gives 2 × 10 × 1.2 = 24.00.
            l.gross = l.units * price * (1 + DuoDb.d(r[8]));
            // Profit leaves tax out: 2 units sold at 10 and bought at 6 give 2 × (10 − 6) = 8.
            l.profit = l.units * (price - DuoDb.d(r[9]));
            l.rate = DuoDb.d(r[8]);
            l.net = l.units * price;
            l.category = r[10] == null ? DuoUi.t("ui.reports.other") : DuoDb.s(r[10]);
            l.supplier = r[11] == null ? DuoUi.t("ui.products.nosupplier") : DuoDb.s(r[11]);
            out.add(l);
        }
        return out;
    }

    // endregion

    // region Layout

    private void reload() {
        // If either date does not parse, an error is shown and the method returns. The page keeps
        // the previous report.
        LocalDate a;
        LocalDate b;
        try {
            a = LocalDate.parse(from.getText().trim(), DAY);
            b = LocalDate.parse(to.getText().trim(), DAY);
        } catch (Exception e) {
            DuoUi.error(this, DuoUi.t("ui.reports.baddate"));
            return;
        }
        // A range entered backwards is swapped for this load only. The fields keep their text, and
        // fileBase still uses it.
        if (b.isBefore(a)) {
            LocalDate x = a;
            a = b;
            b = x;
        }
        // Clamps the picker index into the view array. getSelectedIndex gives -1 when nothing is
        // selected, which maps to the first view.
        String v = views(tab)[Math.max(0, Math.min(views(tab).length - 1, view.getSelectedIndex()))];
        try {
            // Runs before every report builder, on each reload.
            DuoCustomerSince.catchUp(app);
            // Hidden before every build. Only builders that call showChart make it visible again,
            // so stock and the customer summary show no chart.
            chartCard.setVisible(false);
            switch (tab) {
                case SALES -> {
                    if ("day".equals(v)) sales(a, b); else more.sales(a, b, v);
                }
                case SELLING -> {
                    if ("product".equals(v)) products(a, b); else more.selling(a, b, v);
                }
                case PAYMENTS -> {
                    more.payments(a, b, v);
                }
                case STOCK -> {
                    if ("levels".equals(v)) stock(); else more.stock(a, b, v);
                }
                case CUSTOMERS -> {
                    if ("summary".equals(v)) customers(a, b); else more.customers(a, b, v);
                }
                case DELIVERY -> more.delivery(a, b, v);
                case CLOSING -> more.closing(a, b, v);
                case WEB -> {
                    if ("customers".equals(v)) web(a, b); else more.web(a, b, v);
                }
                case COUPONS -> more.coupons(a, b, v);
            }
        } catch (SQLException e) {
            log.warn("Report not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
        // The table holder's child was replaced, so layout has to be redone before repainting.
        revalidate();
        repaint();
    }

    /// Loads the views of the selected tab.
    private void fillViews() {
        // Raised before the combo is touched and lowered only after index 0 is selected. This
        // matches the check in the picker's listener.
        fillingViews = true;
        view.removeAllItems();
        // Labels come from a key built from the tab and view, so SALES with "week" reads
        // ui.rp.view.sales.week.
        for (String v : views(tab)) view.addItem(DuoUi.t("ui.rp.view." + tab.name().toLowerCase(Locale.ROOT) + "." + v));
        view.setSelectedIndex(0);
        fillingViews = false;
    }

    /// Fills a KPI card.
    void kpi(int i, String caption, String value) {
        // The caption is set by reaching into the card's component tree: the first child panel,
        // then its first child label. This depends on how DuoUi.Kpi lays itself out.
        kpis[i].set(value, null);
        ((JLabel) ((JPanel) kpis[i].getComponent(0)).getComponent(0)).setText(caption);
        // Stored as "caption: value" for the export, print and mail subtitle.
        kpiText[i] = caption + ": " + value;
    }

    /// Fills the table beneath the chart.
    void table(String title, String[] head, DuoUi.Kind[] kinds, int[] widths, List<Object[]> rows) {
        // kinds and widths are read by the same index as head, so each needs at least head.length
        // entries.
        DuoUi.Column[] columns = new DuoUi.Column[head.length];
        for (int i = 0; i < head.length; i++) columns[i] = new DuoUi.Column(head[i], kinds[i], widths[i], true);
        // Passes an empty export list. Once a table has been shown, exportData takes its rows from
        // shownTable.
        table(title, columns, rows, head, new java.util.ArrayList<>());
    }

    private void table(String title, DuoUi.Column[] columns, List<Object[]> rows,
                       String[] exportHead, List<String[]> export) {
        tableTitle.setText(title);
        // A new table is built on each call and replaces the old one in the holder. Sorting and
        // paging from the previous report are not carried over.
        DuoUi.Table table = new DuoUi.Table(" ", "ChartColumn", DuoUi.t("ui.reports.nodata"), columns);
        // A month of days fits on one page.
        table.setPageSize(31);
        List<Object> keys = new ArrayList<>();
        // Row keys are just row positions 0 to n−1.
        for (int i = 0; i < rows.size(); i++) keys.add(i);
        table.setRows(rows, keys);
        tableHolder.removeAll();
        tableHolder.add(table, BorderLayout.CENTER);
        // From this point exportData exports from this table rather than from exportHead and
        // exportRows.
        shownTable = table;
        this.exportHead = exportHead;
        exportRows.clear();
        exportRows.addAll(export);
    }

    // endregion

    // region Reports

    /// Daily sales and profit across the range.
    private void sales(LocalDate a, LocalDate b) throws SQLException {
        // The end is the start of the day after b, and the query's end is exclusive, so all of day
        // b is included.
        List<Line> lines = lines(a.atStartOfDay(), b.plusDays(1).atStartOfDay());
        Map<LocalDate, double[]> days = new TreeMap<>();
        Set<String> orders = new HashSet<>();
        // Zero days inside the range belong in the trend.
        double gross = 0;
        double profit = 0;
        // Seeds every day from a to b with zeros. A day with no sales still becomes a point on the
        // line chart.
        for (LocalDate d = a; !d.isAfter(b); d = d.plusDays(1)) days.put(d, new double[3]);
        Map<LocalDate, Set<String>> dayOrders = new HashMap<>();
        for (Line l : lines) {
            double[] v = days.computeIfAbsent(l.day, k -> new double[3]);
            v[0] += l.gross;
            v[1] += l.profit;
            gross += l.gross;
            profit += l.profit;
            // A ticket counts as an order once, whatever its number of lines, and only if it is
            // not a refund. dayOrders keeps the same count per day.
            if (!l.refund) {
                orders.add(l.ticket);
                dayOrders.computeIfAbsent(l.day, k -> new HashSet<>()).add(l.ticket);
            }
        }

        kpi(0, DuoUi.t("ui.reports.totalsales"), DuoUi.money(gross));
        kpi(1, DuoUi.t("ui.reports.totalorders"), String.valueOf(orders.size()));
        kpi(2, DuoUi.t("ui.reports.totalprofit"), DuoUi.money(profit));
        // Average is gross over distinct orders, so 300.00 across 4 tickets gives 75.00. With no
        // orders it is 0, which avoids dividing by zero.
        kpi(3, DuoUi.t("ui.reports.average"), DuoUi.money(orders.isEmpty() ? 0 : gross / orders.size()));

        DefaultCategoryDataset set = new DefaultCategoryDataset();
        List<Object[]> rows = new ArrayList<>();
        List<String[]> export = new ArrayList<>();
        DateTimeFormatter md = DateTimeFormatter.ofPattern("MM-dd");
        for (var e : days.entrySet()) {
            // One chart point per day, labelled MM-dd.
            set.addValue(e.getValue()[0], "s", md.format(e.getKey()));
            int n = dayOrders.getOrDefault(e.getKey(), new HashSet<>()).size();
            // The table skips days with no sales and no orders, while the chart keeps them.
            if (e.getValue()[0] == 0 && n <= 0) continue;
            // Newest day first.
            rows.add(0, new Object[]{e.getKey().format(DAY), (double) n,
                    e.getValue()[0], e.getValue()[1]});
            export.add(0, new String[]{e.getKey().format(DAY), String.valueOf(n),
                    DuoUi.money(e.getValue()[0]), DuoUi.money(e.getValue()[1])});
        }
        showChart(DuoUi.t("ui.reports.dailytrend"), line(set));
        String[] head = {DuoUi.t("ui.date"), DuoUi.t("ui.reports.orders"),
                DuoUi.t("ui.reports.sales2"), DuoUi.t("ui.reports.profit")};
        table(DuoUi.t("ui.reports.dailydetail"),
                new DuoUi.Column[]{
                        new DuoUi.Column(head[0], DuoUi.Kind.TEXT, 140, true),
                        new DuoUi.Column(head[1], DuoUi.Kind.NUMBER, 100, true),
                        new DuoUi.Column(head[2], DuoUi.Kind.MONEY_BLUE, 140, true),
                        new DuoUi.Column(head[3], DuoUi.Kind.MONEY, 140, true)},
                rows, head, export);
    }

    /// The best-selling products of the range.
    private void products(LocalDate a, LocalDate b) throws SQLException {
        // Groups by product name, not ID. Products with the same name merge, and all lines without
        // a product form the single "other" row.
        Map<String, double[]> byProduct = new LinkedHashMap<>();
        for (Line l : lines(a.atStartOfDay(), b.plusDays(1).atStartOfDay())) {
            double[] v = byProduct.computeIfAbsent(l.productName, k -> new double[3]);
            v[0] += l.units;
            v[1] += l.gross;
            v[2] += l.profit;
        }
        List<Map.Entry<String, double[]>> sorted = new ArrayList<>(byProduct.entrySet());
        // Sorted by gross, highest first. The table, the top-ten chart and the KPI totals all
        // follow this order.
        sorted.sort((x, y) -> Double.compare(y.getValue()[1], x.getValue()[1]));
        double units = 0;
        double gross = 0;
        double profit = 0;
        List<Object[]> rows = new ArrayList<>();
        List<String[]> export = new ArrayList<>();
        DefaultCategoryDataset set = new DefaultCategoryDataset();
        int i = 0;
        for (var e : sorted) {
            double[] v = e.getValue();
            units += v[0];
            gross += v[1];
            profit += v[2];
            rows.add(new Object[]{e.getKey(), v[0], v[1], v[2]});
            export.add(new String[]{e.getKey(), DuoUi.number(v[0]), DuoUi.money(v[1]), DuoUi.money(v[2])});
            // Only the first ten products after sorting are charted. A label longer than 12
            // characters is cut to 12 plus an ellipsis, so a 15-character name shows 12 characters
            // and "…".
            if (i++ < 10)
                set.addValue(v[1], "s", e.getKey().length() > 12 ? e.getKey().substring(0, 12) + "…" : e.getKey());
        }
        kpi(0, DuoUi.t("ui.reports.unitssold"), DuoUi.number(units));
        // Counts distinct product names sold in the range.
        kpi(1, DuoUi.t("ui.reports.productcount"), String.valueOf(sorted.size()));
        kpi(2, DuoUi.t("ui.reports.totalsales"), DuoUi.money(gross));
        kpi(3, DuoUi.t("ui.reports.totalprofit"), DuoUi.money(profit));
        showChart(DuoUi.t("ui.reports.top10"), bar(set));
        String[] head = {DuoUi.t("ui.product"), DuoUi.t("ui.reports.unitssold"),
                DuoUi.t("ui.reports.sales2"), DuoUi.t("ui.reports.profit")};
        table(DuoUi.t("ui.reports.productperf"),
                new DuoUi.Column[]{
                        new DuoUi.Column(head[0], DuoUi.Kind.TEXT, 220, true),
                        new DuoUi.Column(head[1], DuoUi.Kind.NUMBER, 100, true),
                        new DuoUi.Column(head[2], DuoUi.Kind.MONEY_BLUE, 140, true),
                        new DuoUi.Column(head[3], DuoUi.Kind.MONEY, 140, true)},
                rows, head, export);
    }

    /// Customer numbers, ranking and balances.
    private void customers(LocalDate a, LocalDate b) throws SQLException {
        // Reads every customer, not just the ones who bought in the range. The names feed the
        // table, the count KPI and the balance total.
        Map<String, String> names = new HashMap<>();
        Map<String, double[]> debt = new HashMap<>();
        for (Object[] r : DuoDb.rows(app, 0, "SELECT ID, NAME, CURDEBT FROM customers")) {
            names.put(DuoDb.s(r[0]), DuoDb.s(r[1]));
            debt.put(DuoDb.s(r[0]), new double[]{DuoDb.d(r[2])});
        }
        // A ticket with an online payment makes its customer a web buyer; any other ticket a store buyer.
        Set<String> webBuyers = new HashSet<>();
        Set<String> shopBuyers = new HashSet<>();
        // For each ticket with a customer in the range, the subquery counts that receipt's online
        // payments. Any count above zero marks the ticket as web.
        for (Object[] r : DuoDb.rows(app, 0,
                "SELECT t.CUSTOMER, (SELECT COUNT(*) FROM payments p WHERE p.RECEIPT = r.ID"
                        + " AND p.PAYMENT = 'online') FROM tickets t JOIN receipts r ON r.ID = t.ID"
                        + " WHERE t.CUSTOMER IS NOT NULL AND r.DATENEW >= ? AND r.DATENEW < ?",
                a.atStartOfDay(), b.plusDays(1).atStartOfDay())) {
            (DuoDb.d(r[1]) > 0 ? webBuyers : shopBuyers).add(DuoDb.s(r[0]));
        }
        Map<String, double[]> byCustomer = new LinkedHashMap<>();
        // Sales without a customer are grouped as walk-ins.
        Map<String, Set<String>> tickets = new HashMap<>();
        for (Line l : lines(a.atStartOfDay(), b.plusDays(1).atStartOfDay())) {
            // Walk-in sales keep the empty customer as their key. They form one row and are never
            // looked up by name or balance.
            String key = l.customer.isEmpty() ? "" : l.customer;
            double[] v = byCustomer.computeIfAbsent(key, k -> new double[2]);
            v[1] += l.gross;
            // Set.add returns true only the first time a ticket is seen. A ticket with 3 lines
            // therefore adds one order, and refund tickets add none.
            if (!l.refund && tickets.computeIfAbsent(key, k -> new HashSet<>()).add(l.ticket)) v[0]++;
        }
        double total = 0;
        double owed = 0;
        int orders = 0;
        List<Map.Entry<String, double[]>> sorted = new ArrayList<>(byCustomer.entrySet());
        sorted.sort((x, y) -> Double.compare(y.getValue()[1], x.getValue()[1]));
        List<Object[]> rows = new ArrayList<>();
        List<String[]> export = new ArrayList<>();
        for (var e : sorted) {
            // A customer ID with no row in customers is shown as "?".
            String name = e.getKey().isEmpty() ? DuoUi.t("ui.walkin") : names.getOrDefault(e.getKey(), "?");
            double d = e.getKey().isEmpty() ? 0 : debt.getOrDefault(e.getKey(), new double[1])[0];
            total += e.getValue()[1];
            orders += (int) e.getValue()[0];
            // Walk-ins always count as store buyers. A customer in neither set also falls to the
            // store badge through channel.
            DuoUi.Badge where = channel(webBuyers.contains(e.getKey()), e.getKey().isEmpty() || shopBuyers.contains(e.getKey()));
            rows.add(new Object[]{name, where, e.getValue()[0], e.getValue()[1], d});
            export.add(new String[]{name, where.text, DuoUi.number(e.getValue()[0]), DuoUi.money(e.getValue()[1]), DuoUi.money(d)});
        }
        // The balances are counted over all customers, not only those who bought in the range.
        for (double[] d : debt.values()) owed += d[0];
        // The count is all customers on file, while the orders and sales figures cover only the
        // range.
        kpi(0, DuoUi.t("ui.reports.customercount"), String.valueOf(names.size()));
        kpi(1, DuoUi.t("ui.reports.totalorders"), String.valueOf(orders));
        kpi(2, DuoUi.t("ui.reports.totalsales"), DuoUi.money(total));
        kpi(3, DuoUi.t("ui.reports.owed"), DuoUi.money(owed));
        chartCard.setVisible(false);
        String[] head = {DuoUi.t("ui.customer"), DuoUi.t("ui.reports.channel"),
                DuoUi.t("ui.reports.orders"), DuoUi.t("ui.reports.sales2"),
                DuoUi.t("ui.customers.balance")};
        table(DuoUi.t("ui.reports.customersummary"),
                new DuoUi.Column[]{
                        new DuoUi.Column(head[0], DuoUi.Kind.TEXT, 220, true),
                        new DuoUi.Column(head[1], DuoUi.Kind.BADGE, 120, true),
                        new DuoUi.Column(head[2], DuoUi.Kind.NUMBER, 100, true),
                        new DuoUi.Column(head[3], DuoUi.Kind.MONEY_BLUE, 140, true),
                        new DuoUi.Column(head[4], DuoUi.Kind.MONEY, 140, true)},
                rows, head, export);
    }

    /// Where a customer's sales were made.
    static DuoUi.Badge channel(boolean web, boolean store) {
        // Both flags give the "both" badge, web alone gives the web shop badge, and every other
        // case, including neither flag, gives the store badge.
        if (web && store) return new DuoUi.Badge(DuoUi.t("ui.reports.both"), DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
        return web ? new DuoUi.Badge(DuoUi.t("ui.webshop"), DuoUi.PURPLE, DuoUi.PURPLE_SOFT)
                : new DuoUi.Badge(DuoUi.t("ui.reports.store"), DuoTheme.TEXT, DuoUi.GREY_SOFT);
    }

    /// The online orders of the period.
    private void web(LocalDate a, LocalDate b) throws SQLException {
        LocalDateTime start = a.atStartOfDay();
        LocalDateTime end = b.plusDays(1).atStartOfDay();
        // Fetches the orders and filters them by time here, keeping those created from start up to
        // but not including end.
        List<WebOrders.Order> all = WebOrders.list(DuoDb.connection(app), null);
        Map<LocalDate, Double> days = new TreeMap<>();
        // Every day in the range starts at 0.0 so the trend line has no gaps.
        for (LocalDate d = a; !d.isAfter(b); d = d.plusDays(1)) days.put(d, 0.0);
        int orders = 0;
        double total = 0;
        for (WebOrders.Order o : all) {
            // Orders with no creation time, or created outside the range, are skipped.
            if (o.created == null || o.created.isBefore(start) || !o.created.isBefore(end)) continue;
            // A cancelled order sold nothing.
            if ("cancelled".equals(o.stage)) continue;
            orders++;
            total += o.total;
            days.merge(o.created.toLocalDate(), o.total, Double::sum);
        }
        List<WebCustomers.Customer> people = WebCustomers.of(all, start, end);
        kpi(0, DuoUi.t("ui.reports.webcustomers"), String.valueOf(people.size()));
        kpi(1, DuoUi.t("ui.reports.totalorders"), String.valueOf(orders));
        kpi(2, DuoUi.t("ui.reports.totalsales"), DuoUi.money(total));
        // The average covers non-cancelled orders only, and is 0 when there are none.
        kpi(3, DuoUi.t("ui.reports.average"), DuoUi.money(orders == 0 ? 0 : total / orders));
        DefaultCategoryDataset set = new DefaultCategoryDataset();
        DateTimeFormatter md = DateTimeFormatter.ofPattern("MM-dd");
        for (var e : days.entrySet()) set.addValue(e.getValue(), "s", md.format(e.getKey()));
        showChart(DuoUi.t("ui.reports.webtrend"), line(set));
        DateTimeFormatter when = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        List<Object[]> rows = new ArrayList<>();
        List<String[]> export = new ArrayList<>();
        for (WebCustomers.Customer c : people) {
            // A customer with no last-order time shows an empty cell.
            String last = c.last == null ? "" : when.format(c.last);
            // An empty name shows as "-" on screen; the export keeps the raw name.
            rows.add(new Object[]{c.name.isEmpty() ? "-" : c.name,
                    c.email, c.phone, c.city, (double) c.orders, c.total, last});
            export.add(new String[]{c.name, c.email, c.phone, c.city,
                    String.valueOf(c.orders), DuoUi.money(c.total), last});
        }
        String[] head = {DuoUi.t("ui.customer"), DuoUi.t("ui.email"), DuoUi.t("ui.phone"),
                DuoUi.t("ui.reports.city"), DuoUi.t("ui.reports.orders"),
                DuoUi.t("ui.reports.sales2"), DuoUi.t("ui.dash.web.last")};
        table(DuoUi.t("ui.reports.webcustomerlist"),
                new DuoUi.Column[]{
                        new DuoUi.Column(head[0], DuoUi.Kind.TEXT, 180, true),
                        new DuoUi.Column(head[1], DuoUi.Kind.MUTED, 200, true),
                        new DuoUi.Column(head[2], DuoUi.Kind.MUTED, 130, true),
                        new DuoUi.Column(head[3], DuoUi.Kind.MUTED, 120, true),
                        new DuoUi.Column(head[4], DuoUi.Kind.NUMBER, 80, true),
                        new DuoUi.Column(head[5], DuoUi.Kind.MONEY_BLUE, 130, true),
                        new DuoUi.Column(head[6], DuoUi.Kind.MUTED, 140, true)},
                rows, head, export);
    }

    /// Current stock with cost and sale value.
    ///
    /// The sale value is the listed price, tax included.
    private void stock() throws SQLException {
        Map<String, Double> rates = new HashMap<>();
        // Maps a tax category to its rate, using only rows without a parent. putIfAbsent keeps the
        // first row read for a category.
        for (Object[] r : DuoDb.rows(app, 0, "SELECT CATEGORY, RATE FROM taxes WHERE PARENTID IS NULL"))
            rates.putIfAbsent(DuoDb.s(r[0]), DuoDb.d(r[1]));
        double units = 0;
        double cost = 0;
        double value = 0;
        int count = 0;
        List<Object[]> rows = new ArrayList<>();
        List<String[]> export = new ArrayList<>();
        // Service and constant products are left out. Stock is the sum of all of a product's
        // stockcurrent rows, ordered by name.
        for (Object[] r : DuoDb.rows(app, 0,
                "SELECT p.NAME, p.REFERENCE, (SELECT SUM(s.UNITS) FROM stockcurrent s"
                        + " WHERE s.PRODUCT = p.ID), p.PRICEBUY, p.PRICESELL, p.TAXCAT"
                        + " FROM products p WHERE p.ISSERVICE = 0 AND p.ISCONSTANT = 0 ORDER BY p.NAME")) {
            double u = DuoDb.d(r[2]);
            double c = u * DuoDb.d(r[3]);
            // Sale value is units × sell price × (1 + rate). Five units at 10 with a rate of 0.1
            // give 55. An unknown tax category counts as a rate of 0.
            double v = u * DuoDb.d(r[4]) * (1 + rates.getOrDefault(DuoDb.s(r[5]), 0.0));
            units += u;
            cost += c;
            value += v;
            count++;
            rows.add(new Object[]{DuoDb.s(r[0]), DuoDb.s(r[1]), u, c, v});
            export.add(new String[]{DuoDb.s(r[0]), DuoDb.s(r[1]),
                    DuoUi.number(u), DuoUi.money(c), DuoUi.money(v)});
        }
        kpi(0, DuoUi.t("ui.reports.productcount"), String.valueOf(count));
        kpi(1, DuoUi.t("ui.reports.totalstock"), DuoUi.number(units));
        kpi(2, DuoUi.t("ui.reports.costvalue"), DuoUi.money(cost));
        kpi(3, DuoUi.t("ui.reports.salevalue"), DuoUi.money(value));
        chartCard.setVisible(false);
        String[] head = {DuoUi.t("ui.product"), DuoUi.t("ui.sku"), DuoUi.t("ui.stock"),
                DuoUi.t("ui.reports.costvalue"), DuoUi.t("ui.reports.salevalue")};
        table(DuoUi.t("ui.reports.stocklevels"),
                new DuoUi.Column[]{
                        new DuoUi.Column(head[0], DuoUi.Kind.TEXT, 220, true),
                        new DuoUi.Column(head[1], DuoUi.Kind.PILL, 120, false),
                        new DuoUi.Column(head[2], DuoUi.Kind.NUMBER, 90, true),
                        new DuoUi.Column(head[3], DuoUi.Kind.MONEY, 130, true),
                        new DuoUi.Column(head[4], DuoUi.Kind.MONEY_BLUE, 130, true)},
                rows, head, export);
    }

    // endregion

    // region Charts

    void showChart(String title, JFreeChart c) {
        // The only place that shows the chart card again after reload hides it.
        chartCard.setVisible(true);
        chartTitle.setText(title);
        chart.setChart(c);
    }

    static JFreeChart line(DefaultCategoryDataset set) {
        // No title, axis labels or legend; tooltips are on. Series "s" is the only series, at
        // index 0.
        JFreeChart c = ChartFactory.createLineChart(null, null, null, set,
                PlotOrientation.VERTICAL, false, true, false);
        style(c);
        LineAndShapeRenderer r = (LineAndShapeRenderer) c.getCategoryPlot().getRenderer();
        r.setSeriesPaint(0, DuoTheme.PRIMARY);
        r.setSeriesStroke(0, new BasicStroke(2.4f));
        r.setSeriesShapesVisible(0, true);
        return c;
    }

    /**
     * Flat bars without shadows, in the primary colour.
     */
    static JFreeChart bar(DefaultCategoryDataset set) {
        JFreeChart c = ChartFactory.createBarChart(null, null, null, set,
                PlotOrientation.VERTICAL, false, true, false);
        style(c);
        BarRenderer r = (BarRenderer) c.getCategoryPlot().getRenderer();
        r.setSeriesPaint(0, DuoTheme.PRIMARY);
        r.setShadowVisible(false);
        r.setBarPainter(new StandardBarPainter());
        // Caps a bar at 8% of the axis width, so a chart with few categories does not draw very
        // wide bars.
        r.setMaximumBarWidth(0.08);
        return c;
    }

    private static void style(JFreeChart c) {
        c.setBackgroundPaint(Color.WHITE);
        CategoryPlot plot = c.getCategoryPlot();
        plot.setBackgroundPaint(Color.WHITE);
        plot.setOutlineVisible(false);
        plot.setRangeGridlinePaint(new Color(0xE5E7EB));
        Font f = DuoTheme.font(Font.PLAIN, 11);
        plot.getDomainAxis().setTickLabelFont(f);
        // Category labels are turned 45 degrees so daily MM-dd labels and product names fit.
        plot.getDomainAxis().setCategoryLabelPositions(org.jfree.chart.axis.CategoryLabelPositions.UP_45);
        NumberAxis values = (NumberAxis) plot.getRangeAxis();
        values.setTickLabelFont(f);
        // The auto range spans at least 1, so a chart of all zeros still has a usable axis. The
        // POSITIVE range type keeps the auto range at zero or above.
        values.setAutoRangeMinimumSize(1);
        values.setRangeType(RangeType.POSITIVE);
    }

    // endregion

    // region Export and Print

    /// Base file name for exports of the current report.
    private String fileBase() {
        // Built from the tab, the view key and the raw date text. SALES with "week" gives
        // "duopos-sales-week-" followed by the from text, "_" and the to text. Math.max guards
        // against a -1 index.
        return "duopos-" + tab.name().toLowerCase(Locale.ROOT) + "-"
                + views(tab)[Math.max(0, view.getSelectedIndex())]
                + "-" + from.getText().trim() + "_" + to.getText().trim();
    }

    /// The report as an HTML page for printing.
    static String printText(DuoExport.Data d) {
        // Renders d.head as a grey header row and each row of d.text as a table row, with the
        // title and an optional subtitle above.
        StringBuilder b = new StringBuilder("<html><body style='font-family:sans-serif'><h2>")
                .append(esc(d.title)).append("</h2>");
        if (d.subtitle != null && !d.subtitle.isEmpty()) b.append("<p>").append(esc(d.subtitle)).append("</p>");
        b.append("<table border='1' cellspacing='0' cellpadding='4' width='100%'><tr>");
        for (String h : d.head) b.append("<th align='left' bgcolor='#E2E8F0'>").append(esc(h)).append("</th>");
        b.append("</tr>");
        for (String[] r : d.text) {
            b.append("<tr>");
            // Each row is padded or cut to the header's length. Missing or null cells print as
            // empty, and cells past the last header are dropped.
            for (int i = 0; i < d.head.length; i++)
                b.append("<td>").append(esc(i < r.length && r[i] != null ? r[i] : "")).append("</td>");
            b.append("</tr>");
        }
        return b.append("</table></body></html>").toString();
    }

    private static String esc(String s) {
        // The ampersand is replaced first, so the entities added for < and > are not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /// Prints the report table; the chart is not printed.
    private void print() {
        try {
            // Builds the page from the same data used by export. HONOR_DISPLAY_PROPERTIES makes
            // the 9-point component font apply to the HTML text. JTextComponent.print opens the
            // print dialog before printing.
            JEditorPane page = new JEditorPane("text/html", printText(exportData()));
            page.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
            page.setFont(DuoTheme.font(Font.PLAIN, 9));
            page.print();
        } catch (Exception e) {
            log.warn("Report not printed: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
    }

    /// Mails the report to an address.
    ///
    /// The report is written as a PDF to a folder in the user's home, then a mail is opened and the file is shown.
    private void mail() {
        // The data is captured when the dialog opens, so the mail carries the report as it stood
        // at that moment.
        DuoExport.Data d = exportData();
        // This local field shadows the range's to field within this method.
        JTextField to = new JTextField();
        to.setPreferredSize(new Dimension(320, 42));
        to.putClientProperty("JTextField.placeholderText", "name@example.com");
        JComboBox<String> way = DuoCardImage.mailWay(app);
        JLabel hint = new JLabel("<html><body style='width:330px'>" + DuoUi.t("ui.rp.mailhelp") + "</body></html>");
        hint.setForeground(DuoTheme.MUTED);
        hint.setFont(DuoTheme.font(Font.PLAIN, 13));
        JPanel body = DuoUi.stack(12,
                DuoUi.form(DuoUi.t("ui.rp.mailto"), to, DuoUi.t("ui.rp.mailvia"), way),
                hint);
        DuoUi.Dialog box = new DuoUi.Dialog(this, DuoUi.t("ui.rp.mail"), body, 440);
        box.addCancel(DuoUi.t("ui.cancel"));
        box.addMain(DuoUi.t("ui.rp.mailopen"), () -> {
            String address = to.getText().trim();
            // An empty address is allowed and opens the mail without a recipient. A non-empty
            // address that fails the check gets an error and a false return.
            if (!address.isEmpty() && !DuoCardImage.isEmail(address)) {
                DuoUi.error(box, DuoUi.t("ui.rp.mailbad"));
                return false;
            }
            try {
                // Reports go into a DuoPOS-reports folder in the user's home. createDirectories
                // does nothing if the folder already exists.
                File folder = new File(System.getProperty("user.home"), "DuoPOS-reports");
                Files.createDirectories(folder.toPath());
                File file = new File(folder, d.fileBase + ".pdf");
                DuoExport.writePdf(file, d.title, d.subtitle, d.head, d.text);
                // Clamps the way index at 0 in case nothing is selected. The mail body holds the
                // title, the subtitle and the PDF's file name.
                DuoCardImage.openMail(app, DuoCardImage.MAIL_WAYS[Math.max(0, way.getSelectedIndex())],
                        address, d.title,
                        d.title + "\n" + (d.subtitle == null ? "" : d.subtitle) + "\n\n" + file.getName(),
                        null);
                // Shows the written PDF in Explorer so it can be attached to the mail.
                new ProcessBuilder("explorer.exe", "/select," + file.getPath()).start();
                return true;
            } catch (Exception e) {
                log.warn("Report not sent: {}", e.getMessage());
                DuoUi.error(box, e.getMessage());
                return false;
            }
        });
        box.open();
    }

    /// The report data for export, print and mail.
    private DuoExport.Data exportData() {
        // The subtitle is the raw range text followed by each KPI's "caption: value", joined with
        // " | ". Slots that have never been set are skipped.
        StringBuilder sub = new StringBuilder(from.getText().trim() + " ~ " + to.getText().trim());
        for (String k : kpiText)
            if (k != null) sub.append("  |  ").append(k);
        // shownTable is null only until the first table call. Until then, the stored head and rows
        // are used, and the text list is passed as a copy.
        if (shownTable == null)
            return new DuoExport.Data(fileBase(), tableTitle.getText(), sub.toString(),
                    exportHead, exportRows, new java.util.ArrayList<>(exportRows));
        // The table builds its own export, titled with the page title, then " - ", then the report
        // title.
        return shownTable.exportData(fileBase(), getTitle() + " - " + tableTitle.getText(), sub.toString());
    }

    // endregion
}
