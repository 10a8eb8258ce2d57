/*
 * Lists, records, fixes and deletes cash-book movements, where each movement is a receipt joined
 * to one payment of type cashin or cashout, optionally linked to an expense item. reload queries
 * the database for the chosen period into entries and rebuilds the item list, then showRows
 * filters those entries locally by search text and item, fills the table, sums the three KPIs and
 * keeps the visible entries in shown for export. edit and delete write through DuoDb and then call
 * reload, so the table shows stored data after every change. The table's action handler refuses to
 * change movements outside the active cash session. activate performs the first load each time the
 * page is shown.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.ui.DuoExpenseItems.Item;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cash book: each movement is a receipt with a single payment of type
 * cashin/cashout, optionally linked to an expense item.
 */
public class DuoPaymentsPanel extends JPanel implements JPanelView, DuoPage {

    /**
     * Used only when loading fails; the same message is also shown to the operator.
     */
    private static final Logger log =
            LoggerFactory.getLogger(DuoPaymentsPanel.class);

    /**
     * Minute precision for the table's date column and the export, so seconds are never shown.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final AppView app;

    private final JTextField search = DuoUi.search(DuoUi.t("ui.cash.search"));
    /**
     * Index order matters: reload reads 0 as the active session, 1 as today, 2 as the last seven
     * days, 3 as this month, and anything else as everything since 1970.
     */
    private final JComboBox<String> period = new JComboBox<>(new String[]{
            DuoUi.t("ui.cash.session"), DuoUi.t("ui.cash.today"),
            DuoUi.t("ui.cash.week"), DuoUi.t("ui.cash.month"),
            DuoUi.t("ui.cash.all")});
    private final DuoUi.Kpi inKpi = new DuoUi.Kpi(DuoUi.t("ui.cash.totalin"),
            "TrendingUp", DuoUi.GREEN, DuoUi.GREEN_SOFT);
    private final DuoUi.Kpi outKpi = new DuoUi.Kpi(DuoUi.t("ui.cash.totalout"),
            "TrendingDown", DuoTheme.DANGER, DuoUi.RED_SOFT);
    private final DuoUi.Kpi netKpi = new DuoUi.Kpi(DuoUi.t("ui.cash.net"),
            "Wallet", DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);

