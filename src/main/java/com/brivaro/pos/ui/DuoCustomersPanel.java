/*
 * Runs the customer list screen and the customer dialogs. reload reads the visible customers with
 * their order counts and uses an id map to add active vouchers, web-shop membership and loyalty
 * points. showRows then filters that cached list by the search text and the who-filter into the
 * shared table. Row actions and the checked-row bar lead to debt repayment, the add/edit form,
 * deletion (customers still referenced are hidden instead) and a sales dialog whose date range
 * drives loadSales. customerDialog, addCustomer, payDebt and freeSearchKey are static, so other
 * screens can open them without this panel, and each successful change made from here ends in
 * reload.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DataLogicSales;
import com.brivaro.pos.forms.DuoFeatures;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.online.ShopCustomers;
import com.brivaro.pos.payment.PaymentInfo;
import com.brivaro.pos.payment.PaymentInfoCash;
import com.brivaro.pos.payment.PaymentInfoTicket;
import com.brivaro.pos.sales.DuoReceiptPreview;
import com.brivaro.pos.ticket.TicketInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import lombok.extern.slf4j.Slf4j;

/**
 * Customers: search, a who-filter and a table with name, phone, e-mail, order
 * count, balance, voucher total and points. The row actions record a debt
 * payment, edit the customer or delete it.
 */
@Slf4j
public class DuoCustomersPanel extends JPanel implements JPanelView, DuoPage {

