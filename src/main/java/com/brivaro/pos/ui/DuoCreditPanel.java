package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DataLogicSales;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.ticket.TicketInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lombok.extern.slf4j.Slf4j;

/**
 * duoPOS credit ledger.
 *
 * Lists every credit event of the customers: SALES put on the tab and
 * PAYMENTS handed back against it, newest first, with KPIs for the money
 * owed now and the credit given and paid back this month.
 *
 * The result column describes only the line itself: a sale is Unpaid,
 * Partly paid or Paid back once the customer's repayments are applied to
 * the oldest sales first; a repayment is Cleared when the debt after it was
 * zero, otherwise Received.
 */
@Slf4j
public class DuoCreditPanel extends JPanel implements JPanelView, DuoPage {

    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /**
     * Sales are loaded and reloaded as ticket type 0, so this constant is the only thing that
     * tells the two kinds apart in both the queries and loadTicket.
     */
    private static final int PAYMENT = 2; // ticket type of a debt repayment

    private final AppView app;
    private final JTextField search = DuoUi.search(DuoUi.t("ui.creditm.search"));
    private final JComboBox<String> who = new JComboBox<>(new String[]{
            DuoUi.t("ui.creditm.owing"), DuoUi.t("ui.creditm.withlimit"), DuoUi.t("ui.creditm.all")});

    private final DuoUi.Kpi owedKpi = new DuoUi.Kpi(DuoUi.t("ui.creditm.kpi.owed"), "BookOpen", DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
    private final DuoUi.Kpi peopleKpi = new DuoUi.Kpi(DuoUi.t("ui.creditm.kpi.people"), "Users", DuoUi.PURPLE, DuoUi.PURPLE_SOFT);
    private final DuoUi.Kpi givenKpi = new DuoUi.Kpi(DuoUi.t("ui.creditm.kpi.given"), "TrendingUp", DuoTheme.DANGER, DuoUi.RED_SOFT);
    private final DuoUi.Kpi paidKpi = new DuoUi.Kpi(DuoUi.t("ui.creditm.kpi.paid"), "Wallet", DuoUi.GREEN, DuoUi.GREEN_SOFT);

    /**
     * One movement on a customer's tab. A SALE is money the customer owes;
     * a PAYMENT is money they handed back.
     *
     * customerDebt is the customer's current CUSTOMERS.CURDEBT and limit is
     * MAXDEBT. applied is not stored anywhere; it is worked out by
     * applyRepayments().
     */
    private static final class Event {
        String id;            // tickets.ID
        String customerId;
        String customer;
        String phone;
        String way = "";      // the other payment method on a repayment receipt
        int number;           // tickets.TICKETID, used to load the ticket for printing
        boolean repayment;
        LocalDateTime when;
        double customerDebt;  // customers.CURDEBT — what the customer owes now
        double limit;         // customers.MAXDEBT
        double saleTotal;     // the whole sale
        double credit;        // the part put on the tab (0 for a repayment)
        double applied;       // repayments applied against this sale
        double amount;        // money returned — the payments.TOTAL magnitude
        // Customer debt before and after a repayment, read from the receipt;
        // NaN for sales or when the receipt does not carry it.
        double before = Double.NaN;
        double after = Double.NaN;
    }

    private final List<Event> events = new ArrayList<>();

    public DuoCreditPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);

        search.getDocument().addDocumentListener(DuoUi.onChange(this::showRows));
        who.setPreferredSize(new Dimension(230, 42));
        who.addActionListener(e -> showRows());

        JButton refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        refresh.addActionListener(e -> reload());
        DuoBalloon.install(refresh);

        // The key is the event id that showRows stores next to each row. Action 0 is the first
        // icon (Wallet) and any other value prints. find returns null when the line is gone after
        // a reload.
        table.onAction((key, action) -> {
            Event ev = find((String) key);
            if (ev == null) {
                return;
            }
            if (action == 0) {
                receive(ev);
            } else {
                print(ev);
            }
        });

