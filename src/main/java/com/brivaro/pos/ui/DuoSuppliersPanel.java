/*
 * Shows the visible suppliers in a searchable, paged table and lets the user add, edit, hide or
 * delete them. reload reads every visible supplier, with a count of its products, into the cached
 * suppliers list, and showRows filters that list by the search text and hands rows plus matching
 * ids to the table. Row actions and ticked rows come back as supplier ids, which find resolves
 * against the cache. The delete paths always end with reload, edit reloads when its dialog returns
 * true, and activate reloads each time the page is shown.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.suppliers.SuppliersPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * Suppliers page. A table of
 * name + address | contact | phone | email | products | balance | actions,
 * with search, paging, export and bulk delete.
 */
@Slf4j
public class DuoSuppliersPanel extends JPanel implements JPanelView, DuoPage {

    /**
     * One suppliers row held in memory; showRows and find call methods on the string fields, so
     * they rely on DuoDb.s returning non-null text.
     */
    static final class Supplier {
        String id;
        String name;
        String contact;
        String phone;
        String email;
        String taxid;
        String address;
        String notes;
        double debt;
        int products;
    }

    private final AppView app;
    private final JTextField search = DuoUi.search(DuoUi.t("ui.suppliers.search"));
    /**
     * Column order must match the Object[] built in showRows; the actions column carries two
     * icons, and onAction receives 0 for the first (edit) and another index for the second
     * (delete).
     */
    private final DuoUi.Table table = new DuoUi.Table(
            DuoUi.t("ui.suppliers.count"), "Truck", DuoUi.t("ui.suppliers.none"),
            new DuoUi.Column("", DuoUi.Kind.CHECK, 48, false),
            new DuoUi.Column(DuoUi.t("ui.name"), DuoUi.Kind.TWO_LINES, 220, true),
            new DuoUi.Column(DuoUi.t("ui.suppliers.contact"), DuoUi.Kind.TEXT, 130, true),
            new DuoUi.Column(DuoUi.t("ui.phone"), DuoUi.Kind.TEXT, 140, false),
            new DuoUi.Column(DuoUi.t("ui.email"), DuoUi.Kind.MUTED, 180, false),
            new DuoUi.Column(DuoUi.t("ui.suppliers.products"), DuoUi.Kind.NUMBER, 100, true),
            new DuoUi.Column(DuoUi.t("ui.customers.balance"), DuoUi.Kind.BADGE, 110, true),
            new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 100, false, "SquarePen", "Trash2"));

    /**
     * Cache of the last successful query, refilled only by reload and read by find and showRows.
     */
    private final List<Supplier> suppliers = new ArrayList<>();

    public DuoSuppliersPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);

        // Each edit of the search text re-filters the cached list without querying the database.
        search.getDocument().addDocumentListener(DuoUi.onChange(this::showRows));
        var refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        refresh.addActionListener(e -> reload());

        // The key is the supplier id passed to setRows; if that id is no longer cached, find
        // returns null and the click does nothing.
        table.setPageSize(50); table.onAction((key, action) -> {
            Supplier s = find((String) key);
            if (s == null) return;
            if (action == 0) edit(s); else delete(s);
        });

        // The export file name is "duopos-suppliers-" followed by today's ISO date.
        add(DuoUi.page(DuoUi.stack(18, DuoUi.filterBar(search, DuoUi.pageSizes(50, table::setPageSize), refresh,
                DuoExport.button(this, () -> table.exportData("duopos-suppliers-" + LocalDate.now(), getTitle(), null))),
                DuoUi.selectBar(table, this::deleteChecked), table)),
                BorderLayout.CENTER);
    }

    private void reload() {
        try {
            suppliers.clear();
            // Only VISIBLE = 1 rows are read, sorted by name; the contact comes from FIRSTNAME,
            // and the correlated subquery gives column 9 as the number of products naming this
            // supplier.
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT s.ID, s.NAME, s.FIRSTNAME, s.PHONE, s.EMAIL, s.TAXID, " +
                    "s.ADDRESS, s.NOTES, s.CURDEBT, " +
                    "(SELECT COUNT(*) FROM products p WHERE p.SUPPLIER = s.ID) " +
                    "FROM suppliers s WHERE s.VISIBLE = 1 ORDER BY s.NAME")) {
                Supplier s = new Supplier();
                s.id = DuoDb.s(r[0]);
                s.name = DuoDb.s(r[1]);
                s.contact = DuoDb.s(r[2]);
                s.phone = DuoDb.s(r[3]);
                s.email = DuoDb.s(r[4]);
                s.taxid = DuoDb.s(r[5]);
                s.address = DuoDb.s(r[6]);
                s.notes = DuoDb.s(r[7]);
                s.debt = DuoDb.d(r[8]);
                s.products = (int) DuoDb.d(r[9]);
                suppliers.add(s);
            }
            showRows();
        } catch (SQLException e) {
            // On a failed query the error is logged and shown, and the table is not redrawn.
            log.warn("Suppliers not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
    }

    private Supplier find(String id) {
        // Linear scan by id using equals, so ids are compared by value.
        for (Supplier s : suppliers) if (s.id.equals(id)) return s;
        return null;
    }

    private void showRows() {
        // The query is lowercased, but phone and tax id are matched without lowercasing, so typing
        // "AB" becomes "ab" and will not find tax id "AB12".
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        List<Object[]> rows = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        for (Supplier s : suppliers) {
            // A supplier stays when the query is empty or any of name, phone, email, contact or
            // tax id contains it.
            if (!q.isEmpty()
                    && !s.name.toLowerCase(Locale.ROOT).contains(q)
                    && !s.phone.contains(q)
                    && !s.email.toLowerCase(Locale.ROOT).contains(q)
                    && !s.contact.toLowerCase(Locale.ROOT).contains(q)
                    && !s.taxid.contains(q)) continue;
            // A positive debt shows its amount in red; zero or negative shows money(0) in green,
            // while sortBy keeps the raw debt so those rows still order by their true value.
            DuoUi.Badge balance = s.debt > 0
                    ? new DuoUi.Badge(DuoUi.money(s.debt), DuoTheme.DANGER, DuoUi.RED_SOFT)
                    : new DuoUi.Badge(DuoUi.money(0), DuoUi.GREEN, DuoUi.GREEN_SOFT);
            // The leading null fills the check column, products becomes a double for the NUMBER
            // column, and keys grows in step so each row index maps to its supplier id.
            rows.add(new Object[]{null,
                    new DuoUi.TwoLines(s.name, s.address),
                    s.contact.isEmpty() ? "-" : s.contact,
                    s.phone.isEmpty() ? "-" : s.phone,
                    s.email.isEmpty() ? "-" : s.email,
                    (double) s.products,
                    balance.sortBy(s.debt),
                    ""});   // actions are drawn by the table
            keys.add(s.id);
        }
        table.setRows(rows, keys);
    }

    private void edit(Supplier s) {
        // A null supplier means "add", as sent by the header button.
        boolean isNew = s == null;
        JTextField name = new JTextField(isNew ? "" : s.name);
        JTextField contact = new JTextField(isNew ? "" : s.contact);
        JTextField phone = new JTextField(isNew ? "" : s.phone);
        JTextField email = new JTextField(isNew ? "" : s.email);
        JTextField taxid = new JTextField(isNew ? "" : s.taxid);
        JTextArea address = new JTextArea(isNew ? "" : s.address, 3, 20);
        address.setLineWrap(true);
        address.setWrapStyleWord(true);
        // Word-wrapped address with no horizontal scrollbar, held at 70 pixels high.
        JScrollPane addressScroll = new JScrollPane(address,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        addressScroll.setPreferredSize(new Dimension(300, 70));
        addressScroll.setMinimumSize(new Dimension(100, 70));
        JTextField notes = new JTextField(isNew ? "" : s.notes);

        // The form arguments go in label/component pairs; the null labels carry the two
        // side-by-side rows, and the star marks the one required field.
        JPanel body = DuoUi.form(DuoUi.t("ui.name") + " *", name, null,
                gap(DuoUi.pair(DuoUi.form(DuoUi.label(DuoUi.t("ui.suppliers.contact"), "User"), contact),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.suppliers.taxid"), "FileText"), taxid))), null,
                gap(DuoUi.pair(DuoUi.form(DuoUi.label(DuoUi.t("ui.phone"), "Phone"), phone),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.email"), "Mail"), email))),
                DuoUi.label(DuoUi.t("ui.address"), "MapPin"), addressScroll,
                DuoUi.label(DuoUi.t("ui.suppliers.notes"), "StickyNote"), notes);

        if (!isNew) {
            JButton more = DuoUi.secondary(DuoUi.t("ui.suppliers.more"), "Settings2");
            // A gridy of 99 places the button below the form's earlier rows, since GridBagLayout
            // orders rows by gridy.
            body.add(more, new GridBagConstraints(0, 99, 1, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(14, 0, 0, 0), 0, 0));
            // The dialog is closed before switching to the full supplier task, which shows this
            // supplier.
            more.addActionListener(e -> { SwingUtilities.getWindowAncestor(more).dispose();
                    SuppliersPanel.choose(s.id);
                    app.getAppUserView().showTask("com.brivaro.pos.suppliers.SuppliersPanel"); });
        }

        DuoUi.Dialog d = new DuoUi.Dialog(this,
                isNew ? DuoUi.t("ui.suppliers.add") : DuoUi.t("ui.suppliers.edit"), body, 560);
        d.addCancel(DuoUi.t("ui.cancel"));
        // The main action returns false after a failed check or write, and true after a successful
        // write.
        d.addMain(isNew ? DuoUi.t("ui.suppliers.add") : DuoUi.t("ui.save"), () -> {
            String n = name.getText().trim();
            if (n.isEmpty()) { DuoUi.error(d, DuoUi.t("ui.customers.required")); return false; }
            String e = email.getText().trim();
            if (!e.isEmpty() && !e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                DuoUi.error(d, DuoUi.t("ui.customers.bademail")); return false;
            }
            String a = address.getText().trim().replace("\n", " ");  // address is stored on one line
            try {
                if (isNew) {
                    // New rows get a fresh id, the next free search key, MAXDEBT 0 and VISIBLE 1,
                    // so the following reload lists them.
                    DuoDb.write(app, DuoDb.sql("INSERT INTO suppliers(ID, SEARCHKEY, NAME, FIRSTNAME, PHONE, "
                            + "EMAIL, TAXID, ADDRESS, NOTES, MAXDEBT, VISIBLE) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 1)",
                            DuoDb.newId(), newSearchKey(), n, contact.getText().trim(),
                            phone.getText().trim(), e, taxid.getText().trim(), a,
                            notes.getText().trim()));
                } else {
                    // The update leaves SEARCHKEY, MAXDEBT, VISIBLE and CURDEBT as they are.
                    DuoDb.write(app, DuoDb.sql("UPDATE suppliers SET NAME = ?, FIRSTNAME = ?, "
                            + "PHONE = ?, EMAIL = ?, TAXID = ?, ADDRESS = ?, NOTES = ? "
                            + "WHERE ID = ?",
                            n, contact.getText().trim(), phone.getText().trim(), e,
                            taxid.getText().trim(), a, notes.getText().trim(), s.id));
                }
                return true;
            } catch (SQLException ex) { DuoUi.error(d, ex.getMessage()); return false; }
        });
        // The table is re-read when the dialog's open call returns true.
        if (d.open()) reload();
    }

    /** Adds top spacing to a form row. */
    private static JComponent gap(JComponent row) {
        row.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
        return row;
    }

    /** Next unused search key of the form S0001. */
    private String newSearchKey() throws SQLException {
        // The search starts at the total row count plus one, hidden rows included, and steps up
        // past taken keys; with 12 rows and S0013 used, it tries S0014 next. Numbers above 9999
        // grow to five digits.
        int n = (int) DuoDb.number(app, "SELECT COUNT(*) FROM suppliers") + 1;
        while (DuoDb.number(app,
                "SELECT COUNT(*) FROM suppliers WHERE SEARCHKEY = ?",
                String.format("S%04d", n)) > 0) n++;
        return String.format("S%04d", n);
    }

    /** Delete every ticked supplier, with one prompt and one report. */
    private void deleteChecked(List<Object> keys) {
        // The prompt is formatted with the number of ticked ids.
        if (!DuoUi.confirm(this, java.text.MessageFormat.format(
                DuoUi.t("ui.sel.ask"), keys.size()))) return;
        int done = 0;
        List<String> failed = new ArrayList<>();
        for (Object key : keys) {
            Supplier s = find((String) key);
            // Ids missing from the cache are skipped and counted neither as done nor as failed.
            if (s == null) continue;
            try {
                // Suppliers with debt or products are hidden rather than deleted.
                if (s.debt > 0 || s.products > 0)
                    DuoDb.write(app, DuoDb.sql("UPDATE suppliers SET VISIBLE = 0 WHERE ID = ?", s.id));
                else
                    DuoDb.write(app, DuoDb.sql("DELETE FROM suppliers WHERE ID = ?", s.id));
                // done counts both hidden and deleted suppliers.
                done++;
            } catch (SQLException e) { failed.add(s.name + ": " + e.getMessage()); }
        }
        // Ticks are cleared before reload rebuilds the rows.
        table.checkNone();
        reload();
        DuoUi.deleted(this, done, failed);
    }

    private void delete(Supplier s) {
        if (!DuoUi.confirm(this, java.text.MessageFormat.format(
                DuoUi.t("ui.suppliers.deleteask"), s.name))) return;
        try {
            // Same rule as the bulk path: hide when debt is above zero or products exist,
            // otherwise delete the row outright.
            if (s.debt > 0 || s.products > 0)
                DuoDb.write(app, DuoDb.sql("UPDATE suppliers SET VISIBLE = 0 WHERE ID = ?", s.id));
            else
                DuoDb.write(app, DuoDb.sql("DELETE FROM suppliers WHERE ID = ?", s.id));
        } catch (SQLException e) { DuoUi.error(this, e.getMessage()); }
        // Runs even after a failed write, so the table shows what the database holds.
        reload();
    }

    @Override public String getTitle() { return DuoUi.t("ui.suppliers.title"); }
    @Override public String getSubtitle() { return DuoUi.t("ui.suppliers.subtitle"); }
    @Override public JComponent[] getHeaderActions() {
        var add = DuoUi.primary(DuoUi.t("ui.suppliers.add"), "Plus");
        // The header button opens edit with null, which produces the empty "add" form.
        add.addActionListener(e -> edit(null));
        return new JComponent[]{add};
    }
    @Override public String[] getHelp() {
        return new String[]{DuoUi.t("ui.help.suppliers.1"), DuoUi.t("ui.help.suppliers.2")};
    }

    /**
     * Each activation re-reads suppliers, and deactivate always lets the user leave the page.
     */
    @Override public void activate() throws BasicException { reload(); }
    @Override public boolean deactivate() { return true; }
    @Override public JComponent getComponent() { return this; }
}
