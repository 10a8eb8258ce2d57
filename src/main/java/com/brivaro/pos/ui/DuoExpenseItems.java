package com.brivaro.pos.ui;

import com.brivaro.pos.forms.AppView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import lombok.extern.slf4j.Slf4j;

/**
 * Editable list of expense items - cash withdrawal reasons such as Ice and
 * paper goods. A cashout can be labelled with one item. The item can be renamed
 * or removed, so the text is not stored on the payment row; the link is, and
 * the report shows whatever the item is called today.
 *
 * <p>Items are rows in {@code duo_expense_item}, created on first use. Links
 * are one row per payment in {@code duo_expense_link}, keyed by the payment id,
 * so a payment holds at most one item.
 */
@Slf4j
final class DuoExpenseItems {

    /**
     * One expense item.
     */
    static final class Item {

        /**
         * The id keys links in duo_expense_link and the duplicate check; code and name are only
         * shown, so renaming never touches links.
         */
        final String id;
        final String code;
        final String name;

        /** Combo entry, labelled by the name alone. */
        private final boolean choice;

        Item(String id, String code, String name) {
            this(id, code, name, false);
        }

        private Item(String id, String code, String name, boolean choice) {
            this.id = id;
            // Null code and name become empty strings, so label(), toString() and the search in
            // the panel never meet null.
            this.code = code == null ? "" : code;
            this.name = name == null ? "" : name;
            this.choice = choice;
        }

        /**
         * An entry for picking a label. It has no code and is shown by its
         * name alone.
         */
        static Item named(String id, String text) {
            // The code is always empty for a choice entry; the text goes in name, so toString()
            // shows just that text.
            return new Item(id, "", text, true);
        }

        String label() {
            // Code "A1" with name "Ice" gives "A1 · Ice"; with no code the label is just "Ice".
            return code.isEmpty() ? name : code + " · " + name;
        }

        @Override
        public String toString() {
            // Swing combo boxes render entries through toString(), so choice entries show the name
            // and others the full label.
            return choice ? name : label();
        }
    }

    private DuoExpenseItems() {
    }

    /** Create the two tables on first use. */
    static void ensureTables(AppView app) {
        try {
            Connection c = DuoDb.connection(app);
            // Each CREATE runs in its own statement so that a failure on the first table does not
            // stop the second from being tried.
            for (String sql : new String[]{
                "CREATE TABLE duo_expense_item ("
                + "ID VARCHAR(100) NOT NULL, "
                + "CODE VARCHAR(40), "
                + "NAME VARCHAR(255) NOT NULL, "
                + "PRIMARY KEY (ID))",
                "CREATE TABLE duo_expense_link ("
                + "PAYMENT VARCHAR(100) NOT NULL, "
                + "ITEM VARCHAR(100) NOT NULL, "
                + "PRIMARY KEY (PAYMENT))"
            }) {
                // Any error here is taken to mean the table is already there, which is the normal
                // case after the first run.
                try (Statement st = c.createStatement()) {
                    st.executeUpdate(sql);
                } catch (SQLException already) {
                    // exists
                }
            }
        } catch (SQLException e) {
            // Reached only when no connection could be had; callers go on and their own queries
            // report the error.
            log.warn("Expense item tables not made: {}", e.getMessage());
        }
    }

    /** All items, by code then name. */
    static List<Item> all(AppView app) throws SQLException {
        // Tables are ensured before every read so a fresh database gives an empty list instead of
        // an error.
        ensureTables(app);
        List<Item> out = new ArrayList<>();
        for (Object[] r : DuoDb.rows(app, 0, "SELECT ID, CODE, NAME FROM duo_expense_item ORDER BY CODE, NAME")) {
            out.add(new Item(DuoDb.s(r[0]), DuoDb.s(r[1]), DuoDb.s(r[2])));
        }
        return out;
    }

    /** payment id -&gt; item id, for the whole table. */
    static Map<String, String> links(AppView app) throws SQLException {
        ensureTables(app);
        Map<String, String> out = new LinkedHashMap<>();
        for (Object[] r : DuoDb.rows(app, 0, "SELECT PAYMENT, ITEM FROM duo_expense_link")) {
            // PAYMENT is the primary key, so each payment id appears at most once here.
            out.put(DuoDb.s(r[0]), DuoDb.s(r[1]));
        }
        return out;
    }