        JPanel kpis = new JPanel(new GridLayout(1, 4, 18, 0));
        kpis.setOpaque(false);
        kpis.add(owedKpi);
        kpis.add(peopleKpi);
        kpis.add(givenKpi);
        kpis.add(paidKpi);

        add(DuoUi.page(DuoUi.stack(18, kpis,
                DuoUi.filterBar(search, who, DuoUi.pageSizes(25, table::setPageSize), refresh,
                DuoExport.button(this, () -> table.exportData(
                        "duopos-credit-" + LocalDate.now(),
                        getTitle(),
                        String.valueOf(who.getSelectedItem())))),
                DuoUi.selectBar(table, this::deleteChecked),
                table)),
                BorderLayout.CENTER);
    }

    /**
     * This field is written after the constructor but is still ready when the constructor uses it,
     * because every field initializer runs before the constructor body. The ten columns must stay
     * in the same order as the Object[] built in showRows.
     */
    private final DuoUi.Table table = new DuoUi.Table(DuoUi.t("ui.creditm.count"), "BookOpen", DuoUi.t("ui.creditm.none"),
            new DuoUi.Column("", DuoUi.Kind.CHECK, 48, false),
            new DuoUi.Column(DuoUi.t("ui.creditm.when"), DuoUi.Kind.MUTED, 140, true),
            new DuoUi.Column(DuoUi.t("ui.creditm.kind"), DuoUi.Kind.BADGE, 110, true),
            new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.TWO_LINES, 190, true),
            new DuoUi.Column(DuoUi.t("ui.creditm.receipt"), DuoUi.Kind.TEXT, 80, true),
            new DuoUi.Column(DuoUi.t("ui.creditm.saletotal"), DuoUi.Kind.MONEY, 110, true),
            new DuoUi.Column(DuoUi.t("ui.creditm.amount"), DuoUi.Kind.MONEY_BLUE, 120, true),
            new DuoUi.Column(DuoUi.t("ui.creditm.balance"), DuoUi.Kind.MONEY, 120, true),
            new DuoUi.Column(DuoUi.t("ui.creditm.result"), DuoUi.Kind.BADGE, 120, true),
            new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 90, false, "Wallet", "Printer"));

    /**
     * This is a linear scan over the loaded events. It returns null when the id no longer exists.
     */
    private Event find(String id) {
        for (Event e : events) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }

    // ---- data ----

    private static Properties properties(Object value) {
        // Only byte[] and Blob values are read. Null or any other type gives empty properties, and
        // so does bad XML. The Blob length is cast to int.
        Properties p = new Properties();
        try {
            byte[] bytes = null;
            if (value instanceof byte[]) {
                bytes = (byte[]) value;
            } else if (value instanceof java.sql.Blob b) {
                bytes = b.getBytes(1, (int) b.length());
            }
            if (bytes != null && bytes.length > 0) {
                p.loadFromXML(new java.io.ByteArrayInputStream(bytes));
            }
        } catch (Exception ignore) {
            // unreadable attributes leave the properties empty
        }
        return p;
    }

    /**
     * Missing, blank or non-numeric text gives NaN rather than 0, so "not recorded" stays distinct
     * from a debt of zero.
     */
    private static double number(String s) {
        try {
            return s == null || s.trim().isEmpty() ? Double.NaN : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private void reload() {
        // The list is cleared before querying. If a later query fails, the table shows only what
        // loaded before the error.
        events.clear();
        try {
            // SALES — tickets with a 'debt' payment: the debt part is what was
            // put on the tab, all payments together are the sale total.
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT t.ID, t.TICKETID, r.DATENEW, t.CUSTOMER, c.NAME, c.PHONE,"
                            + " c.CURDEBT, c.MAXDEBT,"
                            + " (SELECT SUM(p.TOTAL) FROM payments p WHERE p.RECEIPT = r.ID"
                            + " AND p.PAYMENT = 'debt'),"
                            + " (SELECT SUM(p.TOTAL) FROM payments p WHERE p.RECEIPT = r.ID)"
                            + " FROM tickets t JOIN receipts r ON r.ID = t.ID"
                            + " JOIN customers c ON c.ID = t.CUSTOMER"
                            + " WHERE t.TICKETTYPE = 0 AND EXISTS (SELECT 1 FROM payments p"
                            + " WHERE p.RECEIPT = r.ID AND p.PAYMENT = 'debt')")) {
                // Columns 0 to 7 have the same order in both queries, which is why base() can read
                // either result set.
                Event e = base(r);
                e.credit = DuoDb.d(r[8]);
                // saleTotal sums every payment line of the receipt, including the debt line
                // itself.
                e.saleTotal = DuoDb.d(r[9]);
                events.add(e);
            }
            // PAYMENTS — repayment tickets with a 'debtpaid' payment; the
            // amount is the debtpaid share, the way is the other payment.
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT t.ID, t.TICKETID, r.DATENEW, t.CUSTOMER, c.NAME, c.PHONE,"
                            + " c.CURDEBT, c.MAXDEBT,"
                            + " (SELECT SUM(p.TOTAL) FROM payments p WHERE p.RECEIPT = r.ID"
                            + " AND p.PAYMENT = 'debtpaid'), r.ATTRIBUTES,"
                            + " (SELECT MAX(p.PAYMENT) FROM payments p WHERE p.RECEIPT = r.ID"
                            + " AND p.PAYMENT <> 'debtpaid')"
                            + " FROM tickets t JOIN receipts r ON r.ID = t.ID"
                            + " JOIN customers c ON c.ID = t.CUSTOMER"
                            + " WHERE t.TICKETTYPE = " + PAYMENT + " AND EXISTS (SELECT 1 FROM payments p"
                            + " WHERE p.RECEIPT = r.ID AND p.PAYMENT = 'debtpaid')")) {
                Event e = base(r);
                e.repayment = true;
                // The absolute value keeps the amount positive whatever sign the debtpaid line is
                // stored with.
                e.amount = Math.abs(DuoDb.d(r[8]));
                // the receipt attributes carry the customer's debt before and after
                Properties props = properties(r[9]);
                e.before = number(props.getProperty("debt.before"));
                e.after = number(props.getProperty("debt.after"));
                // This gives the highest payment name other than debtpaid, so only one method
                // shows when the receipt has several.
                e.way = DuoDb.s(r[10]);
                events.add(e);
            }

            // Repayments are applied before the newest-first sort. applyRepayments sorts its own
            // copy, so the order of events does not matter here.
            applyRepayments();
            // Events with no date sort as the oldest, which puts them at the bottom.
            events.sort(Comparator.comparing((Event e) -> e.when == null ? LocalDateTime.MIN : e.when).reversed());

            // KPIs — credit given and paid back in the month to date, and
            // what is owed right now.
            java.time.LocalDateTime monthStart = LocalDate.now().withDayOfMonth(1).atStartOfDay();
            givenKpi.set(DuoUi.money(DuoDb.number(app,
                    "SELECT SUM(p.TOTAL) FROM payments p JOIN receipts r ON r.ID = p.RECEIPT"
                            + " WHERE p.PAYMENT = 'debt' AND r.DATENEW >= ?", monthStart)),
                    DuoUi.t("ui.dash.range.thismonth"));
            // The absolute value is taken for the same sign reason as the repayment amount.
            paidKpi.set(DuoUi.money(Math.abs(DuoDb.number(app,
                    "SELECT SUM(p.TOTAL) FROM payments p JOIN receipts r ON r.ID = p.RECEIPT"
                            + " WHERE p.PAYMENT = 'debtpaid' AND r.DATENEW >= ?", monthStart))),
                    DuoUi.t("ui.dash.range.thismonth"));
            // Only positive CURDEBT is summed, so a customer in credit does not lower the total
            // owed.
            owedKpi.set(DuoUi.money(DuoDb.number(app,
                    "SELECT SUM(CURDEBT) FROM customers WHERE CURDEBT > 0")), "");
            peopleKpi.set(DuoUi.number(DuoDb.number(app,
                    "SELECT COUNT(*) FROM customers WHERE CURDEBT > 0")), "");
        } catch (SQLException e) {
            log.warn("Credit not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
        // This runs even after a failed load, so the table always matches the current events list.
        showRows();
    }

    private static Event base(Object[] r) {
        Event e = new Event();
        e.id = DuoDb.s(r[0]);
        // TICKETID arrives as a number and is truncated to int for loadTicket.
        e.number = (int) DuoDb.d(r[1]);
        e.when = DuoDb.time(r[2]);
        e.customerId = DuoDb.s(r[3]);
        e.customer = DuoDb.s(r[4]);
        e.phone = DuoDb.s(r[5]);
        e.customerDebt = DuoDb.d(r[6]);
        e.limit = DuoDb.d(r[7]);
        return e;
    }

    /**
     * Spread each customer's total repayments over their sales, oldest sale
     * first, so every sale knows how much of its credit has been paid back.
     */
    private void applyRepayments() {
        // For example, a customer has repaid 70 in total and owes on sales of 50 (older) and 40.
        // The first sale gets 50 applied and the second gets 20, so they show Paid back and Partly
        // paid. Any surplus beyond all credit is dropped.
        Map<String, Double> repaid = new HashMap<>();
        for (Event e : events) {
            if (e.repayment) {
                // All of a customer's repayments count regardless of date, so a repayment is
                // applied even to a sale made after it.
                repaid.merge(e.customerId, e.amount, Double::sum);
            }
        }
        List<Event> sales = new ArrayList<>();
        for (Event e : events) {
            if (!e.repayment) {
                sales.add(e);
            }
        }
        // Oldest first, with undated sales first of all.
        sales.sort(Comparator.comparing((Event e) -> e.when == null ? LocalDateTime.MIN : e.when));
        for (Event e : sales) {
            double left = repaid.getOrDefault(e.customerId, 0d);
            e.applied = Math.min(e.credit, left);
            // What is left carries over to the same customer's next-oldest sale.
            repaid.put(e.customerId, Math.max(0d, left - e.applied));
        }
    }

    private void showRows() {
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        int filter = who.getSelectedIndex();

        List<Object[]> rows = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        for (Event e : events) {
            // Filter index 0 means owing, 1 means with a limit and 2 means all. The owing and
            // limit filters test the customer's current figures, not this line, so all of a
            // customer's lines show or hide together. The name is matched case-insensitively,
            // while the phone and receipt number are matched as typed.
            if (filter == 0 && e.customerDebt <= 0.004
                    || filter == 1 && e.limit <= 0
                    || !q.isEmpty() && !e.customer.toLowerCase(Locale.ROOT).contains(q)
                        && !e.phone.contains(q) && !String.valueOf(e.number).contains(q)) {
                continue;
            }

            DuoUi.Badge kind = e.repayment
                    ? new DuoUi.Badge(DuoUi.t("ui.creditm.kind.paid"), DuoUi.GREEN, DuoUi.GREEN_SOFT)
                    : new DuoUi.Badge(DuoUi.t("ui.creditm.kind.sale"), DuoUi.ORANGE, DuoUi.ORANGE_SOFT);

            // RESULT describes this line only, never where the customer
            // stands overall.
            DuoUi.Badge result;
            Object balance;
            if (e.repayment) {
                // A repayment whose receipt does not carry debt.after always shows as Received.
                boolean cleared = !Double.isNaN(e.after) && e.after <= 0.004;
                result = cleared
                        ? new DuoUi.Badge(DuoUi.t("ui.creditm.result.cleared"), DuoUi.GREEN, DuoUi.GREEN_SOFT)
                        : new DuoUi.Badge(DuoUi.t("ui.creditm.result.received"), DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
                balance = Double.isNaN(e.after) ? "-" : e.after;
            } else {
                // The 0.004 margins treat sub-cent floating remainders as zero. For example,
                // credit 50 with 49.999 applied leaves 0.001, which shows as Paid back.
                double left = Math.max(0d, e.credit - e.applied);
                result = left <= 0.004
                        ? new DuoUi.Badge(DuoUi.t("ui.creditm.result.paidback"), DuoUi.GREEN, DuoUi.GREEN_SOFT)
                        : e.applied > 0.004
                            ? new DuoUi.Badge(DuoUi.t("ui.creditm.result.partial"), DuoUi.ORANGE, DuoUi.ORANGE_SOFT)
                            : new DuoUi.Badge(DuoUi.t("ui.creditm.result.unpaid"), DuoTheme.DANGER, DuoUi.RED_SOFT);
                // what is still open on this sale
                balance = left;
            }

            // The element order must match the table's column order.
            rows.add(new Object[]{
                    null,                                  // Table.CHECK cell
                    e.when == null ? "" : e.when.format(WHEN),
                    kind,
                    new DuoUi.TwoLines(e.customer, e.phone),
                    "#" + e.number,
                    e.repayment ? "-" : e.saleTotal,       // SALE column
                    e.repayment ? e.amount : e.credit,     // on the tab / paid back
                    balance,
                    result,
                    ""                                     // actions icons
            });
            // keys runs parallel to rows. It feeds onAction and deleteChecked with event ids,
            // which are receipt ids.
            keys.add(e.id);
        }
        table.setRows(rows, keys);
    }

    /**
     * Delete the receipts of every checked credit line after one
     * confirmation; only allowed for users that may delete data.
     */
    private void deleteChecked(java.util.List<Object> keys) {
        // Permission is checked before the confirmation is shown.
        if (!DuoDataDelete.allowed(app)) {
            DuoUi.error(this, DuoUi.t("ui.sel.adminneeded"));
            return;
        }
        if (!DuoUi.confirm(this, java.text.MessageFormat.format(
                DuoUi.t("ui.sel.creditask"), keys.size()))) {
            return;
        }
        List<String> ids = new ArrayList<>();
        for (Object k : keys) {
            ids.add((String) k);
        }
        List<String> failed = new ArrayList<>();
        try {
            // All ids go in one call. If it throws, the count is reported as 0 together with the
            // error message.
            DuoDataDelete.removeReceipts(app, ids);
        } catch (java.sql.SQLException e) {
            failed.add(e.getMessage());
        }
        // Checks are cleared before reloading so no stale key stays selected.
        table.checkNone();
        reload();
        DuoUi.deleted(this, failed.isEmpty() ? ids.size() : 0, failed);
    }

    // ---- actions ----

    private void receive(Event e) {
        // reload after a payment so the balances are current
        if (DuoCustomersPanel.payDebt(this, app, e.customerId, e.customer, e.customerDebt)) {
            reload();
        }
    }

    private void print(Event e) {
        try {
            DataLogicSales dls = (DataLogicSales) app.getBean(DataLogicSales.class.getName());
            // The ticket is looked up by type and TICKETID, not by tickets.ID.
            TicketInfo ticket = dls.loadTicket(e.repayment ? PAYMENT : 0, e.number);
            if (ticket == null) {
                DuoUi.error(this, DuoUi.t("message.notexiststicket"));
                return;
            }
            com.brivaro.pos.sales.DuoReceiptPreview.show(this, app, ticket);
        } catch (BasicException ex) {
            DuoUi.error(this, DuoUi.t("message.cannotloadticket") + "\n" + ex.getMessage());
        }
    }

    @Override
    public String getTitle() {
        return DuoUi.t("ui.creditm.title");
    }
    @Override
    public String getSubtitle() {
        return DuoUi.t("ui.creditm.subtitle");
    }
    @Override
    public String[] getHelp() {
        return new String[]{DuoUi.t("ui.help.creditm.1"), DuoUi.t("ui.help.creditm.2"), DuoUi.t("ui.help.creditm.3")};
    }
    @Override
    public void activate() throws BasicException {
        // The page reloads every time it is shown, so the KPIs and month start are recomputed.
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
}