    /**
     * Passed to every database call and dialog on this page.
     */
    private final AppView app;
    private final JTextField search = DuoUi.search(DuoUi.t("ui.customers.search"));
    /**
     * The column order is the contract for showRows: each row array has nine cells in this order.
     * The three action icon names map, in order, to the action indexes 0, 1 and 2 that the
     * onAction handler receives.
     */
    private final DuoUi.Table table = new DuoUi.Table(DuoUi.t("ui.customers.count"), "Users",
            DuoUi.t("ui.customers.none"),
            new DuoUi.Column("", DuoUi.Kind.CHECK, 48, false),
            new DuoUi.Column(DuoUi.t("ui.name"), DuoUi.Kind.TWO_LINES, 200, true),
            new DuoUi.Column(DuoUi.t("ui.phone"), DuoUi.Kind.TEXT, 140, false),
            new DuoUi.Column(DuoUi.t("ui.email"), DuoUi.Kind.MUTED, 180, false),
            new DuoUi.Column(DuoUi.t("ui.customers.orders"), DuoUi.Kind.NUMBER, 100, true),
            new DuoUi.Column(DuoUi.t("ui.customers.balance"), DuoUi.Kind.BADGE, 110, true),
            new DuoUi.Column(DuoUi.t("ui.customers.vouchers"), DuoUi.Kind.MONEY_BLUE, 120, true),
            new DuoUi.Column(DuoUi.t("ui.customers.points"), DuoUi.Kind.NUMBER, 90, true),
            new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 130, false,
                    "Wallet", "SquarePen", "Trash2"));

    /**
     * One cached row per visible customer. reload fills the id, contact fields, debt and order
     * count from the customers query, then adds vouchers, shop membership and points from the
     * other queries.
     */
    static final class Customer {
        String id, name, phone, email, address, searchkey;
        double debt;
        double vouchers;
        double points;
        int orders;
        /**
         * Starts empty rather than null, so the concatenation in reload and the contains test in
         * showRows work for customers with no voucher.
         */
        String voucherNumbers = "";
        boolean shop;
        LocalDateTime registered;
    }

    /**
     * The source list that showRows filters and find searches; reload replaces its contents.
     */
    private final List<Customer> customers = new ArrayList<>();
    /**
     * Kept as a field because the onCheck handler relabels it and getHeaderActions places this
     * same instance in the page header.
     */
    private final JButton sales = DuoUi.secondary(DuoUi.t("ui.customers.sales"), "ChartColumn");

    public DuoCustomersPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);

        // Any change to the search text reruns showRows on the cached list, so typing filters
        // without a database query.
        search.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                showRows();
            }

            public void removeUpdate(DocumentEvent e) {
                showRows();
            }

            public void changedUpdate(DocumentEvent e) {
                showRows();
            }
        });
        JButton refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        // Refresh runs the full reload, re-reading every query.
        refresh.addActionListener(e -> reload());

        // Paging: the customer list can be long.
        table.setPageSize(50);

        // Relabels the sales button with the number of checked rows. For example, 3 checked gives
        // the salescount text formatted with 3, and 0 restores the plain label.
        table.onCheck(() -> {
            int n = table.getChecked().size();
            sales.setText(n == 0 ? DuoUi.t("ui.customers.sales")
                    : MessageFormat.format(DuoUi.t("ui.customers.salescount"), n));
        });
        sales.addActionListener(e -> showSales());

        // The who-filter narrows the list to only direct or shop-registered
        // customers.
        who.setPreferredSize(new Dimension(150, 40));
        // who is declared below the constructor, but instance field initializers run before the
        // constructor body, so the combo already exists here. When the shop feature is off it is
        // hidden and stays at index 0, which filters nothing.
        who.addActionListener(e -> showRows());
        who.setVisible(DuoFeatures.on("shop"));

        // Keys are customer ids, as set in showRows. find returns null for an id no longer cached,
        // and then the action is ignored.
        table.onAction((key, action) -> {
            Customer c = find((String) key);
            if (c == null) return;
            if (action == 0) payDebt(c);
            else if (action == 1) edit(c);
            else delete(c);
        });

        // Stacks the filter bar, the checked-row bar (whose bulk action is deleteChecked) and the
        // table. The export file name carries today's date, and the export is given the current
        // who-filter label.
        add(DuoUi.page(DuoUi.stack(18,
                DuoUi.filterBar(search, who,
                        DuoUi.pageSizes(50, table::setPageSize), refresh,
                        DuoExport.button(this,
                                () -> table.exportData("duopos-customers-"
                                        + LocalDate.now(), getTitle(),
                                        String.valueOf(who.getSelectedItem())))),
                DuoUi.selectBar(table, this::deleteChecked),
                table)), BorderLayout.CENTER);
    }

    @Override
    public String getTitle() {
        return DuoUi.t("ui.customers.title");
    }

    @Override
    public String getSubtitle() {
        return DuoUi.t("ui.customers.subtitle");
    }

    @Override
    public JComponent[] getHeaderActions() {
        JButton add = DuoUi.primary(DuoUi.t("ui.customers.add"), "Plus");
        add.addActionListener(e -> {
            // The list reloads only when the form returned a saved id.
            if (addCustomer(this, app) != null) reload();
        });
        return new JComponent[]{sales, add};
    }

    @Override
    public String[] getHelp() {
        return new String[]{DuoUi.t("ui.help.customers.1"),
                DuoUi.t("ui.help.customers.2"), DuoUi.t("ui.help.customers.3")};
    }

    @Override
    public void activate() throws BasicException {
        // Each activation re-reads everything, so changes made on other screens show up here.
        reload();
    }

    @Override
    public boolean deactivate() {
        // Nothing on this page is held unsaved, so leaving is not blocked.
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    private void reload() {
        try {
            // Cleared first so that a reload replaces the cache rather than appending to it.
            customers.clear();
            // Only customers with VISIBLE = 1 are read, so hidden customers drop out of the list.
            // The order count covers only tickets of type 0, and rows come sorted by name.
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT c.ID, c.NAME, c.PHONE, c.EMAIL, c.ADDRESS, "
                            + "c.SEARCHKEY, c.CURDEBT, "
                            + "(SELECT COUNT(*) FROM tickets t WHERE t.CUSTOMER = c.ID AND t.TICKETTYPE = 0) "
                            + "FROM customers c WHERE c.VISIBLE = 1 ORDER BY c.NAME")) {
                Customer c = new Customer();
                c.id = DuoDb.s(r[0]);
                c.name = DuoDb.s(r[1]);
                c.phone = DuoDb.s(r[2]);
                c.email = DuoDb.s(r[3]);
                c.address = DuoDb.s(r[4]);
                c.searchkey = DuoDb.s(r[5]);
                c.debt = DuoDb.d(r[6]);
                // The count comes back as a number and is truncated to int.
                c.orders = (int) DuoDb.d(r[7]);
                customers.add(c);
            }
            // Active voucher totals and numbers per customer.
            Map<String, Customer> byId = new HashMap<>();
            // The id map lets each of the following queries attach its values in one pass. Rows
            // for ids not in the visible list, such as hidden customers, are ignored.
            for (Customer c : customers) byId.put(c.id, c);
            for (Object[] v : DuoDb.rows(app, 0,
                    "SELECT CUSTOMER, AMOUNT, VOUCHER_NUMBER FROM vouchers "
                            + "WHERE STATUS = 'A' AND CUSTOMER IS NOT NULL")) {
                Customer c = byId.get(DuoDb.s(v[0]));
                if (c != null) {
                    // Amounts add up across several active vouchers. The numbers are lowercased
                    // and joined with spaces, so two vouchers give " n1 n2" and a search can match
                    // either one with contains.
                    c.vouchers += DuoDb.d(v[1]);
                    c.voucherNumbers = c.voucherNumbers + " "
                            + DuoDb.s(v[2]).toLowerCase(Locale.ROOT);
                }
            }
            // Web-shop members and when they registered.
            for (Map.Entry<String, LocalDateTime> m
                    : ShopCustomers.members(DuoDb.connection(app)).entrySet()) {
                // Membership comes keyed by customer id; matched customers are flagged as shop
                // members and get their registration time.
                Customer c = byId.get(m.getKey());
                if (c != null) {
                    c.shop = true;
                    c.registered = m.getValue();
                }
            }
            // Makes sure the points table exists before the query below reads it.
            DuoLoyalty.ensureTables(app);
            for (Object[] p : DuoDb.rows(app, 0,
                    "SELECT CUSTOMER, SUM(POINTS) FROM duo_points GROUP BY CUSTOMER")) {
                Customer c = byId.get(DuoDb.s(p[0]));
                // Assigned rather than added, because the query already sums points per customer.
                if (c != null) c.points = DuoDb.d(p[1]);
            }
            // Drop selections for customers that no longer exist.
            List<String> ids = new ArrayList<>();
            for (Customer c : customers) ids.add(c.id);
            // Unchecks any checked key that is not among the freshly loaded ids.
            table.retainChecked(ids);
            showRows();
        } catch (SQLException e) {
            // On failure the table keeps its previous rows, and the message is logged and shown.
            log.warn("Customers not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
    }

    private Customer find(String id) {
        // Linear scan of the cache; returns null when the id is not loaded.
        for (Customer c : customers) if (c.id.equals(id)) return c;
        return null;
    }

    private void showRows() {
        // Trimmed and lowercased once. An empty query lets every customer through this test.
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        List<Object[]> rows = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        for (Customer c : customers) {
            // A customer is kept when any of name, phone, e-mail or a voucher number contains the
            // query. Phone is compared without lowercasing.
            if (!q.isEmpty() && !c.name.toLowerCase(Locale.ROOT).contains(q)
                    && !c.phone.contains(q)
                    && !c.email.toLowerCase(Locale.ROOT).contains(q)
                    // Also match a gift-voucher number.
                    && !c.voucherNumbers.contains(q)) continue;
            // Index 1 keeps only shop members, index 2 keeps only direct customers, and index 0
            // keeps everyone.
            int view = who.getSelectedIndex();
            if ((view == 1 && !c.shop) || (view == 2 && c.shop)) continue;
            // A positive debt shows red. Zero or a negative debt shows as money(0) in green, while
            // sortBy(c.debt) keeps the real value so sorting uses it.
            DuoUi.Badge balance = c.debt > 0
                    ? new DuoUi.Badge(DuoUi.money(c.debt), DuoTheme.DANGER, DuoUi.RED_SOFT)
                    : new DuoUi.Badge(DuoUi.money(0), DuoUi.GREEN, DuoUi.GREEN_SOFT);
            // The second name line is the address for direct customers. For shop members it is the
            // shop-member text with the registration day, followed by " · address" when an address
            // exists.
            String sub = !c.shop ? c.address
                    : MessageFormat.format(DuoUi.t("ui.customers.shopmember"),
                            c.registered == null ? "" : c.registered.format(DAY))
                            + (c.address.isEmpty() ? "" : " · " + c.address);
            // Cells follow the column order: null for the check column, the order count as a
            // double for the NUMBER column, and "" for the actions column.
            rows.add(new Object[]{null, new DuoUi.TwoLines(
                    c.name, sub),
                    c.phone.isEmpty() ? "-" : c.phone,
                    c.email.isEmpty() ? "-" : c.email,
                    (double) c.orders, balance.sortBy(c.debt), c.vouchers,
                    c.points, ""});
            keys.add(c.id);
        }
        // keys runs parallel to rows, giving each row its customer id for checks and actions.
        table.setRows(rows, keys);
    }

    /** The who-filter: every customer, or only shop / only direct. */
    private final JComboBox<String> who = new JComboBox<>(new String[]{
            DuoUi.t("ui.customers.whoall"),
            DuoUi.t("ui.customers.whoshop"),
            DuoUi.t("ui.customers.whostore"),
    });

    /** yyyy-MM-dd. */
    private static final DateTimeFormatter DAY
            = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /** Opens the customer form for the customer, or in add mode for null; reloads when saved. */
    private void edit(Customer c) {
        // Saving in either mode returns an id; reload runs only when one came back.
        String saved = c == null ? addCustomer(this, app) : customerDialog(this, app, c.id);
        if (saved != null) reload();
    }

    /**
     * Sales of the checked customers between two dates: a KPI row, a per-customer
     * breakdown when several are checked, and the ticket list. With exactly one
     * customer checked, the title names them; with several, it names the first
     * plus a count.
     */
    private void showSales() {
        // Gathers the checked customers from the cache; keys whose customer is no longer loaded
        // are skipped.
        List<Customer> picked = new ArrayList<>();
        for (Object key : table.getChecked()) {
            Customer c = find((String) key);
            if (c != null) picked.add(c);
        }
        // The sales button stays enabled with nothing checked, so this guard shows an error
        // instead of opening an empty dialog.
        if (picked.isEmpty()) {
            DuoUi.error(this, DuoUi.t("ui.customers.pick"));
            return;
        }

        // The date bar: two pickers and a refresh button.
        JTextField from = new JTextField(LocalDate.now().minusYears(1).format(DAY));
        JTextField to = new JTextField(LocalDate.now().format(DAY));
        for (JTextField f : new JTextField[]{from, to}) {
            f.setPreferredSize(new Dimension(130, 40));
            f.setFont(DuoTheme.font(Font.PLAIN, 14));
            DuoUi.datePicker(f);
        }
        JButton refresh = DuoUi.secondary(DuoUi.t("ui.refresh"), "RefreshCw");
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        bar.setOpaque(false);
        JLabel tilde = new JLabel("~");
        tilde.setForeground(DuoTheme.MUTED);
        bar.add(from);
        bar.add(tilde);
        bar.add(to);
        bar.add(refresh);

        DuoUi.Kpi total = new DuoUi.Kpi(DuoUi.t("ui.customers.purchases"), "TrendingUp",
                DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
        DuoUi.Kpi orders = new DuoUi.Kpi(DuoUi.t("ui.reports.orders"), "ShoppingBag",
                DuoUi.GREEN, DuoUi.GREEN_SOFT);
        DuoUi.Kpi average = new DuoUi.Kpi(DuoUi.t("ui.reports.average"), "Receipt",
                DuoUi.PURPLE, DuoUi.PURPLE_SOFT);
        DuoUi.Kpi owed = new DuoUi.Kpi(DuoUi.t("ui.customers.balance"), "Wallet",
                DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
        // One row of four cells with 14 px gaps, in the order total, orders, average, owed.
        JPanel kpis = new JPanel(new GridLayout(1, 4, 14, 0));
        kpis.setOpaque(false);
        for (DuoUi.Kpi k : new DuoUi.Kpi[]{total, orders, average, owed}) kpis.add(k);

        // Per-customer breakdown: only worth showing for more than one customer.
        DuoUi.Table byCustomer = new DuoUi.Table(DuoUi.t("ui.customers.count"), "Users",
                DuoUi.t("ui.reports.nodata"),
                new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.TEXT, 200, true),
                new DuoUi.Column(DuoUi.t("ui.reports.orders"), DuoUi.Kind.NUMBER, 90, true),
                new DuoUi.Column(DuoUi.t("ui.customers.purchases"), DuoUi.Kind.MONEY_BLUE, 130, true),
                new DuoUi.Column(DuoUi.t("ui.customers.balance"), DuoUi.Kind.BADGE, 120, true),
                new DuoUi.Column(DuoUi.t("ui.customers.lastvisit"), DuoUi.Kind.MUTED, 140, true));
        // Small page sizes (5 and 8) keep the dialog short.
        byCustomer.setPageSize(5);

        // Every ticket in the range; refunds stay out of the order count.
        DuoUi.Table list = new DuoUi.Table(DuoUi.t("ui.dash.ordercount"), "ShoppingBag",
                DuoUi.t("ui.reports.nodata"),
                new DuoUi.Column(DuoUi.t("ui.date"), DuoUi.Kind.MUTED, 150, true),
                new DuoUi.Column(DuoUi.t("ui.dash.orderno"), DuoUi.Kind.TEXT, 90, true),
                new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.TEXT, 170, true),
                new DuoUi.Column(DuoUi.t("ui.customers.items"), DuoUi.Kind.NUMBER, 90, true),
                new DuoUi.Column(DuoUi.t("ui.total"), DuoUi.Kind.MONEY_BLUE, 120, true),
                new DuoUi.Column(DuoUi.t("ui.status"), DuoUi.Kind.BADGE, 110, true));
        list.setPageSize(8);

        List<JComponent> parts = new ArrayList<>();
        parts.add(bar);
        parts.add(kpis);
        // The breakdown section is added only when more than one customer is picked.
        if (picked.size() > 1) {
            parts.add(DuoUi.section(DuoUi.t("ui.customers.bycustomer"), "Users",
                    DuoTheme.PRIMARY, byCustomer));
        }
        parts.add(DuoUi.section(DuoUi.t("ui.customers.orderlist"), "ShoppingBag",
                DuoUi.GREEN, list));

        JPanel content = DuoUi.stack(16, parts.toArray(new JComponent[0]));
        content.setBackground(Color.WHITE);
        // The stack sits at the top of a white page inside the scroll pane.
        JPanel top = new JPanel(new BorderLayout());
        top.setBackground(Color.WHITE);
        top.add(content, BorderLayout.NORTH);

        // Scrolls vertically only; the content is laid out to the viewport width.
        JScrollPane scroll = new JScrollPane(top,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        scroll.getViewport().setBackground(Color.WHITE);
        // Size to the content, capped so the dialog stays on the screen.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Width is at most 1000, and height is the content plus 232, capped at 640 or the screen
        // height minus 260. On a 1366x768 screen that gives a width of 1000 and a height cap of
        // min(640, 508) = 508.
        scroll.setPreferredSize(new Dimension(Math.min(1000, screen.width - 120),
                Math.min(content.getPreferredSize().height + 232,
                        Math.min(640, screen.height - 260))));

        // With three customers picked, the andmore text is formatted with the first name and 2.
        String title = picked.size() == 1 ? picked.get(0).name
                : MessageFormat.format(DuoUi.t("ui.customers.andmore"),
                picked.get(0).name, picked.size() - 1);
        DuoUi.Dialog d = new DuoUi.Dialog(this,
                MessageFormat.format(DuoUi.t("ui.customers.salestitle"), title),
                scroll, Math.min(1060, screen.width - 60));

        // Parses both fields with DAY. On bad text it shows an error and leaves the figures
        // already shown. The end is passed as the start of the day after to, so the last chosen
        // day is included in full while the query compares with <.
        Runnable load = () -> {
            LocalDate a, b;
            try {
                a = LocalDate.parse(from.getText().trim(), DAY);
                b = LocalDate.parse(to.getText().trim(), DAY);
            } catch (DateTimeParseException ex) {
                DuoUi.error(d, DuoUi.t("ui.reports.baddate"));
                return;
            }
            loadSales(picked, a.atStartOfDay(), b.plusDays(1).atStartOfDay(),
                    total, orders, average, owed, byCustomer, list);
        };
        // The refresh button and Enter in either date field all rerun the same load.
        refresh.addActionListener(e -> load.run());
        from.addActionListener(e -> load.run());
        to.addActionListener(e -> load.run());
        // Runs once before the dialog opens, so it opens already filled.
        load.run();
        d.addCancel(DuoUi.t("ui.ok"));
        d.open();
    }

    /** Fills the sales dialog: KPIs, the per-customer breakdown, the order list. */
    private void loadSales(List<Customer> picked, LocalDateTime from,
                           LocalDateTime to, DuoUi.Kpi total, DuoUi.Kpi orders,
                           DuoUi.Kpi average, DuoUi.Kpi owed,
                           DuoUi.Table byCustomer, DuoUi.Table list) {
        // One query for every sale of every checked customer.
        StringBuilder in = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Customer c : picked) {
            // One placeholder per customer, so three customers give "?, ?, ?".
            in.append(in.length() == 0 ? "?" : ", ?");
            params.add(c.id);
        }
        // The two dates follow the ids, matching the order of the ? marks in the query: the IN
        // list first, then the range.
        params.add(from);
        params.add(to);

        List<Object[]> rows = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        Map<String, double[]> sums = new HashMap<>();  // customer -> {orders, total}
        // The latest sale time per customer, shown as the last visit.
        Map<String, LocalDateTime> last = new HashMap<>();
        double sum = 0;
        int count = 0;
        try {
            // Each ticket is joined to its receipt. The sub-selects give the receipt's payment
            // total, the number of its debt payments and the sum of its line units, which arrive
            // as columns 4, 5 and 6.
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT r.DATENEW, t.TICKETID, t.CUSTOMER, t.TICKETTYPE, "
                            + "(SELECT SUM(p.TOTAL) FROM payments p WHERE p.RECEIPT = r.ID), "
                            // Whether any of it was left on the customer's account.
                            + "(SELECT COUNT(*) FROM payments p WHERE p.RECEIPT = r.ID "
                            + "AND p.PAYMENT = 'debt'), "
                            + "(SELECT SUM(l.UNITS) FROM ticketlines l WHERE l.TICKET = t.ID) "
                            + "FROM tickets t JOIN receipts r ON r.ID = t.ID "
                            + "WHERE t.CUSTOMER IN (" + in + ") "
                            + "AND r.DATENEW >= ? AND r.DATENEW < ? "
                            + "ORDER BY r.DATENEW DESC", params.toArray())) {
                LocalDateTime when = DuoDb.time(r[0]);
                String id = DuoDb.s(r[2]);
                // Any ticket type other than 0 counts as a refund here.
                boolean refund = DuoDb.d(r[3]) != 0;
                double amount = DuoDb.d(r[4]);
                Customer c = find(id);
                // A refund badge wins. Otherwise the badge is credit when any payment went to
                // debt, and paid when none did.
                DuoUi.Badge status =
                        refund ? new DuoUi.Badge(DuoUi.t("ui.refund"), DuoTheme.DANGER, DuoUi.RED_SOFT)
                                : DuoDb.d(r[5]) > 0
                                ? new DuoUi.Badge(DuoUi.t("ui.credit"), DuoUi.ORANGE, DuoUi.ORANGE_SOFT)
                                : new DuoUi.Badge(DuoUi.t("ui.paid"), DuoUi.GREEN, DuoUi.GREEN_SOFT);
                // The item count is shown as an absolute value, so the units of a refund ticket
                // appear positive.
                rows.add(new Object[]{
                        when == null ? "" : when.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                        "#" + DuoDb.s(r[1]),
                        c == null ? "" : c.name,
                        Math.abs(DuoDb.d(r[6])),
                        amount, status});
                keys.add(r[1]);
                // The total and each customer's sum include refund amounts, but count and each
                // customer's order number include only non-refund tickets.
                sum += amount;
                // Creates the {orders, total} pair the first time a customer is seen.
                double[] s = sums.computeIfAbsent(id, k -> new double[2]);
                if (!refund) {
                    count++;
                    s[0] += 1;
                }
                s[1] += amount;
                // Keeps the latest time seen; rows without a time are skipped.
                if (when != null && (last.get(id) == null || when.isAfter(last.get(id)))) {
                    last.put(id, when);
                }
            }
        } catch (SQLException e) {
            log.warn("Customer sales not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
            // On failure the KPIs and tables keep what they showed before.
            return;
        }

        // Per-customer rows and the combined balance.
        double debt = 0;
        List<Object[]> perRows = new ArrayList<>();
        List<Object> perKeys = new ArrayList<>();
        for (Customer c : picked) {
            debt += c.debt;
            // Customers with no sales in the range still get a row, with zero orders and total.
            double[] s = sums.getOrDefault(c.id, new double[2]);
            LocalDateTime when = last.get(c.id);
            DuoUi.Badge balance = c.debt > 0
                    ? new DuoUi.Badge(DuoUi.money(c.debt), DuoTheme.DANGER, DuoUi.RED_SOFT)
                    : new DuoUi.Badge(DuoUi.money(0), DuoUi.GREEN, DuoUi.GREEN_SOFT);
            perRows.add(new Object[]{c.name, s[0], s[1], balance.sortBy(c.debt),
                    when == null ? "-" : when.format(DAY)});
            perKeys.add(c.id);
        }
        total.set(DuoUi.money(sum), "");
        orders.set(DuoUi.number(count), "");
        // The average is the total divided by the order count, for example 300 over 4 gives 75.
        // With no orders it shows 0 instead of dividing by zero.
        average.set(DuoUi.money(count == 0 ? 0 : sum / count), "");
        owed.set(DuoUi.money(debt), "");
        byCustomer.setRows(perRows, perKeys);
        list.setRows(rows, keys);
    }

    /**
     * Opens the customer form in add mode. Returns the new id, or null when
     * nothing was saved.
     */
    public static String addCustomer(Component owner, AppView app) {
        return customerDialog(owner, app, null);
    }

    /** Renders a number back the way it was typed: 25 not 25.0, 25.5 stays 25.5. */
    private static String plainNumber(double v) {
        // A whole value prints through a long cast, so 25.0 gives "25"; any fraction uses the
        // normal double text.
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /**
     * The edit form for one customer. {@code editId} null means add. Returns the
     * saved id, or null when nothing was saved.
     */
    static String customerDialog(Component owner, AppView app, String editId) {
        // A null id selects add mode, which skips the prefill and inserts on save.
        boolean isNew = editId == null;

        JTextField name = new JTextField();
        JTextField key = new JTextField();
        // The placeholder tells the user that an empty key is filled in automatically on save.
        key.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.newcust.keyauto"));
        JTextField account = new JTextField();
        JComboBox<String[]> taxGroup = new JComboBox<>();
        // The first entry has a null id and stands for no tax group; each entry is an {id, name}
        // pair.
        taxGroup.addItem(new String[]{null, DuoUi.t("ui.set.none")});
        try {
            // If the tax groups cannot be read, the failure is only logged and the combo offers
            // just the none entry.
            for (Object[] r : DuoDb.rows(app, 0, "SELECT ID, NAME FROM taxcustcategories ORDER BY NAME"))
                taxGroup.addItem(new String[]{DuoDb.s(r[0]), DuoDb.s(r[1])});
        } catch (SQLException e) {
            log.warn("Customer tax groups not read: {}", e.getMessage());
        }
        // The combo holds String arrays, so the renderer shows element 1, the name.
        taxGroup.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(list, value == null ? "" : ((String[]) value)[1], index, selected, focus);
            }
        });
        JTextField credit = new JTextField();
        JTextField first = new JTextField();
        JTextField last = new JTextField();
        JTextField email = new JTextField();
        JTextField phone = new JTextField();
        JTextField mobile = new JTextField();
        JTextField address = new JTextField();
        JTextField discount = new JTextField();
        discount.putClientProperty("JTextField.trailingComponent", new JLabel("%  "));
        DuoUi.ToggleTile vip = new DuoUi.ToggleTile(DuoUi.t("ui.newcust.vip"),
                DuoUi.t("ui.newcust.viphelp"), false);
        vip.addBelow(discount);
        // The discount field is disabled until the VIP toggle is switched on.
        discount.setEnabled(false);
        vip.toggle.onChange(() -> discount.setEnabled(vip.toggle.isOn()));

        // Edit prefills the whole record; the discount field is enabled only for
        // a VIP.
        if (!isNew) {
            try {
                // If the record is missing, the form shows an error and returns null without
                // opening.
                List<Object[]> found = DuoDb.rows(app, 1,
                        "SELECT SEARCHKEY, TAXID, NAME, TAXCATEGORY, MAXDEBT, ADDRESS, "
                                + "FIRSTNAME, LASTNAME, EMAIL, PHONE, PHONE2, ISVIP, DISCOUNT "
                                + "FROM customers WHERE ID = ?", editId);
                if (found.isEmpty()) {
                    DuoUi.error(owner, DuoUi.t("message.notexiststicket"));
                    return null;
                }
                Object[] r = found.get(0);
                key.setText(DuoDb.s(r[0]));
                account.setText(DuoDb.s(r[1]));
                name.setText(DuoDb.s(r[2]));
                // Selects the entry whose id matches the stored tax category; with no match the
                // none entry stays selected.
                for (int i = 0; i < taxGroup.getItemCount(); i++)
                    if (taxGroup.getItemAt(i)[0] != null && taxGroup.getItemAt(i)[0].equals(DuoDb.s(r[3]))) taxGroup.setSelectedIndex(i);
                // A stored 0 shows as an empty field rather than "0".
                credit.setText(DuoDb.d(r[4]) == 0 ? "" : plainNumber(DuoDb.d(r[4])));
                address.setText(DuoDb.s(r[5]));
                first.setText(DuoDb.s(r[6]));
                last.setText(DuoDb.s(r[7]));
                email.setText(DuoDb.s(r[8]));
                phone.setText(DuoDb.s(r[9]));
                mobile.setText(DuoDb.s(r[10]));
                // A null ISVIP counts as not VIP.
                boolean isVip = r[11] != null && DuoDb.d(r[11]) != 0;
                vip.toggle.setOn(isVip);
                discount.setEnabled(isVip);
                discount.setText(DuoDb.d(r[12]) == 0 ? "" : plainNumber(DuoDb.d(r[12])));
            } catch (SQLException e) {
                DuoUi.error(owner, e.getMessage());
                return null;
            }
        }

        // The asterisk marks name as the one required field, which the save action checks.
        JPanel body = DuoUi.form(
                DuoUi.t("ui.name") + " *", name, null,
                gap(DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.newcust.key"), "Hash"), key),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.newcust.account"), "CreditCard"), account))), null,
                gap(DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.set.taxcustcat"), "Percent"), taxGroup),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.newcust.credit"), "Wallet"), credit))), null,
                gap(DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.newcust.first"), "User"), first),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.newcust.last"), "User"), last))), null,
                gap(DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.phone"), "Phone"), phone),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.newcust.mobile"), "Smartphone"), mobile))),
                DuoUi.label(DuoUi.t("ui.email"), "Mail"), email,
                DuoUi.label(DuoUi.t("ui.address"), "MapPin"), address, null,
                gap(vip));

        // The form scrolls once it is taller than 560 pixels.
        JScrollPane scroll = new JScrollPane(body,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        // The height is the form's own height plus 4, capped at 560.
        scroll.setPreferredSize(new Dimension(520,
                Math.min(body.getPreferredSize().height + 4, 560)));

        // A one-element array lets the save lambda pass the id out; it is read after d.open()
        // returns and stays null if nothing was saved.
        final String[] made = new String[1];
        DuoUi.Dialog d = new DuoUi.Dialog(owner,
                isNew ? DuoUi.t("ui.customers.add") : DuoUi.t("ui.customers.edit"),
                scroll, 580);
        d.addCancel(DuoUi.t("ui.cancel"));
        // Returns false on every validation or database failure and true only after the record was
        // written.
        d.addMain(isNew ? DuoUi.t("ui.customers.addbutton") : DuoUi.t("ui.save"), () -> {
            String n = name.getText().trim();
            if (n.isEmpty()) {
                DuoUi.error(d, DuoUi.t("ui.customers.required"));
                return false;
            }
            String e = email.getText().trim();
            // A rough check that only rejects the obvious mistakes.
            if (!e.isEmpty() && !e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                DuoUi.error(d, DuoUi.t("ui.customers.bademail"));
                return false;
            }
            // Parsed before anything is written, so a bad number leaves the dialog
            // open instead of half a record saved.
            double maxDebt, disc;
            try {
                // Grouping commas are removed from the credit limit, so "1,500" gives 1500. The
                // discount is parsed only while VIP is on and is saved as 0 otherwise.
                maxDebt = credit.getText().trim().isEmpty() ? 0
                        : Double.parseDouble(credit.getText().trim().replace(",", ""));
                disc = vip.toggle.isOn() && !discount.getText().trim().isEmpty()
                        ? Double.parseDouble(discount.getText().trim()) : 0;
            } catch (NumberFormatException bad) {
                DuoUi.error(d, DuoUi.t("ui.set.badnumber"));
                return false;
            }
            try {
                // An empty key is replaced by the next free generated key; a typed key is checked
                // for duplicates.
                String k = key.getText().trim();
                if (k.isEmpty()) {
                    k = freeSearchKey(app);
                } else if (DuoDb.number(app, "SELECT COUNT(*) FROM customers WHERE SEARCHKEY = ? AND ID <> ?", k, isNew ? "" : editId) > 0) {
                    DuoUi.error(d, DuoUi.t("ui.newcust.keyused"));
                    return false;
                }
                // Index 0 of the selected pair is the tax category id, which is null for the none
                // entry.
                String[] tg = (String[]) taxGroup.getSelectedItem();
                if (isNew) {
                    // New customers are inserted with VISIBLE = 1 so that reload lists them.
                    // Unfilled optional fields are stored as null through blank.
                    String id = DuoDb.newId();
                    DuoDb.write(app, DuoDb.sql(
                            "INSERT INTO customers(ID, SEARCHKEY, TAXID, NAME, TAXCATEGORY, MAXDEBT, ADDRESS, "
                                    + "FIRSTNAME, LASTNAME, EMAIL, PHONE, PHONE2, VISIBLE, ISVIP, DISCOUNT) "
                                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?)",
                            id, k, blank(account), n, tg == null ? null : tg[0], maxDebt, blank(address),
                            blank(first), blank(last), blank(email), blank(phone), blank(mobile),
                            vip.toggle.isOn() ? 1 : 0, disc));
                    made[0] = id;
                    // Records when the customer was created.
                    DuoCustomerSince.mark(DuoDb.connection(app), id, LocalDateTime.now());
                } else {
                    DuoDb.write(app, DuoDb.sql(
                            "UPDATE customers SET SEARCHKEY = ?, TAXID = ?, NAME = ?, TAXCATEGORY = ?, "
                                    + "MAXDEBT = ?, ADDRESS = ?, FIRSTNAME = ?, LASTNAME = ?, EMAIL = ?, "
                                    + "PHONE = ?, PHONE2 = ?, ISVIP = ?, DISCOUNT = ? WHERE ID = ?",
                            k, blank(account), n, tg == null ? null : tg[0], maxDebt, blank(address),
                            blank(first), blank(last), blank(email), blank(phone), blank(mobile),
                            vip.toggle.isOn() ? 1 : 0, disc, editId));
                    // The update keeps the existing id, which is returned so the caller reloads.
                    made[0] = editId;
                }
                return true;
            } catch (SQLException ex) {
                DuoUi.error(d, ex.getMessage());
                return false;
            }
        });
        d.open();
        return made[0];
    }

    /** null, not an empty string, for an unfilled optional field. */
    private static String blank(JTextField f) {
        String s = f.getText().trim();
        return s.isEmpty() ? null : s;
    }

    private static JComponent gap(JComponent row) {
        // Adds 12 px of space above the row and returns the same component, so it can be used
        // inline in form calls.
        row.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
        return row;
    }

    private void payDebt(Customer c) {
        // Passes the debt cached at the last reload and reloads only when a repayment was
        // confirmed.
        if (payDebt(this, app, c.id, c.name, c.debt)) reload();
    }

    /**
     * Records a debt repayment for one customer: the payment received plus a
     * {@code debtpaid} line of minus the same amount, saved as one ticket.
     * Returns true when the dialog was confirmed.
     */
    static boolean payDebt(Component owner, AppView app, String customerId, String customerName, double debt) {
        // A throwaway Customer, used only to carry the given id, name and debt through this static
        // dialog.
        Customer c = new Customer();
        c.id = customerId;
        c.name = customerName;
        c.debt = debt;

        // A debt of 0.004 or less counts as nothing owed, so fractions below half a cent do not
        // open the dialog.
        if (c.debt <= 0.004) {
            DuoUi.notice(owner, MessageFormat.format(DuoUi.t("ui.debt.none"), c.name));
            return false;
        }

        JLabel owed = new JLabel(DuoUi.money(c.debt));
        owed.setFont(DuoTheme.font(Font.BOLD, 22));
        owed.setForeground(DuoTheme.DANGER);

        // Prefilled with the whole debt.
        JTextField amount = new JTextField(DuoUi.number(c.debt).replace(",", ""));
        amount.setFont(DuoTheme.font(Font.PLAIN, 16));

        // The payment types a repayment can be received with.
        String[][] ways = {{"cash", "ui.pay.cash"}, {"easypay", "ui.pay.easypay"},
                           {"bank", "ui.pay.bank"}, {"ccard", "ui.pay.card"}};
        JComboBox<String> way = new JComboBox<>();
        for (String[] w : ways) way.addItem(DuoUi.t(w[1]));

        JLabel help = new JLabel("<html><div style='width:380px'>" + DuoUi.t("ui.debt.help") + "</div></html>",
                DuoIcons.get("Info", 15, DuoTheme.PRIMARY), SwingConstants.LEFT);
        help.setFont(DuoTheme.font(Font.PLAIN, 12.5f));
        help.setForeground(DuoTheme.MUTED);

        // Defaults to today; an earlier day can be picked, a future one is refused.
        JTextField day = new JTextField(LocalDate.now().toString());
        day.setFont(DuoTheme.font(Font.PLAIN, 16));
        DuoUi.datePickerOnClick(day);

        JPanel body = DuoUi.form(
                DuoUi.t("ui.customer"), new JLabel(c.name),
                DuoUi.t("ui.debt.owed"), owed, null,
                gap(DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.debt.amount") + " *", "Wallet"), amount),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.debt.way"), "CreditCard"), way))), null,
                gap(DuoUi.form(DuoUi.label(DuoUi.t("ui.cash.date") + " *", "Calendar"), day)), null,
                gap(help));

        DuoUi.Dialog d = new DuoUi.Dialog(owner, DuoUi.t("ui.debt.title"), body, 480);
        // Holds the saved ticket so the receipt preview can use it after the dialog closes.
        TicketInfo[] received = new TicketInfo[1];
        d.addCancel(DuoUi.t("ui.cancel"));
        d.addMain(DuoUi.t("ui.debt.receive"), () -> {
            // Rejects a missing, zero or negative amount, or one above the debt plus 0.004. For a
            // debt of 50.00, anything up to 50.004 is accepted.
            Double a = DuoProductsPanel.parse(amount.getText());
            if (a == null || a <= 0 || a > c.debt + 0.004) {
                DuoUi.error(d, DuoUi.t("ui.debt.badamount"));
                return false;
            }
            final Date when;
            try {
                // A future day is refused. The chosen day gets the current time of day in the
                // system zone.
                LocalDate picked = LocalDate.parse(day.getText().trim());
                if (picked.isAfter(LocalDate.now())) {
                    DuoUi.error(d, DuoUi.t("ui.sale.datefuture"));
                    return false;
                }
                when = Date.from(picked.atTime(LocalTime.now()).atZone(ZoneId.systemDefault()).toInstant());
            } catch (RuntimeException ex) {
                DuoUi.error(d, DuoUi.t("ui.cash.baddate"));
                return false;
            }
            try {
                DataLogicSales dls = (DataLogicSales) app.getBean(
                        "com.brivaro.pos.forms.DataLogicSales");
                TicketInfo ticket = new TicketInfo();
                ticket.setTicketType(2);
                List<PaymentInfo> payments = new ArrayList<>();
                // Math.max guards against index -1 when nothing is selected, falling back to cash.
                String w = ways[Math.max(0, way.getSelectedIndex())][0];
                // Cash goes in as a cash payment; every other way as a ticket
                // payment of its own type.
                if ("cash".equals(w)) {
                    payments.add(new PaymentInfoCash(a, a, a));
                } else {
                    payments.add(new PaymentInfoTicket(a, w));
                }
                // The debt offset: minus the amount received.
                payments.add(new PaymentInfoTicket(-a, "debtpaid"));
                ticket.setPayments(payments);
                ticket.setUser(app.getAppUserView().getUser().getUserInfo());
                ticket.setActiveCash(app.getActiveCashIndex());
                ticket.setDate(when);
                // The customer is read fresh for the ticket, so debt.before uses the stored
                // balance, not the cached argument.
                ticket.setCustomer(dls.loadCustomerExt(c.id));
                // The balance before this payment and what is left after it.
                double before = nz(ticket.getCustomer().getAccdebt());
                ticket.setProperty("debt.before", String.valueOf(before));
                // Rounded to cents and never below zero. Before 120.50 and a payment of 20.25 give
                // 100.25; before 30 and a payment of 50 give 0.
                ticket.setProperty("debt.after", String.valueOf(
                        Math.max(0, Math.round((before - a) * 100.0) / 100.0)));
                dls.saveTicket(ticket, app.getInventoryLocation());
                // Set only after saveTicket succeeded, so a failed save leaves it null.
                received[0] = ticket;
                return true;
            } catch (BasicException ex) {
                DuoUi.error(d, ex.getMessage());
                return false;
            }
        });
        // The preview is shown when a ticket was saved; otherwise a plain done notice is shown.
        if (d.open()) {
            // Shown after the dialog has closed.
            if (received[0] != null) DuoReceiptPreview.show(owner, app, received[0]);
            else DuoUi.notice(owner, MessageFormat.format(DuoUi.t("ui.debt.done"), c.name));
            return true;
        }
        return false;
    }

    private static double nz(Double v) {
        // Treats a null balance as 0.
        return v == null ? 0 : v;
    }

    /**
     * A free "Cnnnn" search key: starts at the customer count plus one and moves
     * up past keys already in use.
     */
    private String newSearchKey() throws SQLException {
        return freeSearchKey(app);
    }

    static String freeSearchKey(AppView app) throws SQLException {
        // Starts at the customer count plus one and steps up until the key is unused. With 41
        // customers it tries C0042, then C0043 and so on; %04d pads only to four digits, so 10000
        // gives C10000.
        int n = (int) DuoDb.number(app, "SELECT COUNT(*) FROM customers") + 1;
        while (DuoDb.number(app, "SELECT COUNT(*) FROM customers WHERE SEARCHKEY = ?",
                String.format("C%04d", n)) > 0) n++;
        return String.format("C%04d", n);
    }

    /** Bulk-deletes the checked customers after one confirmation. */
    private void deleteChecked(List<Object> keys) {
        // One confirmation, showing the number of keys, covers the whole batch.
        if (!DuoUi.confirm(this, MessageFormat.format(DuoUi.t("ui.sel.ask"), keys.size()))) return;
        int done = 0;
        List<String> failed = new ArrayList<>();
        for (Object key : keys) {
            Customer c = find((String) key);
            // Keys whose customer is no longer cached are skipped and not counted as done.
            if (c == null) continue;
            try {
                // Hide rather than delete when debt or tickets reference the
                // customer.
                if (c.debt > 0 || DuoDb.number(app, "SELECT COUNT(*) FROM tickets WHERE CUSTOMER = ?",
                        c.id) > 0) {
                    DuoDb.write(app, DuoDb.sql("UPDATE customers SET VISIBLE = 0 WHERE ID = ?", c.id));
                } else {
                    DuoDb.write(app, DuoDb.sql("DELETE FROM customers WHERE ID = ?", c.id));
                }
                done++;
            } catch (SQLException e) {
                // Failures are collected with the customer's name and the rest continue, so one
                // error does not stop the batch.
                failed.add(c.name + ": " + e.getMessage());
            }
        }
        // Checks are cleared before the reload, and the summary reports both done and failed.
        table.checkNone();
        reload();
        DuoUi.deleted(this, done, failed);
    }

    private void delete(Customer c) {
        // Deletes a single customer after confirmation, applying the same hide-or-delete rule as
        // deleteChecked.
        if (!DuoUi.confirm(this, MessageFormat.format(DuoUi.t("ui.customers.deleteask"), c.name)))
            return;
        try {
            // Customers with tickets or debt are hidden, not removed.
            if (c.debt > 0 || DuoDb.number(app, "SELECT COUNT(*) FROM tickets WHERE CUSTOMER = ?", c.id) > 0)
                DuoDb.write(app, DuoDb.sql("UPDATE customers SET VISIBLE = 0 WHERE ID = ?", c.id));
            else
                DuoDb.write(app, DuoDb.sql("DELETE FROM customers WHERE ID = ?", c.id));
        } catch (SQLException e) {
            // The error is shown, and the list still reloads afterwards.
            DuoUi.error(this, e.getMessage());
        }
        reload();
    }
}
