/*
 * Shows every expense item with how often and for how much it was used in a chosen period, plus
 * four KPI cards, a search box, row edit and delete, bulk delete and export. reload reads the
 * items, their per-period totals into uses and their all-time link counts into allUses, then
 * showRows turns those into table rows, KPI values and the shown list. Typing in the search only
 * reruns showRows, while a period change, refresh or any successful edit or delete reruns reload
 * first. Deletion checks allUses, so the period on screen never decides whether an item can go.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lombok.extern.slf4j.Slf4j;

/**
 * Expense items page.
 *
 * <p>Where you keep the labels used for cash withdrawals, such as Ice and
 * paper goods. This page reads and edits the {@code duo_expense_item} table
 * and supports bulk selection and deletion. Removal is blocked while a
 * payment still points at the item rather than leaving its link dangling.
 */
@Slf4j
public class DuoExpensePanel extends JPanel implements JPanelView, DuoPage {

    private final AppView app;
    private final JTextField search = DuoUi.search(DuoUi.t("ui.expense.search"));
    private final JComboBox<String> period = new JComboBox<>(new String[]{
        DuoUi.t("ui.expense.allperiod"), DuoUi.t("ui.cash.month"),
        DuoUi.t("ui.expense.lastmonth"), DuoUi.t("ui.expense.year")});

    private final DuoUi.Kpi countKpi = new DuoUi.Kpi(DuoUi.t("ui.expense.kpicount"), "Tag", DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
    private final DuoUi.Kpi usedKpi = new DuoUi.Kpi(DuoUi.t("ui.expense.kpiused"), "ListChecks", DuoUi.PURPLE, DuoUi.PURPLE_SOFT);
    private final DuoUi.Kpi outKpi = new DuoUi.Kpi(DuoUi.t("ui.cash.totalout"), "TrendingDown", DuoTheme.DANGER, DuoUi.RED_SOFT);
    private final DuoUi.Kpi inKpi = new DuoUi.Kpi(DuoUi.t("ui.cash.totalin"), "TrendingUp", DuoUi.GREEN, DuoUi.GREEN_SOFT);

    private final DuoUi.Table table = new DuoUi.Table(
            DuoUi.t("ui.expense.count"), "Tag", DuoUi.t("ui.expense.none"),
            new DuoUi.Column("", DuoUi.Kind.CHECK, 48, false),
            new DuoUi.Column(DuoUi.t("ui.expense.code"), DuoUi.Kind.PILL, 120, true),
            new DuoUi.Column(DuoUi.t("ui.expense.name"), DuoUi.Kind.TWO_LINES, 240, true),
            new DuoUi.Column(DuoUi.t("ui.expense.entriescol"), DuoUi.Kind.NUMBER, 100, true),
            new DuoUi.Column(DuoUi.t("ui.cash.totalout"), DuoUi.Kind.MONEY_BLUE, 140, true),
            new DuoUi.Column(DuoUi.t("ui.cash.totalin"), DuoUi.Kind.MONEY, 140, true),
            new DuoUi.Column(DuoUi.t("ui.expense.lastused"), DuoUi.Kind.MUTED, 150, true),
            new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 100, false, "SquarePen", "Trash2"));

    private final java.util.List<DuoExpenseItems.Item> items = new ArrayList<>();
    /**
     * Item id to {link count, sum of positive payment totals, sum of negative totals made
     * positive, latest receipt time} for the selected period; items with no link in that period
     * have no entry.
     */
    private final Map<String, Object[]> uses = new LinkedHashMap<>();
    /**
     * Item id to link count over all time, used only to decide whether an item may be deleted.
     */
    private final Map<String, Integer> allUses = new LinkedHashMap<>();
    /**
     * The rows currently on screen, which is what the export works from.
     */
    private final java.util.List<Object[]> shown = new ArrayList<>();

