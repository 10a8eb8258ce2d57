/*
 * Builds a Swing page that lists refund tickets, meaning tickets with TICKETTYPE 1 whose receipt
 * date falls in the chosen period. reload runs three queries (ticket lines, payments, then one row
 * per refund), merges them into Refund objects and keeps them in the refunds list. showRows
 * filters that list by the search text and fills the table and the three KPI cards without
 * touching the database. The refresh button, activate, the add dialog and deletions all call
 * reload, and the period selector is given reload as its callback. Typing in the search box only
 * calls showRows.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.sales.DuoReceiptPreview;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lombok.extern.slf4j.Slf4j;

/**
 * Refunds: lists refund tickets for a period, with totals, search, export,
 * deletion and slip reprint.
 */
@Slf4j
public class DuoRefundsPanel extends JPanel implements JPanelView, DuoPage {

    /**
     * Date column text, shown to the minute, so seconds are dropped.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Used for the database connection, the admin check on delete and the bean lookup when a slip
     * is reprinted.
     */
    private final AppView app;

    private final JTextField search = DuoUi.search(
            DuoUi.t("ui.refunds.search"));
    /**
     * The period object is handed reload as its callback; start, end and label all come from it,
     * and period is its combo box placed in the filter bar.
     */
    private final DuoPeriod dates = new DuoPeriod(this::reload);
    private final javax.swing.JComboBox<String> period = dates.box;