    /** Statements that set the item for one payment. A null or empty item id clears it. */
    static List<DuoDb.Statement> link(String paymentId, String itemId) {
        List<DuoDb.Statement> st = new ArrayList<>();
        // Deleting first makes this a replace: the primary key on PAYMENT would reject a second
        // insert for the same payment.
        st.add(DuoDb.sql("DELETE FROM duo_expense_link WHERE PAYMENT = ?", paymentId));
        // A null or empty item id leaves only the delete, which clears the label. The statements
        // are returned, not run, so the caller decides when they are written.
        if (itemId != null && !itemId.isEmpty()) {
            st.add(DuoDb.sql("INSERT INTO duo_expense_link(PAYMENT, ITEM) VALUES (?, ?)", paymentId, itemId));
        }
        return st;
    }

    /** Add, rename and remove items. Stays open while the list changes. */
    static void manage(Component parent, AppView app) {
        ensureTables(app);

        JTextField code = new JTextField();
        code.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.expense.code"));
        code.setPreferredSize(new Dimension(110, 42));
        JTextField name = new JTextField();
        name.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.expense.name"));
        name.setPreferredSize(new Dimension(220, 42));
        JButton add = DuoUi.primary(DuoUi.t("ui.add"), null);

        JPanel inputs = new JPanel(new BorderLayout(8, 0));
        inputs.setOpaque(false);
        inputs.add(code, BorderLayout.WEST);
        inputs.add(name, BorderLayout.CENTER);
        JPanel top = new JPanel(new BorderLayout(10, 0));
        top.setOpaque(false);
        top.add(inputs, BorderLayout.CENTER);
        top.add(add, BorderLayout.EAST);

        JPanel list = new JPanel(new GridLayout(0, 1, 0, 6));
        list.setOpaque(false);
        JPanel listTop = new JPanel(new BorderLayout());
        listTop.setOpaque(false);
        listTop.add(list, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(listTop);
        scroll.setBorder(null);
        scroll.setPreferredSize(new Dimension(480, 260));
        scroll.getViewport().setBackground(Color.WHITE);

        JPanel body = new JPanel(new BorderLayout(0, 14));
        body.setOpaque(false);
        body.add(top, BorderLayout.NORTH);
        body.add(scroll, BorderLayout.CENTER);

        DuoUi.Dialog d = new DuoUi.Dialog(parent, DuoUi.t("ui.expense.title"), body, 580);

        // Held in an array so the row callbacks inside the lambda can call it again to rebuild the
        // list after an edit or delete.
        final Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            list.removeAll();
            try {
                // How many payments use each item, so removal can be blocked.
                Map<String, Integer> used = new LinkedHashMap<>();
                for (Object[] r : DuoDb.rows(app, 0,
                        "SELECT ITEM, COUNT(*) FROM duo_expense_link GROUP BY ITEM")) {
                    used.put(DuoDb.s(r[0]), (int) DuoDb.d(r[1]));
                }
                for (Item item : all(app)) {
                    // Items with no link count as 0 and can be removed.
                    int count = used.getOrDefault(item.id, 0);
                    list.add(DuoProductsPanel.listRow(item.code.isEmpty() ? item.name : item.code + "   " + item.name,
                            MessageFormat.format(DuoUi.t("ui.expense.entries"), count),
                            () -> {
                                if (edit(d, app, item)) {
                                    fill[0].run();
                                }
                            },
                            () -> {
                                // The count was taken when the list was built; every change
                                // rebuilds the list, so it stays current within this dialog.
                                if (count > 0) {
                                    // A cashout is pointing at it; deleting would orphan the link.
                                    DuoUi.error(d, DuoUi.t("ui.expense.inuse"));
                                    return;
                                }
                                if (!DuoUi.confirm(d, MessageFormat.format(DuoUi.t("ui.products.deleteask"), item.name))) {
                                    return;
                                }
                                try {
                                    // A failed delete is reported, and the list is still rebuilt
                                    // below.
                                    DuoDb.write(app, DuoDb.sql(
                                            "DELETE FROM duo_expense_item WHERE ID = ?", item.id));
                                } catch (SQLException ex) {
                                    DuoUi.error(d, ex.getMessage());
                                }
                                fill[0].run();
                            }));
                }
            } catch (SQLException ex) {
                DuoUi.error(d, ex.getMessage());
            }
            list.revalidate();
            list.repaint();
        };

        add.addActionListener(e -> {
            String c = code.getText().trim();
            String n = name.getText().trim();
            if (n.isEmpty()) {
                DuoUi.error(d, DuoUi.t("ui.expense.needname"));
                return;
            }
            try {
                // A new item has no row yet, so an empty id is passed as the one to exclude.
                if (taken(app, c, n, "")) {
                    DuoUi.error(d, DuoUi.t("ui.expense.duplicate"));
                    return;
                }
                DuoDb.write(app, DuoDb.sql(
                        "INSERT INTO duo_expense_item(ID, CODE, NAME) VALUES (?, ?, ?)",
                        DuoDb.newId(), c, n));
                // Fields are cleared and focus goes back to the code so the next item can be typed
                // straight away.
                code.setText("");
                name.setText("");
                code.requestFocusInWindow();
                fill[0].run();
            } catch (SQLException ex) {
                DuoUi.error(d, ex.getMessage());
            }
        });
        // Enter in the code field moves to the name; Enter in the name presses Add.
        code.addActionListener(e -> name.requestFocusInWindow());
        name.addActionListener(e -> add.doClick());

        // The list is filled before the dialog is shown.
        fill[0].run();
        d.open();
    }

