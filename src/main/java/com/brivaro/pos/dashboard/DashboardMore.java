/*
 * Builds a point-of-sale dashboard from four Swing blocks and refreshes them from the database for
 * a chosen period [from, till). The four blocks are top cards with notice chips; sales, orders and
 * payments; products, customers, deliveries and settlement; and a set of tables. The constructor
 * lays out the cards, chart panels and tables once. load() then rereads everything, passing query
 * rows through the pure Lines and Board aggregators into cards, JFreeChart datasets and table
 * rows. rows() and number() catch a failed query, record its message in skipped and return empty
 * or zero, so one bad query does not stop the refresh. stock() feeds the stock counts before
 * load(), and the update lookup runs on a background thread whose result shows on a later refresh.
 */
package com.brivaro.pos.dashboard;

import com.brivaro.pos.catalog.DuoCatalog;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DuoFeatures;
import com.brivaro.pos.online.Delivery;
import com.brivaro.pos.online.OrderFlow;
import com.brivaro.pos.online.Parcel;
import com.brivaro.pos.online.WebOrders;
import com.brivaro.pos.ui.DuoCustomerSince;
import com.brivaro.pos.ui.DuoDb;
import com.brivaro.pos.ui.DuoIcons;
import com.brivaro.pos.ui.DuoLoyalty;
import com.brivaro.pos.ui.DuoPayWays;
import com.brivaro.pos.ui.DuoSettings;
import com.brivaro.pos.ui.DuoTheme;
import com.brivaro.pos.ui.DuoUi;
import com.brivaro.pos.update.UpdateChecker;
import com.brivaro.pos.update.UpdateInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lombok.extern.slf4j.Slf4j;

import org.jfree.chart.ChartPanel;
import org.jfree.data.category.DefaultCategoryDataset;

/** Dashboard panels: top figures and notices, sales, orders, payments, products, customers, deliveries, settlement and lists. */
@Slf4j
final class DashboardMore {

    /**
     * Gold accent used by the new-customer top card and by the new-customer and points list
     * titles; GOLD_SOFT is the pale fill paired with it on the top card.
     */
    private static final Color GOLD = new Color(0xCA8A04);

    private static final Color GOLD_SOFT = new Color(0xFEF9C3);

    private static final Color[] PIE = {DuoTheme.PRIMARY, DuoUi.GREEN, DuoUi.PURPLE, DuoUi.ORANGE, GOLD,
            DuoTheme.DANGER, new Color(0x0891B2), new Color(0x64748B), new Color(0xDB2777), new Color(0x65A30D)};

    /** How long a result of the update check is kept before looking again. */
    private static final long UPDATE_EVERY_MILLIS = 30L * 60L * 1000L;

    /** Most rows a list shows. */
    private static final int LIST_ROWS = 60;

    /**
     * Passed to every database helper, the settings flag lookup and the customer and voucher
     * helpers, so all reads of one refresh go through the same application view.
     */
    private final AppView app;

    /**
     * The four blocks are built once in the constructor and kept for the object's life; load()
     * only changes the figures, charts and rows inside them. They are package-visible so other
     * code in the package can place them.
     */
    final JComponent top;      // top figures and notices
    final JComponent status;   // sales, orders and payments
    final JComponent more;     // products, customers, deliveries and settlement
    final JComponent lists;    // list block

    /** Error messages of the queries this refresh skipped. */
    final List<String> skipped = new ArrayList<>();

    /** The newer version found by the update check, or null. */
    private static volatile String newerVersion;
    /**
     * Start time in milliseconds of the last update lookup. It is static and volatile like
     * newerVersion, so all dashboard instances share one interval. Its initial value of 0 makes
     * the first refresh start a lookup.
     */
    private static volatile long updateChecked;

    // ---- top notices ---------------------------------------------------