    /**
     * The three cards are filled by showRows from the filtered rows, not from the whole period.
     */
    private final DuoUi.Kpi countKpi = new DuoUi.Kpi(DuoUi.t("ui.refunds.kpi.count"),
            "RotateCcw", DuoTheme.DANGER, DuoUi.RED_SOFT);
    private final DuoUi.Kpi amountKpi = new DuoUi.Kpi(DuoUi.t("ui.refunds.kpi.amount"),
            "Wallet", DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
    private final DuoUi.Kpi unitsKpi = new DuoUi.Kpi(DuoUi.t("ui.refunds.kpi.units"),
            "Package", DuoUi.PURPLE, DuoUi.PURPLE_SOFT);

    /**
     * The column order here must match the Object[] built in showRows, which has twelve entries: a
     * checkbox, then the data columns, then the print action.
     */
    private final DuoUi.Table table = new DuoUi.Table(DuoUi.t("ui.sales.count"),
            "RotateCcw", DuoUi.t("ui.refunds.none"),
            new DuoUi.Column("", DuoUi.Kind.CHECK, 48, false),
            new DuoUi.Column(DuoUi.t("ui.refund.number"), DuoUi.Kind.TEXT, 80, true),
            new DuoUi.Column(DuoUi.t("ui.refund.date"), DuoUi.Kind.MUTED, 130, true),
            new DuoUi.Column(DuoUi.t("ui.refund.sale"), DuoUi.Kind.TEXT, 90, true),
            new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.TEXT, 120, true),
            new DuoUi.Column(DuoUi.t("ui.refund.items"), DuoUi.Kind.TWO_LINES, 220, false),
            new DuoUi.Column(DuoUi.t("ui.quantity"), DuoUi.Kind.NUMBER, 60, true),
            new DuoUi.Column(DuoUi.t("ui.refund.amount"), DuoUi.Kind.MONEY_BLUE, 110, true),
            new DuoUi.Column(DuoUi.t("ui.refund.reason"), DuoUi.Kind.BADGE, 110, false),
            new DuoUi.Column(DuoUi.t("ui.refund.method"), DuoUi.Kind.MUTED, 90, false),
            new DuoUi.Column(DuoUi.t("ui.refund.staff"), DuoUi.Kind.MUTED, 90, false),
            /* Reprint the refund slip.                                      */
            new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 60, false, "Printer"));

    /**
     * One table row's data, built in reload. id is the ticket id used as the table key, number is
     * the ticket number used to reload the slip, and sale is read from the ticket's STATUS column.
     */
    private static final class Refund {
        String id, customer, products = "", reason = "", way = "", staff = "", notes = "";
        int number, sale;
        LocalDateTime when;
        double units, amount;
    }

    /**
     * Cleared and refilled on each reload; showRows reads only this list.
     */
    private final List<Refund> refunds = new ArrayList<>();

    public DuoRefundsPanel(final AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);

        // Search filters the already loaded list, so no query runs while typing.
        search.getDocument().addDocumentListener(DuoUi.onChange(this::showRows));

        final JButton refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        refresh.addActionListener(e -> reload());
        DuoBalloon.install(refresh);

        /* Refund print. */
        table.onAction((key, action) -> {
            // The table hands back the key given in setRows, so the refund is found again by its
            // ticket id.
            for (final Refund r : refunds) {
                if (r.id.equals(key)) {
                    preview(r);
                }
            }
        });

        // One row of three equal-width cards with 18 px gaps.
        final JPanel kpis = new JPanel(new GridLayout(1, 3, 18, 0));
        kpis.setOpaque(false);
        kpis.add(countKpi);
        kpis.add(amountKpi);
        kpis.add(unitsKpi);

        // The export file name carries today's date, and the export uses the page title and the
        // period label.
        final JPanel content = DuoUi.stack(18, kpis,
                DuoUi.filterBar(search, period, dates.fields(),
                        DuoUi.pageSizes(25, table::setPageSize),
                        refresh,
                DuoExport.button(this, () -> table.exportData(
                        "duopos-refunds-" + java.time.LocalDate.now(),
                        getTitle(), dates.label()))),
                DuoUi.selectBar(table, this::deleteChecked),
                table);
        add(DuoUi.page(content), BorderLayout.CENTER);
    }

    private void reload() {
        refunds.clear();
        try {
            // The table is ensured before querying because the main query LEFT JOINs duo_refunds.
            DuoRefundDialog.ensureTable(DuoDb.connection(app));

            // The period is half-open: DATENEW >= start and < end.
            final LocalDateTime from = dates.start();
            final LocalDateTime to = dates.end();

            /* Product lines and payment methods of all refunds in the period,
               gathered up front and keyed by ticket id.                     */
            final Map<String, List<String>> products = new HashMap<>();
            final Map<String, Set<String>> ways = new HashMap<>();
            for (final Object[] r : DuoDb.rows(app, 0,
                    "SELECT l.TICKET, COALESCE(pr.NAME, ''), l.UNITS "
                            + "FROM ticketlines l "
                            + "JOIN tickets t ON t.ID = l.TICKET "
                            + "JOIN receipts r ON r.ID = t.ID "
                            + "LEFT JOIN products pr ON pr.ID = l.PRODUCT "
                            + "WHERE t.TICKETTYPE = 1 AND r.DATENEW >= ? AND r.DATENEW < ?",
                    from, to)) {
                // Each line becomes "name xN" with absolute units, so a line of -2 units of a
                // product named Milk reads "Milk x2"; a line without a product gets an empty name.
                products.computeIfAbsent(DuoDb.s(r[0]), k -> new ArrayList<>())
                        .add(DuoDb.s(r[1]) + " x" + DuoUi.number(Math.abs(DuoDb.d(r[2]))));
            }
            for (final Object[] r : DuoDb.rows(app, 0,
                    "SELECT p.RECEIPT, p.PAYMENT "
                            + "FROM payments p "
                            + "JOIN tickets t ON t.ID = p.RECEIPT "
                            + "JOIN receipts r ON r.ID = t.ID "
                            + "WHERE t.TICKETTYPE = 1 AND r.DATENEW >= ? AND r.DATENEW < ?",
                    from, to)) {
                // The set drops repeated method names per ticket but keeps first-seen order, so
                // two cashrefund payments show once.
                ways.computeIfAbsent(DuoDb.s(r[0]), k -> new LinkedHashSet<>())
                        .add(DuoDb.s(r[1]));
            }

            // The subselects sum payment totals and line units per ticket. The LEFT JOINs keep
            // refunds that have no customer, person or refund record, and the newest are listed
            // first.
            for (final Object[] r : DuoDb.rows(app, 0,
                    "SELECT t.ID, t.TICKETID, t.STATUS, r.DATENEW, c.NAME, "
                            + "pe.NAME, (SELECT SUM(p.TOTAL) FROM payments p WHERE p.RECEIPT = r.ID), "
                            + "(SELECT SUM(l.UNITS) FROM ticketlines l WHERE l.TICKET = t.ID), "
                            + "d.REASON, d.STAFF, d.NOTES, d.PRODUCTS "
                            + "FROM tickets t "
                            + "JOIN receipts r ON r.ID = t.ID "
                            + "LEFT JOIN customers c ON c.ID = t.CUSTOMER "
                            + "LEFT JOIN people pe ON pe.ID = t.PERSON "
                            /* The refund's own record, if it has one. */
                            + "LEFT JOIN duo_refunds d ON d.ID = t.ID "
                            + "WHERE t.TICKETTYPE = 1 AND r.DATENEW >= ? AND r.DATENEW < ? "
                            + "ORDER BY r.DATENEW DESC", from, to)) {
                final Refund f = new Refund();
                f.id = DuoDb.s(r[0]);
                // Both numbers pass through DuoDb.d and are truncated to int; showRows prints "-"
                // for a sale number that is not positive.
                f.number = (int) DuoDb.d(r[1]);
                f.sale = (int) DuoDb.d(r[2]);
                f.when = DuoDb.time(r[3]);
                // A ticket without a customer is shown under the walk-in label.
                f.customer = r[4] == null ? DuoUi.t("ui.walkin") : DuoDb.s(r[4]);
                /* The record names whoever keyed it in; without one, the
                   ticket's person is shown. */
                f.staff = r[9] != null ? DuoDb.s(r[9]) : DuoDb.s(r[5]);
                // Absolute values let the KPI sums add up to a positive total whatever sign is
                // stored.
                f.amount = java.lang.Math.abs(DuoDb.d(r[6]));
                f.units = java.lang.Math.abs(DuoDb.d(r[7]));
                f.reason = DuoDb.s(r[8]);
                f.notes = DuoDb.s(r[10]);
                /* The saved product list wins; otherwise the ticket lines
                   stand in. */
                f.products = r[11] != null ? DuoDb.s(r[11])
                        : String.join(", ", products.getOrDefault(f.id, new ArrayList<>()));
                final List<String> w = new ArrayList<>();
                // Each payment name is turned into display text and the results are joined with ",
                // ".
                for (final String name : ways.getOrDefault(f.id, new LinkedHashSet<>())) {
                    w.add(payment(name));
                }
                f.way = String.join(", ", w);
                refunds.add(f);
            }
        } catch (final SQLException e) {
            // On failure the message is logged and shown; rows added before the exception stay in
            // the list, and showRows still runs.
            log.warn("Refunds not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
        showRows();
    }

    /**
     * Maps "cashrefund" to the cash label. Any other name looks up "transpayment."+name, and if
     * that returns null or the key itself, the raw name is shown: "magcard" with no text under
     * "transpayment.magcard" stays "magcard".
     */
    private static String payment(final String name) {
        if ("cashrefund".equals(name)) {
            return DuoUi.t("ui.pay.cash");
        }
        final String key = "transpayment." + name;
        final String text = com.brivaro.pos.forms.AppLocal.getIntString(key);
        return text != null && !text.equals(key) ? text : name;
    }

    private void showRows() {
        // Both sides are lowercased with Locale.ROOT; a blank query matches every refund.
        final String q = search.getText().trim().toLowerCase(java.util.Locale.ROOT);
        final List<Object[]> rows = new ArrayList<>();
        final List<Object> keys = new ArrayList<>();
        double total = 0.0;
        double units = 0.0;

        for (final Refund f : refunds) {
            // Only number, sale, customer, products, reason, staff and notes are searched, not
            // date, amount or method.
            final String all = (f.number + " " + f.sale + " " + f.customer + " "
                    + f.products + " " + f.reason + " " + f.staff + " " + f.notes)
                    .toLowerCase(java.util.Locale.ROOT);
            if (!q.isEmpty() && !all.contains(q)) {
                continue;
            }
            // Totals cover only the rows that match, so the KPIs follow the search.
            total += f.amount;
            units += f.units;
            rows.add(new Object[]{
                null,
                "#" + f.number,
                f.when == null ? "" : f.when.format(WHEN),
                f.sale > 0 ? "#" + f.sale : "-",
                f.customer,
                new DuoUi.TwoLines(f.products.isEmpty() ? "-" : f.products, f.notes),
                f.units,
                f.amount,
                f.reason.isEmpty()
                        ? new DuoUi.Badge("-", DuoTheme.MUTED, DuoUi.GREY_SOFT)
                        : new DuoUi.Badge(f.reason, DuoUi.ORANGE, DuoUi.ORANGE_SOFT),
                f.way.isEmpty() ? "-" : f.way,
                f.staff,
                "",});
            // Keys run parallel to rows, and the table returns these ids to the action and delete
            // handlers.
            keys.add(f.id);
        }
        table.setRows(rows, keys);

        // The count card's second line shows the period label.
        countKpi.set(DuoUi.number(rows.size()), dates.label());
        amountKpi.set(DuoUi.money(total), "");
        unitsKpi.set(DuoUi.number(units), "");
    }

    /**
     * Deletes the checked refunds after an admin check and a confirmation.
     */
    private void deleteChecked(final List<Object> keys) {
        // Nothing is deleted unless the admin check passes and the user confirms with the number
        // of checked rows.
        if (!DuoDataDelete.allowed(app)) {
            DuoUi.error(this, DuoUi.t("ui.sel.adminneeded"));
            return;
        }
        if (!DuoUi.confirm(this, java.text.MessageFormat.format(
                DuoUi.t("ui.sel.refundask"), keys.size()))) {
            return;
        }
        final List<String> ids = new ArrayList<>();
        for (final Object k : keys) {
            // Keys are the String ticket ids added in showRows.
            ids.add((String) k);
        }
        final List<String> failed = new java.util.ArrayList<>();
        try {
            // All ids go in one call; if it throws, the report counts 0 deleted and lists the
            // message.
            DuoDataDelete.removeReceipts(app, ids);
        } catch (final SQLException e) {
            failed.add(e.getMessage());
        }
        // Checks are cleared and data reloaded before the report, so the table already reflects
        // the deletion.
        table.checkNone();
        reload();
        DuoUi.deleted(this, failed.isEmpty() ? ids.size() : 0, failed);
    }

    /**
     * Loads the stored refund ticket and shows its receipt preview.
     */
    private void preview(final Refund f) {
        try {
            final com.brivaro.pos.forms.DataLogicSales sales =
                    (com.brivaro.pos.forms.DataLogicSales) app.getBean("com.brivaro.pos.forms.DataLogicSales");
            final com.brivaro.pos.ticket.TicketInfo ticket =
                    sales.loadTicket(1, f.number);
            if (ticket != null) {
                DuoReceiptPreview.show(this, app, ticket);
            }
        } catch (final BasicException e) {
            DuoUi.error(this, DuoUi.t("message.cannotloadticket")
                    + "\n" + e.getMessage());
        }
    }

    @Override
    public String getTitle() {
        return DuoUi.t("ui.refunds.title");
    }

    @Override
    public String getSubtitle() {
        return DuoUi.t("ui.refunds.subtitle");
    }

    @Override
    public javax.swing.JComponent[] getHeaderActions() {
        final JButton add = DuoUi.primary(DuoUi.t("ui.refunds.add"), "Plus");
        add.addActionListener(e -> {
            // The dialog is opened with 0, and the list is reloaded only when it returns true.
            if (DuoRefundDialog.open(this, app, 0)) {
                reload();
            }
        });
        return new javax.swing.JComponent[]{add};
    }

    @Override
    public String[] getHelp() {
        return new String[]{DuoUi.t("ui.help.refunds.1"), DuoUi.t("ui.help.refunds.2")};
    }

    @Override
    public void activate() throws BasicException {
        // Each time the page is shown, the period's data is queried again.
        reload();
    }

    @Override
    public boolean deactivate() {
        // Leaving the page is never blocked.
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }
}