    /**
     * Cell order must match the arrays built in showRows; the handler in the constructor treats
     * action 0 as edit and any other action as delete.
     */
    private final DuoUi.Table table = new DuoUi.Table(
            DuoUi.t("ui.cash.count"), "Wallet", DuoUi.t("ui.cash.none"),
            new DuoUi.Column(DuoUi.t("ui.date"), DuoUi.Kind.MUTED, 160, true),
            new DuoUi.Column(DuoUi.t("ui.cash.reason"), DuoUi.Kind.BADGE, 120, true),
            new DuoUi.Column(DuoUi.t("ui.cash.amount"), DuoUi.Kind.MONEY_BLUE, 140, true),
            new DuoUi.Column(DuoUi.t("ui.expense.column"), DuoUi.Kind.TEXT, 180, true),
            new DuoUi.Column(DuoUi.t("ui.cash.notes"), DuoUi.Kind.TEXT, 300, false),
            new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 100, false,
                    "SquarePen", "Trash2"));

    /** Receipt id, date, payment id, type, signed total, notes, drawer, item id. */
    private final List<Object[]> entries = new ArrayList<>();
    /**
     * Keyed by item id; the insertion order from DuoExpenseItems.all is the order the filter combo
     * lists them in. An entry whose linked id is not in this map counts as having no item.
     */
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final JComboBox<Item> itemFilter = new JComboBox<>();
    /**
     * True while loadItems rebuilds the combo, so the action events fired by removing, adding and
     * reselecting items do not run showRows against a half-filled list.
     */
    private boolean fillingFilter;

    /** What the table is showing, so export writes exactly that. */
    private final List<Object[]> shown = new ArrayList<>();

    public DuoPaymentsPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);

        // Each keystroke re-filters the loaded entries without querying the database.
        search.getDocument().addDocumentListener(DuoUi.onChange(this::showRows));
        period.setPreferredSize(new Dimension(170, 42));
        // Period is a query (data changes); the rest are filters (local only).
        period.addActionListener(e -> reload());
        itemFilter.setPreferredSize(new Dimension(190, 42));
        itemFilter.addActionListener(e -> { if (!fillingFilter) showRows(); });

        JButton refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        refresh.addActionListener(e -> reload());

        // Table keys are payment ids (entry slot 2); if no loaded entry matches the key, the click
        // does nothing.
        table.onAction((key, action) -> {
            Object[] r = null;
            for (Object[] e : entries) if (e[2].equals(key)) r = e;
            if (r == null) return;
            // Slot 6 holds the receipt's MONEY value, which is compared with the active cash
            // session.
            if (!app.getActiveCashIndex().equals(r[6])) {
                // Only movements of the active cash session can be changed.
                DuoUi.error(this, DuoUi.t("ui.cash.closed"));
                return;
            }
            if (action == 0) edit(r);
            else delete(r);
        });

        JPanel kpis = new JPanel(new GridLayout(1, 3, 18, 0));
        kpis.setOpaque(false);
        kpis.add(inKpi);
        kpis.add(outKpi);
        kpis.add(netKpi);

        add(DuoUi.page(DuoUi.stack(18, kpis,
                DuoUi.filterBar(search, period, itemFilter,
                        DuoUi.pageSizes(25, table::setPageSize), refresh),
                table)), BorderLayout.CENTER);
    }

    /**
     * Clearing first means a failed query leaves an empty table rather than stale rows; showRows
     * still runs after an error so the KPIs match what is shown.
     */
    private void reload() {
        entries.clear();
        try {
            int p = period.getSelectedIndex();
            LocalDate today = LocalDate.now();
            // Last seven days starts at midnight six days back, so it covers today plus six
            // earlier days. Index 0 also starts at 1970 but is narrowed by the MONEY condition
            // instead.
            LocalDateTime from =
                p == 1 ? today.atStartOfDay()
              : p == 2 ? today.minusDays(6).atStartOfDay()
              : p == 3 ? today.withDayOfMonth(1).atStartOfDay()
              : LocalDateTime.of(1970, 1, 1, 0, 0);
            // Session (index 0) is limited to the active cash register.
            String sql = "SELECT r.ID, r.DATENEW, p.ID, p.PAYMENT, p.TOTAL, "
                    + "p.NOTES, r.MONEY "
                    + "FROM receipts r JOIN payments p ON p.RECEIPT = r.ID "
                    + "WHERE p.PAYMENT IN ('cashin', 'cashout') AND r.DATENEW >= ?"
                    + (p == 0 ? " AND r.MONEY = ?" : "")
                    + " ORDER BY r.DATENEW DESC";
            // The session value is bound only when the extra MONEY placeholder was appended, so
            // the parameter count always matches the SQL.
            List<Object[]> rows =
                p == 0 ? DuoDb.rows(app, 0, sql, from, app.getActiveCashIndex())
                       : DuoDb.rows(app, 0, sql, from);
            // Maps payment id to linked item id; payments without a link get an empty string in
            // slot 7.
            Map<String, String> links = DuoExpenseItems.links(app);
            for (Object[] r : rows) {
                String paymentId = DuoDb.s(r[2]);
                // Slot layout follows the field's comment; showRows, edit and delete read entries
                // by these positions.
                entries.add(new Object[]{
                        DuoDb.s(r[0]), DuoDb.time(r[1]),
                        paymentId, DuoDb.s(r[3]), DuoDb.d(r[4]), DuoDb.s(r[5]),
                        DuoDb.s(r[6]), links.getOrDefault(paymentId, "")});
            }
            // Runs after entries are filled, so if loading items fails the movements still show.
            loadItems();
        } catch (SQLException e) {
            log.warn("Cash movements not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
        showRows();
    }

    /** Refresh the items combo while keeping the operator's pick. */
    private void loadItems() throws SQLException {
        items.clear();
        for (Item i : DuoExpenseItems.all(app)) items.put(i.id, i);

        // The pick is remembered before clearing and reselected by id. If it is gone, the first
        // entry ("all items") stays selected, because a default combo model selects its first
        // added element.
        Item chosen = (Item) itemFilter.getSelectedItem();
        fillingFilter = true;
        itemFilter.removeAllItems();
        // The ids "" and "-" are markers that showRows reads as no filter and only entries without
        // an item.
        itemFilter.addItem(Item.named("", DuoUi.t("ui.expense.allitems")));
        itemFilter.addItem(Item.named("-", DuoUi.t("ui.expense.noitem")));
        for (Item i : items.values()) itemFilter.addItem(i);
        if (chosen != null)
            for (int k = 0; k < itemFilter.getItemCount(); k++)
                if (itemFilter.getItemAt(k).id.equals(chosen.id))
                    itemFilter.setSelectedIndex(k);
        fillingFilter = false;
    }

    /**
     * Gives "-" both for an empty link and for a link to an item that is no longer loaded.
     */
    private String itemLabel(Object[] e) {
        Item i = items.get((String) e[7]);
        return i == null ? "-" : i.label();
    }

    private void showRows() {
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        Item only = (Item) itemFilter.getSelectedItem();
        String onlyId = only == null ? "" : only.id;

        List<Object[]> rows = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        shown.clear();
        // in sums non-negative amounts and out sums the size of negative ones. For example, +50,
        // -20 and -5 give in 50, out 25 and net 25. Only rows that pass the filters count.
        double in = 0, out = 0;
        for (Object[] e : entries) {
            String reason = DuoUi.t("cashin".equals(e[3]) ? "ui.cash.in" : "ui.cash.out");
            String item = itemLabel(e);
            // A row is kept if the lower-cased query appears in its notes, its translated reason
            // or its item label.
            if (!q.isEmpty()
                    && !((String) e[5]).toLowerCase(Locale.ROOT).contains(q)
                    && !reason.toLowerCase(Locale.ROOT).contains(q)
                    && !item.toLowerCase(Locale.ROOT).contains(q)) continue;
            // True for an empty link and for a link to a deleted item, which is what the "-"
            // filter selects.
            boolean noItem = !items.containsKey((String) e[7]);
            if (!onlyId.isEmpty()
                    && (onlyId.equals("-") ? !noItem : !onlyId.equals(e[7])))
                continue;
            // The sign decides the KPI bucket, not the payment type; a zero amount adds nothing to
            // either total.
            double amount = (Double) e[4];
            if (amount >= 0) in += amount; else out -= amount;
            boolean isIn = "cashin".equals(e[3]);
            // The last cell is empty because the actions column draws its own icons.
            rows.add(new Object[]{
                    e[1] == null ? "" : ((LocalDateTime) e[1]).format(WHEN),
                    new DuoUi.Badge(reason, isIn ? DuoUi.GREEN : DuoTheme.DANGER,
                            isIn ? DuoUi.GREEN_SOFT : DuoUi.RED_SOFT),
                    amount,
                    item,
                    ((String) e[5]).isEmpty() ? "-" : e[5],
                    ""});
            // keys and shown follow the same order as rows, so a click key and the export line up
            // with what is displayed.
            keys.add(e[2]);
            shown.add(e);
        }
        table.setRows(rows, keys);

        inKpi.set(DuoUi.money(in), "");
        outKpi.set(DuoUi.money(out), "");
        netKpi.set(DuoUi.money(in - out), "");
    }

    /**
     * Record, or fix, one movement — a null row records a new one. The day
     * defaults to the entry's own date when fixing one.
     */
    private void edit(Object[] r) {
        boolean isNew = r == null;
        JToggleButton in = new JToggleButton(DuoUi.t("ui.cash.in"),
                isNew || "cashin".equals(r[3]));
        JToggleButton out = new JToggleButton(DuoUi.t("ui.cash.out"),
                !isNew && "cashout".equals(r[3]));
        ButtonGroup g = new ButtonGroup();
        JPanel kinds = new JPanel(new GridLayout(1, 2, 8, 0));
        kinds.setOpaque(false);
        for (JToggleButton b : new JToggleButton[]{in, out}) {
            g.add(b);
            b.setFocusable(false);
            b.setFont(DuoTheme.font(Font.BOLD, 14));
            b.setPreferredSize(new Dimension(100, 42));
            kinds.add(b);
        }

        // Only the size of the amount is shown: a stored -20 appears as 20 with cash out selected.
        JTextField amount = new JTextField(isNew ? "" : DuoUi.number(Math.abs((Double) r[4])));
        amount.setFont(DuoTheme.font(Font.BOLD, 16));
        JTextArea notes = new JTextArea(isNew ? "" : (String) r[5], 3, 20);
        notes.setLineWrap(true);
        notes.setWrapStyleWord(true);
        notes.setFont(DuoTheme.font(Font.PLAIN, 14));
        JScrollPane notesScroll = new JScrollPane(notes, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        notesScroll.setPreferredSize(new Dimension(300, 80));

        // Expense items, with a "no item" choice first.
        JComboBox<Item> item = new JComboBox<>();
        // Reused after items are managed, so it keeps the current pick, or on first fill the
        // entry's linked id. If the wanted id is missing, the "no item" choice stays selected; if
        // loading fails, it is the only choice.
        Runnable fillItems = () -> {
            Object selected = item.getSelectedItem();
            String wanted = selected != null ? ((Item) selected).id
                    : isNew ? "" : (String) r[7];
            item.removeAllItems();
            item.addItem(Item.named("", DuoUi.t("ui.expense.noitem")));
            try {
                for (Item i : DuoExpenseItems.all(app)) item.addItem(i);
            } catch (SQLException ex) {
                DuoUi.error(this, ex.getMessage());
            }
            for (int k = 0; k < item.getItemCount(); k++)
                if (item.getItemAt(k).id.equals(wanted))
                    item.setSelectedIndex(k);
        };
        fillItems.run();
        JButton manageItems = DuoUi.iconButton("Settings2", DuoUi.t("ui.expense.title"));
        manageItems.addActionListener(e -> {
            DuoExpenseItems.manage(manageItems, app);
            fillItems.run();
        });
        JPanel itemRow = new JPanel(new BorderLayout(8, 0));
        itemRow.setOpaque(false);
        itemRow.add(item, BorderLayout.CENTER);
        itemRow.add(manageItems, BorderLayout.EAST);

        // New entries default to today; edits keep their own date.
        LocalDateTime was = !isNew && r[1] != null ? (LocalDateTime) r[1] : LocalDateTime.now();
        JTextField day = new JTextField(was.toLocalDate().toString());
        DuoUi.datePickerOnClick(day);

        JPanel body = DuoUi.form(
                DuoUi.t("ui.cash.date") + " *", day,
                DuoUi.t("ui.cash.reason") + " *", kinds,
                DuoUi.t("ui.cash.amount") + " *", amount,
                DuoUi.t("ui.expense.column"), itemRow,
                DuoUi.t("ui.cash.notes"), notesScroll);

        DuoUi.Dialog d = new DuoUi.Dialog(this,
                isNew ? DuoUi.t("ui.cash.add") : DuoUi.t("ui.cash.edit"), body, 480);
        d.addCancel(DuoUi.t("ui.cancel"));
        d.addMain(isNew ? DuoUi.t("ui.cash.add") : DuoUi.t("ui.save"), () -> {
            // Only a positive amount is accepted; the chosen kind sets the sign.
            Double v = DuoProductsPanel.parse(amount.getText());
            if (v == null || v <= 0 || amount.getText().trim().isEmpty()) {
                DuoUi.error(d, DuoUi.t("ui.pay.badamount"));
                return false;
            }
            LocalDateTime when;
            try {
                // Only the ISO year-month-day form parses; any parse failure becomes the bad-date
                // message.
                LocalDate picked = LocalDate.parse(day.getText().trim());
                // Editing keeps the entry's time of day; a new entry takes the
                // current time.
                when = picked.atTime(isNew ? LocalDateTime.now().toLocalTime()
                                           : was.toLocalTime());
            } catch (RuntimeException ex) {
                DuoUi.error(d, DuoUi.t("ui.cash.baddate"));
                return false;
            }
            String kind = in.isSelected() ? "cashin" : "cashout";
            // For example, 20 with cash out selected is stored as -20 and type cashout.
            double signed = in.isSelected() ? v : -v;
            String text = notes.getText().trim();
            // Notes are cut to their first 255 characters.
            if (text.length() > 255) text = text.substring(0, 255);
            Item chosen = (Item) item.getSelectedItem();
            String itemId = chosen == null ? "" : chosen.id;

            try {
                List<DuoDb.Statement> st = new ArrayList<>();
                // A new movement gets fresh ids for both its receipt and its payment; a fix reuses
                // the stored payment id.
                String paymentId = isNew ? DuoDb.newId() : (String) r[2];
                if (isNew) {
                    String receipt = DuoDb.newId();
                    st.add(DuoDb.sql("INSERT INTO receipts (ID, MONEY, DATENEW) "
                            + "VALUES (?, ?, ?)",
                            receipt, app.getActiveCashIndex(), when));
                    st.add(DuoDb.sql("INSERT INTO payments (ID, RECEIPT, PAYMENT, TOTAL, NOTES) "
                            + "VALUES (?, ?, ?, ?, ?)",
                            paymentId, receipt, kind, signed, text));
                } else {
                    st.add(DuoDb.sql("UPDATE payments SET PAYMENT = ?, TOTAL = ?, NOTES = ? WHERE ID = ?",
                            kind, signed, text, paymentId));
                    // The entry's date lives on its receipt.
                    st.add(DuoDb.sql("UPDATE receipts SET DATENEW = ? WHERE ID = ?",
                            when, r[0]));
                }
                // Link statements are added for both new and fixed movements; an empty itemId is
                // passed when no item is chosen.
                st.addAll(DuoExpenseItems.link(paymentId, itemId));
                // All statements go to DuoDb.write in a single call.
                DuoDb.write(app, st.toArray(new DuoDb.Statement[0]));
                return true;
            } catch (SQLException e) {
                DuoUi.error(d, e.getMessage());
                return false;
            }
        });
        // The list is reloaded only when the main action reported success.
        if (d.open()) reload();
    }

    private void delete(Object[] r) {
        if (!DuoUi.confirm(this, DuoUi.t("ui.cash.deleteask"))) return;
        try {
            // The link table must exist before deleting from it.
            DuoExpenseItems.ensureTables(app);
            // Rows are removed in order: link, then payment, then receipt. reload runs afterwards
            // even if the write failed.
            DuoDb.write(app,
                    DuoDb.sql("DELETE FROM duo_expense_link WHERE PAYMENT = ?", r[2]),
                    DuoDb.sql("DELETE FROM payments WHERE ID = ?", r[2]),
                    DuoDb.sql("DELETE FROM receipts WHERE ID = ?", r[0]));
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
        }
        reload();
    }

    /**
     * Five columns matching the export rows; the actions column is left out.
     */
    private String[] head() {
        return new String[]{DuoUi.t("ui.date"), DuoUi.t("ui.cash.reason"),
                DuoUi.t("ui.cash.amount"), DuoUi.t("ui.expense.column"),
                DuoUi.t("ui.cash.notes")};
    }

    /**
     * The base name ends in today's ISO date, so exports made on different days get different
     * names.
     */
    private String fileBase() {
        return "duopos-cash-" + LocalDate.now();
    }

    /** The visible rows as text plus a net total line, and as raw values. */
    private DuoExport.Data exportData() {
        List<String[]> text = new ArrayList<>();
        List<Object[]> raw = new ArrayList<>();
        // Reads shown rather than entries, so the export follows the current search and item
        // filters.
        for (Object[] e : shown) {
            String when = e[1] == null ? "" : ((LocalDateTime) e[1]).format(WHEN);
            String reason = DuoUi.t("cashin".equals(e[3]) ? "ui.cash.in" : "ui.cash.out");
            text.add(new String[]{when, reason,
                    DuoUi.money((Double) e[4]), itemLabel(e), (String) e[5]});
            raw.add(new Object[]{when, reason, e[4], itemLabel(e), e[5]});
        }
        // The net line copies the KPI text and is added only to the text rows, not to the raw
        // values.
        text.add(new String[]{"", DuoUi.t("ui.cash.net"), netKpi.getValueText(), "", ""});
        return new DuoExport.Data(fileBase(), DuoUi.t("ui.cash.title"),
                (String) period.getSelectedItem(), head(), text, raw);
    }

    @Override
    public String getTitle() { return DuoUi.t("ui.cash.title"); }

    @Override
    public String getSubtitle() { return DuoUi.t("ui.cash.subtitle"); }

    @Override
    public JComponent[] getHeaderActions() {
        // The export gets a method reference, so its data is built at click time from the rows
        // showing then.
        JButton export = DuoExport.button(this, this::exportData);
        JButton expense = DuoUi.secondary(DuoUi.t("ui.expense.title"), "Tag");
        // Opens the expense page by its class name.
        expense.addActionListener(e ->
                app.getAppUserView().showTask(DuoExpensePanel.class.getName()));

        JButton add = DuoUi.primary(DuoUi.t("ui.cash.add"), "Plus");
        // A null row tells edit to record a new movement.
        add.addActionListener(e -> edit(null));
        return new JComponent[]{export, expense, add};
    }

    @Override
    public String[] getHelp() {
        return new String[]{DuoUi.t("ui.help.cash.1"), DuoUi.t("ui.help.cash.2")};
    }

    @Override
    public void activate() throws BasicException {
        // Reloads every time the page is activated, so data entered elsewhere appears.
        reload();
    }

    @Override
    public boolean deactivate() {
        // Nothing needs saving, so leaving the page is never blocked.
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }
}
