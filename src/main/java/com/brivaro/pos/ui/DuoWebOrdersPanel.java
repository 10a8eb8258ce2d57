/*
 * Shows a Swing page with two tabs sharing one period filter: web orders with their shop-site
 * status, POS stage, flow step and service kind, and the deliveries recorded for them. reload()
 * reads orders, item summaries, flows and deliveries over one connection. showLook, showRows and
 * showDeliveries then rebuild the status line, the filtered tables and the KPI cards from those
 * in-memory lists. Table clicks map back to an order or delivery id, and each change (flow step,
 * stage, product link, delete) is written to the database and followed by reload(). Actions that
 * touch both the shop site and the POS (accept, done, cancel, refund) run through act() on a
 * SwingWorker, site call first; customer messages are built from ReceiptText keys and sent from
 * one WhatsApp-or-email window.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DataLogicSales;
import com.brivaro.pos.forms.DuoFeatures;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.forms.ReceiptText;
import com.brivaro.pos.inventory.LabelKinds;
import com.brivaro.pos.inventory.LabelPrintPanel;
import com.brivaro.pos.online.Delivery;
import com.brivaro.pos.online.OnlineSettings;
import com.brivaro.pos.online.OnlineSyncService;
import com.brivaro.pos.online.OrderFlow;
import com.brivaro.pos.online.OrderShare;
import com.brivaro.pos.online.OrderSlip;
import com.brivaro.pos.online.ShopCoupons;
import com.brivaro.pos.online.WebOrderSale;
import com.brivaro.pos.online.WebOrderService;
import com.brivaro.pos.online.WebOrders;
import com.brivaro.pos.online.WooClient;
import com.brivaro.pos.sales.DuoReceiptPreview;
import com.brivaro.pos.ticket.TicketInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;

import lombok.extern.slf4j.Slf4j;

/**
 * Web orders and their deliveries.
 * i18n: ui.webord.*, ui.dlv.*, ui.flow.*.
 */
@Slf4j
public class DuoWebOrdersPanel extends JPanel implements JPanelView, DuoPage {

    /**
     * Minute-precision date and time with no seconds, used for creation times in the order table,
     * the delivery table, the details dialog and the export.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** The four stages. "Attention" is a flag on an order, not a stage. */
    private static final String[] STAGES = {"new", "accepted", "done", "cancelled"};

