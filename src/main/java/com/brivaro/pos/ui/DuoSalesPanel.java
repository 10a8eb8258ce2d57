/*
 * Loads the receipts of the chosen period into a cached list of Sale objects, then filters and
 * totals that list on screen without querying again. reload runs three queries: payment names per
 * receipt, one row per ticket with summed payments and units, and, through loadCategories,
 * category names plus per-category units and gross for each receipt. showRows reads the cache, the
 * search text, the kind and the category to build table rows and KPI totals, so every filter
 * change is cheap. Row actions and bulk delete go through DataLogicSales or DuoDataDelete and then
 * call reload, so the cache matches the database again.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DataLogicSales;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.sales.DuoReceiptPreview;
import com.brivaro.pos.sales.JPanelTicket;
import com.brivaro.pos.ticket.TicketInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lombok.extern.slf4j.Slf4j;

/**
 * Sales history page: the receipts of a period with search, kind and category
 * filters, KPI totals and per-row edit, print, refund and delete actions.
 */
@Slf4j
public class DuoSalesPanel extends JPanel implements JPanelView, DuoPage {

    /**
     * Date column format; a receipt with no date shows an empty cell.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Ticket type value that marks a refund; any other type is treated as a sale by showRows,
     * edit, delete and the refund action.
     */
    private static final int REFUND = 1;

    private final AppView app;

    /**
     * The search field only re-runs showRows, filtering the cached sales without a new query.
     */
    private final JTextField search = DuoUi.search(DuoUi.t("ui.sales.search"));
    /**
     * showRows reads this by index: 0 shows all, 1 only sales, 2 only refunds, so the order of
     * these three items matters.
     */
    private final JComboBox<String> kind = new JComboBox<>(new String[]{
        DuoUi.t("ui.sales.kind.all"), DuoUi.t("ui.sales.kind.sales"), DuoUi.t("ui.sales.kind.refunds")});
    /**
     * Changing the period calls reload; reload reads start() and end() as the half-open range
     * DATENEW >= start and DATENEW < end.
     */
    private final DuoPeriod dates = new DuoPeriod(this::reload);
    private final JComboBox<String> period = dates.box;

