/*
 * Shows the rows of the locations table with a per-location product count, filters them in memory
 * as the search text changes, and adds, edits or deletes locations through dialogs. activate calls
 * reload, which fills the cached locations list, and showRows turns that list into table rows
 * keyed by location ID. Row actions pass that key back through find to reach the cached entry. A
 * successful save or delete calls reload again, so the table always comes from a fresh query.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;

import java.awt.BorderLayout;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lombok.extern.slf4j.Slf4j;

/**
 * The list of stock locations.
 */
@Slf4j
public class DuoLocationsPanel extends JPanel implements JPanelView, DuoPage {

    /**
     * Source of database access for every query here, and of the inventory location that delete
     * refuses to remove.
     */
    private final AppView app;

    private final JTextField search = DuoUi.search(DuoUi.t("ui.locations.search"));
    /**
     * The actions column carries two icons, and the handler in the constructor sends action index
     * 0 to edit and any other index to delete.
     */
    private final DuoUi.Table table = new DuoUi.Table(DuoUi.t("ui.locations.count"),
            "MapPin", DuoUi.t("ui.locations.none"),
            new DuoUi.Column(DuoUi.t("ui.name"), DuoUi.Kind.TEXT, 220, true),
            new DuoUi.Column(DuoUi.t("ui.address"), DuoUi.Kind.MUTED, 320, false),
            new DuoUi.Column(DuoUi.t("ui.locations.items"), DuoUi.Kind.NUMBER, 120, true),
            new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 100, false,
                    "SquarePen", "Trash2"));
    /**
     * Each entry holds the columns of the reload query: ID, NAME, ADDRESS and the count of
     * products with stockcurrent rows there (a product's variants count once).
     */
    private final List<Object[]> locations = new ArrayList<>();

    public DuoLocationsPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);
        // Typing only re-filters the cached list, with no database round trip.
        search.getDocument().addDocumentListener(DuoUi.onChange(this::showRows));

        JButton refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        refresh.addActionListener(e -> reload());

        table.setPageSize(50);
        table.onAction((key, action) -> {
            // The key is the ID string that showRows stored, so a row missing from the current
            // list yields null and the click is ignored.
            Object[] l = find((String) key);
            if (l == null) return;
            if (action == 0) edit(l); else delete(l);
        });

        add(DuoUi.page(DuoUi.stack(18,
                DuoUi.filterBar(search, DuoUi.pageSizes(50, table::setPageSize),
                        refresh),
                table)), BorderLayout.CENTER);
    }

    private void reload() {
        try {
            // Clearing first keeps the list free of stale duplicates. If the query throws, the
            // list is left empty.
            locations.clear();
            locations.addAll(DuoDb.rows(app, 0,
                    "SELECT l.ID, l.NAME, l.ADDRESS, "
                    + "(SELECT COUNT(DISTINCT s.PRODUCT) FROM stockcurrent s WHERE s.LOCATION = l.ID) "
                    + "FROM locations l ORDER BY l.NAME"));
            showRows();
        } catch (SQLException e) {
            log.warn("Locations not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
    }

    /**
     * Compares IDs as strings with a linear scan and returns null when no entry matches.
     */
    private Object[] find(String id) {
        for (Object[] l : locations) {
            if (DuoDb.s(l[0]).equals(id)) return l;
        }
        return null;
    }

    private void showRows() {
        // Lower-casing with Locale.ROOT keeps matching independent of the default locale. An empty
        // query keeps every row, and "ma" keeps a row named "Main Store".
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        List<Object[]> rows = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        for (Object[] l : locations) {
            String name = DuoDb.s(l[1]);
            String address = DuoDb.s(l[2]);
            if (!q.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(q) && !address.toLowerCase(Locale.ROOT).contains(q)) continue;
            // The address shows as "-" when blank, and the last cell stays empty for the actions
            // column. Each key is added in step with its row, so index i of keys names row i.
            rows.add(new Object[]{name, address.isEmpty() ? "-" : address, DuoDb.d(l[3]), ""});
            keys.add(DuoDb.s(l[0]));
        }
        table.setRows(rows, keys);
    }

    private void edit(Object[] l) {
        // A null entry means a new location; the header's add button calls edit(null).
        boolean isNew = l == null;
        JTextField name = new JTextField(isNew ? "" : DuoDb.s(l[1]));
        JTextField address = new JTextField(isNew ? "" : DuoDb.s(l[2]));

        JPanel body = DuoUi.form(
                DuoUi.t("ui.name") + " *", name,
                DuoUi.label(DuoUi.t("ui.address"), "MapPin"), address);
        DuoUi.Dialog d = new DuoUi.Dialog(this, isNew ? DuoUi.t("ui.locations.add") : DuoUi.t("ui.locations.edit"), body, 480);
        d.addCancel(DuoUi.t("ui.cancel"));
        // Returning false keeps the dialog open, which happens on a blank name or a failed write.
        // A blank address is stored as NULL rather than as an empty string.
        d.addMain(isNew ? DuoUi.t("ui.locations.add") : DuoUi.t("ui.save"), () -> {
            String n = name.getText().trim();
            if (n.isEmpty()) { DuoUi.error(d, DuoUi.t("ui.customers.required")); return false; }
            String a = address.getText().trim().isEmpty() ? null : address.getText().trim();
            try {
                if (isNew) {
                    DuoDb.write(app, DuoDb.sql("INSERT INTO locations(ID, NAME, ADDRESS) VALUES (?, ?, ?)",
                            DuoDb.newId(), n, a));
                } else {
                    DuoDb.write(app, DuoDb.sql("UPDATE locations SET NAME = ?, ADDRESS = ? WHERE ID = ?",
                            n, a, DuoDb.s(l[0])));
                }
            } catch (SQLException e) { DuoUi.error(d, e.getMessage()); return false; }
            return true;
        });
        // The list is re-read only when open() returns true.
        if (d.open()) reload();
    }

    private void delete(Object[] l) {
        String id = DuoDb.s(l[0]);
        try {
            // A location stays in use if it holds stock, has any stockdiary history, or is the
            // app's inventory location. Checking the cached count first lets a location with, say,
            // 3 products skip the diary query.
            if (DuoDb.d(l[3]) > 0
                    || DuoDb.number(app, "SELECT COUNT(*) FROM stockdiary WHERE LOCATION = ?", id) > 0
                    || id.equals(app.getInventoryLocation())) {
                DuoUi.error(this, DuoUi.t("ui.locations.inuse")); return;
            }
        } catch (SQLException e) { DuoUi.error(this, e.getMessage()); return; }
        if (!DuoUi.confirm(this, MessageFormat.format(DuoUi.t("ui.set.deleteask"), DuoDb.s(l[1])))) return;
        try {
            DuoDb.write(app, DuoDb.sql("DELETE FROM locations WHERE ID = ?", id));
        } catch (SQLException e) { DuoUi.error(this, e.getMessage()); }
        // Runs even after a failed delete, so the table reflects what the database actually holds.
        reload();
    }

    @Override public String getTitle() { return DuoUi.t("ui.locations.title"); }
    @Override public String getSubtitle() { return DuoUi.t("ui.locations.subtitle"); }

    @Override public javax.swing.JComponent[] getHeaderActions() {
        // A new button is built on each call, and each one opens the add dialog.
        JButton add = DuoUi.primary(DuoUi.t("ui.locations.add"), "Plus");
        add.addActionListener(e -> edit(null));
        return new javax.swing.JComponent[]{DuoTablesPanel.backToSettings(app), add};
    }

    @Override public String[] getHelp() {
        return new String[]{DuoUi.t("ui.help.locations.1"), DuoUi.t("ui.help.locations.2")};
    }

    /**
     * Every activation re-reads the locations, picking up changes made elsewhere.
     */
    @Override public void activate() throws BasicException { reload(); }
    @Override public boolean deactivate() { return true; }
    @Override public javax.swing.JComponent getComponent() { return this; }
}