    /**
     * Source of properties, beans, the current user and the database connection; every query and
     * setting in the page goes through it.
     */
    private final AppView app;
    /**
     * One search field filters both tables; its listener re-runs showRows and showDeliveries
     * together.
     */
    private final JTextField search = DuoUi.search(DuoUi.t("ui.webord.search"));
    /**
     * Filled in the constructor: index 0 is all stages, 1 to 4 follow STAGES, and index 5 is the
     * attention flag. showRows relies on exactly this order.
     */
    private final JComboBox<String> stage = new JComboBox<>();
    /**
     * The index order matters to reload: 0 today, 1 the last seven days, 2 this month, 3 the whole
     * period with no lower bound.
     */
    private final JComboBox<String> period = new JComboBox<>(new String[]{
            DuoUi.t("ui.cash.today"), DuoUi.t("ui.cash.week"), DuoUi.t("ui.cash.month"), DuoUi.t("ui.expense.allperiod")});
    /**
     * The four order KPIs count over every row of the period, whatever the search text or the
     * stage filter.
     */
    private final DuoUi.Kpi newKpi = new DuoUi.Kpi(DuoUi.t("ui.webord.stage.new"), "Bell", DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
    private final DuoUi.Kpi acceptedKpi = new DuoUi.Kpi(DuoUi.t("ui.webord.stage.accepted"), "Package", DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
    private final DuoUi.Kpi doneKpi = new DuoUi.Kpi(DuoUi.t("ui.webord.stage.done"), "CircleCheck", DuoUi.GREEN, DuoUi.GREEN_SOFT);
    private final DuoUi.Kpi attentionKpi = new DuoUi.Kpi(DuoUi.t("ui.webord.attention"), "TriangleAlert", DuoTheme.DANGER, DuoUi.RED_SOFT);
    /**
     * Rewritten by showLook: which till looks for web orders, when it last looked, or the last
     * error.
     */
    private final JLabel lookLine = new JLabel(" ");
    /**
     * Made visible by showLook only when another till holds the online connection.
     */
    private final JButton takeOver = DuoUi.secondary(DuoUi.t("ui.shophome.take"), "RefreshCw");
    private final JPanel lookRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
    /**
     * Column positions are fixed: 0 is the check box, 3 the kind button, 8 the step button, 10 the
     * action icons. The row arrays built in showRows must follow this order and count of eleven.
     * The action handler treats action 1 as delete and any other as details.
     */
    private final DuoUi.Table table = new DuoUi.Table(DuoUi.t("ui.webord.count"), "ShoppingBag", DuoUi.t("ui.webord.none"),
            new DuoUi.Column("", DuoUi.Kind.CHECK, 48, false),
            new DuoUi.Column(DuoUi.t("ui.webord.order"), DuoUi.Kind.TWO_LINES, 140, true),
            new DuoUi.Column(DuoUi.t("ui.webord.customer"), DuoUi.Kind.TWO_LINES, 170, true),
            new DuoUi.Column(DuoUi.t("ui.flow.kindcol"), DuoUi.Kind.BUTTON, 110, true),
            new DuoUi.Column(DuoUi.t("ui.webord.items"), DuoUi.Kind.TWO_LINES, 210, true),
            new DuoUi.Column(DuoUi.t("ui.webord.total"), DuoUi.Kind.MONEY, 100, true),
            new DuoUi.Column(DuoUi.t("ui.webord.site"), DuoUi.Kind.BADGE, 100, true),
            new DuoUi.Column(DuoUi.t("ui.webord.pos"), DuoUi.Kind.BADGE, 100, true),
            new DuoUi.Column(DuoUi.t("ui.flow.stepcol"), DuoUi.Kind.BUTTON, 130, true),
            new DuoUi.Column(DuoUi.t("ui.webord.sale"), DuoUi.Kind.TEXT, 70, true),
            new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 90, false, "Eye", "Trash2"));

    /** Column of the two flow buttons (position in the table header). */
    private static final int KIND_COLUMN = 3;

    /**
     * flowClick compares the clicked column with this and KIND_COLUMN, so both must match the
     * column list of the table above.
     */
    private static final int STEP_COLUMN = 8;

    /** Order id -> its flow (shop step and service kind), read with the rows. */
    private Map<String, OrderFlow.State> flows = new HashMap<>();
    /**
     * All orders of the chosen period as read by reload; the KPIs and the filtered list are both
     * built from it.
     */
    private final List<WebOrders.Order> rows = new ArrayList<>();
    /** Rows as shown (filtered), in table order. */
    private final List<WebOrders.Order> shown = new ArrayList<>();
    /**
     * Order id to a summary text of its items, shown in the items column and searched; an order
     * without an entry shows '-'.
     */
    private Map<String, String> summaries = new HashMap<>();
    /**
     * Kept in a field so the same Runnable instance is registered in activate and removed again in
     * deactivate.
     */
    private final Runnable onLook = this::reload;

    // Deliveries
    private final JToggleButton ordersTab = new JToggleButton(DuoUi.t("ui.dlv.orderstab"), true);
    private final JToggleButton deliveriesTab = new JToggleButton(DuoUi.t("ui.dlv.historytab"));
    /**
     * Holds the two tab buttons. activate hides it, and while hidden onDeliveries reports false
     * even if the deliveries button is selected.
     */
    private final JPanel tabs = new JPanel(new GridLayout(1, 2, 4, 0));
    /**
     * Index 0 means all; indexes 1 to 3 map to DELIVERY_STAGES[index - 1] in showDeliveries.
     */
    private final JComboBox<String> deliveryStage = new JComboBox<>(new String[]{DuoUi.t("ui.webord.allstages"),
            DuoUi.t("ui.dlv.stage.sent"), DuoUi.t("ui.dlv.stage.done"), DuoUi.t("ui.dlv.stage.cancelled")});
    private static final String[] DELIVERY_STAGES = {"sent", "done", "cancelled"};
    /**
     * Unlike the order KPIs, the delivery KPIs total only the rows left after the filters.
     */
    private final DuoUi.Kpi dlvCountKpi = new DuoUi.Kpi(DuoUi.t("ui.dlv.kpi.count"), "Bike", DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
    private final DuoUi.Kpi dlvOpenKpi = new DuoUi.Kpi(DuoUi.t("ui.dlv.kpi.open"), "Clock", DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
    private final DuoUi.Kpi dlvKmKpi = new DuoUi.Kpi(DuoUi.t("ui.dlv.kpi.km"), "MapPin", DuoUi.PURPLE, DuoUi.PURPLE_SOFT);
    private final DuoUi.Kpi dlvFeeKpi = new DuoUi.Kpi(DuoUi.t("ui.dlv.kpi.fee"), "Banknote", DuoUi.GREEN, DuoUi.GREEN_SOFT);

    /**
     * The three action icons map to deliveryAction: 0 opens the app link, 1 toggles delivered, 2
     * cancels.
     */
    private final DuoUi.Table deliveries = new DuoUi.Table(DuoUi.t("ui.dlv.count"), "Bike", DuoUi.t("ui.dlv.none"),
            new DuoUi.Column(DuoUi.t("ui.dlv.when"), DuoUi.Kind.TWO_LINES, 140, true),
            new DuoUi.Column(DuoUi.t("ui.dlv.who"), DuoUi.Kind.TWO_LINES, 180, true),
            new DuoUi.Column(DuoUi.t("ui.dlv.to"), DuoUi.Kind.TWO_LINES, 260, true),
            new DuoUi.Column(DuoUi.t("ui.dlv.distance"), DuoUi.Kind.TWO_LINES, 100, true),
            new DuoUi.Column(DuoUi.t("ui.dlv.fee"), DuoUi.Kind.MONEY, 100, true),
            new DuoUi.Column(DuoUi.t("ui.dlv.app"), DuoUi.Kind.BADGE, 110, true),
            new DuoUi.Column(DuoUi.t("ui.status"), DuoUi.Kind.BADGE, 100, true),
            new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 110, false, "ExternalLink", "CircleCheck", "X"));
    /**
     * Deliveries of the period from loadDeliveries; deliveryAction looks a clicked row up here by
     * id.
     */
    private final List<Delivery.Record> deliveryRows = new ArrayList<>();
    private final List<Delivery.Record> deliveryShown = new ArrayList<>();
    /** The KPI strip and the table move together. */
    private final JPanel kpiCards = new JPanel(new CardLayout());
    /**
     * The card names 'orders' and 'deliveries' used when adding here must match those passed to
     * show in showTab.
     */
    private final JPanel tableCards = new JPanel(new CardLayout());

    /**
     * Builds the widgets and wires the listeners only; no data is read here, the first reload
     * comes from activate.
     */
    public DuoWebOrdersPanel(final AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);

        // All-stages entry first, then one per STAGES entry, then attention, so index 5 ends up as
        // the attention filter.
        stage.addItem(DuoUi.t("ui.webord.allstages"));
        for (String s : STAGES) {
            stage.addItem(stageName(s));
        }
        stage.addItem(DuoUi.t("ui.webord.attention"));
        stage.setPreferredSize(new Dimension(150, 42));

        period.setPreferredSize(new Dimension(140, 42));
        // The page starts on the last seven days.
        period.setSelectedIndex(1);

        // The stage filter only re-filters rows already loaded, while a period change alters the
        // database query and therefore reloads.
        stage.addActionListener(e -> showRows());
        period.addActionListener(e -> reload());
        // Both lists are re-filtered, so the hidden tab is already up to date when the cashier
        // switches.
        search.getDocument().addDocumentListener(DuoUi.onChange(() -> {
            showRows();
            showDeliveries();
        }));
        JButton refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        refresh.addActionListener(e -> reload());

        // The key is the order id; delete takes a list, so a single row is wrapped as a
        // one-element list.
        table.onAction((key, action) -> {
            if (action == 1) {
                delete(Collections.singletonList(key));
            } else {
                details(String.valueOf(key));
            }
        });
        // The key is the order id; flowClick tells the kind and step buttons apart by column.
        table.onButton((key, column) -> flowClick(String.valueOf(key), column));
        table.getTable().addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                // Double-click opens the order's details.
                int r = table.getTable().rowAtPoint(e.getPoint());
                // shown is filled in the order rows were handed to the table, so the view row is
                // converted to the model index before looking it up.
                if (e.getClickCount() == 2 && r >= 0) {
                    int i = table.getTable().convertRowIndexToModel(r);
                    if (i >= 0 && i < shown.size()) {
                        details(shown.get(i).id);
                    }
                }
            }
        });

        // The two KPI strips are placed as cards so only one shows at a time.
        JPanel kpis = new JPanel(new GridLayout(1, 4, 18, 0));
        kpis.setOpaque(false);
        for (DuoUi.Kpi k : new DuoUi.Kpi[]{newKpi, acceptedKpi, doneKpi, attentionKpi}) {
            kpis.add(k);
        }

        JPanel dlvKpis = new JPanel(new GridLayout(1, 4, 18, 0));
        dlvKpis.setOpaque(false);
        for (DuoUi.Kpi k : new DuoUi.Kpi[]{dlvCountKpi, dlvOpenKpi, dlvKmKpi, dlvFeeKpi}) {
            dlvKpis.add(k);
        }
        kpiCards.setOpaque(false);
        kpiCards.add(kpis, "orders");
        kpiCards.add(dlvKpis, "deliveries");

        tableCards.setOpaque(false);
        tableCards.add(table, "orders");
        tableCards.add(deliveries, "deliveries");

        tabs.setOpaque(false);
        // The button group keeps the two tabs mutually exclusive; every click on either calls
        // showTab.
        ButtonGroup group = new ButtonGroup();
        for (JToggleButton b : new JToggleButton[]{ordersTab, deliveriesTab}) {
            b.setFocusable(false);
            b.setFont(DuoTheme.font(Font.BOLD, 14));
            b.setPreferredSize(new Dimension(140, 40));
            b.addActionListener(e -> showTab());
            group.add(b);
            tabs.add(b);
        }

        deliveryStage.setPreferredSize(new Dimension(140, 42));
        deliveryStage.addActionListener(e -> showDeliveries());
        // Hidden until the deliveries tab shows; showTab swaps it with the order stage box.
        deliveryStage.setVisible(false);
        // Delivery keys are turned to text because deliveryAction matches them against record ids
        // as strings.
        deliveries.onAction((key, action) -> deliveryAction(String.valueOf(key), action));

        lookLine.setFont(DuoTheme.font(Font.PLAIN, 12.5f));
        lookLine.setForeground(DuoTheme.MUTED);
        lookRow.setOpaque(false);
        lookRow.add(lookLine);
        lookRow.add(takeOver);
        // Hidden until showLook finds another till holding the connection.
        takeOver.setVisible(false);
        takeOver.addActionListener(e -> takeOver());

        // From the top: KPI cards, the look line, the filter bar and the table cards. The
        // page-size picker starts at 25 and applies one size to both tables.
        add(DuoUi.page(DuoUi.stack(18, kpiCards, lookRow,
                DuoUi.filterBar(search, stage, deliveryStage, period, tabs,
                        DuoUi.pageSizes(25, n -> {
                            table.setPageSize(n);
                            deliveries.setPageSize(n);
                        }), refresh),
                tableCards)),
                BorderLayout.CENTER);
    }

    /**
     * With the tab strip hidden the page always behaves as the orders tab, for the cards and for
     * export alike.
     */
    private boolean onDeliveries() {
        return deliveriesTab.isSelected() && tabs.isVisible();
    }

    /**
     * Swaps the KPI strip and the table together, and the order stage box with the delivery stage
     * box; the look line belongs to the orders view only.
     */
    private void showTab() {
        boolean d = onDeliveries();
        ((CardLayout) kpiCards.getLayout()).show(kpiCards, d ? "deliveries" : "orders");
        ((CardLayout) tableCards.getLayout()).show(tableCards, d ? "deliveries" : "orders");
        stage.setVisible(!d);
        deliveryStage.setVisible(d);
        lookRow.setVisible(!d);
        revalidate();
        repaint();
    }

    /**
     * Null or any stage not named below falls to the default, so an empty stage shows as sent.
     */
    static DuoUi.Badge deliveryBadge(final String stage) {
        switch (stage == null ? "" : stage) {
            case "done":
                return new DuoUi.Badge(DuoUi.t("ui.dlv.stage.done"), DuoUi.GREEN, DuoUi.GREEN_SOFT);
            case "cancelled":
                return new DuoUi.Badge(DuoUi.t("ui.dlv.stage.cancelled"), DuoTheme.MUTED, DuoUi.GREY_SOFT);
            default:
                return new DuoUi.Badge(DuoUi.t("ui.dlv.stage.sent"), DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
        }
    }

    /**
     * One app id gets dark text on grey, 'self' green, every other id blue; the label text always
     * comes from DuoDeliveryDialog.appName.
     */
    private DuoUi.Badge appBadge(final String id) {
        final String name = DuoDeliveryDialog.appName(app, id);
        if ("uber".equals(id)) {
            return new DuoUi.Badge(name, DuoTheme.TEXT, DuoUi.GREY_SOFT);
        }
        if ("self".equals(id)) {
            return new DuoUi.Badge(name, DuoUi.GREEN, DuoUi.GREEN_SOFT);
        }
        return new DuoUi.Badge(name, DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
    }

    /** A distance as "4.2 km". */
    private static String km(final double v) {
        // Locale.ROOT keeps a decimal point whatever the default locale; for example 3.14 becomes
        // '3.1 km'.
        return String.format(Locale.ROOT, "%.1f km", v);
    }

    /** Read the deliveries in the chosen period; a failure is only logged. */
    private void loadDeliveries(final Connection c, final LocalDateTime from) {
        // Cleared first, so a failed read leaves the list empty instead of showing the previous
        // period.
        deliveryRows.clear();
        try {
            deliveryRows.addAll(Delivery.list(c, from));
        } catch (SQLException e) {
            log.warn("Deliveries not loaded: {}", e.getMessage());
        }
    }

    /** Show deliveries; the KPIs total what is on screen (cancelled ones do not count). */
    private void showDeliveries() {
        // The search text is compared in lower case, as is each row's text below.
        final String q = search.getText().trim().toLowerCase(Locale.ROOT);
        final int s = deliveryStage.getSelectedIndex();
        final List<Object[]> list = new ArrayList<>();
        final List<Object> keys = new ArrayList<>();
        deliveryShown.clear();
        int count = 0;
        int open = 0;
        double kms = 0.0d;
        double fees = 0.0d;
        for (final Delivery.Record r : deliveryRows) {
            // A delivery stage index s keeps only DELIVERY_STAGES[s - 1]; for example s = 2 keeps
            // only 'done'.
            if (s > 0 && !DELIVERY_STAGES[s - 1].equals(r.stage)) {
                continue;
            }
            // The searchable text covers order number, customer, phone, drop-off, note and the
            // app's shown name.
            final String text = (r.orderNo + " " + r.customer + " " + r.phone + " "
                    + r.dropoff + " " + r.note + " " + DuoDeliveryDialog.appName(app, r.app)).toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && !text.contains(q)) {
                continue;
            }
            // Cancelled deliveries stay listed but count toward no KPI; 'sent' ones also count as
            // open. For example sent 3 km, done 2 km and cancelled 5 km give count 2, open 1 and
            // '5.0 km'.
            if (!"cancelled".equals(r.stage)) {
                count++;
                kms += r.km;
                fees += r.fee;
                if ("sent".equals(r.stage)) {
                    open++;
                }
            }
            // Customer and phone joined with ' · ', skipping blanks; '-' is shown when both are
            // blank.
            final String who = String.join(" · ", nonEmpty(r.customer, r.phone));
            // Eight cells in the column order of the deliveries table; a delivery with no order
            // number shows the manual label, and the last cell is left for the action icons.
            list.add(new Object[]{
                new DuoUi.TwoLines(when(r.created), r.staff),
                new DuoUi.TwoLines(r.orderNo.isEmpty() ? DuoUi.t("ui.dlv.manual") : "#" + r.orderNo,
                        who.isEmpty() ? "-" : who),
                new DuoUi.TwoLines(r.dropoff.isEmpty() ? "-" : r.dropoff, r.note),
                new DuoUi.TwoLines(r.km > 0 ? km(r.km) : "-", DuoDeliveryDialog.timeText(r)),
                r.fee,
                appBadge(r.app),
                deliveryBadge(r.stage),
                ""});
            // keys and deliveryShown grow in step with the row list so index and id stay aligned.
            keys.add(r.id);
            deliveryShown.add(r);
        }
        deliveries.setRows(list, keys);
        dlvCountKpi.set(String.valueOf(count), "");
        dlvOpenKpi.set(String.valueOf(open), "");
        dlvKmKpi.set(km(kms), "");
        dlvFeeKpi.set(DuoUi.money(fees), "");
    }

    /** The row's links: open the app, mark delivered (or back to sent), cancel. */
    private void deliveryAction(final String id, final int action) {
        // A linear search over the loaded deliveries; if ids repeated, the last match would win.
        Delivery.Record r = null;
        for (final Delivery.Record x : deliveryRows) {
            if (x.id.equals(id)) {
                r = x;
            }
        }
        // The id may have disappeared with a reload; the click then does nothing.
        if (r == null) {
            return;
        }
        try {
            // Action 0 builds the link from the record and the custom-link setting; an empty link
            // gives a notice, and neither branch reloads.
            if (action == 0) {
                final String link = Delivery.link(r, DuoSettings.get(app, "delivery.customlink", ""));
                if (link.isEmpty()) {
                    DuoUi.notice(this, DuoUi.t("ui.dlv.nolink"));
                    return;
                }
                DuoDeliveryDialog.openLink(this, link);
                return;
            } else if (action == 1) {
                // Toggles: 'sent' becomes 'done', any other stage, cancelled included, goes back
                // to 'sent'.
                Delivery.setStage(connection(), id, "sent".equals(r.stage) ? "done" : "sent");
            } else if (!"cancelled".equals(r.stage)
                    && DuoUi.confirm(this, MessageFormat.format(DuoUi.t("ui.dlv.cancelask"),
                            r.orderNo.isEmpty() ? r.dropoff : "#" + r.orderNo))) {
                Delivery.setStage(connection(), id, "cancelled");
            } else {
                return;
            }
        } catch (SQLException e) {
            // A failed write shows the error and still falls through to reload.
            DuoUi.error(this, e.getMessage());
        }
        reload();
    }

    /** Open the delivery dialog for the order. */
    private void deliver(final WebOrders.Order o) {
        // The dialog gets reload as its callback so the page refreshes when it finishes.
        DuoDeliveryDialog.open(this, app, o, this::reload);
    }

    // The two service kinds: anything but "visit" counts as a delivery.

    /** The step name. "finished" is the one word that differs between the services. */
    static String flowStepName(final String step, final String kind) {
        // For example ('finished', 'visit') uses ui.flow.step.finished.visit; a null or empty step
        // reads as 'new'.
        if ("finished".equals(step)) {
            return DuoUi.t("ui.flow.step.finished." + ("visit".equals(kind) ? "visit" : "delivery"));
        }
        return DuoUi.t("ui.flow.step." + (step == null || step.isEmpty() ? "new" : step));
    }

    /**
     * Any kind but 'visit', null included, is named as a delivery.
     */
    static String flowKindName(final String kind) {
        return DuoUi.t("ui.flow.kind." + ("visit".equals(kind) ? "visit" : "delivery"));
    }

    /** The button label for the step the button moves TO. */
    static String stepLabel(final String step, final String kind) {
        // Takes the step the button leads to; for any step other than 'finished' the key is
        // ui.flow.btn followed by that step.
        if ("finished".equals(step)) {
            return DuoUi.t("ui.flow.btn.finished." + ("visit".equals(kind) ? "visit" : "delivery"));
        }
        return DuoUi.t("ui.flow.btn." + step);
    }

    /**
     * Any kind but 'visit', null included, gets the blue delivery badge.
     */
    private static DuoUi.Badge kindBadge(final String kind) {
        // Sort key keeps the column in a fixed order: deliveries, then visits.
        return "visit".equals(kind)
                ? new DuoUi.Badge(flowKindName(kind), DuoUi.GREEN, DuoUi.GREEN_SOFT).sortBy(1)
                : new DuoUi.Badge(flowKindName(kind), DuoTheme.PRIMARY, DuoUi.BLUE_SOFT).sortBy(0);
    }

    /** The step button: what one more click does, ready to read. */
    private static DuoUi.Badge stepButton(final WebOrders.Order o, final OrderFlow.State flow) {
        // A cancelled order gets an empty grey button with sort key 10, after every live step.
        if ("cancelled".equals(o.stage)) {
            return new DuoUi.Badge("", DuoTheme.MUTED, DuoUi.GREY_SOFT).sortBy(10);
        }
        // OrderFlow.next gives the step a click would reach, or null at the end of the journey.
        final String next = OrderFlow.next(flow.step, flow.kind);
        // At the end of the journey the button only names the current step, greyed, with sort key
        // 9.
        if (next == null) {
            return new DuoUi.Badge(flowStepName(flow.step, flow.kind),
                    DuoTheme.MUTED, DuoUi.GREY_SOFT).sortBy(9);
        }
        // Colour by the target step: blue for accepted, orange for ready, purple for out, green
        // for anything else.
        final java.awt.Color bg = "accepted".equals(next) ? DuoTheme.PRIMARY
                : "ready".equals(next) ? DuoUi.ORANGE
                : "out".equals(next) ? DuoUi.PURPLE : DuoUi.GREEN;
        // Sort key follows the journey: accepted, ready, out, finished.
        final int order = "accepted".equals(next) ? 1
                : "ready".equals(next) ? 2 : "out".equals(next) ? 3 : 4;
        // For example, a flow whose next step is 'ready' gets an orange button labelled with the
        // ready text and sort key 2.
        return new DuoUi.Badge("▶ " + stepLabel(next, flow.kind),
                java.awt.Color.WHITE, bg).sortBy(order);
    }

    /**
     * Searches only the visible rows; a filtered-out order returns null, which turns the click
     * into a no-op.
     */
    private WebOrders.Order shownOrder(final String id) {
        for (final WebOrders.Order o : shown) {
            if (o.id.equals(id)) {
                return o;
            }
        }
        return null;
    }

    /** A click on a flow column: the step advances, the kind button flips the service. */
    private void flowClick(final String id, final int column) {
        // Clicks on other columns fall through both branches below and do nothing.
        final WebOrders.Order o = shownOrder(id);
        if (o == null) {
            return;
        }
        // A finished flow keeps its kind: the kind button does nothing there.
        if (column == KIND_COLUMN) {
            final OrderFlow.State flow = OrderFlow.of(flows, o);
            if ("finished".equals(flow.step)) {
                return;
            }
            // The kind flips: 'visit' becomes 'delivery', anything else becomes 'visit'.
            final String kind = "visit".equals(flow.kind) ? "delivery" : "visit";
            // "out" belongs to deliveries only: a visit standing there goes back to "ready".
            final String step = "out".equals(flow.step) && "visit".equals(kind)
                    ? "ready" : flow.step;
            // saveFlow shows any write error itself; reload runs either way.
            saveFlow(o, step, kind);
            reload();
        } else if (column == STEP_COLUMN) {
            // The step column advances by exactly one step, with the same rules as the details
            // button.
            advance(o);
        }
    }

    /**
     * Writes step and kind, marks the order changed and asks the web order service to look soon.
     * Any SQL failure stops the sequence, shows the error and returns false.
     */
    private boolean saveFlow(final WebOrders.Order o, final String step, final String kind) {
        try {
            OrderFlow.save(connection(), o.id, step, kind, user());
            // Mark the order as changed for the other tills.
            OrderShare.changed(connection(), o.id);
            WebOrderService.soon();
            return true;
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
            return false;
        }
    }

    /** One click moves the order one step forward. */
    private void advance(final WebOrders.Order o) {
        // Cancelled orders never move along the flow.
        if ("cancelled".equals(o.stage)) {
            return;
        }
        final OrderFlow.State flow = OrderFlow.of(flows, o);
        // null means the flow is at its last step, so the click does nothing.
        final String next = OrderFlow.next(flow.step, flow.kind);
        if (next == null) {
            return;
        }
        // The kind does not change on advance; it is captured so the callback below uses the same
        // value.
        final String kind = flow.kind;
        // With deliveries on, reaching 'out' goes through the delivery dialog first; the step is
        // saved, the page reloaded and the customer told only from the callback the dialog runs.
        if ("out".equals(next) && DuoDeliveryDialog.on(app)) {
            DuoDeliveryDialog.open(this, app, o, () -> {
                if (saveFlow(o, next, kind)) {
                    reload();
                    tell(o, next, kind);
                }
            });
            return;
        }
        // Reload comes before the receipt and the message so the table already shows the new step
        // behind them.
        if (saveFlow(o, next, kind)) {
            reload();
            // Accepting an order shows its receipt for printing.
            if ("accepted".equals(next)) {
                orderReceipt(o);
            }
            tell(o, next, kind);
        }
    }

    /** Show the order's receipt: the sale's ticket, or a slip made from the order. */
    private void orderReceipt(final WebOrders.Order o) {
        // Reads the order again by id; an order that no longer exists shows nothing.
        try {
            final Connection c = connection();
            final WebOrders.Order full = WebOrders.load(c, o.id);
            if (full == null) {
                return;
            }
            if (full.ticketNo != null) {
                // The order has a sale: its real ticket.
                showReceipt(full.ticketNo);
            } else {
                // A web order without a sale has no ticket to print: a slip
                // drawn from what the order carries.
                DuoReceiptPreview.showText(this, app, OrderSlip.xml(full, words(),
                        DuoSettings.get(app, "shop.name", ""), DuoUi::money));
            }
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
        }
    }

    /** The cashier's words for slips and customer messages. */
    private ReceiptText words() {
        // Made anew from the current properties on each call, so a settings change is picked up by
        // the next message.
        return ReceiptText.forSettings(app.getProperties(), false);
    }

    /** Write the customer a line for the step the order just reached. */
    private void tell(final WebOrders.Order o, final String step, final String kind) {
        // Starts from the row's order and swaps in a fresh read when one succeeds; a failed read
        // is logged and the message is still built from the row.
        WebOrders.Order full = o;
        Map<String, String> values = new HashMap<>();
        try {
            final Connection c = connection();
            final WebOrders.Order loaded = WebOrders.load(c, o.id);
            if (loaded != null) {
                full = loaded;
            }
            // {minutes} comes from this order's delivery of the last two days, if any.
            if ("out".equals(step)) {
                for (final Delivery.Record r
                        : Delivery.list(c, LocalDateTime.now().minusDays(2))) {
                    if (o.id.equals(r.orderId)) {
                        // Minutes are rounded to a whole number, so 17.6 gives '18'; zero or less
                        // leaves the value empty, which later selects the wording without a time.
                        values.put("minutes", r.minutes > 0
                                ? String.valueOf(Math.round(r.minutes)) : "");
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            // A read failure does not stop the message; it just loses the fresh order and the
            // minutes.
            log.warn("Order {} not read for its message: {}", o.number, e.getMessage());
        }
        final String shop = DuoSettings.get(app, "shop.name", "");
        // Placeholders for OrderFlow.fill: name, order with a leading '#', shop, total as money,
        // address and minutes.
        values.put("name", full.name);
        values.put("order", "#" + full.number);
        values.put("shop", shop);
        values.put("total", DuoUi.money(full.total));
        // The shop address comes straight from the properties, trimmed; it is only used in the
        // visit-ready line.
        final String address = app.getProperties().getProperty("shop.address");
        values.put("address", address == null ? "" : address.trim());
        // {minutes} is always set, so the placeholder never reaches the customer.
        values.putIfAbsent("minutes", "");
        // The custom wording is the setting under OrderFlow.messageKey(step, kind); an empty
        // setting means the built-in sentence.
        final String message = stepMessage(words(), full, shop, step, kind,
                DuoSettings.get(app, OrderFlow.messageKey(step, kind), ""), values);
        // Only opens the message window with the text filled in; nothing goes out until the
        // cashier sends it there.
        sendWhatsApp(this, full, message);
    }

    // The POS stage and the site status are shown apart: they may disagree.

    static String stageName(final String s) {
        // A null or empty stage reads as 'new'.
        return DuoUi.t("ui.webord.stage." + (s == null || s.isEmpty() ? "new" : s));
    }

    /**
     * Attention overrides the stage. Besides the four stages, 'elsewhere' gets a purple badge;
     * cancelled and any other stage get grey.
     */
    public static DuoUi.Badge stageBadge(final WebOrders.Order o) {
        if (o.attention) {
            return new DuoUi.Badge(DuoUi.t("ui.webord.attention"), DuoTheme.DANGER, DuoUi.RED_SOFT);
        }
        switch (o.stage) {
            case "new":
                return new DuoUi.Badge(stageName(o.stage), DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
            case "accepted":
                return new DuoUi.Badge(stageName(o.stage), DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
            case "done":
                return new DuoUi.Badge(stageName(o.stage), DuoUi.GREEN, DuoUi.GREEN_SOFT);
            case "elsewhere":
                return new DuoUi.Badge(stageName(o.stage), DuoUi.PURPLE, DuoUi.PURPLE_SOFT);
            default:
                return new DuoUi.Badge(stageName(o.stage), DuoTheme.MUTED, DuoUi.GREY_SOFT);
        }
    }

    /** A site status readable in whatever language the cashier uses. */
    static String siteName(final String status) {
        // Hyphens are dropped from the key, so 'on-hold' looks up the key ending in 'onhold'. When
        // the lookup returns null, an empty text or the key itself, the raw status is shown.
        final String key = "ui.webord.woo." + status.replace("-", "");
        final String text = DuoUi.t(key);
        return text == null || text.equals(key) || text.isEmpty()
                ? status : text;
    }

    /**
     * Statuses that WebOrders.ended reports are red, 'completed' is green, everything else purple.
     */
    private static DuoUi.Badge siteBadge(final String status) {
        if (WebOrders.ended(status)) {
            return new DuoUi.Badge(siteName(status), DuoTheme.DANGER, DuoUi.RED_SOFT);
        }
        if ("completed".equals(status)) {
            return new DuoUi.Badge(siteName(status), DuoUi.GREEN, DuoUi.GREEN_SOFT);
        }
        return new DuoUi.Badge(siteName(status), DuoUi.PURPLE, DuoUi.PURPLE_SOFT);
    }

    /**
     * A missing time shows as an empty text rather than failing.
     */
    private static String when(final LocalDateTime t) {
        return t == null ? "" : t.format(WHEN);
    }

    /**
     * Every database step of the page takes its connection from here.
     */
    private Connection connection() throws SQLException {
        return DuoDb.connection(app);
    }

    /**
     * rows starts empty, while summaries and flows keep their previous maps when the error comes
     * before them.
     */
    private void reload() {
        rows.clear();
        try {
            // Lower bound by period index: 0 today at midnight, 1 six days before today at
            // midnight (today plus the six days before it), 2 the first of the month, 3 null for
            // no bound.
            final LocalDate today = LocalDate.now();
            final int p = period.getSelectedIndex();
            final LocalDateTime from = p == 0 ? today.atStartOfDay()
                    : p == 1 ? today.minusDays(6).atStartOfDay()
                    : p == 2 ? today.withDayOfMonth(1).atStartOfDay() : null;
            // One connection serves orders, summaries, flows and deliveries, all bounded by the
            // same period except summaries and flows.
            final Connection c = connection();
            rows.addAll(WebOrders.list(c, from));
            summaries = WebOrders.summaries(c);
            flows = OrderFlow.all(c);
            loadDeliveries(c, from);
        } catch (SQLException e) {
            log.warn("Web orders not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
        // The display steps run even after a failure, so an error still refreshes the tables from
        // whatever was read.
        showLook();
        showRows();
        showDeliveries();
    }

    /** Which till looks for web orders, and when it last looked. Taking over is
     *  offered only when another till holds the connection. */
    private void showLook() {
        String text;
        Color colour = DuoTheme.MUTED;
        // Another till holds the connection only when settings live in the database, the keys
        // report no problem, and this till is not the one talking to the shop.
        final boolean other = OnlineSettings.inDatabase()
                && OnlineSettings.from(app.getProperties()).problem().isEmpty()
                && !OnlineSettings.talksHere(app.getProperties());
        takeOver.setVisible(other);
        // Missing or faulty keys take precedence over every other message.
        if (!OnlineSettings.from(app.getProperties()).problem().isEmpty()) {
            text = DuoUi.t("ui.webord.nokeys");
        } else if (other) {
            // No host recorded shows 'nobody' in orange; a quiet host shows in orange; otherwise
            // the host and its last-seen time.
            final String host = OnlineSettings.host();
            if (host.isEmpty()) {
                text = DuoUi.t("ui.shophome.nobody");
                colour = DuoUi.ORANGE;
            } else if (OnlineSettings.quiet(LocalDateTime.now())) {
                text = MessageFormat.format(DuoUi.t("ui.shophome.quiet"), host);
                colour = DuoUi.ORANGE;
            } else {
                text = MessageFormat.format(DuoUi.t("ui.shophome.by"), host,
                        OnlineSettings.lastSeen().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
            }
        } else if (WebOrderService.lastError() != null && !WebOrderService.lastError().isEmpty()) {
            // The error text is appended after the translated prefix and shown in red.
            text = DuoUi.t("ui.webord.lookfailed") + " " + WebOrderService.lastError();
            colour = DuoTheme.DANGER;
        } else if (WebOrderService.lastLook() != null) {
            // The time of the last successful look, shown to the second.
            text = MessageFormat.format(DuoUi.t("ui.webord.lastlook"),
                    WebOrderService.lastLook().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        } else {
            // Nothing has been looked up yet since this till started.
            text = DuoUi.t("ui.webord.firstlook");
        }
        lookLine.setText(text);
        lookLine.setForeground(colour);
    }

    /** Take the connection over after a confirmation. */
    private void takeOver() {
        // An empty host selects the question that names nobody; MessageFormat ignores the argument
        // the text does not use.
        final String host = OnlineSettings.host();
        if (!DuoUi.confirm(this, MessageFormat.format(DuoUi.t(host.isEmpty()
                ? "ui.shophome.takeasknone" : "ui.shophome.takeask"), host))) {
            return;
        }
        try {
            // A failed take-over shows the error and stops before syncing starts.
            OnlineSettings.takeOver(app.getProperties());
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
            return;
        }
        // Start syncing here and look for orders soon.
        OnlineSyncService.startIfEnabled(app.getProperties(), app.getInventoryLocation());
        // Asks for a look soon so the new holder fetches orders without waiting for its timer.
        WebOrderService.soon();
        showLook();
    }

    private void showRows() {
        // The search text is compared in lower case.
        final String q = search.getText().trim().toLowerCase(Locale.ROOT);
        final int s = stage.getSelectedIndex();
        final List<Object[]> list = new ArrayList<>();
        final List<Object> keys = new ArrayList<>();
        shown.clear();
        int news = 0;
        int accepted = 0;
        int doneToday = 0;
        int attention = 0;
        // Counting comes before the filters so the KPIs stay put while the filters change.
        for (final WebOrders.Order o : rows) {
            // KPIs count the whole period, not the search result: the numbers do
            // not move because a text filter is on.
            if ("new".equals(o.stage)) {
                news++;
            } else if ("accepted".equals(o.stage)) {
                accepted++;
            } else if ("done".equals(o.stage)) {
                doneToday++;
            }
            if (o.attention) {
                attention++;
            }
            // Stage index s: 1 to 4 keep STAGES[s - 1], 5 (STAGES.length + 1) keeps only attention
            // orders, 0 keeps all. For example s = 2 keeps only 'accepted'.
            if ((s > 0 && s <= STAGES.length && !STAGES[s - 1].equals(o.stage))
                    || (s == STAGES.length + 1 && !o.attention)) {
                continue;
            }
            // The item summary is both shown and searched.
            final String items = summaries.getOrDefault(o.id, "");
            final String text = (o.number + " " + o.name + " " + o.phone + " " + o.email
                    + " " + o.city + " " + items).toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && !text.contains(q)) {
                continue;
            }
            // Phone and city joined with ' · ' when both exist, otherwise whichever is set, or an
            // empty text when neither is.
            final String where = o.phone.isEmpty() ? o.city : o.city.isEmpty()
                    ? o.phone : o.phone + " · " + o.city;
            // OrderFlow.of finds the order's flow in the map read by reload.
            final OrderFlow.State flow = OrderFlow.of(flows, o);
            // The creation time, followed by the step name only when a step is set.
            final String orderLine = when(o.created)
                    + ("".equals(flow.step) ? "" : " · " + flowStepName(flow.step, flow.kind));
            // Eleven cells in the column order of the orders table: null for the check box, empty
            // text for the action icons.
            list.add(new Object[]{
                null,
                new DuoUi.TwoLines("#" + o.number, orderLine),
                new DuoUi.TwoLines(o.name.isEmpty() ? "-" : o.name, where),
                kindBadge(flow.kind),
                new DuoUi.TwoLines(items.isEmpty() ? "-" : items, o.payTitle),
                o.total,
                siteBadge(o.status),
                stageBadge(o),
                stepButton(o, flow),
                o.ticketNo == null ? "-" : "#" + o.ticketNo,
                ""});
            keys.add(o.id);
            shown.add(o);
        }
        // keys and shown grow in step with the list, so model index i is shown.get(i).
        table.setRows(list, keys);
        newKpi.set(String.valueOf(news), "");
        acceptedKpi.set(String.valueOf(accepted), "");
        doneKpi.set(String.valueOf(doneToday), "");
        attentionKpi.set(String.valueOf(attention), "");
    }

    /**
     * The sales logic bean, looked up by class name on each call.
     */
    private DataLogicSales dl() {
        return (DataLogicSales) app.getBean("com.brivaro.pos.forms.DataLogicSales");
    }

    /**
     * null when the online settings report a problem; callers treat null as having no keys.
     */
    private WooClient shop() {
        final OnlineSettings s = OnlineSettings.from(app.getProperties());
        return s.problem().isEmpty() ? new WooClient(s) : null;
    }

    /**
     * Escapes &, < and > for the HTML labels, & first so the entities added after it are not
     * escaped again; null gives an empty text.
     */
    private static String esc(final String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Name in a muted colour, value in bold, both escaped; a null or empty value shows '-'.
     */
    private static javax.swing.JLabel fact(final String name, final String value) {
        final javax.swing.JLabel l = new javax.swing.JLabel("<html><span style='color:#64748B'>"
                + esc(name) + "</span>&nbsp;&nbsp;<b>" + esc(value == null || value.isEmpty() ? "-" : value) + "</b></html>");
        l.setFont(DuoTheme.font(Font.PLAIN, 14));
        return l;
    }

    /**
     * Reads the order fresh; if it no longer exists the page reloads instead of opening the
     * dialog.
     */
    private void details(final String id) {
        final Connection c;
        final WebOrders.Order o;
        try {
            c = connection();
            o = WebOrders.load(c, id);
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
            return;
        }
        if (o == null) {
            reload();
            return;
        }

        // Two columns of name and value facts, filled row by row.
        final javax.swing.JPanel facts = new javax.swing.JPanel(new GridLayout(0, 2, 18, 8));
        facts.setOpaque(false);
        facts.add(fact(DuoUi.t("ui.webord.order"), "#" + o.number));
        facts.add(fact(DuoUi.t("ui.webord.created"), when(o.created)));
        facts.add(fact(DuoUi.t("ui.webord.site"), siteName(o.status)));
        facts.add(fact(DuoUi.t("ui.webord.pos"),
                o.attention ? DuoUi.t("ui.webord.attention") : stageName(o.stage)));
        // The flow comes from the map of the last reload, not from this fresh read.
        final OrderFlow.State flow = OrderFlow.of(flows, o);
        facts.add(fact(DuoUi.t("ui.flow.stepcol"),
                flowKindName(flow.kind) + " · " + flowStepName(flow.step, flow.kind)));
        facts.add(fact(DuoUi.t("ui.webord.paid"), o.payTitle));
        // The sale number, followed by the refund number in brackets when one exists.
        facts.add(fact(DuoUi.t("ui.webord.sale"), o.ticketNo == null ? ""
                : "#" + o.ticketNo + (o.refundNo == null
                ? "" : "  (" + DuoUi.t("ui.webord.refundno") + " #" + o.refundNo + ")")));

        final javax.swing.JPanel who = new javax.swing.JPanel(new GridLayout(0, 2, 18, 8));
        who.setOpaque(false);
        who.add(fact(DuoUi.t("ui.webord.customer"), o.name));
        who.add(fact(DuoUi.t("ui.webord.phone"), o.phone));
        who.add(fact(DuoUi.t("ui.webord.email"), o.email));
        who.add(fact(DuoUi.t("ui.webord.ship"), o.shipTitle));
        // Address, city, province and postcode, blanks skipped, joined with commas.
        final javax.swing.JLabel address = fact(DuoUi.t("ui.webord.address"),
                String.join(", ", nonEmpty(o.address, o.city, o.province, o.postcode)));

        // The items compared with the POS book: the cashier sees at a glance
        // which ones sell and which ones do not exist as a product.
        final javax.swing.JPanel items = new javax.swing.JPanel(new java.awt.GridBagLayout());
        items.setOpaque(false);
        // One constraints object is reused for every cell, so each cell sets gridx, weightx and
        // fill again; only column 0 takes spare width.
        final java.awt.GridBagConstraints g = new java.awt.GridBagConstraints();
        g.insets = new java.awt.Insets(4, 0, 4, 10);
        g.anchor = java.awt.GridBagConstraints.WEST;
        g.gridy = 0;
        final String[] head = {DuoUi.t("ui.webord.item"), DuoUi.t("ui.webord.qty"),
                DuoUi.t("ui.webord.amount"), DuoUi.t("ui.webord.posproduct")};
        // Header row at gridy 0; item rows start at 1 because gridy is increased before each.
        for (int i = 0; i < head.length; i++) {
            final javax.swing.JLabel h = new javax.swing.JLabel(head[i]);
            h.setFont(DuoTheme.font(Font.BOLD, 12.5f));
            h.setForeground(DuoTheme.MUTED);
            g.gridx = i;
            g.weightx = i == 0 ? 1 : 0;
            g.fill = i == 0 ? java.awt.GridBagConstraints.HORIZONTAL : java.awt.GridBagConstraints.NONE;
            items.add(h, g);
        }
        // The Link buttons close the dialog, which is only made after the rows.
        final int[] unmatched = {0};
        // Single-slot arrays are holders the lambdas below can capture: one counts unmatched
        // items, the other receives the dialog later.
        final DuoUi.Dialog[] dialog = new DuoUi.Dialog[1];
        for (final WebOrders.Line l : o.lines) {
            g.gridy++;
            // Name in bold, with the variant and the SKU on extra lines only when they are set.
            final javax.swing.JLabel name = new javax.swing.JLabel("<html><b>" + esc(l.name) + "</b>"
                    + (l.variant.isEmpty() ? ""
                    : "<br><span style='color:#64748B'>" + esc(l.variant) + "</span>")
                    + (l.sku.isEmpty() ? ""
                    : "<br><span style='color:#94A3B8'>SKU " + esc(l.sku) + "</span>")
                    + "</html>");
            name.setFont(DuoTheme.font(Font.PLAIN, 13.5f));
            g.gridx = 0;
            g.weightx = 1;
            g.fill = java.awt.GridBagConstraints.HORIZONTAL;
            items.add(name, g);
            g.weightx = 0;
            g.fill = java.awt.GridBagConstraints.NONE;
            g.gridx = 1;
            items.add(new javax.swing.JLabel(DuoUi.number(l.quantity)), g);
            g.gridx = 2;
            items.add(new javax.swing.JLabel(DuoUi.money(l.total)), g);
            g.gridx = 3;
            // The item is matched to a POS product through WebOrders.productOf and its name read
            // from products; a failed read is logged and counts as no match.
            String productName = null;
            try {
                final String pid = WebOrders.productOf(c, l);
                if (pid != null) {
                    productName = DuoDb.s(DuoDb.value(app,
                            "SELECT NAME FROM products WHERE ID = ?", pid));
                }
            } catch (SQLException e) {
                log.warn("Product of a web order item not found: {}", e.getMessage());
            }
            final javax.swing.JPanel cell = new javax.swing.JPanel(
                    new FlowLayout(FlowLayout.LEFT, 6, 0));
            cell.setOpaque(false);
            if (productName != null) {
                final javax.swing.JLabel p = new javax.swing.JLabel(productName,
                        DuoIcons.get("CircleCheck", 14, DuoUi.GREEN),
                        javax.swing.SwingConstants.LEFT);
                p.setFont(DuoTheme.font(Font.PLAIN, 13f));
                cell.add(p);
            } else {
                // The count feeds the accept question, which warns how many items have no product.
                unmatched[0]++;
                final javax.swing.JLabel p = new javax.swing.JLabel(DuoUi.t("ui.webord.nomatch"),
                        DuoIcons.get("TriangleAlert", 14, DuoTheme.DANGER),
                        javax.swing.SwingConstants.LEFT);
                p.setForeground(DuoTheme.DANGER);
                p.setFont(DuoTheme.font(Font.PLAIN, 13f));
                cell.add(p);
            }
            // Linking is offered only while the order is new; the label reads link or relink
            // depending on the current match.
            if ("new".equals(o.stage)) {
                final JButton pick = DuoUi.secondary(DuoUi.t(productName == null
                        ? "ui.webord.link" : "ui.webord.relink"), "Link");
                // After a pick the link is saved, the dialog closed and details reopened to show
                // the new match; a failed save keeps the dialog open.
                pick.addActionListener(e -> {
                    final String chosen = pickProduct();
                    if (chosen != null) {
                        try {
                            WebOrders.link(connection(), WebOrders.linkKey(l), chosen);
                        } catch (SQLException ex) {
                            DuoUi.error(this, ex.getMessage());
                            return;
                        }
                        dialog[0].dispose();
                        details(id);
                    }
                });
                cell.add(pick);
            }
            items.add(cell, g);
        }

        final javax.swing.JPanel money = new javax.swing.JPanel(new GridLayout(0, 2, 18, 6));
        money.setOpaque(false);
        // Shipping, fees and discount each get a row only when nonzero.
        if (o.shipping != 0) {
            money.add(fact(DuoUi.t("ui.webord.shipline"), DuoUi.money(o.shipping)));
        }
        if (o.fees != 0) {
            money.add(fact(DuoUi.t("ui.webord.feeline"), DuoUi.money(o.fees)));
        }
        if (o.discount != 0) {
            money.add(fact(DuoUi.t("ui.webord.discount"), DuoUi.money(o.discount)));
        }
        // Each coupon or voucher used on the order gets its own row.
        for (final Object[] u : ShopCoupons.usesOf(c, o.id)) {
            money.add(fact(DuoUi.t("V".equals(u[1]) ? "ui.shopcoupon.voucher"
                            : "ui.shopcoupon.coupon") + " " + String.valueOf(u[0]).toUpperCase(Locale.ROOT),
                    "-" + DuoUi.money((Double) u[2])));
        }
        // The total, followed by the currency when the order carries one.
        money.add(fact(DuoUi.t("ui.webord.total"), DuoUi.money(o.total)
                + (o.currency.isEmpty() ? "" : " " + o.currency)));

        // Parts are stacked in this order: facts, customer, note, items, money, warning, buttons.
        final List<javax.swing.JComponent> parts = new ArrayList<>();
        parts.add(facts);
        parts.add(DuoUi.section(DuoUi.t("ui.webord.who"), "User",
                DuoTheme.PRIMARY, DuoUi.stack(8, who, address)));
        // The note area appears only when the order has a note, and it cannot be edited.
        if (!o.note.isEmpty()) {
            final javax.swing.JTextArea note = new javax.swing.JTextArea(o.note, 2, 30);
            note.setEditable(false);
            note.setLineWrap(true);
            note.setWrapStyleWord(true);
            note.setFont(DuoTheme.font(Font.PLAIN, 13.5f));
            note.setBackground(new java.awt.Color(0xFFFBEB));
            parts.add(DuoUi.form(DuoUi.t("ui.webord.note"), note));
        }
        parts.add(DuoUi.section(DuoUi.t("ui.webord.items"), "ShoppingBag",
                DuoUi.ORANGE, items));
        parts.add(money);
        // The attention warning appears only on flagged orders.
        if (o.attention) {
            final javax.swing.JLabel warn = new javax.swing.JLabel(
                    "<html><div style='width:560px;color:#B91C1C'>"
                    + esc(DuoUi.t("ui.webord.attentionhelp")) + "</div></html>",
                    DuoIcons.get("TriangleAlert", 18, DuoTheme.DANGER),
                    javax.swing.SwingConstants.LEFT);
            parts.add(warn);
        }

        // A wrapping layout so the varying set of buttons flows onto several lines.
        final javax.swing.JPanel buttons = new javax.swing.JPanel(
                new com.brivaro.pos.catalog.DuoCatalog.WrapLayout(FlowLayout.LEFT, 8, 8));
        buttons.setOpaque(false);
        parts.add(buttons);

        // The dialog is built after the item rows because its content includes them.
        final DuoUi.Dialog d = new DuoUi.Dialog(this,
                DuoUi.t("ui.webord.detail") + "  #" + o.number,
                DuoUi.stack(16, parts.toArray(new javax.swing.JComponent[0])), 760);
        // Stored so the Link buttons created earlier can close it.
        dialog[0] = d;
        // Copied to a final local so the accept lambda can use the count.
        final int missing = unmatched[0];
        // The next flow step; none for a cancelled order.
        final String nextStep = "cancelled".equals(o.stage) ? null
                : OrderFlow.next(flow.step, flow.kind);
        // Accept is offered only for new orders, done only for accepted ones.
        if ("new".equals(o.stage)) {
            final JButton accept = DuoUi.primary(DuoUi.t("ui.webord.accept"), "CircleCheck");
            accept.addActionListener(e -> {
                d.dispose();
                accept(o, missing);
            });
            buttons.add(accept);
        }
        if ("accepted".equals(o.stage)) {
            final JButton done = DuoUi.green(DuoUi.t("ui.webord.done"), "CircleCheck");
            done.addActionListener(e -> {
                d.dispose();
                done(o);
            });
            buttons.add(done);
        }
        // Attention orders can be refunded from here.
        if (o.attention) {
            // Closes the details first; refund asks its own question.
            final JButton refund = DuoUi.red(DuoUi.t("ui.webord.refund"), "RotateCcw");
            refund.addActionListener(e -> {
                d.dispose();
                refund(o);
            });
            buttons.add(refund);
        }
        // The receipt: the sale's ticket, or the order slip.
        if (o.ticketNo != null || !"cancelled".equals(o.stage)) {
            // Hidden only for a cancelled order with no sale.
            final JButton receipt = DuoUi.secondary(DuoUi.t("ui.webord.receipt"), "Receipt");
            receipt.addActionListener(e -> orderReceipt(o));
            buttons.add(receipt);
        }
        // Shipping label: only when the feature is on AND the cashier may print
        // labels, and the order has an address to print.
        if (DuoFeatures.on("labels") && app.getAppUserView().getUser()
                .hasPermission("com.brivaro.pos.inventory.LabelPrintPanel")
                && !o.address.isEmpty()) {
            // The label dialog is opened with the order's address fields.
            final JButton label = DuoUi.secondary(DuoUi.t("ui.webord.label"), "Truck");
            label.addActionListener(e -> {
                d.dispose();
                shippingLabel(o);
            });
            buttons.add(label);
        }
        // Delivery, only when deliveries are on.
        if (DuoDeliveryDialog.on(app) && !"cancelled".equals(o.stage)) {
            // The delivery dialog reloads the page when it finishes.
            final JButton delivery = DuoUi.orange(DuoUi.t("ui.dlv.button"), "Bike");
            delivery.addActionListener(e -> {
                d.dispose();
                deliver(o);
            });
            buttons.add(delivery);
        }
        // The help balloon explains the button on hover.
        final JButton whatsapp = DuoUi.green(DuoUi.t("ui.webord.whatsapp"), "MessageSquare");
        com.brivaro.pos.ui.DuoBalloon.install(whatsapp, DuoUi.t("ui.webord.whatsapphelp"));
        // The default order message is built when the button is pressed, with the current
        // settings.
        whatsapp.addActionListener(e -> sendWhatsApp(d, o));
        buttons.add(whatsapp);
        // The same message window, opened on the email tab.
        final JButton mail = DuoUi.primary(DuoUi.t("ui.mail.button"), "Mail");
        com.brivaro.pos.ui.DuoBalloon.install(mail, DuoUi.t("ui.mail.help"));
        // byMail true makes the shared window open on the email tab.
        mail.addActionListener(e -> sendWhatsApp(d, o,
                whatsAppMessage(words(), o, DuoSettings.get(app, "shop.name", "")), true));
        buttons.add(mail);
        // The step button leads to the same one-step advance as the table's step column.
        if (nextStep != null) {
            final JButton step = DuoUi.primary(stepLabel(nextStep, flow.kind), "ChevronRight");
            step.addActionListener(e -> {
                d.dispose();
                advance(o);
            });
            buttons.add(step);
        }
        // OrderFlow.back gives the previous step or null. Stepping back asks first, then saves and
        // reloads, and sends no customer message.
        final String backStep = OrderFlow.back(flow.step, flow.kind);
        if (backStep != null) {
            final JButton back = DuoUi.secondary(DuoUi.t("ui.flow.back"), "RotateCcw");
            back.addActionListener(e -> {
                if (DuoUi.confirm(d, MessageFormat.format(DuoUi.t("ui.flow.backask"),
                            "#" + o.number, flowStepName(backStep, flow.kind)))) {
                    d.dispose();
                    saveFlow(o, backStep, flow.kind);
                    reload();
                }
            });
            buttons.add(back);
        }
        // Cancel is offered only for new and accepted orders.
        if ("new".equals(o.stage) || "accepted".equals(o.stage)) {
            final JButton cancel = DuoUi.secondary(DuoUi.t("ui.webord.cancel"), "X");
            cancel.setForeground(DuoTheme.DANGER);
            cancel.addActionListener(e -> {
                d.dispose();
                cancel(o);
            });
            buttons.add(cancel);
        }
        // The close button is added last, after all action buttons.
        d.addCancel(DuoUi.t("ui.close"));
        d.open();
    }

    /** The order as a WhatsApp message, in the default words. */
    static String whatsAppMessage(final WebOrders.Order o, final String shop) {
        // ReceiptText.forLanguage(null) supplies the default wording, for callers without a panel.
        return whatsAppMessage(ReceiptText.forLanguage(null), o, shop);
    }

    static String whatsAppMessage(final ReceiptText words, final WebOrders.Order o,
            final String shop) {
        // Three endings only: cancelled, new, and 'done' for every other stage, accepted included.
        final String stage = "cancelled".equals(o.stage) ? "cancelled"
                : "new".equals(o.stage) ? "new" : "done";
        return whatsAppMessage(words, o, shop,
                words.get("ui.webord.wa." + stage));
    }

    /** The order as a WhatsApp message with a custom last line (the flow steps). */
    static String whatsAppMessage(final WebOrders.Order o, final String shop,
            final String last) {
        return whatsAppMessage(ReceiptText.forLanguage(null), o, shop, last);
    }

    static String whatsAppMessage(final ReceiptText words, final WebOrders.Order o,
            final String shop, final String last) {
        // Greeting, a blank line, the order line, one line per item, shipping and discount when
        // nonzero, the total, a blank line and the last line.
        final StringBuilder m = greeting(words, o, shop);
        // The order number and the creation date; trim removes any edge spaces left when there is
        // no date.
        m.append("\n\n").append(MessageFormat.format(words.get("ui.webord.wa.order"),
                o.number, o.created == null ? "" : o.created.toLocalDate().toString()).trim()).append('\n');
        // For example an item 'Tea', variant 'Green', quantity 2 gives '• Tea (Green) x2' followed
        // by two spaces and the money total.
        for (final WebOrders.Line l : o.lines) {
            m.append("• ").append(l.name);
            if (!l.variant.isEmpty()) {
                m.append(" (").append(l.variant).append(')');
            }
            m.append(" x").append(DuoUi.number(l.quantity))
                    .append("  ").append(DuoUi.money(l.total)).append('\n');
        }
        if (o.shipping != 0) {
            m.append(words.get("ui.webord.shipline")).append(": ").append(DuoUi.money(o.shipping)).append('\n');
        }
        if (o.discount != 0) {
            m.append(words.get("ui.webord.discount")).append(": ").append(DuoUi.money(o.discount)).append('\n');
        }
        // The total, followed by the currency when the order carries one.
        m.append(words.get("ui.webord.total")).append(": ").append(DuoUi.money(o.total))
                .append(o.currency.isEmpty() ? "" : " " + o.currency).append("\n\n");
        // The last line is either a stage ending or a flow step line.
        m.append(last);
        return m.toString();
    }

    /** Who the order is for, in the line every flow message opens with. */
    private static StringBuilder greeting(final ReceiptText words,
            final WebOrders.Order o, final String shop) {
        final StringBuilder m = new StringBuilder();
        // With a name, the hello text gets the trimmed name; a blank or null name uses the
        // nameless greeting.
        m.append(o.name != null && !o.name.trim().isEmpty()
                ? MessageFormat.format(words.get("ui.webord.wa.hello"), o.name.trim())
                : words.get("ui.webord.wa.hello0"));
        // A blank or null shop name leaves the greeting without the shop part.
        if (shop == null || shop.trim().isEmpty()) {
            return m;
        }
        m.append(' ').append(MessageFormat.format(
                words.get("ui.webord.wa.shop"), shop.trim()));
        return m;
    }

    /** The message for one flow step: the shop's wording when it set one, the
     *  plain sentence otherwise. The accepted step gets the full order message;
     *  other steps the greeting, the order line and the step line. */
    static String stepMessage(final WebOrders.Order o, final String shop,
            final String step, final String kind, final String custom,
            final Map<String, String> values) {
        // Default wording, for callers without a panel.
        return stepMessage(ReceiptText.forLanguage(null), o, shop, step, kind, custom, values);
    }

    static String stepMessage(final ReceiptText words, final WebOrders.Order o,
            final String shop, final String step, final String kind, final String custom,
            final Map<String, String> values) {
        String line;
        // A shop-set wording wins over the built-in sentence; both are filled with the same
        // values.
        if (custom != null && !custom.trim().isEmpty()) {
            line = OrderFlow.fill(custom.trim(), values);
        } else {
            // The built-in key is the setting key with its prefix swapped: if messageKey returned
            // flow.msg.ready, the key would be ui.flow.wa.ready.
            String key = OrderFlow.messageKey(step, kind).replace("flow.msg.", "ui.flow.wa.");
            // Without minutes, the wording that names no time.
            if ("out".equals(step)
                    && (values.get("minutes") == null || values.get("minutes").isEmpty())) {
                key = "ui.flow.wa.outnotime";
            }
            // The step line, with placeholders filled from values.
            line = OrderFlow.fill(words.get(key), values);
            // A visit ready for pick-up: the shop's address, when set, one line more.
            if ("ready".equals(step) && "visit".equals(kind)
                    && values.get("address") != null && !values.get("address").isEmpty()) {
                // Added only for a visit at 'ready' when an address is set.
                line += "\n" + OrderFlow.fill(words.get("ui.flow.wa.address"), values);
            }
        }
        // Accepting gets the full order message with the step line as its ending.
        if ("accepted".equals(step)) {
            return whatsAppMessage(words, o, shop, line);
        }
        // Other steps get only the greeting, the order line and the step line, with no item list.
        final StringBuilder m = greeting(words, o, shop);
        m.append("\n\n").append(MessageFormat.format(words.get("ui.webord.wa.order"),
                o.number, o.created == null ? "" : o.created.toLocalDate().toString()).trim()).append('\n')
                .append(line);
        return m.toString();
    }

    /** The message window with the order's default message. */
    private void sendWhatsApp(final java.awt.Component parent, final WebOrders.Order o) {
        // The default order message with the shop name from settings.
        sendWhatsApp(parent, o, whatsAppMessage(words(),
                o, DuoSettings.get(app, "shop.name", "")));
    }

    /** The message window with a given message. */
    private void sendWhatsApp(final java.awt.Component parent, final WebOrders.Order o,
            final String message) {
        // Opens on the WhatsApp tab unless the order has only an email.
        sendWhatsApp(parent, o, message, false);
    }

    /** One window, two ways out: WhatsApp or email, either with the receipt picture. */
    private void sendWhatsApp(final java.awt.Component parent, final WebOrders.Order o,
            final String message, final boolean byMail) {
        // The text stays editable: what is sent is the trimmed text at the moment of sending.
        final JTextArea text = new JTextArea(message, 12, 30);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(DuoTheme.font(Font.PLAIN, 14));
        final JScrollPane scroll = new JScrollPane(text,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setPreferredSize(new Dimension(480, 240));
        // Ticked and enabled only when the order has a sale.
        final JCheckBox withReceipt = new JCheckBox(DuoUi.t("ui.webord.wa.receipt"),
                o.ticketNo != null);
        withReceipt.setOpaque(false);
        withReceipt.setEnabled(o.ticketNo != null);
        withReceipt.setFont(DuoTheme.font(Font.PLAIN, 14));
        final JLabel help = new JLabel("<html><div style='width:460px;color:#64748B'>"
                + esc(DuoUi.t("ui.webord.wa.help")) + "</div></html>");
        help.setFont(DuoTheme.font(Font.PLAIN, 13));
        // Paste only ever comes along on the phone.
        final JCheckBox paste = DuoCardImage.pasteSwitch(app, DuoUi.t("ui.card.autopaste"));
        // One-slot holders: the Channel callback may run before both are assigned, so it checks
        // them for null.
        final JButton[] send = {null};
        final DuoCardImage.Channel[] way = {null};
        // On each channel switch the send button is renamed, and auto-paste is enabled only for
        // WhatsApp on an order with a sale.
        way[0] = new DuoCardImage.Channel(app, o.phone, o.email, () -> {
            if (way[0] == null || send[0] == null) {
                return;
            }
            final boolean mail = way[0].mail();
            send[0].setText(DuoUi.t(mail ? "ui.card.sendmail" : "ui.card.sendwa"));
            paste.setEnabled(!mail && o.ticketNo != null);
        });
        final DuoCardImage.Channel channel = way[0];
        final javax.swing.JPanel body = DuoUi.form(DuoUi.t("ui.webord.customer"),
                new javax.swing.JLabel(o.name == null || o.name.isEmpty() ? "-" : o.name),
                DuoUi.t("ui.card.sendby"), channel.phoneRow, null, channel.emailRow,
                DuoUi.t("ui.card.message"), scroll,
                null, withReceipt, null, paste, null, help);
        final DuoUi.Dialog d = new DuoUi.Dialog(parent,
                DuoUi.t("ui.webord.wa.title") + "  #" + o.number, body, 660);
        d.addCancel(DuoUi.t("ui.close"));
        // The send action returns false to keep the window open when the address or number is
        // missing or opening fails, and true once the message is handed off.
        send[0] = d.addMain(DuoUi.t("ui.card.sendwa"), () -> {
            if (channel.mail()) {
                // An empty address stops here and keeps the window open.
                final String address = channel.address(d);
                if (address.isEmpty()) {
                    return false;
                }
                // Only when ticked; the picture can still be null if the receipt cannot be drawn.
                final java.awt.image.BufferedImage picture = withReceipt.isSelected()
                        ? receiptPicture(o) : null;
                final String shop = DuoSettings.get(app, "shop.name", "").trim();
                // The subject from the order-subject text, followed by ' - ' and the shop name
                // when one is set.
                final String subject = MessageFormat.format(words()
                                .get("ui.mail.ordersubject"), o.number)
                        + (shop.isEmpty() ? "" : " - " + shop);
                try {
                    // Any exception while opening the mail shows the reason and keeps the window
                    // open.
                    DuoCardImage.openMail(app, channel.wayCode(), address, subject,
                            text.getText().trim(), picture);
                    DuoUi.notice(d, MessageFormat.format(DuoUi.t(picture != null
                            ? "ui.mail.openedpicture" : "ui.mail.opened"), address));
                    return true;
                } catch (Exception ex) {
                    DuoUi.error(d, DuoUi.t("ui.mail.fail") + "\n" + ex.getMessage());
                    return false;
                }
            }
            // An empty number stops here and keeps the window open.
            final String phone = channel.number(d, app);
            if (phone.isEmpty()) {
                return false;
            }
            final java.awt.image.BufferedImage picture = withReceipt.isSelected()
                    ? receiptPicture(o) : null;
            // copied records that a picture actually came along, not just that the box was ticked.
            final boolean copied = picture != null;
            try {
                DuoCardImage.openWhatsApp(phone, text.getText().trim(), picture,
                        paste.isSelected());
                // With auto-paste the picture is already in the chat: no notice.
                if (copied && paste.isSelected()) {
                    return true;
                }
                // The number is shown with a leading '+'.
                DuoUi.notice(d, MessageFormat.format(DuoUi.t(copied
                        ? "ui.webord.wa.openedreceipt" : "ui.webord.wa.opened"), "+" + phone));
                return true;
            } catch (Exception ex) {
                DuoUi.error(d, DuoUi.t("ui.card.whatsappfail") + "\n" + ex.getMessage());
                return false;
            }
        });
        // Email tab when asked for, or when the order has an address but no phone.
        channel.pick(byMail || (channel.phone.getText().isEmpty()
                && !channel.email.getText().isEmpty()));
        // The window opens on the tab picked just above.
        d.open();
    }

    /** The order's sale as a receipt picture; null without one. */
    private java.awt.image.BufferedImage receiptPicture(final WebOrders.Order o) {
        // No sale, no picture.
        if (o.ticketNo == null) {
            return null;
        }
        try {
            // Any failure, a missing ticket included, yields null so the message can go without
            // the picture.
            final TicketInfo ticket = dl().loadTicket(0, o.ticketNo);
            return ticket == null ? null : DuoReceiptPreview.image(app, ticket);
        } catch (Exception ex) {
            log.warn("Receipt picture of web order {} not made: {}", o.number, ex.getMessage());
            return null;
        }
    }

    /**
     * Keeps the trimmed non-blank values in their order; for example ('a ', '', null, 'b') gives
     * [a, b].
     */
    private static List<String> nonEmpty(final String... values) {
        final List<String> out = new ArrayList<>();
        for (final String v : values) {
            if (v != null && !v.trim().isEmpty()) {
                out.add(v.trim());
            }
        }
        return out;
    }

    // Actions -------------------------------------------------------------

    /**
     * Run a site step and then a POS step, off the interface thread.
     *
     * When the site step fails the POS step does not run; the cashier is asked
     * whether to run it anyway.
     */
    private void act(final Callable<Void> siteStep, final Callable<Object> posStep,
                     final Consumer<Object> after) {
        // The wait cursor stays until done() runs on the event thread.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<Object, Void>() {
            // Written in the worker thread and read in done() after the worker has finished.
            private Exception siteFailed;

            @Override
            protected Object doInBackground() throws Exception {
                // A null site step skips straight to the POS step.
                if (siteStep != null) {
                    try {
                        siteStep.call();
                    } catch (final Exception e) {
                        siteFailed = e;
                        // Skip the POS step; done() asks first.
                        return null;
                    }
                }
                // The POS result is handed to after once the page has reloaded.
                return posStep.call();
            }

            @Override
            protected void done() {
                setCursor(Cursor.getDefaultCursor());
                // When the site step failed the cashier chooses; yes runs act again with no site
                // step, so the POS step runs alone, and no leaves everything untouched and does
                // not reload.
                if (siteFailed != null) {
                    if (DuoUi.confirm(DuoWebOrdersPanel.this, MessageFormat.format(
                            DuoUi.t("ui.webord.sitefailed"), String.valueOf(siteFailed.getMessage())))) {
                        act(null, posStep, after);
                    }
                    return;
                }
                try {
                    // get() rethrows a POS failure wrapped in an ExecutionException; its cause is
                    // unwrapped below for the message.
                    final Object result = get();
                    // Reload comes before after, so notices appear over the refreshed table.
                    reload();
                    if (after != null) {
                        after.accept(result);
                    }
                } catch (Exception e) {
                    // The wrapped cause when there is one, otherwise the exception itself.
                    final Throwable why = e.getCause() != null ? e.getCause() : e;
                    log.warn("Web order action failed: {}", why.getMessage());
                    reload();
                    DuoUi.error(DuoWebOrdersPanel.this,
                            DuoUi.t("ui.webord.failed") + "\n" + why.getMessage());
                }
            }
        }.execute();
    }

    /**
     * The product.tax setting when set, otherwise the smallest tax category id, and '000' when
     * that query fails.
     */
    private String fallbackTax() {
        final String tax = DuoSettings.get(app, "product.tax", "");
        if (!tax.isEmpty()) {
            return tax;
        }
        try {
            return DuoDb.s(DuoDb.value(app, "SELECT MIN(ID) FROM taxcategories"));
        } catch (SQLException e) {
            return "000";
        }
    }

    /**
     * The name written with flow and stage changes.
     */
    private String user() {
        return app.getAppUserView().getUser().getName();
    }

    /**
     * Re-reads the order and goes on only if it is still new; otherwise it just reloads.
     */
    private void accept(final WebOrders.Order o, final int unmatched) {
        final WebOrders.Order full;
        try {
            full = WebOrders.load(connection(), o.id);
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
            return;
        }
        if (full == null || !"new".equals(full.stage)) {
            reload();
            return;
        }
        // The question names the order and total, with a second paragraph counting unmatched items
        // when there are any.
        String ask = MessageFormat.format(DuoUi.t("ui.webord.acceptask"),
                "#" + o.number, DuoUi.money(o.total));
        if (unmatched > 0) {
            ask += "\n\n" + MessageFormat.format(DuoUi.t("ui.webord.unmatchedask"), unmatched);
        }
        if (!DuoUi.confirm(this, ask)) {
            return;
        }
        // The fallback tax is read before the background step starts.
        final String tax = fallbackTax();
        // Written by the background step, read in the callback: null means the site took the
        // completed status.
        final String[] completeProblem = new String[1];
        // No site step here: the sale is registered first and the site told after, so the POS sale
        // stands even when the site call fails.
        act(null, () -> {
            final TicketInfo ticket = WebOrderSale.register(app, dl(), full, tax,
                    DuoUi.t("ui.webord.shipline"), DuoUi.t("ui.webord.feeline"));
            // Asks for a look soon after the sale is written.
            WebOrderService.soon();

            // Tell the shop. Without the keys the sale still stands.
            final WooClient shop = shop();
            if (shop == null) {
                completeProblem[0] = DuoUi.t("ui.webord.nokeyshere");
            } else {
                try {
                    // The order id must parse as a number; a failure here, parsing included, is
                    // caught below and only recorded.
                    shop.setOrderStatus(Long.parseLong(o.id), "completed");
                    // The POS stage moves only after the site took the status.
                    WebOrders.setStage(connection(), o.id, "done", user());
                } catch (final Exception e) {
                    completeProblem[0] = String.valueOf(e.getMessage());
                }
            }
            // The ticket reaches the callback for the confirmation and the print question.
            return ticket;
        }, result -> {
            final TicketInfo ticket = (TicketInfo) result;
            // The message differs when the site step failed, and the failure reason is appended to
            // it.
            String text = MessageFormat.format(
                    DuoUi.t(completeProblem[0] == null ? "ui.webord.accepted" : "ui.webord.acceptedonly"),
                    "#" + o.number, "#" + ticket.getTicketId());
            if (completeProblem[0] != null) {
                text += "\n" + completeProblem[0];
            }
            // Printing is offered after the result, through the receipt preview.
            if (DuoUi.confirm(this, text + "\n\n" + DuoUi.t("ui.webord.printask"))) {
                DuoReceiptPreview.show(this, app, ticket);
            }
        });
    }

    /**
     * Without keys the site step throws, so act asks whether to mark the order done in the POS
     * alone.
     */
    private void done(final WebOrders.Order o) {
        final WooClient shop = shop();
        act(shop == null ? () -> {
            throw new IllegalStateException(DuoUi.t("ui.webord.nokeys"));
        } : () -> {
            // The site is set to completed before the POS stage moves.
            shop.setOrderStatus(Long.parseLong(o.id), "completed");
            return null;
        }, () -> {
            // The POS stage becomes 'done' under the current user.
            WebOrders.setStage(connection(), o.id, "done", user());
            return null;
        }, result -> DuoUi
                .notice(this, MessageFormat.format(DuoUi.t("ui.webord.donemsg"), "#" + o.number)));
    }

    /**
     * The question mentions a refund when the order has a sale.
     */
    private void cancel(final WebOrders.Order o) {
        final String ask = MessageFormat.format(
                DuoUi.t(o.ticketNo == null ? "ui.webord.cancelask" : "ui.webord.cancelrefundask"),
                "#" + o.number, o.ticketNo == null ? "" : "#" + o.ticketNo);
        if (!DuoUi.confirm(this, ask)) {
            return;
        }
        // Without keys the site step throws, so act asks whether to go on in the POS alone.
        final WooClient shop = shop();
        act(shop == null ? () -> {
            throw new IllegalStateException(DuoUi.t("ui.webord.nokeys"));
        } : () -> {
            shop.setOrderStatus(Long.parseLong(o.id), "cancelled");
            return null;
        }, () -> {
            // Re-read: refund only a sale that has no refund yet.
            final WebOrders.Order now = WebOrders.load(connection(), o.id);
            // When a refund is made the step returns it without calling setStage here; otherwise
            // the stage is set to cancelled and null is returned.
            if (now != null && now.ticketNo != null && now.refundNo == null) {
                final TicketInfo refund = WebOrderSale.refund(app, dl(), now);
                saveRefundNote(now, refund);
                return refund;
            }
            // Reached also when the order has no sale or is already refunded.
            WebOrders.setStage(connection(), o.id, "cancelled", user());
            return null;
        }, result -> DuoUi.notice(this, result == null
                ? MessageFormat.format(DuoUi.t("ui.webord.cancelled"), "#" + o.number)
                : MessageFormat.format(DuoUi.t("ui.webord.refunded"), "#" + o.number,
                        "#" + ((TicketInfo) result).getTicketId())));
    }

    /** Refund the sale of an attention order. */
    private void refund(final WebOrders.Order o) {
        // Confirms with the order and sale numbers before refunding.
        if (!DuoUi.confirm(this, MessageFormat.format(
                DuoUi.t("ui.webord.refundask"), "#" + o.number, "#" + o.ticketNo))) {
            return;
        }
        // No site step: the refund is a POS action only.
        act(null, () -> {
            final WebOrders.Order now = WebOrders.load(connection(), o.id);
            // Refunds from a fresh read of the order.
            final TicketInfo refund = WebOrderSale.refund(app, dl(), now);
            saveRefundNote(now, refund);
            return refund;
        }, result -> DuoUi.notice(this, MessageFormat.format(
                        DuoUi.t("ui.webord.refunded"), "#" + o.number,
                        "#" + ((TicketInfo) result).getTicketId())));
    }

    /** Record the refund of a web order in the refunds list. */
    private void saveRefundNote(final WebOrders.Order o, final TicketInfo refund) {
        // Failures are logged only; the refund itself is already made.
        try {
            final Connection c = connection();
            // Makes sure the refunds table exists before inserting.
            DuoRefundDialog.ensureTable(c);
            double units = 0;
            final List<String> names = new ArrayList<>();
            // Units sum all quantities, and each name is listed with its quantity, e.g. 'Tea x2'.
            for (final WebOrders.Line l : o.lines) {
                units += l.quantity;
                names.add(l.name + " x" + DuoUi.number(l.quantity));
            }
            final String products = String.join(", ", names);
            // The refunded amount is stored as a positive value, and text fields are cut to their
            // column lengths.
            DuoDb.write(app, DuoDb.sql(
                    "INSERT INTO duo_refunds (ID, REFUNDNO, ORIGINAL, DATENEW, CUSTOMER, "
                    + "PRODUCTS, UNITS, AMOUNT, REASON, METHOD, STAFF, NOTES) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    refund.getId(), refund.getTicketId(), o.ticketNo, LocalDateTime.now(),
                    cut(o.name, 200), cut(products, 2000), units,
                    Math.abs(refund.getTotal()),
                    cut(DuoUi.t("ui.webord.refundreason") + " #" + o.number, 200),
                    "onlinerefund", cut(user(), 200), ""));
        } catch (SQLException e) {
            log.warn("Web order refund details not saved: {}", e.getMessage());
        }
    }

    /**
     * null gives an empty text; for example a 250-character text with max 200 keeps the first 200.
     */
    private static String cut(final String s, final int max) {
        return s == null ? "" : s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * An error shows when the ticket cannot be found.
     */
    private void showReceipt(final int ticketNo) {
        try {
            final TicketInfo ticket = dl().loadTicket(0, ticketNo);
            if (ticket == null) {
                DuoUi.error(this, DuoUi.t("ui.webord.nosale"));
                return;
            }
            DuoReceiptPreview.show(this, app, ticket);
        } catch (BasicException e) {
            DuoUi.error(this, e.getMessage());
        }
    }

    /**
     * Fills the shipping label fields from the order and opens the label page with them.
     */
    private void shippingLabel(final WebOrders.Order o) {
        LabelKinds.Ship s = new LabelKinds.Ship();
        s.toName = o.name;
        s.toPhone = o.phone;
        s.toAddress = o.address;
        s.toCity = o.city;
        s.toProvince = o.province;
        s.toPostal = o.postcode;
        // The note is cut to 120 characters for the label.
        s.notes = o.note.length() > 120 ? o.note.substring(0, 120) : o.note;
        s.order = "#" + o.number;
        LabelPrintPanel.openShipping(app, s);
    }

    /** Pick one POS product; null when the dialog is cancelled. */
    private String pickProduct() {
        // The product list is read once; the search below filters it in memory.
        final List<String[]> products = new ArrayList<>();
        try {
            for (final Object[] r : DuoDb.rows(app, 20000,
                    "SELECT ID, NAME, REFERENCE, CODE FROM products ORDER BY NAME")) {
                products.add(new String[]{DuoDb.s(r[0]), DuoDb.s(r[1]), DuoDb.s(r[2]), DuoDb.s(r[3])});
            }
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
            return null;
        }
        final javax.swing.DefaultListModel<String[]> model = new javax.swing.DefaultListModel<>();
        final javax.swing.JList<String[]> list = new javax.swing.JList<>(model);
        // Each entry shows the name in bold, followed by reference and code when set.
        list.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(final javax.swing.JList<?> l, final Object value,
                                                                   final int index, final boolean selected, final boolean focus) {
                final String[] p = (String[]) value;
                final String extra = String.join(" · ", nonEmpty(p[2], p[3]));
                return super.getListCellRendererComponent(l,
                        "<html><b>" + esc(p[1]) + "</b>"
                        + (extra.isEmpty() ? "" : "&nbsp;&nbsp;<span style='color:#64748B'>" + esc(extra) + "</span>")
                        + "</html>", index, selected, focus);
            }
        });
        list.setFont(DuoTheme.font(Font.PLAIN, 14));
        list.setFixedCellHeight(34);
        final javax.swing.JTextField find = DuoUi.search(DuoUi.t("ui.webord.findproduct"));
        // Re-filters on each keystroke, shows at most 300 matches, and selects the first one.
        final Runnable fill = () -> {
            final String q = find.getText().trim().toLowerCase(Locale.ROOT);
            model.clear();
            int n = 0;
            for (final String[] p : products) {
                if (!q.isEmpty() && !(p[1] + " " + p[2] + " " + p[3]).toLowerCase(Locale.ROOT).contains(q)) {
                    continue;
                }
                model.addElement(p);
                // Stops once 300 entries are listed.
                if (++n >= 300) {
                    break;
                }
            }
            if (!model.isEmpty()) {
                list.setSelectedIndex(0);
            }
        };
        find.getDocument().addDocumentListener(DuoUi.onChange(fill));
        // Fills the list once before the first keystroke.
        fill.run();
        final javax.swing.JScrollPane scroll = new javax.swing.JScrollPane(list);
        scroll.setPreferredSize(new Dimension(520, 360));
        final javax.swing.JPanel body = new javax.swing.JPanel(new java.awt.BorderLayout(0, 12));
        body.setOpaque(false);
        body.add(find, java.awt.BorderLayout.NORTH);
        body.add(scroll, java.awt.BorderLayout.CENTER);
        final DuoUi.Dialog d = new DuoUi.Dialog(this, DuoUi.t("ui.webord.linktitle"), body, 600);
        // One-slot holder written by either way of choosing.
        final String[] chosen = new String[1];
        list.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(final java.awt.event.MouseEvent e) {
                // A double-click chooses and closes at once.
                if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                    chosen[0] = list.getSelectedValue()[0];
                    d.dispose();
                }
            }
        });
        d.addCancel(DuoUi.t("ui.cancel"));
        // Returns false with nothing selected, keeping the dialog open.
        d.addMain(DuoUi.t("ui.webord.choose"), () -> {
            if (list.getSelectedValue() == null) {
                return false;
            }
            chosen[0] = list.getSelectedValue()[0];
            return true;
        });
        d.open();
        // null when the dialog was closed without a choice.
        return chosen[0];
    }

    private void delete(final List<Object> keys) {
        // An empty list gives an error rather than a question.
        if (keys.isEmpty()) {
            DuoUi.error(this, DuoUi.t("ui.del.picknone"));
            return;
        }
        if (!DuoUi.confirm(this, MessageFormat.format(DuoUi.t("ui.webord.deleteask"), keys.size()))) {
            return;
        }
        try {
            final Connection c = connection();
            // A failure stops the remaining deletes; the checks are cleared and the page reloads
            // regardless.
            for (final Object k : keys) {
                WebOrders.delete(c, String.valueOf(k));
            }
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
        }
        table.checkNone();
        reload();
    }

    /**
     * Exports the delivery table when it is the active view; otherwise the shown orders.
     */
    private DuoExport.Data exportData() {
        if (onDeliveries()) {
            return deliveries.exportData("duopos-deliveries-" + LocalDate.now(),
                    DuoUi.t("ui.dlv.historytab"), (String) period.getSelectedItem());
        }
        final String[] head = {DuoUi.t("ui.webord.order"), DuoUi.t("ui.webord.created"),
                DuoUi.t("ui.webord.customer"), DuoUi.t("ui.webord.phone"), DuoUi.t("ui.webord.address"),
                DuoUi.t("ui.webord.items"), DuoUi.t("ui.webord.total"), DuoUi.t("ui.webord.site"),
                DuoUi.t("ui.webord.pos"), DuoUi.t("ui.webord.sale"),
                DuoUi.t("ui.flow.kindcol"), DuoUi.t("ui.flow.stepcol")};
        final List<String[]> text = new ArrayList<>();
        final List<Object[]> raw = new ArrayList<>();
        // Only the rows that pass the current filters, in table order.
        for (final WebOrders.Order o : shown) {
            final String[] line = {"#" + o.number, when(o.created), o.name,
                o.phone, String.join(", ", nonEmpty(o.address, o.city, o.province, o.postcode)),
                    summaries.getOrDefault(o.id, ""), DuoUi.money(o.total),
                siteName(o.status),
                o.attention ? DuoUi.t("ui.webord.attention") : stageName(o.stage),
                o.ticketNo == null ? "" : "#" + o.ticketNo,
                flowKindName(OrderFlow.of(flows, o).kind),
                flowStepName(OrderFlow.of(flows, o).step, OrderFlow.of(flows, o).kind)};
            text.add(line);
            // The same cells, but with the total as a number rather than money text.
            raw.add(new Object[]{line[0], line[1], line[2], line[3], line[4], line[5], o.total, line[7], line[8], line[9],
                line[10], line[11]});
        }
        // The file name carries today's date.
        return new DuoExport.Data("duopos-web-orders-" + LocalDate.now(), DuoUi.t("ui.webord.title"),
                (String) period.getSelectedItem(), head, text, raw);
    }

    // DuoPage ---------------------------------------------------------------

    @Override
    public String getTitle() {
        return DuoUi.t("ui.webord.title");
    }

    @Override
    public String getSubtitle() {
        return DuoUi.t("ui.webord.subtitle");
    }

    @Override
    public JComponent[] getHeaderActions() {
        // Looks for new orders in the background and reloads when done.
        final JButton now = DuoUi.primary(DuoUi.t("ui.webord.fetch"), "RefreshCw");
        now.addActionListener(e -> {
            now.setEnabled(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            new javax.swing.SwingWorker<Integer, Void>() {
                @Override
                protected Integer doInBackground() {
                    // The count returned is not used; the page simply reloads.
                    return WebOrderService.lookNow(app);
                }

                @Override
                protected void done() {
                    now.setEnabled(true);
                    setCursor(Cursor.getDefaultCursor());
                    reload();
                }
            }.execute();
        });
        final JButton remove = DuoUi.secondary(DuoUi.t("ui.del.checked"), "Trash2");
        // Deletes the rows ticked in the check column.
        remove.addActionListener(e -> delete(table.getChecked()));
        return new JComponent[]{now, remove, DuoExport.button(this, this::exportData)};
    }

    @Override
    public String[] getHelp() {
        return new String[]{DuoUi.t("ui.help.webord.1"),
                DuoUi.t("ui.help.webord.2"),
                DuoUi.t("ui.help.webord.3")};
    }

    @Override
    public void activate() throws BasicException {
        // The tabs stay hidden, so the page opens on the orders.
        WebOrderService.addListener(onLook);
        // With the strip hidden, showTab always shows the orders view.
        tabs.setVisible(false);
        showTab();
        reload();
    }

    @Override
    public boolean deactivate() {
        // Unhooks the same listener that activate added.
        WebOrderService.removeListener(onLook);
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }
}