    /**
     * Add or edit one item; {@code null} adds a new one. Returns true when
     * the item was saved.
     */
    static boolean edit(Component parent, AppView app, Item item) {
        ensureTables(app);
        boolean isNew = item == null;
        JTextField code = new JTextField(isNew ? "" : item.code);
        code.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.expense.codehint"));
        JTextField name = new JTextField(isNew ? "" : item.name);
        JPanel body = DuoUi.form(DuoUi.t("ui.expense.code"), code, DuoUi.t("ui.expense.name") + " *", name);

        DuoUi.Dialog d = new DuoUi.Dialog(parent,
                isNew ? DuoUi.t("ui.expense.add") : DuoUi.t("ui.expense.edit"), body, 440);
        d.addCancel(DuoUi.t("ui.cancel"));
        // Gives false on a missing name, a duplicate or a database error, and true only after the
        // write succeeds.
        d.addMain(isNew ? DuoUi.t("ui.add") : DuoUi.t("ui.save"), () -> {
            String c = code.getText().trim();
            String n = name.getText().trim();
            if (n.isEmpty()) {
                DuoUi.error(d, DuoUi.t("ui.expense.needname"));
                return false;
            }
            try {
                if (taken(app, c, n, isNew ? "" : item.id)) {
                    DuoUi.error(d, DuoUi.t("ui.expense.duplicate"));
                    return false;
                }
                DuoDb.write(app, isNew
                        ? DuoDb.sql("INSERT INTO duo_expense_item(ID, CODE, NAME) VALUES (?, ?, ?)",
                        DuoDb.newId(), c, n)
                        : DuoDb.sql("UPDATE duo_expense_item SET CODE = ?, NAME = ? WHERE ID = ?",
                                c, n, item.id));
                return true;
            } catch (SQLException ex) {
                DuoUi.error(d, ex.getMessage());
                return false;
            }
        });
        return d.open();
    }

    /** True if another item already has this name, or this non-empty code. */
    private static boolean taken(AppView app, String code, String name, String exceptId) throws SQLException {
        // Names must always be unique. Codes are compared only when non-empty, so many items may
        // have no code. With "A1 · Ice" stored, ("", "Ice") and ("A1", "Paper") are taken, but
        // ("", "Paper") is not.
        return DuoDb.number(app,
                "SELECT COUNT(*) FROM duo_expense_item WHERE ID <> ? AND (NAME = ? OR (CODE = ? AND CODE <> ''))",
                exceptId, name, code) > 0;
    }
}