    final DuoUi.Kpi topSales = new DuoUi.Kpi(DuoUi.t("ui.dm.top.sales"), "TrendingUp", DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
    final DuoUi.Kpi topOrders = new DuoUi.Kpi(DuoUi.t("ui.dm.top.orders"), "ShoppingBag", DuoUi.GREEN, DuoUi.GREEN_SOFT);
    final DuoUi.Kpi topProgress = new DuoUi.Kpi(DuoUi.t("ui.dm.top.progress"), "Clock", DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
    final DuoUi.Kpi topOnWay = new DuoUi.Kpi(DuoUi.t("ui.dm.top.onway"), "Truck", DuoUi.PURPLE, DuoUi.PURPLE_SOFT);
    final DuoUi.Kpi topNew = new DuoUi.Kpi(DuoUi.t("ui.dm.top.newcustomers"), "UserPlus", GOLD, GOLD_SOFT);
    final DuoUi.Kpi topLow = new DuoUi.Kpi(DuoUi.t("ui.dm.top.low"), "TriangleAlert", DuoTheme.DANGER, DuoUi.RED_SOFT);
    /**
     * Chip area of the notices section; notices() empties and refills it on every load, and its
     * layout is given left alignment so chips line up from the left.
     */
    private final JPanel notices = new JPanel(new DuoCatalog.WrapLayout(FlowLayout.LEFT, 8, 6));

    // ---- sales ---------------------------------------------------------

    final DuoUi.Kpi salesToday = plain("ui.dm.sales.today");
    final DuoUi.Kpi salesWeek = plain("ui.dm.sales.week");
    final DuoUi.Kpi salesMonth = plain("ui.dm.sales.month");
    final DuoUi.Kpi salesChange = plain("ui.dm.sales.change");
    /**
     * Each chart panel is placed in the layout once; every load() sets a fresh chart on the same
     * panel object instead of replacing the component.
     */
    private final ChartPanel weekChart = DashCharts.panel();
    private final ChartPanel hourChart = DashCharts.panel();
    private final ChartPanel orderChart = DashCharts.panel();
    private final ChartPanel orderPie = DashCharts.panel();
    private final ChartPanel payChart = DashCharts.panel();
    private final ChartPanel categoryPie = DashCharts.panel();
    private final ChartPanel customerChart = DashCharts.panel();
    private final ChartPanel pointChart = DashCharts.panel();
    private final ChartPanel stageChart = DashCharts.panel();
    private final ChartPanel travelChart = DashCharts.panel();
    private final ChartPanel settleChart = DashCharts.panel();
    /**
     * Sparklines that the constructor puts inside the three sales cards: today's hours, the days
     * of this week and the days of this month, set again on each load.
     */
    private final DashCharts.Spark sparkToday = new DashCharts.Spark(DashCharts.MINT);
    private final DashCharts.Spark sparkWeek = new DashCharts.Spark(DashCharts.VIOLET);
    private final DashCharts.Spark sparkMonth = new DashCharts.Spark(DashCharts.SKY);
    /**
     * Ranked payment-method list with share bars, cleared and rebuilt by payments() on each
     * refresh.
     */
    private final DashCharts.BarList payList = new DashCharts.BarList(DuoUi.t("ui.dm.nosales"), 5);
    /**
     * Title labels whose text carries the period label or a total, so their text is set on each
     * load rather than fixed at construction.
     */
    private final JLabel weekTitle = new JLabel();
    private final JLabel customerChartTitle = new JLabel();
    private final JLabel pointChartTitle = new JLabel();

    // ---- orders --------------------------------------------------------

    final DuoUi.Kpi ordProgress = plain("ui.dm.ord.progress");
    final DuoUi.Kpi ordDone = plain("ui.dm.ord.done");
    final DuoUi.Kpi ordCancelled = plain("ui.dm.ord.cancelled");
    final DuoUi.Kpi ordOnline = plain("ui.dm.ord.online");
    final DuoUi.Kpi ordDelivery = plain("ui.dm.ord.delivery");
    final DuoUi.Kpi ordParcel = plain("ui.dm.ord.parcel");

    // ---- payment methods -----------------------------------------------

    final DuoUi.Kpi payCash = plain("ui.pay.cash");
    final DuoUi.Kpi payCard = plain("ui.pay.card");
    final DuoUi.Kpi payQr = plain("ui.dm.pay.qr");
    final DuoUi.Kpi payBank = plain("ui.pay.bank");

    // ---- products ------------------------------------------------------

    final DuoUi.Kpi prodLow = plain("ui.dm.prod.low");
    final DuoUi.Kpi prodOut = plain("ui.dm.prod.out");
    final DuoUi.Kpi prodSold = plain("ui.dm.prod.sold");
    final DuoUi.Kpi prodUnits = plain("ui.dm.prod.units");
    private final DashCharts.BarList bestAmount = new DashCharts.BarList(DuoUi.t("ui.dm.nosales"), 5);
    private final DashCharts.BarList bestUnits = new DashCharts.BarList(DuoUi.t("ui.dm.nosales"), 5);

    // ---- customers -----------------------------------------------------

    final DuoUi.Kpi custNew = plain("ui.dm.cust.new");
    final DuoUi.Kpi custRegular = plain("ui.dm.cust.regular");
    final DuoUi.Kpi custMembers = plain("ui.dm.cust.members");
    final DuoUi.Kpi custPoints = plain("ui.dm.cust.points");
    final DuoUi.Kpi custCoupons = plain("ui.dm.cust.coupons");

    // ---- deliveries and parcels --------------------------------------------

    final DuoUi.Kpi dlvWaiting = plain("ui.dm.dlv.waiting");
    final DuoUi.Kpi dlvOnWay = plain("ui.dm.dlv.onway");
    final DuoUi.Kpi dlvDone = plain("ui.dm.dlv.done");
    final DuoUi.Kpi parcelWaiting = plain("ui.dm.dlv.parcelwaiting");
    final DuoUi.Kpi parcelSent = plain("ui.dm.dlv.parcelsent");
    /**
     * Delivery and parcel table; its seven columns match, in order, the seven values
     * deliveryList() puts into each row, so a change to one must follow in the other.
     */
    private final DuoUi.Table deliveries = new DuoUi.Table(" ", "Truck", DuoUi.t("ui.dm.dlv.none"),
            new DuoUi.Column(DuoUi.t("ui.time"), DuoUi.Kind.MUTED, 100, false),
            new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.TWO_LINES, 200, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.kind"), DuoUi.Kind.BADGE, 110, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.travel"), DuoUi.Kind.MUTED, 90, false),
            new DuoUi.Column("km", DuoUi.Kind.NUMBER, 60, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.fee"), DuoUi.Kind.TEXT, 90, false),
            new DuoUi.Column(DuoUi.t("ui.status"), DuoUi.Kind.BADGE, 90, false));
    /** The whole deliveries-and-parcels block - hidden when delivery is off. */
    private JComponent deliverySection;

    // ---- settlement ----------------------------------------------------

    final DuoUi.Kpi setProfit = plain("ui.dm.set.profit");
    final DuoUi.Kpi setRefunds = plain("ui.dm.set.refunds");
    final DuoUi.Kpi setDiscount = plain("ui.dm.set.discount");
    final DuoUi.Kpi setCoupons = plain("ui.dm.set.coupons");
    final DuoUi.Kpi setTax = plain("ui.dm.set.withtax");

    // ---- lists ---------------------------------------------------------

    private final DuoUi.Table salesList = new DuoUi.Table(" ", "ShoppingBag", DuoUi.t("ui.dash.noorders"), orderColumns());
    /**
     * Five columns, matched value for value by the row arrays built in the vouchers part of
     * lists().
     */
    private final DuoUi.Table voucherList = new DuoUi.Table(" ", "Ticket", DuoUi.t("ui.dm.none"),
            new DuoUi.Column(DuoUi.t("ui.dm.col.number"), DuoUi.Kind.TEXT, 130, false),
            new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.MUTED, 130, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.left"), DuoUi.Kind.TEXT, 100, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.issued"), DuoUi.Kind.MUTED, 90, false),
            new DuoUi.Column(DuoUi.t("ui.status"), DuoUi.Kind.BADGE, 90, false));
    private final DuoUi.Table creditList = new DuoUi.Table(" ", "BookOpen", DuoUi.t("ui.dm.none"),
            new DuoUi.Column(DuoUi.t("ui.time"), DuoUi.Kind.MUTED, 100, false),
            new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.TEXT, 150, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.kind"), DuoUi.Kind.BADGE, 100, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.amount"), DuoUi.Kind.TEXT, 110, false));
    private final DuoUi.Table refundList = new DuoUi.Table(" ", "RotateCcw", DuoUi.t("ui.dm.none"),
            new DuoUi.Column(DuoUi.t("ui.time"), DuoUi.Kind.MUTED, 100, false),
            new DuoUi.Column(DuoUi.t("ui.dash.orderno"), DuoUi.Kind.TEXT, 80, false),
            new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.MUTED, 130, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.amount"), DuoUi.Kind.TEXT, 100, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.reason"), DuoUi.Kind.MUTED, 130, false));
    private final DuoUi.Table pointList = new DuoUi.Table(" ", "Coins", DuoUi.t("ui.dm.none"),
            new DuoUi.Column(DuoUi.t("ui.time"), DuoUi.Kind.MUTED, 100, false),
            new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.TEXT, 150, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.points"), DuoUi.Kind.BADGE, 90, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.note"), DuoUi.Kind.MUTED, 150, false));
    private final DuoUi.Table newCustomerList = new DuoUi.Table(" ", "UserPlus", DuoUi.t("ui.dm.cust.none"),
            new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.TWO_LINES, 220, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.added"), DuoUi.Kind.MUTED, 110, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.bought"), DuoUi.Kind.TEXT, 110, false));
    private final DuoUi.Table staffList = new DuoUi.Table(" ", "Users", DuoUi.t("ui.dm.none"),
            new DuoUi.Column(DuoUi.t("ui.dm.col.staff"), DuoUi.Kind.TEXT, 140, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.in"), DuoUi.Kind.MUTED, 100, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.out"), DuoUi.Kind.MUTED, 100, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.orders"), DuoUi.Kind.NUMBER, 60, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.amount"), DuoUi.Kind.TEXT, 110, false));
    private final DuoUi.Table feedbackList = new DuoUi.Table(" ", "MessageSquare", DuoUi.t("ui.dm.none"),
            new DuoUi.Column(DuoUi.t("ui.date"), DuoUi.Kind.MUTED, 90, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.title"), DuoUi.Kind.TEXT, 200, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.step"), DuoUi.Kind.BADGE, 90, false),
            new DuoUi.Column(DuoUi.t("ui.dm.col.result"), DuoUi.Kind.BADGE, 90, false));
    private final JLabel salesListTitle = new JLabel();
    private final JLabel voucherTitle = new JLabel();
    private final JLabel creditTitle = new JLabel();
    private final JLabel refundTitle = new JLabel();
    private final JLabel pointTitle = new JLabel();
    private final JLabel newCustomerTitle = new JLabel();
    private final JLabel staffTitle = new JLabel();
    private final JLabel feedbackTitle = new JLabel();

    // ---- private scratch -----------------------------------------------

    private int lowCount;
    /**
     * Stock counts handed in through stock() and kept between refreshes. load() and notices() read
     * them, so a load without a new stock() call shows the last values given, or zero before any.
     */
    private int soldOut;

    /**
     * Lays out the four blocks from the fields above; no query runs here, the figures come with
     * the first load().
     */
    DashboardMore(AppView app) {
        this.app = app;

        notices.setOpaque(false);

        // Six rows a page in each table.
        for (DuoUi.Table t : new DuoUi.Table[]{deliveries, salesList, voucherList, creditList, refundList,
                pointList, newCustomerList, staffList, feedbackList}) {
            // Every table gets page size 6, while the code that fills the lists hands over up to
            // LIST_ROWS rows each.
            t.setPageSize(6);
        }

        // The sparklines go into the sales cards themselves at BorderLayout.EAST, so each sits
        // beside the figure it belongs to.
        salesToday.add(sparkToday, BorderLayout.EAST);
        salesWeek.add(sparkWeek, BorderLayout.EAST);
        salesMonth.add(sparkMonth, BorderLayout.EAST);

        // Top block: six cards in a three-column grid, which makes two rows, above the notices
        // section that holds the chips.
        top = DuoUi.stack(18, grid(3, topSales, topOrders, topProgress, topOnWay, topNew, topLow),
                DuoUi.section(DuoUi.t("ui.dm.notices"), "Bell", DuoTheme.PRIMARY, notices));

        // Three bands stacked with 18 px gaps; each band is a heading, a row or grid of cards, and
        // a row of two charts or lists.
        status = DuoUi.stack(18,
                heading("ui.dm.head.sales", "TrendingUp"),
                DuoUi.row(18, salesToday, salesWeek, salesMonth, salesChange),
                DuoUi.row(18, titled(weekTitle, null, null, weekChart),
                        DuoUi.section(DuoUi.t("ui.dm.hourchart"), null, null, hourChart)),

                heading("ui.dm.head.orders", "ShoppingBag"),
                grid(6, ordProgress, ordDone, ordCancelled, ordOnline, ordDelivery, ordParcel),
                DuoUi.row(18, DuoUi.section(DuoUi.t("ui.dm.orderchart"), null, null, orderChart),
                        DuoUi.section(DuoUi.t("ui.dm.orderpie"), null, null, orderPie)),

                heading("ui.dm.head.pay", "CreditCard"),
                DuoUi.row(18, payCash, payCard, payQr, payBank),
                DuoUi.row(18, DuoUi.section(DuoUi.t("ui.dm.paylist"), null, null, top(payList)),
                        DuoUi.section(DuoUi.t("ui.dm.paychart"), null, null, payChart)));

        // Built before more because more embeds it; the field keeps a reference so load() can hide
        // the whole band when delivery is switched off.
        deliverySection = DuoUi.stack(18, heading("ui.dm.head.delivery", "Truck"),
                DuoUi.row(18, dlvWaiting, dlvOnWay, dlvDone, parcelWaiting, parcelSent),
                DuoUi.row(18, DuoUi.section(DuoUi.t("ui.dm.dlv.stagechart"), null, null, stageChart),
                        DuoUi.section(DuoUi.t("ui.dm.dlv.travelchart"), null, null, travelChart)),
                DuoUi.section(DuoUi.t("ui.dm.dlv.list"), "Truck", DuoUi.PURPLE, deliveries));

        more = DuoUi.stack(18,
                heading("ui.dm.head.products", "Package"),
                DuoUi.row(18, prodLow, prodOut, prodSold, prodUnits),
                DuoUi.row(18, DuoUi.section(DuoUi.t("ui.dm.prod.bestamount"), null, null, top(bestAmount)),
                        DuoUi.section(DuoUi.t("ui.dm.prod.bestunits"), null, null, top(bestUnits)),
                        DuoUi.section(DuoUi.t("ui.dm.prod.bycategory"), null, null, categoryPie)),

                heading("ui.dm.head.customers", "Users"),
                DuoUi.row(18, custNew, custRegular, custMembers, custPoints, custCoupons),
                DuoUi.row(18, titled(customerChartTitle, null, null, customerChart),
                        titled(pointChartTitle, null, null, pointChart)),

                deliverySection,

                heading("ui.dm.head.settle", "CalendarClock"),
                DuoUi.row(18, setProfit, setRefunds, setDiscount, setCoupons, setTax),
                DuoUi.section(DuoUi.t("ui.dm.set.chart"), null, null, settleChart));

        // Eight titled tables in four rows of two; the title labels are handed to titled() so
        // lists() can later rewrite their text with counts and totals.
        lists = DuoUi.stack(18,
                heading("ui.dm.head.lists", "ChartColumn"),
                DuoUi.row(18, titled(salesListTitle, "ShoppingBag", DuoTheme.PRIMARY, salesList),
                        titled(newCustomerTitle, "UserPlus", GOLD, newCustomerList)),
                DuoUi.row(18, titled(voucherTitle, "Ticket", DuoUi.PURPLE, voucherList),
                        titled(creditTitle, "BookOpen", DuoUi.ORANGE, creditList)),
                DuoUi.row(18, titled(refundTitle, "RotateCcw", DuoTheme.DANGER, refundList),
                        titled(pointTitle, "Coins", GOLD, pointList)),
                DuoUi.row(18, titled(staffTitle, "Users", DuoUi.GREEN, staffList),
                        titled(feedbackTitle, "MessageSquare", DuoTheme.PRIMARY, feedbackList)));
    }

    // =====================================================================
    //  helpers
    // =====================================================================

    private static DuoUi.Kpi plain(String key) {
        // A card with only a title: no icon and no accent colours.
        return new DuoUi.Kpi(DuoUi.t(key), null, null, null);
    }

    /**
     * A row count of 0 lets GridLayout add as many rows as the children need: six children in
     * three columns give two rows, in six columns one row.
     */
    private static JPanel grid(int cols, JComponent... children) {
        JPanel grid = new JPanel(new GridLayout(0, cols, 18, 18));
        grid.setOpaque(false);
        for (JComponent child : children) {
            grid.add(child);
        }
        return grid;
    }

    /** A small icon heading for one of the grouped bands. */
    private static JLabel heading(String key, String icon) {
        // Bold 17 pt text with a 20 px icon in the primary colour; the 8 px top border adds space
        // above each band heading.
        JLabel label = new JLabel(DuoUi.t(key), DuoIcons.get(icon, 20, DuoTheme.PRIMARY), JLabel.LEFT);
        label.setFont(DuoTheme.font(Font.BOLD, 17f));
        label.setForeground(DuoTheme.TEXT);
        label.setIconTextGap(8);
        label.setBorder(BorderFactory.createEmptyBorder(8, 2, 0, 0));
        return label;
    }

    /** Keeps a list at the top of its section instead of stretching it. */
    private static JComponent top(JComponent list) {
        // In the NORTH slot the list keeps its preferred height, while the holder takes whatever
        // height the section gives it.
        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.add(list, BorderLayout.NORTH);
        return holder;
    }

    /** A card with a title label over the body; the label's text can be changed later. */
    private static JComponent titled(JLabel title, String icon, Color accent, JComponent body) {
        // A 12 px vertical gap separates title and body; with a null icon the accent is not used
        // and the title shows text only.
        DuoUi.Card card = new DuoUi.Card(new BorderLayout(0, 12));
        title.setFont(DuoTheme.font(Font.BOLD, 15f));
        title.setForeground(DuoTheme.TEXT);
        if (icon != null) {
            title.setIcon(DuoIcons.get(icon, 18, accent));
            title.setIconTextGap(8);
        }
        card.add(title, BorderLayout.NORTH);
        card.add(body, BorderLayout.CENTER);
        return card;
    }

    /** The columns of the orders table. */
    static DuoUi.Column[] orderColumns() {
        // The six columns are in the order orders() builds its rows in; the method is
        // package-visible, so the same columns can be used outside this class.
        return new DuoUi.Column[] {new DuoUi.Column(DuoUi.t("ui.dash.orderno"), DuoUi.Kind.TEXT, 90, false),
                new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.MUTED, 130, false),
                new DuoUi.Column(DuoUi.t("ui.dm.col.kind"), DuoUi.Kind.BADGE, 80, false),
                new DuoUi.Column(DuoUi.t("ui.total"), DuoUi.Kind.TEXT, 100, false),
                new DuoUi.Column(DuoUi.t("ui.status"), DuoUi.Kind.BADGE, 80, false),
                new DuoUi.Column(DuoUi.t("ui.time"), DuoUi.Kind.MUTED, 90, false)};
    }

    /** A notice pill: tinted, fully rounded fill behind the text. */
    private static JLabel chip(String text, Color ink, Color soft) {
        // The pill is painted before the text: arc width and height both equal the label height,
        // which rounds the ends into half circles, e.g. a 30 px tall label gets 15 px radius ends.
        JLabel label = new JLabel(text) {
            @Override
            protected void paintComponent(Graphics g) {
                // Drawing on a copy of the graphics context keeps the anti-aliasing hint and fill
                // colour out of the text painting that super does afterwards.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(soft);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
                g2.dispose();
                // Text is painted after the fill so it lies on top; a JLabel is not opaque by
                // default, so super paints no background over the pill.
                super.paintComponent(g);
            }
        };
        label.setFont(DuoTheme.font(Font.BOLD, 13f));
        label.setForeground(ink);
        // Padding of 6 px above and below and 14 px at each side leaves room between the text and
        // the rounded edge.
        label.setBorder(BorderFactory.createEmptyBorder(6, 14, 6, 14));
        return label;
    }

    // =====================================================================
    //  numbers
    // =====================================================================

    /** The change from before to now in percent, or null when before is about zero. */
    static Double change(double now, double before) {
        // A baseline under half a cent in absolute value counts as none. Example: change(120, 100)
        // gives (120 - 100) / 100 * 100 = 20.0. change(80, -100) divides by the absolute value 100
        // and gives 180.0. change(50, 0.001) gives null.
        if (Math.abs(before) < 0.005) {
            return null; // nothing to trend against - not an infinite rise
        }
        return (now - before) / Math.abs(before) * 100.0;
    }

    /** Renders a change: sign and percent, or a dash when there was no baseline. */
    static String changeText(Double percent) {
        if (percent == null) {
            return "-";
        }
        // Locale.ROOT keeps a dot as decimal mark whatever the default locale. 20.0 renders as
        // "+20.0%", -3.25 as "-3.3%", and 0.0 as "0.0%" with no sign, because only positive values
        // get the plus.
        return (percent > 0 ? "+" : "") + String.format(Locale.ROOT, "%.1f", percent) + "%";
    }

    /** What kind of order a ticket is: parcel, delivery, online or store. */
    static String kind(boolean online, String deliveryApp) {
        // A delivery app wins over the online flag: with one set the result is parcel or delivery,
        // decided by Parcel.isParcel. Only without an app does online give "online", otherwise
        // "store". These four strings are the cases kindBadge() switches on.
        return deliveryApp != null ? (Parcel.isParcel(deliveryApp) ? "parcel" : "delivery")
                : online ? "online" : "store";
    }

    // ---- pure, shared with the tests -----------------------------------

    /** Sales of a period, summed from ticket lines; gift voucher lines are left out. */
    static final class Lines {

        /**
         * gross holds tax-inclusive sale lines. discount and refunds are kept as positive amounts,
         * so real() subtracts them.
         */
        double gross;

        double discount;

        double refunds;

        /**
         * Tax of every counted line, refund and discount lines included, so a negative line lowers
         * it.
         */
        double tax;

        /**
         * For product lines, units times price less cost; for lines without a product, the net
         * amount.
         */
        double profit;

        /** Units and takings per product. */
        final Map<String, double[]> products = new LinkedHashMap<>();

        /** Units and takings per category. */
        final Map<String, double[]> categories = new LinkedHashMap<>();

        /** One sale line; only sales (type 0) and refunds (type 1) count. */
        void add(double units, double price, double rate, int ticketType, String product, String name, double cost,
                String category, boolean voucher) {
            // Voucher lines and any ticket type other than 0 and 1 return before anything is
            // summed, so they change no total and no map.
            if (voucher || (ticketType != 0 && ticketType != 1)) {
                return;
            }
            // Example: 2 units at 10 with rate 0.1 and cost 6 give net 20, with-tax 22, tax 2,
            // gross 22 and profit 2 * (10 - 6) = 8. The product and its category each gain [2,
            // 22].
            double net = units * price;
            double with = net * (1 + rate);
            tax += net * rate;
            // For type 1 the tax-inclusive amount is negated into refunds, so a line of -1 unit at
            // 10 with rate 0.1 adds 11 there. It still enters profit and, with a product, the
            // product and category maps.
            if (ticketType == 1) {
                refunds += -with;
            } else if (product == null && with < 0) {
                discount += -with; // a negative line without a product is a discount
            } else {
                // Every other type 0 line counts as gross, including a negative line that has a
                // product.
                gross += with;
            }
            // Without a product there is no cost to subtract, so the net amount is taken as
            // profit; a discount line of -5 lowers profit by 5.
            profit += product == null ? net : units * (price - cost);
            // Lines without a product count for sales and profit, but not as goods sold.
            if (product != null) {
                // The product key is the name when given, else the id, so products sharing a name
                // share one entry. load() passes the 'other' label for a missing name or category,
                // so "-" only appears for callers that pass null.
                double[] p = products.computeIfAbsent(name == null ? product : name, key -> new double[2]);
                p[0] += units;
                p[1] += with;
                double[] c = categories.computeIfAbsent(category == null ? "-" : category, key -> new double[2]);
                c[0] += units;
                c[1] += with;
            }
        }

        /** Actual sales: gross less discounts and refunds. */
        double real() {
            // Example: gross 500, discount 20 and refunds 30 give 450.
            return gross - discount - refunds;
        }
    }

    /** Delivery and parcel counts of a period; cancelled ones are left out. */
    static final class Board {

        /**
         * Non-parcel deliveries: done when the stage is done, on their way for every other stage
         * kept, so onWay + done equals deliveries.
         */
        int onWay, done;

        /**
         * Parcels: sent when done or when they have a non-blank tracking number, waiting
         * otherwise; the two add up to parcels.
         */
        int parcelWaiting, parcelSent;

        int deliveries, parcels;

        /**
         * Travel of non-parcel deliveries; any value Delivery.travel gives other than walk or bike
         * counts as car, so walk + bike + car equals deliveries.
         */
        int walk, bike, car;

        /**
         * Counts only records created in [from, till); a null created time and the stage cancelled
         * are both skipped. Each remaining record raises exactly one of parcels and deliveries.
         */
        static Board of(List<Delivery.Record> records, Map<String, String> tracking, LocalDateTime from,
                LocalDateTime till) {
            Board b = new Board();
            for (Delivery.Record r : records) {
                if (r.created == null || r.created.isBefore(from) || !r.created.isBefore(till)) {
                    continue;
                }
                if ("cancelled".equals(r.stage)) {
                    continue;
                }
                if (Parcel.isParcel(r.app)) {
                    b.parcels++;
                    String number = tracking.get(r.id);
                    // A tracking number of only spaces does not count. A parcel at any stage but
                    // done with tracking "  " stays waiting, while a done parcel is sent even
                    // without a number.
                    if ("done".equals(r.stage) || (number != null && !number.trim().isEmpty())) {
                        b.parcelSent++;
                    } else {
                        b.parcelWaiting++;
                    }
                    continue;
                }
                b.deliveries++;
                if ("done".equals(r.stage)) {
                    b.done++;
                } else {
                    b.onWay++;
                }
                switch (Delivery.travel(r.travel)) {
                    case "walk":
                        b.walk++;
                        break;
                    case "bike":
                        b.bike++;
                        break;
                    default:
                        b.car++;
                }
            }
            return b;
        }
    }

    /**
     * Reads rows. A query that fails gives an empty list rather than aborting the refresh; its error is added to
     * {@link #skipped}.
     */
    private List<Object[]> rows(int limit, String sql, Object... params) {
        try {
            // The limit goes to DuoDb.rows unchanged; callers pass LIST_ROWS for the plain lists
            // and 0 where the loop itself totals or caps the rows.
            return DuoDb.rows(app, limit, sql, params);
        } catch (SQLException skip) {
            log.debug("Dashboard list skipped: {}", skip.getMessage());
            // skipped gathers the message of every failed query since load() last cleared it; two
            // queries failing alike leave the same message twice.
            skipped.add(skip.getMessage());
            return new ArrayList<>();
        }
    }

    /** A figure that fails shows up as zero instead of aborting the refresh. */
    private double number(String sql, Object... params) {
        try {
            return DuoDb.number(app, sql, params);
        } catch (SQLException skip) {
            log.debug("Dashboard figure skipped: {}", skip.getMessage());
            skipped.add(skip.getMessage());
            return 0.0;
        }
    }

    /** The time of day for today, with the date for other days. */
    private static String when(LocalDateTime when, LocalDate today) {
        // A time from today prints as hours and minutes, e.g. 14:05; any other day adds month and
        // day in front. Null gives an empty string, so the table cell stays blank.
        if (when == null) {
            return "";
        }
        DateTimeFormatter hm = when.toLocalDate().equals(today) ? DateTimeFormatter.ofPattern("HH:mm")
                : DateTimeFormatter.ofPattern("MM-dd HH:mm");
        return hm.format(when);
    }

    // =====================================================================
    //  refresh
    // =====================================================================

    /** Stock counts for the next refresh: products low on stock and sold out. */
    void stock(int low, int out) {
        // Only stored here; nothing is redrawn until the next load(), which shows the counts in
        // the top card, the product cards and the notice chips.
        this.lowCount = low;
        this.soldOut = out;
    }

    /** The delivery app per order number of every delivery not cancelled. */
    private Map<String, String> sentOut() {
        // Keyed by ORDERNO: a later row with the same order number overwrites an earlier one, so
        // one app per order remains.
        Map<String, String> out = new HashMap<>();
        for (Object[] r : rows(0, "SELECT ORDERNO, APP FROM duo_deliveries WHERE ORDERNO IS NOT NULL AND STAGE <> ?",
                "cancelled")) {
            out.put(DuoDb.s(r[0]), DuoDb.s(r[1]));
        }
        return out;
    }

    /**
     * The tickets of a period as table rows, newest first.
     *
     * @param from inclusive, or null for everything
     * @param till exclusive
     * @param keys receives each row's TICKETID, parallel to the list
     */
    List<Object[]> orders(LocalDateTime from, LocalDateTime till, int limit, List<Object> keys) {
        LocalDate today = LocalDate.now();
        Map<String, String> sent = sentOut(); // read once, not per row
        // Per ticket: number, customer name, time, type, the sum of its payments, and counts of
        // its debt and online payments. The LEFT JOIN keeps tickets without a customer, whose null
        // name shows as walk-in.
        String sql = "SELECT t.TICKETID, c.NAME, r.DATENEW, t.TICKETTYPE, "
                + "(SELECT SUM(p.TOTAL) FROM payments p WHERE p.RECEIPT = r.ID), "
                + "(SELECT COUNT(*) FROM payments p WHERE p.RECEIPT = r.ID AND p.PAYMENT = 'debt'), "
                + "(SELECT COUNT(*) FROM payments p WHERE p.RECEIPT = r.ID AND p.PAYMENT IN ('online', 'onlinerefund')) "
                + "FROM tickets t JOIN receipts r ON r.ID = t.ID "
                + "LEFT JOIN customers c ON c.ID = t.CUSTOMER ";
        // Without a start the whole history is read and till is not used. Both branches pass the
        // limit and sort newest first.
        List<Object[]> found = from == null
                ? rows(limit, sql + "ORDER BY r.DATENEW DESC")
                : rows(limit, sql + "WHERE r.DATENEW >= ? AND r.DATENEW < ? ORDER BY r.DATENEW DESC",
                        from, till);

        List<Object[]> out = new ArrayList<>();
        for (Object[] r : found) {
            // Any ticket type other than 0 marks a refund row. The status badge prefers refund
            // over credit over paid, so a refund with a debt payment still shows as refund.
            boolean refund = DuoDb.d(r[3]) != 0;
            boolean credit = DuoDb.d(r[5]) > 0;
            DuoUi.Badge status = refund ? new DuoUi.Badge(DuoUi.t("ui.refund"), DuoTheme.DANGER, DuoUi.RED_SOFT)
                    : credit ? new DuoUi.Badge(DuoUi.t("ui.credit"), DuoUi.ORANGE, DuoUi.ORANGE_SOFT)
                            : new DuoUi.Badge(DuoUi.t("ui.paid"), DuoUi.GREEN, DuoUi.GREEN_SOFT);
            // The '#' prefix is part of the lookup key into sent. An order counts as delivery or
            // parcel only when its ORDERNO was stored as '#' plus the ticket id.
            String number = "#" + DuoDb.s(r[0]);
            // A refund is never taken as a delivery of its own.
            String kind = kind(DuoDb.d(r[6]) > 0, refund ? null : sent.get(number));
            out.add(new Object[] {number, r[1] == null ? DuoUi.t("ui.walkin") : DuoDb.s(r[1]),
                    kindBadge(kind), DuoUi.money(DuoDb.d(r[4])), status, when(DuoDb.time(r[2]), today)});
            // keys grows in step with out, one TICKETID per row, so the caller passes an empty
            // list to keep index i of keys belonging to row i.
            keys.add(r[0]);
        }
        return out;
    }

    /** The badge for an order kind. */
    static DuoUi.Badge kindBadge(String kind) {
        // Any value but the three named kinds, "store" included, gets the neutral store badge.
        switch (kind) {
            case "online":
                return new DuoUi.Badge(DuoUi.t("ui.dm.kind.online"), DuoUi.PURPLE, DuoUi.PURPLE_SOFT);
            case "delivery":
                return new DuoUi.Badge(DuoUi.t("ui.dm.kind.delivery"), DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
            case "parcel":
                return new DuoUi.Badge(DuoUi.t("ui.dm.kind.parcel"), DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
            default:
                return new DuoUi.Badge(DuoUi.t("ui.dm.kind.store"), DuoTheme.TEXT, DuoUi.GREY_SOFT);
        }
    }

    /** Refreshes every figure, chart and list for the chosen period. */
    void load(LocalDateTime from, LocalDateTime till, String label) {
        // Read once, so every date window of this refresh uses the same day even if midnight
        // passes while the queries run.
        LocalDate today = LocalDate.now();

        // Products of this category are gift vouchers; selling one is not counted as a sale.
        final String VOUCHER_CATEGORY = "DUOVOUCHER";

        // Cleared first, so after load() skipped names only the failures of this refresh.
        skipped.clear();
        LocalDate week = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDate month = today.withDayOfMonth(1);
        // first is the earliest day the cards below need: yesterday for the change, Monday for the
        // week, the 1st for the month and six days back for the seven-day chart. Take the third
        // day of a month that is a Wednesday: six days back reaches into the previous month, so
        // that earlier day is first.
        LocalDate first = today.minusDays(1);
        first = week.isBefore(first) ? week : first;
        first = month.isBefore(first) ? month : first;
        first = today.minusDays(6).isBefore(first) ? today.minusDays(6) : first;

        // Per-day totals over the window, summing every receipt of the day whatever its ticket
        // type.
        Map<LocalDate, Double> byDay = new HashMap<>();
        double dayTotal = 0, yesterdayTotal = 0, weekTotal = 0, monthTotal = 0;
        int dayOrders = 0;
        double[] byHour = new double[24];
        // This window runs from first to the start of tomorrow and ignores the chosen period,
        // because these cards always show today, this week, this month and the last seven days.
        for (Object[] r : rows(0,
                "SELECT r.DATENEW, (SELECT SUM(p.TOTAL) FROM payments p WHERE p.RECEIPT = r.ID), t.TICKETTYPE, "
                        + "(SELECT SUM(l.UNITS * l.PRICE * (1 + COALESCE(x.RATE, 0))) FROM ticketlines l "
                        + "JOIN products pr ON pr.ID = l.PRODUCT LEFT JOIN taxes x ON x.ID = l.TAXID "
                        + "WHERE l.TICKET = r.ID AND pr.CATEGORY = ?) "
                        + "FROM receipts r JOIN tickets t ON t.ID = r.ID WHERE r.DATENEW >= ? AND r.DATENEW < ?",
                VOUCHER_CATEGORY, first.atStartOfDay(), today.plusDays(1).atStartOfDay())) {
            // Rows without a readable time are left out of every total.
            LocalDateTime when = DuoDb.time(r[0]);
            if (when == null) {
                continue;
            }
            // The receipt total less its gift voucher lines.
            double v = DuoDb.d(r[1]) - DuoDb.d(r[3]);
            // Example: a receipt paid 50 that holds a 20 voucher line adds v = 30 to its day.
            LocalDate day = when.toLocalDate();
            byDay.merge(day, v, Double::sum);
            // Today feeds the day total, its hour bucket and the order count. Only type 0 receipts
            // raise dayOrders, while all types move dayTotal. Yesterday is summed apart for the
            // change figure.
            if (day.equals(today)) {
                dayTotal += v;
                byHour[when.getHour()] += v;
                if (DuoDb.d(r[2]) == 0) {
                    dayOrders++;
                }
            } else if (day.equals(today.minusDays(1))) {
                yesterdayTotal += v;
            }
            // The query stops at tomorrow, so week and month run up to today; one receipt can
            // count in both.
            if (!day.isBefore(week)) {
                weekTotal += v;
            }
            if (!day.isBefore(month)) {
                monthTotal += v;
            }
        }

        // -- sales ------------------------------------------------------
        Double versus = change(dayTotal, yesterdayTotal);
        salesToday.set(DuoUi.money(dayTotal),
                MessageFormat.format(DuoUi.t("ui.dm.sales.todaynote"), dayOrders));
        salesWeek.set(DuoUi.money(weekTotal), MessageFormat.format(DuoUi.t("ui.dm.sales.since"), week.toString()));
        salesMonth.set(DuoUi.money(monthTotal), MessageFormat.format(DuoUi.t("ui.dm.sales.since"), month.toString()));
        salesChange.set(changeText(versus), MessageFormat.format(DuoUi.t("ui.dm.sales.yesterday"), DuoUi.money(yesterdayTotal)));
        // Neutral colour when there is no baseline, green for a rise or no change, red for a fall.
        salesChange.setColor(versus == null ? DuoTheme.TEXT : (versus >= 0 ? DuoUi.GREEN : DuoTheme.DANGER));

        DefaultCategoryDataset hours = new DefaultCategoryDataset();
        for (int h = 0; h < 24; h++) {
            // All 24 hours are added, empty ones too, so the chart keeps a fixed axis labelled 00
            // to 23.
            hours.addValue(byHour[h], "s", String.format("%02d", h));
        }
        hourChart.setChart(DashCharts.bars(hours, false, false, DashCharts.MINT));

        DefaultCategoryDataset last7 = new DefaultCategoryDataset();
        double sevenDays = 0;
        // Oldest day first, so the bars read left to right up to today. Missing days count as 0,
        // and the same loop sums the seven-day total shown in the title.
        for (int i = 6; i >= 0; i--) {
            LocalDate day = today.minusDays(i);
            double v = byDay.getOrDefault(day, 0.0);
            sevenDays += v;
            last7.addValue(v, "s", day.getMonthValue() + "/" + day.getDayOfMonth() + " "
                    + day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault()));
        }
        weekChart.setChart(DashCharts.bars(last7, false, false, DashCharts.VIOLET));
        weekTitle.setText(DuoUi.t("ui.dm.weekchart") + "  ·  " + DuoUi.money(sevenDays));

        // The end index is exclusive, so today's sparkline holds hours 8 to 22: fifteen values.
        sparkToday.set(Arrays.copyOfRange(byHour, 8, 23));
        // Monday to today and the 1st to today, both ends included; days() shows negative days as
        // zero.
        sparkWeek.set(days(byDay, week, today));
        sparkMonth.set(days(byDay, month, today));

        // -- shared revenue ---------------------------------------------
        Lines lines = new Lines();
        // Stands in for a missing product name or category name, so unnamed items group under one
        // label.
        final String other = DuoUi.t("ui.reports.other");
        // Unlike the cards above, line totals use the chosen period [from, till). The voucher test
        // compares the category column, pr.CATEGORY, with VOUCHER_CATEGORY.
        for (Object[] r : rows(0,
                "SELECT l.UNITS, l.PRICE, COALESCE(x.RATE, 0), t.TICKETTYPE, "
                        + "pr.CATEGORY, l.PRODUCT, pr.NAME, pr.PRICEBUY, c.NAME "
                        + "FROM ticketlines l "
                        + "JOIN tickets t ON t.ID = l.TICKET JOIN receipts r ON r.ID = t.ID "
                        + "LEFT JOIN taxes x ON x.ID = l.TAXID "
                        + "LEFT JOIN products pr ON pr.ID = l.PRODUCT "
                        + "LEFT JOIN categories c ON c.ID = pr.CATEGORY "
                        + "WHERE r.DATENEW >= ? AND r.DATENEW < ?", from, till)) {
            // The ticket type is cast to int so Lines.add can test for 0 and 1. A line without a
            // product keeps a null product id, which Lines treats as unnamed or as a discount.
            lines.add(DuoDb.d(r[0]), DuoDb.d(r[1]), DuoDb.d(r[2]), (int) DuoDb.d(r[3]),
                    r[5] == null ? null : DuoDb.s(r[5]),
                    r[6] == null ? other : DuoDb.s(r[6]), DuoDb.d(r[7]),
                    r[8] == null ? other : DuoDb.s(r[8]),
                    VOUCHER_CATEGORY.equals(DuoDb.s(r[4])));
        }
        products(lines);

        // Totals and counts per method; raw payment codes that DuoPayWays.way maps to the same
        // method are merged, which is why values are added, not put.
        Map<String, double[]> ways = new LinkedHashMap<>();
        for (Object[] r : rows(0, "SELECT p.PAYMENT, SUM(p.TOTAL), COUNT(*) FROM payments p "
                + "JOIN receipts r ON r.ID = p.RECEIPT JOIN tickets t ON t.ID = r.ID "
                + "WHERE r.DATENEW >= ? AND r.DATENEW < ? GROUP BY p.PAYMENT", from, till)) {
            double[] v = ways.computeIfAbsent(DuoPayWays.way(DuoDb.s(r[0])), key -> new double[2]);
            v[0] += DuoDb.d(r[1]);
            v[1] += DuoDb.d(r[2]);
        }
        payments(ways);

        // -- deliveries and parcels -------------------------------------
        // Web orders are read only when that feature is on, deliveries only when delivery is on.
        boolean webOn = DuoFeatures.on("orders");
        List<WebOrders.Order> open = new ArrayList<>();
        Map<String, OrderFlow.State> flow = new HashMap<>();
        if (webOn) {
            // Both reads share one try block. If the list fails, open stays empty. If only the
            // flow read fails, the orders are kept and flow stays the empty map.
            try {
                open = WebOrders.list(DuoDb.connection(app), null);
                flow = OrderFlow.all(DuoDb.connection(app));
            } catch (SQLException skip) {
                log.debug("Web orders not read for the dashboard: {}", skip.getMessage());
            }
        }
        int webNew = 0, pending = 0, webPeriod = 0, webCancelled = 0, ready = 0;
        // pending and webNew count every order returned, whatever its date, while webPeriod,
        // webCancelled and ready count only orders created in [from, till). A new order from last
        // week raises webNew and pending, not webPeriod.
        for (WebOrders.Order o : open) {
            boolean inPeriod = o.created != null && !o.created.isBefore(from) && o.created.isBefore(till);
            if ("new".equals(o.stage)) {
                webNew++;
                pending++;
            } else if ("accepted".equals(o.stage)) {
                pending++;
            }
            // Cancelled orders of the period are counted apart.
            if (inPeriod && "cancelled".equals(o.stage)) {
                webCancelled++;
                continue;
            }
            if (inPeriod) {
                webPeriod++;
                // A delivery order accepted or ready is waiting to be sent out.
                OrderFlow.State s = OrderFlow.of(flow, o);
                if (s != null && "delivery".equals(s.kind)
                        && ("accepted".equals(s.step) || "ready".equals(s.step))) {
                    ready++;
                }
            }
        }
        // Delivery data is read only when the delivery.on setting is true, and false is the
        // default. Otherwise both collections stay empty and every Board count below is zero.
        boolean send = DuoSettings.flag(app, "delivery.on", false);
        List<Delivery.Record> deliveryRows = new ArrayList<>();
        Map<String, String> tracking = new HashMap<>();
        if (send) {
            try {
                deliveryRows = Delivery.list(DuoDb.connection(app), null);
            } catch (SQLException skip) {
                log.debug("Deliveries not read for the dashboard: {}", skip.getMessage());
            }
            // Tracking numbers by parcel id, matched against the record ids in Board.of and
            // deliveryList().
            for (Object[] r : rows(0, "SELECT ID, TRACKING FROM duo_parcels")) {
                tracking.put(DuoDb.s(r[0]), DuoDb.s(r[1]));
            }
        }
        Board board = Board.of(deliveryRows, tracking, from, till);
        // A second board for today alone feeds the notice chips, whatever period is chosen.
        Board now = Board.of(deliveryRows, tracking, today.atStartOfDay(), today.plusDays(1).atStartOfDay());
        // Deliveries on their way, created in the last seven days.
        int onWayNow = Board.of(deliveryRows, tracking, today.minusDays(6).atStartOfDay(),
                today.plusDays(1).atStartOfDay()).onWay;

        // Visibility changes only when it differs from the setting, so an unchanged setting leaves
        // the layout alone.
        if (deliverySection.isVisible() != send) {
            deliverySection.setVisible(send);
        }
        // The waiting figure is ready, counted from web orders above, not a Board figure, so it
        // stays 0 when web orders are off.
        dlvWaiting.set(String.valueOf(ready), DuoUi.t("ui.dm.dlv.waitingnote"));
        dlvOnWay.set(String.valueOf(board.onWay), label);
        dlvDone.set(String.valueOf(board.done), label);
        parcelWaiting.set(String.valueOf(board.parcelWaiting), DuoUi.t("ui.dm.dlv.parcelwaitingnote"));
        parcelSent.set(String.valueOf(board.parcelSent), label);

        // Five bars in the order waiting, on way, done, parcel waiting and parcel sent; five
        // colours are passed to match.
        DefaultCategoryDataset stages = new DefaultCategoryDataset();
        stages.addValue(ready, "s", DuoUi.t("ui.dm.dlv.waiting"));
        stages.addValue(board.onWay, "s", DuoUi.t("ui.dm.dlv.onway"));
        stages.addValue(board.done, "s", DuoUi.t("ui.dm.dlv.done"));
        stages.addValue(board.parcelWaiting, "s", DuoUi.t("ui.dm.dlv.parcelwaiting"));
        stages.addValue(board.parcelSent, "s", DuoUi.t("ui.dm.dlv.parcelsent"));
        stageChart.setChart(DashCharts.bars(stages, true, true, DashCharts.AMBER, DashCharts.SKY,
                DashCharts.MINT, DashCharts.LILAC, DashCharts.VIOLET));

        DefaultCategoryDataset howTheyTravel = new DefaultCategoryDataset();
        howTheyTravel.addValue(board.walk, "s", DuoUi.t("ui.dlv.travel.walk"));
        howTheyTravel.addValue(board.bike, "s", DuoUi.t("ui.dlv.travel.bike"));
        howTheyTravel.addValue(board.car, "s", DuoUi.t("ui.dlv.travel.car"));
        travelChart.setChart(DashCharts.bars(howTheyTravel, true, true,
                DashCharts.MINT, DashCharts.SKY, DashCharts.CORAL));

        // Fills the table from the rows already read, so it needs no further query.
        deliveryList(deliveryRows, tracking, from, till, today);

        // -- open orders ------------------------------------------------
        // Held: every open shared ticket.
        double held = number("SELECT COUNT(*) FROM sharedtickets");
        // Done and cancelled counts split receipts of the period by ticket type 0 and 1.
        double completed = number("SELECT COUNT(*) FROM receipts r JOIN tickets t ON t.ID = r.ID "
                + "WHERE r.DATENEW >= ? AND r.DATENEW < ? AND t.TICKETTYPE = 0", from, till);
        double voided = number("SELECT COUNT(*) FROM receipts r JOIN tickets t ON t.ID = r.ID "
                + "WHERE r.DATENEW >= ? AND r.DATENEW < ? AND t.TICKETTYPE = 1", from, till);
        // With web orders on, the online figure is the count of this period's web orders that were
        // not cancelled. Otherwise it counts receipts of the period with an online payment, each
        // receipt once.
        double online = webOn ? webPeriod : number(
                "SELECT COUNT(DISTINCT p.RECEIPT) FROM payments p JOIN receipts r ON r.ID = p.RECEIPT "
                        + "WHERE p.PAYMENT = 'online' AND r.DATENEW >= ? AND r.DATENEW < ?", from, till);
        // Example: 3 held tickets and 2 pending web orders show 5, and the note names both parts.
        int inProgress = (int) held + pending;
        ordProgress.set(String.valueOf(inProgress),
                MessageFormat.format(DuoUi.t("ui.dm.ord.progressnote"), (int) held, pending));
        ordDone.set(DuoUi.number(completed), label);
        // Cancelled adds refund tickets and cancelled web orders of the period, and the note shows
        // each part.
        ordCancelled.set(DuoUi.number(voided + webCancelled),
                MessageFormat.format(DuoUi.t("ui.dm.ord.cancellednote"), (int) voided, webCancelled));
        ordOnline.set(DuoUi.number(online), label);
        ordDelivery.set(String.valueOf(board.deliveries), label);
        ordParcel.set(String.valueOf(board.parcels), label);

        DefaultCategoryDataset orderBars = new DefaultCategoryDataset();
        orderBars.addValue(inProgress, "s", DuoUi.t("ui.dm.ord.progress"));
        orderBars.addValue(completed, "s", DuoUi.t("ui.dm.ord.done"));
        orderBars.addValue(voided + webCancelled, "s", DuoUi.t("ui.dm.ord.cancelled"));
        orderBars.addValue(online, "s", DuoUi.t("ui.dm.kind.online"));
        orderBars.addValue(board.deliveries, "s", DuoUi.t("ui.dm.kind.delivery"));
        orderBars.addValue(board.parcels, "s", DuoUi.t("ui.dm.kind.parcel"));
        orderChart.setChart(DashCharts.bars(orderBars, true, true, DashCharts.AMBER, DashCharts.MINT,
                DashCharts.CORAL, DashCharts.VIOLET, DashCharts.SKY, DashCharts.LILAC));

        // Store sales are what is left once online, delivery and parcel orders are taken off.
        double webSales = number("SELECT COUNT(DISTINCT p.RECEIPT) FROM payments p "
                + "JOIN receipts r ON r.ID = p.RECEIPT WHERE p.PAYMENT = 'online' AND r.DATENEW >= ? AND r.DATENEW < ?", from, till);
        // Insertion order fixes the slice order: store, online, delivery, parcel.
        Map<String, Double> byKind = new LinkedHashMap<>();
        // Example: 40 completed, 5 paid online, 3 deliveries and 2 parcels leave 30 store sales; a
        // negative result is held at 0.
        byKind.put(DuoUi.t("ui.dm.kind.store"), Math.max(0, completed - webSales - board.deliveries - board.parcels));
        byKind.put(DuoUi.t("ui.dm.kind.online"), online);
        byKind.put(DuoUi.t("ui.dm.kind.delivery"), (double) board.deliveries);
        byKind.put(DuoUi.t("ui.dm.kind.parcel"), (double) board.parcels);
        orderPie.setChart(DashCharts.pie(byKind, DuoUi.t("ui.dm.nosales")));

        // -- customers --------------------------------------------------
        DuoCustomerSince.catchUp(app);
        // Today's new customers feed the top card; newInPeriod just below feeds the customer card.
        double newToday = number("SELECT COUNT(*) FROM duo_customer_since WHERE CREATED >= ? AND CREATED < ?",
                today.atStartOfDay(), today.plusDays(1).atStartOfDay());
        double newInPeriod = number("SELECT COUNT(*) FROM duo_customer_since WHERE CREATED >= ? AND CREATED < ?",
                from, till);
        // A regular customer has at least three sales tickets (type 0) over all time, not only in
        // the period.
        double regular = number("SELECT COUNT(*) FROM (SELECT t.CUSTOMER FROM tickets t "
                + "WHERE t.CUSTOMER IS NOT NULL AND t.TICKETTYPE = 0 GROUP BY t.CUSTOMER HAVING COUNT(*) >= 3) x");
        double members = number("SELECT COUNT(*) FROM customers WHERE VISIBLE = 1");
        double shopMembers = number("SELECT COUNT(*) FROM duo_shop_customers");
        double pointsHeld = number("SELECT SUM(POINTS) FROM duo_points");
        double pointsGiven = number("SELECT SUM(POINTS) FROM duo_points WHERE POINTS > 0 AND DATENEW >= ? AND DATENEW < ?", from, till);
        // The negative sum is turned positive: entries of -50 and -30 show as 80 used.
        double pointsUsed = -number("SELECT SUM(POINTS) FROM duo_points WHERE POINTS < 0 AND DATENEW >= ? AND DATENEW < ?", from, till);
        double couponSum = number("SELECT SUM(p.TOTAL) FROM payments p JOIN receipts r ON r.ID = p.RECEIPT "
                + "WHERE p.PAYMENT = 'coupon' AND r.DATENEW >= ? AND r.DATENEW < ?", from, till);
        double couponCount = number("SELECT COUNT(*) FROM payments p JOIN receipts r ON r.ID = p.RECEIPT "
                + "WHERE p.PAYMENT = 'coupon' AND r.DATENEW >= ? AND r.DATENEW < ?", from, till);
        custNew.set(DuoUi.number(newInPeriod), label);
        custRegular.set(DuoUi.number(regular), DuoUi.t("ui.dm.cust.regularnote"));
        custMembers.set(DuoUi.number(members), MessageFormat.format(DuoUi.t("ui.dm.cust.membersnote"), DuoUi.number(shopMembers)));
        custPoints.set(DuoUi.number(pointsHeld) + " P", MessageFormat.format(DuoUi.t("ui.dm.cust.pointsnote"),
                DuoUi.number(pointsGiven), DuoUi.number(pointsUsed)));
        custCoupons.set(DuoUi.number(couponCount), MessageFormat.format(DuoUi.t("ui.dm.cust.couponsnote"), DuoUi.money(couponSum)));

        // DashCharts.Buckets splits the period. Each event goes to the bucket index() returns, and
        // a negative index is skipped.
        DashCharts.Buckets each = new DashCharts.Buckets(from, till);
        double[] added = new double[each.n];
        double[] given = new double[each.n], used = new double[each.n];
        for (Object[] r : rows(0, "SELECT CREATED FROM duo_customer_since WHERE CREATED >= ? AND CREATED < ?", from, till)) {
            int bucket = each.index(DuoDb.time(r[0]));
            if (bucket >= 0) added[bucket]++;
        }
        for (Object[] r : rows(0, "SELECT DATENEW, POINTS FROM duo_points WHERE DATENEW >= ? AND DATENEW < ?", from, till)) {
            int bucket = each.index(DuoDb.time(r[0]));
            if (bucket >= 0) {
                // A positive entry counts as given and a negative one as used, each as a positive
                // amount: -30 adds 30 to used and nothing to given.
                given[bucket] += Math.max(0, DuoDb.d(r[1]));
                used[bucket] += Math.max(0, -DuoDb.d(r[1]));
            }
        }
        DefaultCategoryDataset newSeries = new DefaultCategoryDataset();
        DefaultCategoryDataset pointSeries = new DefaultCategoryDataset();
        // Every bucket is added, empty ones too, so both charts carry the same labels.
        for (int i = 0; i < each.n; i++) {
            newSeries.addValue(added[i], "s", each.label(i));
            pointSeries.addValue(given[i], DuoUi.t("ui.dm.cust.given"), each.label(i));
            pointSeries.addValue(used[i], DuoUi.t("ui.dm.cust.used"), each.label(i));
        }
        customerChart.setChart(DashCharts.bars(newSeries, false, true, DashCharts.AMBER));
        pointChart.setChart(DashCharts.bars(pointSeries, false, false, DashCharts.MINT, DashCharts.PINK));
        customerChartTitle.setText(DuoUi.t("ui.dm.cust.chart") + "  ·  " + label);
        pointChartTitle.setText(DuoUi.t("ui.dm.cust.pointchart") + "  ·  " + label);

        // -- settlement -------------------------------------------------
        setProfit.set(DuoUi.money(lines.profit), label);
        // The refund card shows the line-based refund total, with the count of refund tickets in
        // its note.
        setRefunds.set(DuoUi.money(lines.refunds), MessageFormat.format(DuoUi.t("ui.dash.refundsnote"), (long) voided));
        setDiscount.set(DuoUi.money(lines.discount), label);
        setCoupons.set(DuoUi.money(couponSum), MessageFormat.format(DuoUi.t("ui.dash.couponsnote"), (long) couponCount));
        // The card shows real sales with tax, its note the same less tax: real 450 and tax 40 give
        // 410.
        setTax.set(DuoUi.money(lines.real()), MessageFormat.format(DuoUi.t("ui.dm.set.withouttax"), DuoUi.money(lines.real() - lines.tax)));

        DefaultCategoryDataset settle = new DefaultCategoryDataset();
        settle.addValue(lines.gross, "s", DuoUi.t("ui.dm.set.gross"));
        settle.addValue(lines.discount, "s", DuoUi.t("ui.dm.set.discount"));
        settle.addValue(lines.refunds, "s", DuoUi.t("ui.dm.set.refunds"));
        settle.addValue(couponSum, "s", DuoUi.t("ui.dm.set.coupons"));
        // The derived bars are held at zero so a loss does not draw below the axis; the cards
        // above keep the signed values.
        settle.addValue(Math.max(0, lines.real()), "s", DuoUi.t("ui.dm.set.withtax"));
        settle.addValue(Math.max(0, lines.real() - lines.tax), "s", DuoUi.t("ui.dm.set.net"));
        settle.addValue(Math.max(0, lines.profit), "s", DuoUi.t("ui.dm.set.profit"));
        settleChart.setChart(DashCharts.bars(settle, true, false,
                DashCharts.VIOLET, DashCharts.AMBER, DashCharts.CORAL, DashCharts.LILAC,
                DashCharts.SKY, DashCharts.TEAL, DashCharts.MINT));

        // -- top notices ------------------------------------------------
        topSales.set(DuoUi.money(dayTotal), changeText(versus) + "  " + DuoUi.t("ui.dm.top.vsyesterday"));
        // The average per sales ticket is shown only with at least one order, avoiding a division
        // by zero: 600 over 4 orders shows 150.
        topOrders.set(String.valueOf(dayOrders),
                dayOrders > 0 ? DuoUi.t("ui.dash.average") + " " + DuoUi.money(dayTotal / dayOrders) : " ");
        topProgress.set(String.valueOf(inProgress),
                MessageFormat.format(DuoUi.t("ui.dm.ord.progressnote"), (int) held, pending));
        // On their way counts deliveries created from six days ago up to now, not within the
        // chosen period.
        topOnWay.set(String.valueOf(onWayNow), DuoUi.t("ui.dm.top.onwaynote"));
        topNew.set(DuoUi.number(newToday), DuoUi.t("ui.dash.range.today"));
        topLow.set(String.valueOf(lowCount), MessageFormat.format(DuoUi.t("ui.dm.top.lownote"), soldOut));

        // The stock cards show the counts last passed to stock().
        prodLow.set(String.valueOf(lowCount), DuoUi.t("ui.dm.prod.lownote"));
        prodOut.set(String.valueOf(soldOut), DuoUi.t("ui.dm.prod.outnote"));

        // -- notices (chips) -----------------------------------------------
        notices(webOn ? webNew : -1, send ? now.deliveries : -1, send ? now.parcels : -1);

        // -- lists --------------------------------------------------------
        lists(from, till, today, label);
    }

    /** Product figures, best sellers by amount and by units, and the category pie. */
    private void products(Lines lines) {
        // Two lists of the same entries, one sorted by takings and one by units, both descending.
        List<Map.Entry<String, double[]>> money = new ArrayList<>(lines.products.entrySet());
        money.sort((a, b) -> Double.compare(b.getValue()[1], a.getValue()[1]));
        List<Map.Entry<String, double[]>> count = new ArrayList<>(lines.products.entrySet());
        count.sort((a, b) -> Double.compare(b.getValue()[0], a.getValue()[0]));

        double units = 0;
        for (double[] v : lines.products.values()) {
            units += v[0];
        }
        // Sold counts distinct product keys, not lines; units sums every product's units.
        prodSold.set(String.valueOf(lines.products.size()), DuoUi.t("ui.dm.prod.soldnote"));
        prodUnits.set(DuoUi.number(units), DuoUi.t("ui.dm.prod.soldnote"));

        fill(bestAmount, money, 1, true);
        fill(bestUnits, count, 0, false);

        // The eight biggest categories, the rest in one slice.
        List<Map.Entry<String, double[]>> cats = new ArrayList<>(lines.categories.entrySet());
        cats.sort((a, b) -> Double.compare(b.getValue()[1], a.getValue()[1]));
        Map<String, Double> parts = new LinkedHashMap<>();
        double rest = 0;
        for (int i = 0; i < cats.size(); i++) {
            // Of ten categories, the eight largest by takings get their own slices. The other two
            // form one 'other' slice with negatives counted as zero. A negative among the first
            // eight is kept as it is.
            if (i < 8) {
                parts.put(cats.get(i).getKey(), cats.get(i).getValue()[1]);
            } else {
                rest += Math.max(0, cats.get(i).getValue()[1]);
            }
        }
        if (rest > 0) {
            parts.put(DuoUi.t("ui.reports.other"), rest);
        }
        categoryPie.setChart(DashCharts.pie(parts, DuoUi.t("ui.dm.nosales")));
    }

    /**
     * Fills a bar list with up to ten entries of an already ranked list. Bar length is each value
     * divided by the first, so 200, 150 and 50 give 1.0, 0.75 and 0.25. The loop stops at the
     * first value of zero or less.
     */
    private static void fill(DashCharts.BarList bars, List<Map.Entry<String, double[]>> ranked, int column,
            boolean money) {
        bars.clear();
        double most = ranked.isEmpty() ? 0 : ranked.get(0).getValue()[column];
        for (int i = 0; i < Math.min(10, ranked.size()); i++) {
            double v = ranked.get(i).getValue()[column];
            if (v <= 0) {
                break;
            }
            bars.add((i + 1) + ". " + ranked.get(i).getKey(), money ? DuoUi.money(v) : DuoUi.number(v),
                    most <= 0 ? 0 : v / most);
        }
        bars.done();
    }

    /** Daily totals from one date to another, both included; negative days show as zero. */
    private static double[] days(Map<LocalDate, Double> byDay, LocalDate from, LocalDate till) {
        // Monday to Wednesday gives n = 3. If from were after till, n would be 0 or less and one
        // zero is returned.
        int n = (int) ChronoUnit.DAYS.between(from, till) + 1;
        double[] out = new double[Math.max(1, n)];
        for (int i = 0; i < n; i++) {
            out[i] = Math.max(0, byDay.getOrDefault(from.plusDays(i), 0.0));
        }
        return out;
    }

    private static List<Object> numbers(int n) {
        List<Object> keys = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            keys.add(i);
        }
        return keys;
    }

    /**
     * The base for the shares, all, sums the positive totals of every method except debtpaid, so
     * debt repayments are kept out of the percentages.
     */
    private void payments(Map<String, double[]> ways) {
        double all = 0;
        for (Map.Entry<String, double[]> e : ways.entrySet()) {
            if (e.getValue()[0] > 0 && !"debtpaid".equals(e.getKey())) {
                all += e.getValue()[0];
            }
        }
        // The four cards: cash, card, QR and bank.
        DuoUi.Kpi[] cards = {payCash, payCard, payQr, payBank};
        // Method keys in card order. A method with no payments gets [0, 0] and shows 0 with 0%.
        String[] keys = {"cash", "ccard", "easypay", "bank"};
        for (int i = 0; i < cards.length; i++) {
            double[] v = ways.getOrDefault(keys[i], new double[2]);
            // Cash 300 and card 100 make all 400, so cash shows 75% and card 25%. Math.round
            // rounds halves up, so 12.5 shows as 13%.
            cards[i].set(DuoUi.money(v[0]),
                    MessageFormat.format(DuoUi.t("ui.dm.pay.note"), (int) v[1],
                            all > 0 && v[0] > 0 ? Math.round(v[0] / all * 100) + "%" : "0%"));
        }

        // Chart and list for all methods, also those outside the four cards.
        List<Map.Entry<String, double[]>> rows = new ArrayList<>(ways.entrySet());
        rows.sort((a, b) -> Double.compare(b.getValue()[0], a.getValue()[0]));
        Map<String, Double> parts = new LinkedHashMap<>();
        payList.clear();
        for (Map.Entry<String, double[]> e : rows) {
            // Skipped on the same terms as in the share base, so the listed shares add up to all.
            if (e.getValue()[0] <= 0 || "debtpaid".equals(e.getKey())) {
                continue;
            }
            String name = DuoPayWays.name(e.getKey());
            parts.put(name, e.getValue()[0]);
            payList.add(name, DuoUi.money(e.getValue()[0]) + "  ·  "
                    + Math.round(e.getValue()[0] / all * 100) + "%", e.getValue()[0] / all);
        }
        payList.done();
        payChart.setChart(DashCharts.pie(parts, DuoUi.t("ui.dm.nosales")));
    }

    private void deliveryList(List<Delivery.Record> records, Map<String, String> tracking, LocalDateTime from,
            LocalDateTime till, LocalDate today) {
        // Lists deliveries and parcels created in [from, till) in the order Delivery.list returned
        // them, stopping at LIST_ROWS. Unlike Board.of, it lists cancelled records too, with a
        // muted badge.
        List<Object[]> out = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        for (Delivery.Record r : records) {
            if (r.created == null || r.created.isBefore(from) || !r.created.isBefore(till)) {
                continue;
            }
            if (out.size() >= LIST_ROWS) {
                break;
            }
            boolean parcel = Parcel.isParcel(r.app);
            // A missing tracking number becomes an empty string, so a parcel without one shows its
            // drop-off in the second line instead.
            String number = tracking.getOrDefault(r.id, "");
            DuoUi.Badge kind = parcel
                    ? new DuoUi.Badge(Parcel.name(Parcel.carrierOf(r.app)), DuoTheme.PRIMARY, DuoUi.BLUE_SOFT)
                    : new DuoUi.Badge(DuoUi.t("ui.dm.kind.delivery"), DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
            DuoUi.Badge stage = "done".equals(r.stage)
                    ? new DuoUi.Badge(DuoUi.t("ui.dlv.stage.done"), DuoUi.GREEN, DuoUi.GREEN_SOFT)
                    : "cancelled".equals(r.stage)
                            ? new DuoUi.Badge(DuoUi.t("ui.dlv.stage.cancelled"), DuoTheme.MUTED, DuoUi.GREY_SOFT)
                            : new DuoUi.Badge(DuoUi.t("ui.dlv.stage.sent"), DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
            // Seven values in column order. Parcels leave the travel cell empty; deliveries get
            // the label for their travel mode.
            out.add(new Object[] {when(r.created, today),
                    new DuoUi.TwoLines(r.customer.isEmpty() ? "-" : r.customer,
                            parcel && !number.isEmpty() ? number : r.dropoff),
                    kind, parcel ? "" : DuoUi.t("ui.dlv.travel." + Delivery.travel(r.travel)),
                    r.km, DuoUi.money(r.fee), stage});
            keys.add(r.id);
        }
        deliveries.setRows(out, keys);
    }

    // =====================================================================
    //  notices
    // =====================================================================

    private void notices(int webOrders, int deliveryOrders, int parcels) {
        // Rebuilds the chips on each call. A count of -1 is passed when the feature behind it is
        // off, and like 0 it adds no chip.
        notices.removeAll();
        if (soldOut > 0) {
            notices.add(chip(MessageFormat.format(DuoUi.t("ui.dm.note.out"), soldOut), DuoTheme.DANGER, DuoUi.RED_SOFT));
        }
        // The low chip counts the low products that are not sold out: 5 low and 2 sold out show 3.
        // With soldOut at or above lowCount, no chip appears.
        if (lowCount - soldOut > 0) {
            notices.add(chip(MessageFormat.format(DuoUi.t("ui.dm.note.low"), lowCount - soldOut), DuoUi.ORANGE,
                    DuoUi.ORANGE_SOFT));
        }
        if (webOrders > 0) {
            notices.add(chip(MessageFormat.format(DuoUi.t("ui.dm.note.web"), webOrders), DuoUi.PURPLE, DuoUi.PURPLE_SOFT));
        }
        if (deliveryOrders > 0) {
            notices.add(chip(MessageFormat.format(DuoUi.t("ui.dm.note.delivery"), deliveryOrders), DuoUi.ORANGE,
                    DuoUi.ORANGE_SOFT));
        }
        if (parcels > 0) {
            notices.add(chip(MessageFormat.format(DuoUi.t("ui.dm.note.parcel"), parcels), DuoTheme.PRIMARY,
                    DuoUi.BLUE_SOFT));
        }
        // Set by the background update check.
        String newer = newerVersion;
        // The volatile field is read once into a local, so the test and the message use the same
        // value even if the lookup thread writes in between.
        if (newer != null) {
            notices.add(chip(MessageFormat.format(DuoUi.t("ui.dm.note.update"), newer), DuoUi.GREEN, DuoUi.GREEN_SOFT));
        }
        // With no chip at all a muted label takes their place, so the section is never blank.
        if (notices.getComponentCount() == 0) {
            JLabel none = new JLabel(DuoUi.t("ui.dm.note.none"));
            none.setFont(DuoTheme.font(Font.PLAIN, 13f));
            none.setForeground(DuoTheme.MUTED);
            notices.add(none);
        }
        // After removeAll and add, revalidate and repaint let the new chips be laid out and drawn.
        notices.revalidate();
        notices.repaint();
        // The lookup starts after the chips are built, so a newer version it finds appears on a
        // later refresh, not this one.
        lookForUpdate();
    }

    /** Looks for a newer version in the background, at most once per interval; the result shows on a later refresh. */
    private static void lookForUpdate() {
        // Example: a check started 10 minutes ago gives 600000 ms, under the 1800000 ms interval,
        // so nothing happens.
        long now = System.currentTimeMillis();
        if (now - updateChecked < UPDATE_EVERY_MILLIS) {
            return;
        }
        updateChecked = now; // set before the thread starts, so quick refreshes do not start several lookups
        Thread lookup = new Thread(() -> {
            try {
                UpdateInfo info = UpdateChecker
                        .checkNewer(UpdateChecker.server(), UpdateChecker.edition(), "2.10");
                // An empty answer resets newerVersion to null, which removes an update chip shown
                // earlier.
                newerVersion = info == null ? null : info.version;
            } catch (Exception skip) {
                // a failed lookup must not disturb the dashboard
                log.debug("Update not looked for: {}", skip.getMessage());
            }
        }, "duo-dashboard-update");
        // As a daemon, the lookup thread does not keep the JVM running at exit.
        lookup.setDaemon(true);
        lookup.start();
    }

    // =====================================================================
    //  lists
    // =====================================================================

    private void lists(LocalDateTime from, LocalDateTime till, LocalDate today, String label) {
        // Fills the eight tables in turn. A new pair of row and key lists is made for each table
        // rather than clearing the last one, so no two tables share list objects.
        List<Object> keys = new ArrayList<>();

        List<Object[]> sales = orders(from, till, LIST_ROWS, keys);
        salesList.setRows(sales, keys);
        salesListTitle.setText(DuoUi.t("ui.dm.list.sales") + "  ·  " + label);

        // -- new customers ---------------------------------------------
        sales = new ArrayList<>();
        keys = new ArrayList<>();
        // The bought column sums payments over all the customer's type 0 tickets, not only those
        // in the period.
        for (Object[] r : rows(LIST_ROWS,
                "SELECT c.ID, c.NAME, c.PHONE, c.EMAIL, s.CREATED, "
                        + "(SELECT SUM(p.TOTAL) FROM payments p JOIN tickets t ON t.ID = p.RECEIPT "
                        + "WHERE t.CUSTOMER = c.ID AND t.TICKETTYPE = 0) "
                        + "FROM duo_customer_since s JOIN customers c ON c.ID = s.CUSTOMER "
                        + "WHERE s.CREATED >= ? AND s.CREATED < ? ORDER BY s.CREATED DESC", from, till)) {
            // The phone is shown as contact, and the email only when the phone is empty.
            String contact = !DuoDb.s(r[2]).isEmpty() ? DuoDb.s(r[2]) : DuoDb.s(r[3]);
            sales.add(new Object[] {new DuoUi.TwoLines(DuoDb.s(r[1]), contact),
                    when(DuoDb.time(r[4]), today), DuoUi.money(DuoDb.d(r[5]))});
            keys.add(r[0]);
        }
        newCustomerList.setRows(sales, keys);
        newCustomerTitle.setText(MessageFormat.format(DuoUi.t("ui.dm.list.newcustomers"), sales.size()));

        // -- vouchers ----------------------------------------------------
        DuoLoyalty.ensureVoucherColumns(app);
        sales = new ArrayList<>();
        keys = new ArrayList<>();
        DateTimeFormatter day = DateTimeFormatter.ofPattern("MM-dd");
        // A voucher is listed when it was issued or used in the period, but the rows are ordered
        // by issue date only.
        for (Object[] r : rows(LIST_ROWS, "SELECT v.ID, v.VOUCHER_NUMBER, c.NAME, v.AMOUNT, v.STATUS, v.ISSUED_ON, v.USED_ON "
                + "FROM vouchers v LEFT JOIN customers c ON c.ID = v.CUSTOMER "
                + "WHERE (v.ISSUED_ON >= ? AND v.ISSUED_ON < ?) OR (v.USED_ON >= ? AND v.USED_ON < ?) "
                + "ORDER BY v.ISSUED_ON DESC", from, till, from, till)) {
            // Open means the status code A, spaces trimmed, and more than 0.004 left; anything
            // else shows as used.
            boolean open = "A".equals(DuoDb.s(r[4]).trim()) && DuoDb.d(r[3]) > 0.004;
            LocalDateTime issued = DuoDb.time(r[5]);
            sales.add(new Object[] {DuoDb.s(r[1]), r[2] == null ? "-" : DuoDb.s(r[2]),
                    DuoUi.money(DuoDb.d(r[3])), issued == null ? "" : day.format(issued),
                    open ? new DuoUi.Badge(DuoUi.t("ui.dm.voucher.open"), DuoUi.GREEN, DuoUi.GREEN_SOFT)
                        : new DuoUi.Badge(DuoUi.t("ui.dm.voucher.used"), DuoTheme.MUTED, DuoUi.GREY_SOFT)});
            keys.add(r[0]);
        }
        voucherList.setRows(sales, keys);
        voucherTitle.setText(MessageFormat.format(DuoUi.t("ui.dm.list.vouchers"), sales.size()));

        // -- credit -------------------------------------------------------
        // Both sales on credit and credit paid back.
        sales = new ArrayList<>();
        keys = new ArrayList<>();
        double credited = 0, repaid = 0;
        for (Object[] r : rows(0,
                "SELECT p.ID, r.DATENEW, c.NAME, p.PAYMENT, p.TOTAL FROM payments p "
                        + "JOIN receipts r ON r.ID = p.RECEIPT JOIN tickets t ON t.ID = r.ID "
                        + "LEFT JOIN customers c ON c.ID = t.CUSTOMER "
                        + "WHERE p.PAYMENT IN ('debt', 'debtpaid') AND r.DATENEW >= ? AND r.DATENEW < ? "
                        + "ORDER BY r.DATENEW DESC", from, till)) {
            boolean paid = "debtpaid".equals(DuoDb.s(r[3]));
            // Amounts are taken as absolute values, so a debt row of -40 adds 40 to the credited
            // total.
            double amount = Math.abs(DuoDb.d(r[4]));
            if (paid) {
                repaid += amount;
            } else {
                credited += amount;
            }
            // Past the list limit rows are still totalled, just not listed.
            if (sales.size() >= LIST_ROWS) {
                continue;
            }
            sales.add(new Object[] {when(DuoDb.time(r[1]), today), r[2] == null ? "-" : DuoDb.s(r[2]),
                    paid ? new DuoUi.Badge(DuoUi.t("ui.dm.credit.paid"), DuoUi.GREEN, DuoUi.GREEN_SOFT)
                            : new DuoUi.Badge(DuoUi.t("ui.dm.credit.sale"), DuoUi.ORANGE, DuoUi.ORANGE_SOFT),
                    DuoUi.money(amount)});
            keys.add(r[0]);
        }
        creditList.setRows(sales, keys);
        creditTitle.setText(MessageFormat.format(DuoUi.t("ui.dm.list.credit"), DuoUi.money(credited), DuoUi.money(repaid)));

        // -- refunds -----------------------------------------------------
        // Refund reasons are kept apart, keyed by refund number.
        Map<String, String> reasons = new HashMap<>();
        for (Object[] r : rows(0, "SELECT REFUNDNO, REASON FROM duo_refunds WHERE DATENEW >= ? AND DATENEW < ?", from, till)) {
            // The key uses the same number formatting as the ticket number below, so a refund
            // number and a ticket number match when their values are equal.
            reasons.put(DuoUi.number(DuoDb.d(r[0])), DuoDb.s(r[1]));
        }
        sales = new ArrayList<>();
        keys = new ArrayList<>();
        double refunded = 0;
        int refunds = 0;
        // Refund tickets are type 1; every row found adds to the count and total in the title,
        // even past the list limit.
        for (Object[] r : rows(0, "SELECT t.TICKETID, r.DATENEW, c.NAME, "
                + "(SELECT SUM(p.TOTAL) FROM payments p WHERE p.RECEIPT = r.ID) "
                + "FROM tickets t JOIN receipts r ON r.ID = t.ID "
                + "LEFT JOIN customers c ON c.ID = t.CUSTOMER "
                + "WHERE t.TICKETTYPE = 1 AND r.DATENEW >= ? AND r.DATENEW < ? ORDER BY r.DATENEW DESC", from, till)) {
            double amount = Math.abs(DuoDb.d(r[3]));
            refunded += amount;
            refunds++;
            // Past the list limit rows are still totalled, just not listed.
            if (sales.size() >= LIST_ROWS) {
                continue;
            }
            String no = DuoUi.number(DuoDb.d(r[0]));
            sales.add(new Object[] {when(DuoDb.time(r[1]), today), "#" + no,
                    r[2] == null ? DuoUi.t("ui.walkin") : DuoDb.s(r[2]),
                    DuoUi.money(amount), reasons.getOrDefault(no, "")});
            keys.add(r[0]);
        }
        refundList.setRows(sales, keys);
        refundTitle.setText(MessageFormat.format(DuoUi.t("ui.dm.list.refunds"), refunds, DuoUi.money(refunded)));

        // -- points -------------------------------------------------------
        sales = new ArrayList<>();
        keys = new ArrayList<>();
        for (Object[] r : rows(LIST_ROWS, "SELECT d.ID, d.DATENEW, c.NAME, d.POINTS, d.NOTE "
                + "FROM duo_points d LEFT JOIN customers c ON c.ID = d.CUSTOMER "
                + "WHERE d.DATENEW >= ? AND d.DATENEW < ? ORDER BY d.DATENEW DESC", from, till)) {
            // Only positive values get a plus sign: 25 shows "+25 P" in green, -10 in red, 0 in
            // green with no sign.
            double p = DuoDb.d(r[3]);
            sales.add(new Object[] {when(DuoDb.time(r[1]), today), r[2] == null ? "-" : DuoDb.s(r[2]),
                    new DuoUi.Badge((p > 0 ? "+" : "") + DuoUi.number(p) + " P",
                            p >= 0 ? DuoUi.GREEN : DuoTheme.DANGER, p >= 0 ? DuoUi.GREEN_SOFT : DuoUi.RED_SOFT),
                    "shop".equals(DuoDb.s(r[4])) ? DuoUi.t("ui.webshop") : DuoDb.s(r[4])});
            keys.add(r[0]);
        }
        pointList.setRows(sales, keys);
        pointTitle.setText(DuoUi.t("ui.dm.list.points") + "  ·  " + label);

        // -- staffing ------------------------------------------------------
        // One row per staff member with a shift or a sale in the period.
        Map<String, Object[]> perStaff = new LinkedHashMap<>();
        // Shift rows come first, grouped by name, with the earliest start and latest end among
        // shifts starting in the period; sales and amount begin at 0.
        for (Object[] r : rows(0, "SELECT p.NAME, MIN(s.STARTSHIFT), MAX(s.ENDSHIFT) FROM shifts s "
                + "JOIN people p ON p.ID = s.PPLID "
                + "WHERE s.STARTSHIFT >= ? AND s.STARTSHIFT < ? GROUP BY p.NAME ORDER BY p.NAME", from, till)) {
            perStaff.put(DuoDb.s(r[0]), new Object[] {DuoDb.time(r[1]), DuoDb.time(r[2]), 0.0, 0.0});
        }
        for (Object[] r : rows(0, "SELECT p.NAME, COUNT(DISTINCT t.ID), "
                + "SUM(l.UNITS * l.PRICE * (1 + COALESCE(x.RATE, 0))) "
                + "FROM people p JOIN tickets t ON t.PERSON = p.ID JOIN receipts r ON r.ID = t.ID "
                + "JOIN ticketlines l ON l.TICKET = t.ID "
                + "LEFT JOIN taxes x ON x.ID = l.TAXID "
                + "WHERE t.TICKETTYPE = 0 AND r.DATENEW >= ? AND r.DATENEW < ? GROUP BY p.NAME ORDER BY p.NAME", from, till)) {
            // A member with sales but no shift gets null times, which when() prints as empty
            // cells. Sales figures overwrite the two zeros set for shift rows.
            Object[] row = perStaff.computeIfAbsent(DuoDb.s(r[0]), key -> new Object[] {null, null, 0.0, 0.0});
            row[2] = DuoDb.d(r[1]);
            row[3] = DuoDb.d(r[2]);
        }
        sales = new ArrayList<>();
        keys = new ArrayList<>();
        // Rows follow insertion order: names with shifts alphabetically, then names with sales
        // only.
        for (Map.Entry<String, Object[]> e : perStaff.entrySet()) {
            Object[] r = e.getValue();
            sales.add(new Object[] {e.getKey(), when((LocalDateTime) r[0], today), when((LocalDateTime) r[1], today),
                    r[2], DuoUi.money((Double) r[3])});
            keys.add(e.getKey());
        }
        staffList.setRows(sales, keys);
        staffTitle.setText(DuoUi.t("ui.dm.list.staff") + "  ·  " + label);

        // -- feedback -----------------------------------------------------
        // Counted over all feedback; only the newest rows are listed.
        sales = new ArrayList<>();
        keys = new ArrayList<>();
        int fbTotal = 0, fbDone = 0, fbSolved = 0;
        DateTimeFormatter ymd = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        for (Object[] r : rows(0, "SELECT ID, CREATED, TITLE, STEP, RESULT FROM duo_feedback ORDER BY CREATED DESC")) {
            // An empty step counts as received and an empty result as open, both for the totals
            // and for the badges.
            String step = DuoDb.s(r[3]).isEmpty() ? "received" : DuoDb.s(r[3]);
            String result = DuoDb.s(r[4]).isEmpty() ? "open" : DuoDb.s(r[4]);
            fbTotal++;
            if ("done".equals(step)) {
                fbDone++;
            }
            if ("solved".equals(result)) {
                fbSolved++;
            }
            if (sales.size() >= LIST_ROWS) {
                continue;
            }
            LocalDateTime created = DuoDb.time(r[1]);
            // Step badges are green when done and primary otherwise. Result badges are green for
            // solved, red for rejected and grey for anything else.
            sales.add(new Object[] {created == null ? "" : ymd.format(created), DuoDb.s(r[2]),
                    new DuoUi.Badge(known("ui.fb.step.", step), "done".equals(step) ? DuoUi.GREEN : DuoTheme.PRIMARY,
                            "done".equals(step) ? DuoUi.GREEN_SOFT : DuoUi.BLUE_SOFT),
                    new DuoUi.Badge(known("ui.fb.result.", result), "solved".equals(result) ? DuoUi.GREEN
                            : ("rejected".equals(result) ? DuoTheme.DANGER : DuoTheme.MUTED),
                            "solved".equals(result) ? DuoUi.GREEN_SOFT
                                    : ("rejected".equals(result) ? DuoUi.RED_SOFT : DuoUi.GREY_SOFT))});
            keys.add(r[0]);
        }
        feedbackList.setRows(sales, keys);
        feedbackTitle.setText(MessageFormat.format(DuoUi.t("ui.dm.list.feedback"), fbTotal, fbDone, fbSolved));
    }

    /** The localised text for a code; falls back to the code itself when the key is missing. */
    private static String known(String prefix, String value) {
        // Uses the localised text unless the lookup gives null, an empty string or text starting
        // with "**"; then the raw code is shown.
        String name = AppLocal.getIntString(prefix + value);
        return name == null || name.isEmpty() || name.startsWith("**") ? value : name;
    }
}