    /** Category filter items as {id, label}; the empty id means all categories. */
    private final JComboBox<String[]> category = new JComboBox<>();
    /**
     * Updated at the end of each showRows: sales total, refund total as a positive amount, and net
     * as the difference of the two.
     */
    private final DuoUi.Kpi salesKpi = new DuoUi.Kpi(DuoUi.t("ui.sales.kpi.sales"), "TrendingUp", DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
    private final DuoUi.Kpi refundKpi = new DuoUi.Kpi(DuoUi.t("ui.sales.kpi.refunds"), "RotateCcw", DuoTheme.DANGER, DuoUi.RED_SOFT);
    private final DuoUi.Kpi netKpi = new DuoUi.Kpi(DuoUi.t("ui.sales.kpi.net"), "Wallet", DuoUi.GREEN, DuoUi.GREEN_SOFT);

    /**
     * Each row is keyed by its Sale id. The four action icons map to indexes 0 to 3 in the
     * onAction handler below, so reordering them changes which action runs.
     */
    private final DuoUi.Table table = new DuoUi.Table(DuoUi.t("ui.sales.count"), "Receipt",
        DuoUi.t("ui.sales.none"),
        new DuoUi.Column("", DuoUi.Kind.CHECK, 48, false),
        new DuoUi.Column(DuoUi.t("ui.sales.no"), DuoUi.Kind.TEXT, 80, true),
        new DuoUi.Column(DuoUi.t("ui.date"), DuoUi.Kind.MUTED, 140, true),
        new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.TWO_LINES, 170, true),
        new DuoUi.Column(DuoUi.t("ui.sales.category"), DuoUi.Kind.CHIPS, 170, false),
        new DuoUi.Column(DuoUi.t("ui.sales.payment"), DuoUi.Kind.MUTED, 160, false),
        new DuoUi.Column(DuoUi.t("ui.sales.items"), DuoUi.Kind.NUMBER, 60, true),
        new DuoUi.Column(DuoUi.t("ui.total"), DuoUi.Kind.MONEY_BLUE, 120, true),
        new DuoUi.Column(DuoUi.t("ui.status"), DuoUi.Kind.BADGE, 100, false),
        new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 150, false,
            "SquarePen", "Printer", "RotateCcw", "Trash2"));

    /** One loaded receipt, shown repeatedly as filters change. */
    private static final class Sale {
        String id, customer, staff, payments;
        /**
         * number is the TICKETID used to load and edit the ticket, type is compared with REFUND,
         * and status above zero marks a sale that has already been refunded.
         */
        int number, type, status;
        LocalDateTime when;
        double items, total;
        /** Units and gross per category id ("" unassigned) — for the filters. */
        final Map<String, double[]> byCategory = new LinkedHashMap<>();
    }

    /**
     * Both maps are rebuilt by loadCategories; a category with a null PARENTID has no entry in
     * categoryParents, which ends the ancestor walk in within.
     */
    private final Map<String, String> categoryNames = new HashMap<>();
    private final Map<String, String> categoryParents = new HashMap<>();
    /**
     * Receipts of the current period, newest first, rebuilt by every reload and read by showRows,
     * find and the row actions.
     */
    private final List<Sale> sales = new ArrayList<>();

    public DuoSalesPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);

        // Each keystroke refilters at once.
        search.getDocument().addDocumentListener(DuoUi.onChange(this::showRows));
        kind.setPreferredSize(new Dimension(140, 42));
        kind.addActionListener(e -> showRows());

        category.setPreferredSize(new Dimension(170, 42));
        // Items are {id, label} pairs, so the renderer shows element 1; a null value renders as
        // empty text.
        category.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                    boolean focus) {
                return super.getListCellRendererComponent(list, value == null ? "" : ((String[]) value)[1], index,
                    selected, focus);
            }
        });
        // loadCategories detaches this listener while it refills the box, so repopulating does not
        // fire showRows once per item.
        category.addActionListener(e -> showRows());

        JButton refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        refresh.addActionListener(e -> reload());
        DuoBalloon.install(refresh);

        // Row actions: 0 edit, 1 print preview, 2 refund, otherwise delete.
        table.onAction((key, index) -> {
            // A key that no longer matches a cached sale makes the click do nothing.
            Sale sale = find((String) key);
            if (sale == null) {
                return;
            }
            if (index == 0) {
                edit(sale);
            } else if (index == 1) {
                preview(sale);
            } else if (index == 2) {
                // Refunds can only be made against a sale.
                if (sale.type == REFUND) {
                    DuoUi.error(this, DuoUi.t("ui.refund.notasale"));
                } else if (DuoRefundDialog.open(this, app, sale.number)) {
                    reload();
                }
            } else {
                delete(sale);
            }
        });

        JPanel kpis = new JPanel(new GridLayout(1, 3, 18, 0));
        kpis.setOpaque(false);
        kpis.add(salesKpi);
        kpis.add(refundKpi);
        kpis.add(netKpi);

        // Export takes the table's current data, names the file with today's date and adds the
        // period label and the selected category label to the header.
        add(DuoUi.page(DuoUi.stack(18, kpis,
            DuoUi.filterBar(search, kind, period, dates.fields(), category,
                DuoUi.pageSizes(25, table::setPageSize), refresh,
                DuoExport.button(this, () -> table.exportData("duopos-sales-" + LocalDate.now(),
                    getTitle(), dates.label() + " · " + ((String[]) category.getSelectedItem())[1]))),
            DuoUi.selectBar(table, this::deleteChecked), table)), BorderLayout.CENTER);
    }

    /**
     * Linear scan by id; returns null when the id is not in the current cache.
     */
    private Sale find(String id) {
        for (Sale s : sales) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    private void reload() {
        // The cache is cleared first, so if a query fails only the receipts read before the
        // failure remain.
        sales.clear();
        try {
            LocalDateTime from = dates.start();
            LocalDateTime to = dates.end();

            // Payment method names collected per receipt in one pass.
            Map<String, Set<String>> paid = new HashMap<>();
            // Collects payment names per receipt id. The LinkedHashSet keeps each method once, in
            // first-seen order, so two cash payments on one receipt list "cash" once.
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT p.RECEIPT, p.PAYMENT FROM payments p JOIN receipts r ON r.ID = p.RECEIPT "
                        + "JOIN tickets t ON t.ID = r.ID WHERE r.DATENEW >= ? AND r.DATENEW < ?", from, to)) {
                paid.computeIfAbsent(DuoDb.s(r[0]), k -> new LinkedHashSet<>()).add(DuoDb.s(r[1]));
            }

            // One row per ticket in the period, newest first. The subqueries sum payment totals
            // and line units per ticket. The LEFT JOINs keep tickets that have no customer or
            // person.
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT t.ID, t.TICKETID, t.TICKETTYPE, t.STATUS, r.DATENEW, c.NAME, pe.NAME, "
                        + "(SELECT SUM(p.TOTAL) FROM payments p WHERE p.RECEIPT = r.ID), "
                        + "(SELECT SUM(l.UNITS) FROM ticketlines l WHERE l.TICKET = t.ID) "
                        + "FROM tickets t JOIN receipts r ON r.ID = t.ID "
                        + "LEFT JOIN customers c ON c.ID = t.CUSTOMER LEFT JOIN people pe ON pe.ID = t.PERSON "
                        + "WHERE r.DATENEW >= ? AND r.DATENEW < ? ORDER BY r.DATENEW DESC", from, to)) {
                Sale s = new Sale();
                s.id = DuoDb.s(r[0]);
                s.number = (int) DuoDb.d(r[1]);
                s.type = (int) DuoDb.d(r[2]);
                s.status = (int) DuoDb.d(r[3]);
                s.when = DuoDb.time(r[4]);
                // A receipt without a customer is shown under the walk-in label.
                s.customer = r[5] == null ? DuoUi.t("ui.walkin") : DuoDb.s(r[5]);
                s.staff = DuoDb.s(r[6]);
                s.total = DuoDb.d(r[7]);
                // Absolute value, so a refund with -2 units shows 2 items.
                s.items = Math.abs(DuoDb.d(r[8]));

                List<String> ways = new ArrayList<>();
                // A receipt with no payment rows gets an empty set and shows "-".
                for (String w : paid.getOrDefault(s.id, new LinkedHashSet<>())) {
                    ways.add(payment(w));
                }
                s.payments = ways.isEmpty() ? "-" : String.join(", ", ways);
                sales.add(s);
            }
            // Runs after the ticket loop because it attaches line sums to the Sale objects by id.
            loadCategories(from, to);
        } catch (SQLException e) {
            log.warn("Sales not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
        // Runs even after a failure, so the table and KPIs show whatever was loaded.
        showRows();
    }

    /** Category names and the units/gross each receipt held per category. */
    private void loadCategories(LocalDateTime from, LocalDateTime to) throws SQLException {
        categoryNames.clear();
        categoryParents.clear();
        for (Object[] r : DuoDb.rows(app, 0, "SELECT ID, NAME, PARENTID FROM categories ORDER BY NAME")) {
            categoryNames.put(DuoDb.s(r[0]), DuoDb.s(r[1]));
            // Only categories with a parent get an entry here.
            if (r[2] != null) {
                categoryParents.put(DuoDb.s(r[0]), DuoDb.s(r[2]));
            }
        }

        // Remembers the selected id so the filter survives a reload; "" stands for all categories.
        String[] chosen = (String[]) category.getSelectedItem();
        String keep = chosen == null ? "" : chosen[0];
        // While detached, removeAllItems, addItem and setSelectedItem cannot trigger showRows on a
        // half-built list; the listeners are added back afterwards and reload calls showRows once
        // at the end.
        ActionListener[] held = category.getActionListeners();
        for (ActionListener l : held) {
            category.removeActionListener(l);
        }
        category.removeAllItems();
        // The first item added to the empty box becomes the selection, so "all" stays selected
        // when the earlier choice no longer exists.
        category.addItem(new String[]{"", DuoUi.t("ui.sales.allcategories")});
        // Sorted by name; a subcategory is labelled with its parent's name in front.
        for (Map.Entry<String, String> c : categoryNames.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER)).collect(Collectors.toList())) {
            // Only the direct parent is prefixed. With parent "Drinks" and child "Juice" the label
            // is "Drinks › Juice"; if the parent id has no name, the plain name is used.
            String parent = categoryParents.get(c.getKey());
            String label = parent != null && categoryNames.containsKey(parent)
                ? categoryNames.get(parent) + " › " + c.getValue() : c.getValue();
            String[] item = {c.getKey(), label};
            category.addItem(item);
            // Reselects the kept id on the newly created array, since the items are new objects
            // after each reload.
            if (c.getKey().equals(keep)) {
                category.setSelectedItem(item);
            }
        }
        for (ActionListener l : held) {
            category.addActionListener(l);
        }

        Map<String, Sale> byId = new HashMap<>();
        for (Sale s : sales) {
            byId.put(s.id, s);
        }
        // One row per ticket line in the period: ticket, product category, units and gross = units
        // × price × (1 + tax rate), with a missing tax counted as rate 0. For example, 2 units at
        // 5.00 and rate 0.2 give 12.00.
        for (Object[] r : DuoDb.rows(app, 0,
                "SELECT l.TICKET, p.CATEGORY, l.UNITS, l.UNITS * l.PRICE * (1 + COALESCE(x.RATE, 0)) "
                    + "FROM ticketlines l JOIN receipts r ON r.ID = l.TICKET "
                    + "LEFT JOIN products p ON p.ID = l.PRODUCT LEFT JOIN taxes x ON x.ID = l.TAXID "
                    + "WHERE r.DATENEW >= ? AND r.DATENEW < ?", from, to)) {
            // Lines whose ticket is not among the loaded sales are skipped.
            Sale s = byId.get(DuoDb.s(r[0]));
            if (s != null) {
                // Lines with no product or no category are grouped under "". Units add up as
                // absolute values and gross keeps its sign.
                double[] v = s.byCategory.computeIfAbsent(r[1] == null ? "" : DuoDb.s(r[1]), k -> new double[2]);
                v[0] += Math.abs(DuoDb.d(r[2]));
                v[1] += DuoDb.d(r[3]);
            }
        }
    }

    /** True when the category or one of its ancestors is the chosen one. */
    static boolean within(String id, String chosen, Map<String, String> parents) {
        // Walks from the given id up through its parents and stops at a null or empty id. With
        // parents {C→B, B→A}, within("C", "A", parents) visits C, B, A and returns true;
        // within("", "A", parents) returns false.
        for (String c = id; c != null && !c.isEmpty(); c = parents.get(c)) {
            // Also stops at a category recorded as its own parent, so that walk cannot repeat
            // forever; it then answers whether that category is the chosen one.
            if (c.equals(chosen) || c.equals(parents.get(c))) {
                return c.equals(chosen);
            }
        }
        return false;
    }

    /** Localised payment name, or the raw code when there is no translation. */
    private static String payment(String name) {
        String key = "transpayment." + name;
        // A missing translation is treated as either null or the key echoed back, and in both
        // cases the raw code is shown.
        String text = AppLocal.getIntString(key);
        return text == null || text.equals(key) ? name : text;
    }

    private void showRows() {
        // Lower-cased with the root locale so matching does not depend on the user's locale.
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        int k = kind.getSelectedIndex();
        String[] chosenItem = (String[]) category.getSelectedItem();
        String chosen = chosenItem == null ? "" : chosenItem[0];

        List<Object[]> rows = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        double sold = 0;
        double refunded = 0;
        int soldCount = 0;
        int refundCount = 0;

        for (Sale s : sales) {
            boolean refund = s.type == REFUND;
            // Kind 1 drops refunds and kind 2 drops sales.
            if ((k == 1 && refund) || (k == 2 && !refund)) {
                continue;
            }
            // Matches the number as plain digits (no "#"), or a substring of the customer, staff
            // or payment text.
            if (!q.isEmpty() && !String.valueOf(s.number).contains(q)
                    && !s.customer.toLowerCase(Locale.ROOT).contains(q)
                    && !s.staff.toLowerCase(Locale.ROOT).contains(q)
                    && !s.payments.toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }

            // A category filter narrows the receipt to the lines of that category
            // and its subcategories.
            double items = s.items;
            double total = s.total;
            // With a category chosen, items and total become the sums of the matching categories
            // only. A receipt holding 2 units for 10.00 in the chosen category and 1 unit for 4.00
            // elsewhere shows 2 items and 10.00.
            if (!chosen.isEmpty()) {
                double u = 0;
                double a = 0;
                boolean has = false;
                for (Map.Entry<String, double[]> e : s.byCategory.entrySet()) {
                    if (within(e.getKey(), chosen, categoryParents)) {
                        has = true;
                        u += e.getValue()[0];
                        a += e.getValue()[1];
                    }
                }
                // A receipt with no line in the chosen category or its subcategories is left out
                // entirely.
                if (!has) {
                    continue;
                }
                items = u;
                total = a;
            }

            List<DuoUi.Badge> chips = new ArrayList<>();
            // One chip per named category on the receipt, highlighted when it falls under the
            // chosen filter; unassigned lines and unknown ids get no chip.
            for (String c : s.byCategory.keySet()) {
                if (!c.isEmpty() && categoryNames.containsKey(c)) {
                    boolean on = !chosen.isEmpty() && within(c, chosen, categoryParents);
                    chips.add(new DuoUi.Badge(categoryNames.get(c),
                        on ? DuoTheme.PRIMARY : DuoTheme.TEXT, on ? DuoUi.BLUE_SOFT : DuoUi.GREY_SOFT));
                }
            }

            if (refund) {
                // Refunds are added as absolute values. Sales of 100 and a refund total of -30
                // give refunded 30 and net 70.
                refunded += Math.abs(total);
                refundCount++;
            } else {
                sold += total;
                soldCount++;
            }
            // Refund receipts, refunded sales and completed sales each get their own badge.
            DuoUi.Badge status = refund
                ? new DuoUi.Badge(DuoUi.t("ui.refund"), DuoTheme.DANGER, DuoUi.RED_SOFT)
                : s.status > 0
                    ? new DuoUi.Badge(DuoUi.t("ui.sales.refunded"), DuoUi.ORANGE, DuoUi.ORANGE_SOFT)
                    : new DuoUi.Badge(DuoUi.t("ui.sales.done"), DuoUi.GREEN, DuoUi.GREEN_SOFT);
            // Values follow the column order: null for the check box and "" for the actions cell.
            // A refund total is always shown as negative.
            rows.add(new Object[]{null, "#" + s.number,
                s.when == null ? "" : s.when.format(WHEN),
                new DuoUi.TwoLines(s.customer, s.staff.isEmpty() ? "" : DuoUi.t("ui.sales.staff") + " " + s.staff),
                chips, s.payments, items,
                refund ? -Math.abs(total) : total, status, ""
            });
            // keys stays parallel to rows, which is how the table maps a row back to its Sale id.
            keys.add(s.id);
        }
        table.setRows(rows, keys);

        salesKpi.set(DuoUi.money(sold), MessageFormat.format(DuoUi.t("ui.sales.kpi.count"), soldCount));
        refundKpi.set(DuoUi.money(refunded), MessageFormat.format(DuoUi.t("ui.sales.kpi.count"), refundCount));
        // When a category is chosen, the net subtitle adds its label to the period label.
        netKpi.set(DuoUi.money(sold - refunded),
            chosen.isEmpty() ? dates.label() : dates.label() + " · " + chosenItem[1]);
    }

    private boolean may(String permission) {
        // Checks the named permission on the currently logged-in user.
        return app.getAppUserView().getUser().hasPermission(permission);
    }

    private DataLogicSales dlSales() {
        return (DataLogicSales) app.getBean("com.brivaro.pos.forms.DataLogicSales");
    }

    private TicketInfo load(Sale s) {
        try {
            // Returns null both when the ticket is missing and when loading fails, after showing a
            // message, so callers only need a null check.
            TicketInfo ticket = dlSales().loadTicket(s.type, s.number);
            if (ticket == null) {
                DuoUi.error(this, DuoUi.t("message.notexiststicket"));
            }
            return ticket;
        } catch (BasicException e) {
            DuoUi.error(this, DuoUi.t("message.cannotloadticket") + "\n" + e.getMessage());
            return null;
        }
    }

    private void edit(Sale s) {
        // Checks run in order: permission first, then the refund or refunded guard, and only then
        // the ticket is queued for editing.
        if (!may("sales.EditTicket")) {
            DuoUi.error(this, DuoUi.t("ui.sales.nopermission"));
        } else if (s.type == REFUND || s.status > 0) {
            // Refunds and already refunded sales cannot be edited.
            DuoUi.error(this, DuoUi.t(s.type == REFUND ? "ui.sales.refundnoedit" : "message.ticketrefunded"));
        } else {
            // Passes the number and type to JPanelTicket.editNext, then switches to the sales
            // task.
            JPanelTicket.editNext(s.number, s.type);
            app.getAppUserView().showTask("com.brivaro.pos.sales.JPanelTicketSales");
        }
    }

    private void preview(Sale s) {
        // Previewing needs the print permission; nothing is loaded without it.
        if (!may("sales.PrintTicket")) {
            DuoUi.error(this, DuoUi.t("ui.sales.nopermission"));
            return;
        }
        TicketInfo ticket = load(s);
        if (ticket != null) {
            DuoReceiptPreview.show(this, app, ticket);
        }
    }

    /** Deleting a sale is only allowed while its cash session is still active. */
    private void delete(Sale s) {
        // Each step below returns early on failure: permission, refund or refunded guard, ticket
        // load, active cash check, confirmation, then the delete itself.
        if (!may("sales.EditTicket")) {
            DuoUi.error(this, DuoUi.t("ui.sales.nopermission"));
            return;
        }
        if (s.type == REFUND || s.status > 0) {
            DuoUi.error(this, DuoUi.t(s.type == REFUND ? "ui.sales.refundnodelete" : "message.ticketrefunded"));
            return;
        }

        TicketInfo ticket = load(s);
        if (ticket == null) {
            return;
        }
        try {
            if (!dlSales().isCashActive(ticket.getActiveCash())) {
                DuoUi.error(this, DuoUi.t("ui.sales.closednodelete"));
                return;
            }
        } catch (BasicException e) {
            DuoUi.error(this, e.getMessage());
            return;
        }

        // The confirmation shows the receipt's full total, even when a category filter shows a
        // smaller amount in the row.
        if (!DuoUi.confirm(this, MessageFormat.format(DuoUi.t("ui.sales.deleteask"),
            "#" + s.number, DuoUi.money(s.total)))) {
            return;
        }
        try {
            // Deletes with the current inventory location, then reloads so the cache drops the
            // receipt.
            dlSales().deleteTicket(ticket, app.getInventoryLocation());
            reload();
        } catch (BasicException e) {
            DuoUi.error(this, DuoUi.t("message.nosaveticket") + "\n" + e.getMessage());
        }
    }

    /**
     * Open sales in an active cash session are deleted as tickets; any other
     * checked receipt is removed from the records only when the user is allowed to.
     */
    private void deleteChecked(List<Object> keys) {
        if (!may("sales.EditTicket")) {
            DuoUi.error(this, DuoUi.t("ui.sales.nopermission"));
            return;
        }
        // Keys that are no longer in the cache are skipped.
        List<Sale> picked = new ArrayList<>();
        for (Object key : keys) {
            Sale s = find((String) key);
            if (s != null) {
                picked.add(s);
            }
        }
        // With nothing left to delete, no dialog is shown.
        if (picked.isEmpty() || !DuoUi.confirm(this,
                MessageFormat.format(DuoUi.t("ui.sel.salesask"), picked.size()))) {
            return;
        }

        // Whether checked receipts may be removed as records is decided once for the whole batch.
        boolean admin = DuoDataDelete.allowed(app);
        int done = 0;
        List<String> records = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (Sale s : picked) {
            TicketInfo ticket = null;
            boolean open = false;
            // Only unrefunded sales are checked for an active cash session; refunds and refunded
            // sales go straight to the records path.
            if (s.type != REFUND && s.status == 0) {
                try {
                    ticket = dlSales().loadTicket(s.type, s.number);
                    // A load or cash-check error leaves open false, so the receipt falls through
                    // to the records path.
                    open = ticket != null && dlSales().isCashActive(ticket.getActiveCash());
                } catch (BasicException e) {
                    open = false;
                }
            }
            if (open) {
                try {
                    dlSales().deleteTicket(ticket, app.getInventoryLocation());
                    done++;
                } catch (BasicException e) {
                    failed.add("#" + s.number + ": " + e.getMessage());
                }
            } else if (admin) {
                records.add(s.id);
            } else {
                failed.add("#" + s.number + ": " + DuoUi.t("ui.sel.adminonly"));
            }
        }
        // All record removals happen in one call. If it fails, a single message is added and none
        // of them count as done.
        if (!records.isEmpty()) {
            try {
                DuoDataDelete.removeReceipts(app, records);
                done += records.size();
            } catch (SQLException e) {
                failed.add(e.getMessage());
            }
        }
        // Clears the checks before reload, so keys of deleted rows are not kept selected.
        table.checkNone();
        reload();
        // Reports the number deleted and every failure message together.
        DuoUi.deleted(this, done, failed);
    }

    @Override
    public String getTitle() {
        // The page title comes from the ticket-edit menu text.
        return DuoUi.t("Menu.TicketEdit");
    }

    @Override
    public String getSubtitle() {
        return DuoUi.t("ui.sales.subtitle");
    }

    @Override
    public JComponent[] getHeaderActions() {
        JButton newSale = DuoUi.primary(DuoUi.t("ui.sales.new"), "Plus");
        // The header button opens the sales task for a new ticket.
        newSale.addActionListener(e -> app.getAppUserView().showTask("com.brivaro.pos.sales.JPanelTicketSales"));
        return new JComponent[]{newSale};
    }

    @Override
    public String[] getHelp() {
        return new String[]{DuoUi.t("ui.help.sales.1"), DuoUi.t("ui.help.sales.2"), DuoUi.t("ui.help.sales.3")};
    }

    @Override
    public void activate() throws BasicException {
        // Reloads each time the page is shown, so the list reflects changes made elsewhere.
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