    public DuoExpensePanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);

        // Search filters the already loaded lists, so no query runs while typing.
        search.getDocument().addDocumentListener(DuoUi.onChange(this::showRows));
        period.setPreferredSize(new Dimension(170, 42));
        // The totals query depends on the period, so a new choice needs a full reload.
        period.addActionListener(e -> reload());

        JButton refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        refresh.addActionListener(e -> reload());

        // The key is the item id given as row key in showRows; action 0 is the first icon (edit),
        // any other is delete. An id no longer in items is ignored.
        table.onAction((Object key, Integer action) -> {
            DuoExpenseItems.Item item = find((String) key);
            if (item == null) {
                return;
            }
            if (action.intValue() == 0) {
                if (DuoExpenseItems.edit(this, app, item)) {
                    reload();
                }
            } else {
                delete(item);
            }
        });

        JPanel kpis = new JPanel(new GridLayout(1, 4, 18, 0));
        kpis.setOpaque(false);
        for (DuoUi.Kpi k : new DuoUi.Kpi[]{countKpi, usedKpi, outKpi, inKpi}) {
            kpis.add(k);
        }

        add(DuoUi.page(DuoUi.stack(18,
                kpis,
                DuoUi.filterBar(search, period, DuoUi.pageSizes(25, table::setPageSize), refresh),
                DuoUi.selectBar(table, this::deleteChecked),
                table)), BorderLayout.CENTER);
    }

    /**
     * Linear scan of the loaded items; null when the id is not among them.
     */
    private DuoExpenseItems.Item find(String id) {
        for (DuoExpenseItems.Item i : items) {
            if (i.id.equals(id)) {
                return i;
            }
        }
        return null;
    }

    /** Date range for the period filter; a null start means "all time". */
    private LocalDateTime[] range() {
        // Each range is half-open, start included and end excluded, so on any day of a month case
        // 1 runs from the first of that month up to, not including, the first of the next.
        LocalDate today = LocalDate.now();
        switch (period.getSelectedIndex()) {
            case 1: // this month
                return new LocalDateTime[]{today.withDayOfMonth(1).atStartOfDay(),
                    today.withDayOfMonth(1).plusMonths(1).atStartOfDay()};
            case 2: // last month
                return new LocalDateTime[]{today.withDayOfMonth(1).minusMonths(1).atStartOfDay(),
                    today.withDayOfMonth(1).atStartOfDay()};
            case 3: // this year
                return new LocalDateTime[]{today.withDayOfYear(1).atStartOfDay(),
                    today.withDayOfYear(1).plusYears(1).atStartOfDay()};
            default:
                return new LocalDateTime[]{null, null};
        }
    }

    /**
     * All three collections are emptied first; on a SQL error the message is logged and shown, and
     * the table is still redrawn from whatever was loaded before the failure.
     */
    private void reload() {
        items.clear();
        uses.clear();
        allUses.clear();
        try {
            items.addAll(DuoExpenseItems.all(app));
            // Totals per item for the selected period, joined to the cashout.
            String sql = "SELECT l.ITEM, COUNT(*), "
                    + "SUM(CASE WHEN p.TOTAL > 0 THEN p.TOTAL ELSE 0 END), "
                    + "SUM(CASE WHEN p.TOTAL < 0 THEN 0 - p.TOTAL ELSE 0 END), "
                    + "MAX(r.DATENEW) "
                    + "FROM duo_expense_link l "
                    + "JOIN payments p ON p.ID = l.PAYMENT "
                    + "JOIN receipts r ON r.ID = p.RECEIPT";
            LocalDateTime[] range = range();
            // A null start means no date filter; otherwise the receipt date must be at or after
            // the start and before the end.
            List<Object[]> rows = range[0] == null
                    ? DuoDb.rows(app, 0, sql + " GROUP BY l.ITEM")
                    : DuoDb.rows(app, 0, sql + " WHERE r.DATENEW >= ? AND r.DATENEW < ? GROUP BY l.ITEM",
                            range[0], range[1]);
            for (Object[] r : rows) {
                // Stored as {count, in, out, last}. Example: links to payments of -20 and 5 give
                // count 2, in 5 and out 20.
                uses.put(DuoDb.s(r[0]), new Object[]{(int) DuoDb.d(r[1]), DuoDb.d(r[2]),
                    DuoDb.d(r[3]), DuoDb.time(r[4])});
            }
            // All-time counts decide deletability whatever period is showing.
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT ITEM, COUNT(*) FROM duo_expense_link GROUP BY ITEM")) {
                allUses.put(DuoDb.s(r[0]), (int) DuoDb.d(r[1]));
            }
        } catch (SQLException e) {
            log.warn("Expense items not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
        // Drops checks on items that are no longer loaded before the rows are redrawn.
        table.retainChecked(itemIds());
        showRows();
    }

    private java.util.List<String> itemIds() {
        java.util.List<String> ids = new ArrayList<>();
        for (DuoExpenseItems.Item i : items) {
            ids.add(i.id);
        }
        return ids;
    }

    private void showRows() {
        // Lower-casing with the root locale makes the match case-insensitive and independent of
        // the user's locale.
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        List<Object[]> rows = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        shown.clear();
        int used = 0;
        double in = 0, out = 0;
        for (DuoExpenseItems.Item i : items) {
            Object[] u = uses.get(i.id);
            // Items missing from uses count as zero use with no last date.
            int count = u == null ? 0 : (Integer) u[0];
            double money = u == null ? 0 : (Double) u[1];
            double spent = u == null ? 0 : (Double) u[2];
            LocalDateTime last = u == null ? null : (LocalDateTime) u[3];
            // The used KPI counts items with at least one link in the period, not the number of
            // links.
            if (count > 0) {
                used++;
            }
            in += money;
            out += spent;
            // The KPIs count every item; the search only narrows the rows.
            if (!q.isEmpty()
                    && !i.name.toLowerCase(Locale.ROOT).contains(q)
                    && !i.code.toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            String lastText = last == null ? "-" : last.toLocalDate().toString();
            // Order matches the columns: empty checkbox, code, name, count as a double for the
            // number column, money out, money in, last used and an empty actions cell.
            rows.add(new Object[]{null, i.code, new DuoUi.TwoLines(i.name, ""),
                (double) count, spent, money, lastText, ""});
            keys.add(i.id);
            // Same values without the checkbox and actions cells, kept so the export matches
            // exactly what the search leaves visible.
            shown.add(new Object[]{i.code, i.name, count, spent, money, lastText});
        }
        table.setRows(rows, keys);
        // The item count covers all loaded items, not only the rows the search left.
        countKpi.set(String.valueOf(items.size()), "");
        usedKpi.set(String.valueOf(used), "");
        outKpi.set(DuoUi.money(out), "");
        inKpi.set(DuoUi.money(in), "");
    }

    private void delete(DuoExpenseItems.Item item) {
        // All-time counts are used so an item linked only outside the chosen period still cannot
        // be removed.
        if (allUses.getOrDefault(item.id, 0) > 0) {
            DuoUi.error(this, DuoUi.t("ui.expense.inuse")); // never orphan a link
            return;
        }
        if (!DuoUi.confirm(this, MessageFormat.format(DuoUi.t("ui.products.deleteask"), item.name))) {
            return;
        }
        try {
            DuoDb.write(app, DuoDb.sql("DELETE FROM duo_expense_item WHERE ID = ?", item.id));
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
        }
        // Reloads even after a failed delete so the table reflects the database.
        reload();
    }

    /**
     * Remove every checked item that is not in use. Ones still pointing at a
     * payment are refused and reported rather than orphaning their links.
     */
    private void deleteChecked(java.util.List<Object> keys) {
        // The count in the question includes items that will later be refused as in use.
        if (!DuoUi.confirm(this, MessageFormat.format(DuoUi.t("ui.expense.deletesel"), keys.size()))) {
            return;
        }
        int done = 0;
        java.util.List<String> failed = new ArrayList<>();
        for (Object key : keys) {
            // Keys for items that are no longer loaded are skipped and reported neither as done
            // nor as failed.
            DuoExpenseItems.Item item = find((String) key);
            if (item == null) {
                continue;
            }
            if (allUses.getOrDefault(item.id, 0) > 0) {
                failed.add(item.name + ": " + DuoUi.t("ui.expense.inuse"));
                continue;
            }
            try {
                DuoDb.write(app, DuoDb.sql("DELETE FROM duo_expense_item WHERE ID = ?", item.id));
                done++;
            } catch (SQLException e) {
                failed.add(item.name + ": " + e.getMessage());
            }
        }
        // Checks are cleared and the list reloaded before the summary, so the report appears over
        // the updated table.
        table.checkNone();
        reload();
        DuoUi.deleted(this, done, failed);
    }

    /** The rows on screen, in export shape - see {@link #shown}. */
    private DuoExport.Data exportData() {
        String[] head = {DuoUi.t("ui.expense.code"), DuoUi.t("ui.expense.name"),
            DuoUi.t("ui.expense.entriescol"), DuoUi.t("ui.cash.totalout"),
            DuoUi.t("ui.cash.totalin"), DuoUi.t("ui.expense.lastused")};
        List<String[]> text = new ArrayList<>();
        List<Object[]> raw = new ArrayList<>();
        for (Object[] r : shown) {
            // Text holds formatted money and the count as a string for display formats, while raw
            // keeps the plain numbers in the same order.
            text.add(new String[]{(String) r[0], (String) r[1], String.valueOf(r[2]),
                DuoUi.money((Double) r[3]), DuoUi.money((Double) r[4]), (String) r[5]});
            raw.add(new Object[]{r[0], r[1], r[2], r[3], r[4], r[5]});
        }
        // The file name ends with today's ISO date, and the chosen period's label is passed along
        // with the title.
        return new DuoExport.Data("duopos-expense-items-" + LocalDate.now(),
                DuoUi.t("ui.expense.title"), (String) period.getSelectedItem(), head, text, raw);
    }

    @Override
    public String getTitle() {
        return DuoUi.t("ui.expense.title");
    }

    @Override
    public String getSubtitle() {
        return DuoUi.t("ui.expense.subtitle");
    }

    @Override
    public JComponent[] getHeaderActions() {
        // A new button is built on each call; a successful add reloads the page.
        JButton add = DuoUi.primary(DuoUi.t("ui.expense.add"), "Plus");
        add.addActionListener(e -> {
            if (DuoExpenseItems.edit(this, app, null)) {
                reload();
            }
        });
        // The export gets a method reference, so it reads shown when clicked rather than when the
        // header is built.
        return new JComponent[]{DuoExport.button(this, this::exportData), add};
    }

    @Override
    public String[] getHelp() {
        return new String[]{DuoUi.t("ui.help.expense.1"), DuoUi.t("ui.help.expense.2")};
    }

    @Override
    public void activate() throws BasicException {
        // Each time the page is shown its data is read again from the database.
        reload();
    }

    @Override
    public boolean deactivate() {
        // Nothing is left unsaved here, so leaving the page is always allowed.
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }
}
