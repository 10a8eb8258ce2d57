/*
 * Builds Swing settings panels that list rows from database queries and let the user add, edit and
 * delete users, roles, floors, tax categories, customer tax categories and tax rates. EditList is
 * the shared widget: every reload asks its Source for Items, builds one bordered row per Item, and
 * passes the clicked Item to the edit or delete callback, with null to edit meaning "add". Each
 * static factory pairs a query-backed Source with dialogs or checks that write through DuoDb, and
 * each successful write ends in reload so the rows match the database again. A factory keeps its
 * list in a one-element array because the callbacks given to the constructor must reach the list
 * being built; they only read it later, on user action. Deletes first count references and then
 * refuse, hide the row instead, or delete dependent rows first.
 */
package com.brivaro.pos.ui;

import com.formdev.flatlaf.ui.FlatLineBorder;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.util.Hashcypher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * Small add/edit/delete lists for Settings: users, roles, floors, tax
 * categories and tax rates.
 */
@Slf4j
final class DuoSettingsLists {

    /**
     * Role id of a super user; isSuper, the users query filter, the visibility-switch rule,
     * ensureSubSuper and the last-super guard in deleteUser all compare against it.
     */
    private static final String SUPER = "0";
    /**
     * SQL sort key for roles: '0' sorts first, then '3', '1', '2', then any other id. Callers swap
     * the word ROLE for a column, so replace("ROLE", "p.ROLE") yields "CASE p.ROLE WHEN '0' THEN 0
     * ...".
     */
    private static final String ROLE_ORDER =
            "CASE ROLE WHEN '0' THEN 0 WHEN '3' THEN 1 WHEN '1' THEN 2 WHEN '2' THEN 3 ELSE 4 END";

    /**
     * Holds only static factories and helpers, so no instances are made.
     */
    private DuoSettingsLists() {
    }

    /**
     * One list row. id is the database key used by the edit, delete and reorder callbacks. title
     * is the bold first line and detail the second. hidden greys the title and adds a hidden
     * marker to the detail.
     */
    static final class Item {

        final String id;
        final String title;
        final String detail;
        final boolean hidden;
        /**
         * When non-null, the row gets a visibility switch and this receives the new on/off state.
         * It must be set inside Source.load, because rows read it only while they are being built.
         */
        Consumer<Boolean> shown;

        Item(String id, String title, String detail, boolean hidden) {
            this.id = id;
            this.title = title;
            this.detail = detail;
            this.hidden = hidden;
        }
    }

    /**
     * Called on every EditList.reload. A thrown SQLException replaces the rows with its message.
     */
    interface Source {
        List<Item> load() throws SQLException;
    }

    /**
     * A headed panel with an add button and a vertical stack of rows. The open button and drag
     * reordering are switched on after construction through opens and reorders.
     */
    static final class EditList extends JPanel {

        private final Source source;
        private final Consumer<Item> edit;
        private final Consumer<Item> delete;
        /**
         * Holds one component per Item in load order, followed by a "none" label when the list is
         * empty, or holds only an error label.
         */
        private final JPanel rows = new JPanel(new java.awt.GridLayout(0, 1, 0, 8));
        /**
         * open and openText are set together by opens. While open is null, no row gets an open
         * button.
         */
        private Consumer<Item> open;
        private String openText;
        /**
         * Receives the full id list in its new order after a drag. While null, rows have no grip
         * and no drag listeners.
         */
        private java.util.function.Consumer<List<String>> reorder;
        /**
         * Kept in the same order as the row components in rows, so an index taken from the
         * component order picks the matching Item during a drag.
         */
        private final List<Item> shownItems = new ArrayList<>();
        /**
         * dragFrom and dragTo are component indexes in rows. A value of -1 means no drag is in
         * progress, and mark then draws no target.
         */
        private int dragFrom = -1;
        private int dragTo = -1;

        /**
         * Runs reload as its last step, so the Source is called during construction. A Source may
         * touch the list holder only inside callbacks that run later.
         */
        EditList(String heading, String icon, String addText,
                Source source, Consumer<Item> edit, Consumer<Item> delete) {
            super(new BorderLayout(0, 10));
            this.source = source;
            this.edit = edit;
            this.delete = delete;
            setOpaque(false);

            JLabel title = new JLabel(heading,
                    DuoIcons.get(icon, 16, DuoTheme.PRIMARY), SwingConstants.LEFT);
            title.setIconTextGap(8);
            title.setFont(DuoTheme.font(Font.BOLD, 14.5f));
            title.setForeground(DuoTheme.TEXT);
            JButton add = DuoUi.secondary(addText, "Plus");
            // Null tells the edit callback to open its "add" form.
            add.addActionListener(e -> edit.accept(null));

            JPanel head = new JPanel(new BorderLayout());
            head.setOpaque(false);
            head.add(title, BorderLayout.WEST);
            head.add(add, BorderLayout.EAST);
            rows.setOpaque(false);
            add(head, BorderLayout.NORTH);
            add(rows, BorderLayout.CENTER);
            reload();
        }

        /** Adds an "Open" button per row (floors open their tables). */
        EditList opens(String text, Consumer<Item> action) {
            this.openText = text;
            this.open = action;
            // Rows take open and openText when they are built, so this rebuild is what puts the
            // button on rows already shown. The method returns this so calls can be chained.
            reload();
            return this;
        }

        /** Shows a drag grip on each row; {@code action} receives the new id order. */
        EditList reorders(java.util.function.Consumer<List<String>> action) {
            this.reorder = action;
            // Rebuilds the rows so existing rows gain the grip and drag listeners.
            reload();
            return this;
        }

        void reload() {
            // rows and shownItems are cleared together so that row indexes keep matching Items.
            rows.removeAll();
            shownItems.clear();
            try {
                java.util.List<Item> items = source.load();
                shownItems.addAll(items);
                for (Item item : items) {
                    rows.add(row(item));
                }
                // The placeholder label is not added to shownItems, so mark and the drop bounds
                // check skip it.
                if (items.isEmpty()) {
                    JLabel none = new JLabel(DuoUi.t("ui.set.listnone"));
                    none.setForeground(DuoTheme.MUTED);
                    none.setFont(DuoTheme.font(Font.PLAIN, 13f));
                    rows.add(none);
                }
            } catch (SQLException e) {
                // Failures are logged and shown in place of rows; reload does not rethrow.
                log.warn("Settings list not loaded: {}", e.getMessage());
                rows.add(new JLabel(e.getMessage()));
            }
            // Components were swapped after layout, so the panel must lay out and paint again.
            revalidate();
            repaint();
        }

        /**
         * Row layout: texts in the centre, buttons on the right, and the grip on the left when
         * reorder is set. Every button callback is handed this row's Item.
         */
        private JComponent row(Item item) {
            JPanel row = new JPanel(new BorderLayout(12, 0));
            row.setOpaque(false);
            row.setBorder(new com.formdev.flatlaf.ui.FlatLineBorder(
                    new Insets(9, 16, 9, 10), new Color(0xE2E8F0), 1, 12));
            JLabel name = new JLabel(item.title);
            name.setFont(DuoTheme.font(Font.BOLD, 14f));
            // A hidden row keeps its text but shows it in the muted colour.
            name.setForeground(item.hidden ? DuoTheme.MUTED : DuoTheme.TEXT);
            JLabel detail = new JLabel(item.hidden
                    ? item.detail + "  ·  " + DuoUi.t("ui.set.hiddenrow") : item.detail);
            detail.setFont(DuoTheme.font(Font.PLAIN, 12f));
            detail.setForeground(DuoTheme.MUTED);
            // Uses one grid row when there is no second line, otherwise two. An empty detail with
            // hidden false gives 1. An empty detail with hidden true gives 2, with a detail of "
            // ·  " plus the hidden marker.
            JPanel texts = new JPanel(new GridLayout(
                    item.detail.isEmpty() && !item.hidden ? 1 : 2, 1, 0, 2));
            texts.setOpaque(false);
            texts.add(name);
            if (!item.detail.isEmpty() || item.hidden) {
                texts.add(detail);
            }
            JButton change = DuoUi.iconButton("SquarePen", DuoUi.t("ui.edit"));
            change.addActionListener(e -> edit.accept(item));
            JButton remove = DuoUi.iconButton("Trash2", DuoUi.t("ui.delete"));
            remove.addActionListener(e -> delete.accept(item));
            JPanel buttons = new JPanel();
            buttons.setLayout(new javax.swing.BoxLayout(buttons, javax.swing.BoxLayout.X_AXIS));
            buttons.setOpaque(false);
            // Added only after opens has been called, before this row was built.
            if (open != null) {
                JButton opener = DuoUi.secondary(openText, "ChevronRight");
                opener.addActionListener(e -> open.accept(item));
                buttons.add(opener);
                buttons.add(javax.swing.Box.createHorizontalStrut(6));
            }
            if (item.shown != null) {
                // The switch starts on for visible rows. Each change passes the switch's new state
                // to item.shown.
                DuoUi.Switch show = new DuoUi.Switch(!item.hidden);
                show.setToolTipText(DuoUi.t("ui.set.visiblef12"));
                show.onChange(() -> item.shown.accept(show.isOn()));
                JLabel showText = new JLabel(DuoUi.t("ui.set.visiblef12"));
                showText.setFont(DuoTheme.font(Font.PLAIN, 12f));
                showText.setForeground(DuoTheme.MUTED);
                showText.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                // Clicking the label toggles the switch. The contains check means a press dragged
                // off the label before release does nothing.
                showText.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseReleased(MouseEvent e) {
                        if (showText.contains(e.getPoint())) {
                            show.toggle();
                        }
                    }
                });
                buttons.add(showText);
                buttons.add(show);
                buttons.add(javax.swing.Box.createHorizontalStrut(6));
            }
            buttons.add(change);
            buttons.add(javax.swing.Box.createHorizontalStrut(6));
            buttons.add(remove);
            // Keeps the buttons vertically centred in the row.
            JPanel right = new JPanel(new java.awt.GridBagLayout());
            right.setOpaque(false);
            right.add(buttons);
            row.add(texts, BorderLayout.CENTER);
            row.add(right, BorderLayout.EAST);
            // Drag reordering: press records the start row, drag moves the highlight to the row
            // under the pointer, and release hands the new order to reorder.
            if (reorder != null) {
                JLabel grip = new JLabel(DuoIcons.get("ChevronsUpDown", 18, DuoTheme.MUTED));
                grip.setToolTipText(DuoUi.t("ui.set.dragfloor"));
                grip.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                row.add(grip, BorderLayout.WEST);
                MouseAdapter drag = new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        // The component order in rows is the order rows were added, which is also
                        // the order of shownItems.
                        dragFrom = rows.getComponentZOrder(row);
                        dragTo = dragFrom;
                    }
                    @Override
                    public void mouseDragged(MouseEvent e) {
                        // Ignores drags with no recorded press, such as after a release has
                        // already reset the state.
                        if (dragFrom < 0) return;
                        // The listeners sit on several child components, so the point is converted
                        // into rows' coordinates before matching it to a row.
                        java.awt.Point p = SwingUtilities.convertPoint(
                                e.getComponent(), e.getPoint(), rows);
                        int to = indexAt(p.y);
                        // Keep the move cursor for the whole drag.
                        rows.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                        // The borders are repainted only when the target row changes, not on every
                        // motion event.
                        if (to != dragTo) {
                            dragTo = to;
                            mark();
                        }
                    }
                    @Override
                    public void mouseReleased(MouseEvent e) {
                        // The indexes are copied and then reset before mark runs, so mark clears
                        // the highlight. The copies decide whether a move happened.
                        int from = dragFrom;
                        int to = dragTo;
                        dragFrom = -1;
                        dragTo = -1;
                        rows.setCursor(Cursor.getDefaultCursor());
                        mark();
                        // Nothing happens when the drop lands on the start row or when an index
                        // falls outside the Items, for example on a trailing label.
                        if (from >= 0 && to >= 0 && from != to
                                && from < shownItems.size() && to < shownItems.size()) {
                            // Ids are collected in the current display order, then
                            // DuoFloorOrder.moved produces the list handed to reorder.
                            List<String> ids = new ArrayList<>();
                            for (Item i : shownItems) {
                                ids.add(i.id);
                            }
                            reorder.accept(DuoFloorOrder.moved(ids, from, to));
                            // Rebuilds from the Source so the rows come back in whatever order it
                            // now returns.
                            reload();
                        }
                    }
                };
                // Swing delivers mouse events to the deepest child that has listeners, so the grip
                // and text labels need the same listener as the row. The buttons are left out, so
                // pressing them starts no drag.
                for (JComponent c : new JComponent[]{row, grip, name, detail, texts}) {
                    c.addMouseListener(drag);
                    c.addMouseMotionListener(drag);
                }
            }
            return row;
        }

        /**
         * Returns the first component whose bottom edge lies below y. With rows at 0–50 and
         * 58–108, y=55 gives 1, so a gap belongs to the row after it. A y past every row gives the
         * last index, and an empty panel gives 0.
         */
        private int indexAt(int y) {
            int n = rows.getComponentCount();
            for (int i = 0; i < n; i++) {
                java.awt.Rectangle b = rows.getComponent(i).getBounds();
                if (y < b.y + b.height) {
                    return i;
                }
            }
            return Math.max(0, n - 1);
        }

        // Highlights the drop target row; components past the items are skipped.
        private void mark() {
            for (int i = 0; i < rows.getComponentCount(); i++) {
                java.awt.Component c = rows.getComponent(i);
                if (!(c instanceof JComponent) || i >= shownItems.size()) {
                    continue;
                }
                // Only a drop target other than the start row is drawn, with a thicker border in
                // the primary colour. Every other Item row goes back to the plain border.
                boolean target = dragFrom >= 0 && i == dragTo && dragTo != dragFrom;
                ((JComponent) c).setBorder(new com.formdev.flatlaf.ui.FlatLineBorder(
                        new Insets(9, 16, 9, 10),
                        target ? DuoTheme.PRIMARY : new Color(0xE2E8F0),
                        target ? 2 : 1, 12));
            }
            rows.repaint();
        }
    }

    /**
     * Combo box entry. toString supplies the text the combo shows, and a null id marks the "none"
     * entry.
     */
    private static final class Choice {

        final String id;
        final String name;

        Choice(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Lets run accept lambdas that throw SQLException.
     */
    private interface SqlAction {
        void run() throws SQLException;
    }

    /**
     * Builds a combo of (id, name) rows, with an optional "none" entry first. The entry whose id
     * equals selected is chosen. When none match, the combo keeps its first entry, because the
     * first item added becomes the selection. So selected "" with no none text preselects the
     * first row.
     */
    private static JComboBox<Choice> choices(AppView app, String sql, String noneText,
            String selected) throws SQLException {
        JComboBox<Choice> box = new JComboBox<>();
        if (noneText != null) {
            box.addItem(new Choice(null, noneText));
        }
        for (Object[] r : DuoDb.rows(app, 0, sql)) {
            Choice c = new Choice(DuoDb.s(r[0]), DuoDb.s(r[1]));
            box.addItem(c);
            if (c.id.equals(selected)) {
                box.setSelectedItem(c);
            }
        }
        return box;
    }

    /**
     * Returns null for the "none" entry or an empty combo, so callers can store SQL NULL.
     */
    private static String chosen(JComboBox<Choice> box) {
        Choice c = (Choice) box.getSelectedItem();
        return c == null ? null : c.id;
    }

    /**
     * Expects a query that returns one number, such as a COUNT, and narrows it to int.
     */
    private static int count(AppView app, String sql, Object... params) throws SQLException {
        return (int) DuoDb.number(app, sql, params);
    }

    /**
     * Runs a write, shows any SQLException on owner, then reloads in either case so the list shows
     * what the database actually holds.
     */
    private static void run(Component owner, EditList list, SqlAction action) {
        try {
            action.run();
        } catch (SQLException e) {
            DuoUi.error(owner, e.getMessage());
        }
        list.reload();
    }

    /**
     * Returns the trimmed name, or shows the required-field error on the dialog and returns null.
     * Callers then return false from their save action.
     */
    private static String nameOf(JTextField name, DuoUi.Dialog d) {
        String n = name.getText().trim();
        if (n.isEmpty()) {
            DuoUi.error(d, DuoUi.t("ui.customers.required"));
            return null;
        }
        return n;
    }

    // ---- users -----------------------------------------------------------

    static EditList users(AppView app) {
        // The Source below also runs before list[0] is assigned, but it only reads list[0] inside
        // the switch callback, which runs on a later click.
        final EditList[] list = new EditList[1];
        // Only a super user sees and manages super-user accounts.
        boolean superViewer = isSuper(app);
        // superViewer is read once here. Later reloads of this list keep the same filter and still
        // call ensureSubSuper.
        list[0] = new EditList(DuoUi.t("ui.set.users"), "Users", DuoUi.t("ui.set.adduser"),
                () -> {
                    // Runs on every load for a super user. The flag inside ensureSubSuper makes it
                    // act only once per database.
                    if (superViewer) {
                        ensureSubSuper(app);
                    }
                    List<Item> out = new ArrayList<>();
                    // The first super user (ID '0') is never marked hidden.
                    for (Object[] r : DuoDb.rows(app, 0,
                            "SELECT p.ID, p.NAME, r.NAME, p.VISIBLE, p.APPPASSWORD, p.ROLE"
                            + " FROM people p LEFT JOIN roles r ON r.ID = p.ROLE"
                            + (superViewer ? "" : " WHERE p.ROLE <> '0'")
                            + " ORDER BY " + ROLE_ORDER.replace("ROLE", "p.ROLE")
                            + ", CASE WHEN p.ID = '0' THEN 0 ELSE 1 END, p.NAME")) {
                        // The role name from the join, plus a no-password marker when APPPASSWORD
                        // is empty.
                        String detail = DuoDb.s(r[2])
                                + (DuoDb.s(r[4]).isEmpty() ? "  ·  " + DuoUi.t("ui.set.nopassword") : "");
                        // The row with id '0' and role '0' is the one account never shown as
                        // hidden.
                        boolean firstSuper = SUPER.equals(DuoDb.s(r[5]))
                                && SUPER.equals(DuoDb.s(r[0]));
                        // A row is hidden when VISIBLE is 0, except for the first super user. So
                        // id '0' with role '0' and VISIBLE 0 still shows as visible.
                        Item item = new Item(DuoDb.s(r[0]), DuoDb.s(r[1]), detail,
                                DuoDb.d(r[3]) == 0 && !firstSuper);
                        // Super users other than the first one and the signed-in
                        // user get a visibility switch.
                        if (SUPER.equals(DuoDb.s(r[5]))
                                && !SUPER.equals(item.id)
                                && !item.id.equals(app.getAppUserView().getUser().getId())) {
                            // Stores the switch state as 1 or 0 in VISIBLE. run then reloads,
                            // which redraws the row with its new hidden state.
                            item.shown = on -> run(list[0], list[0], () -> DuoDb.write(app,
                                    DuoDb.sql("UPDATE people SET VISIBLE = ? WHERE ID = ?",
                                            on ? 1 : 0, item.id)));
                        }
                        out.add(item);
                    }
                    return out;
                },
                item -> editUser(app, list[0], item),
                item -> deleteUser(app, list[0], item));
        return list[0];
    }

    /**
     * A null item opens an empty form. Otherwise the form is filled from the person's row, and
     * save runs INSERT or UPDATE.
     */
    private static void editUser(AppView app, EditList list, Item item) {
        boolean isNew = item == null;
        try {
            Object[] row = isNew ? null : DuoDb.rows(app, 1,
                    "SELECT NAME, ROLE, CARD, VISIBLE FROM people WHERE ID = ?", item.id).get(0);
            JTextField name = new JTextField(isNew ? "" : DuoDb.s(row[0]));
            // A non-super user cannot pick role '0'. A new user starts on role "2", and an
            // existing one on their stored role.
            JComboBox<Choice> role = choices(app,
                    "SELECT ID, NAME FROM roles" + (isSuper(app) ? "" : " WHERE ID <> '0'")
                    + " ORDER BY NAME", null, isNew ? "2" : DuoDb.s(row[1]));
            JPasswordField password = new JPasswordField();
            // The placeholder tells the user whether an empty field means "no password" for a new
            // user or "keep current" for an existing one.
            password.putClientProperty("JTextField.placeholderText",
                    isNew ? DuoUi.t("ui.set.passwordnew") : DuoUi.t("ui.set.passwordkeep"));
            JTextField card = new JTextField(isNew ? "" : DuoDb.s(row[2]));
            DuoUi.ToggleTile visible = new DuoUi.ToggleTile(DuoUi.t("ui.set.visibleuser"),
                    DuoUi.t("ui.set.visibleuserhelp"), isNew || DuoDb.d(row[3]) != 0);
            JPanel body = DuoUi.form(DuoUi.t("ui.name") + " *", name,
                    DuoUi.label(DuoUi.t("ui.set.role"), "ShieldCheck"), role,
                    DuoUi.label(DuoUi.t("ui.set.password"), "Lock"), password,
                    DuoUi.label(DuoUi.t("ui.set.card"), "CreditCard"), card,
                    null, gap(visible));
            DuoUi.Dialog d = new DuoUi.Dialog(list,
                    isNew ? DuoUi.t("ui.set.adduser") : DuoUi.t("ui.set.edituser"), body, 480);
            d.addCancel(DuoUi.t("ui.cancel"));
            d.addMain(DuoUi.t("ui.save"), () -> {
                String n = nameOf(name, d);
                if (n == null) {
                    return false;
                }
                // An empty field keeps the existing password.
                String pw = new String(password.getPassword());
                String hash = pw.isEmpty() ? null : Hashcypher.hashString(pw);
                // A blank card is stored as NULL rather than an empty string.
                String c = card.getText().trim().isEmpty() ? null : card.getText().trim();
                try {
                    if (isNew) {
                        // The new person's id comes from DuoDb.newId. hash is NULL when no
                        // password was typed.
                        DuoDb.write(app, DuoDb.sql("INSERT INTO people(ID, NAME, APPPASSWORD, CARD,"
                                        + " ROLE, VISIBLE) VALUES (?, ?, ?, ?, ?, ?)",
                                DuoDb.newId(), n, hash, c, chosen(role),
                                visible.toggle.isOn() ? 1 : 0));
                    } else {
                        // The password is changed only when a new one was typed. Otherwise null is
                        // passed in place of the second statement, and the first statement never
                        // touches APPPASSWORD.
                        DuoDb.write(app, DuoDb.sql("UPDATE people SET NAME = ?, CARD = ?,"
                                        + " ROLE = ?, VISIBLE = ? WHERE ID = ?", n, c, chosen(role),
                                visible.toggle.isOn() ? 1 : 0, item.id),
                                hash == null ? null : DuoDb.sql(
                                        "UPDATE people SET APPPASSWORD = ? WHERE ID = ?",
                                        hash, item.id));
                    }
                    return true;
                } catch (SQLException e) {
                    DuoUi.error(d, e.getMessage());
                    return false;
                }
            });
            // Reloads only when open reports that the save action succeeded.
            if (d.open()) {
                list.reload();
            }
        } catch (SQLException e) {
            DuoUi.error(list, e.getMessage());
        }
    }

    private static void deleteUser(AppView app, EditList list, Item item) {
        // Never the signed-in account, never the last super-user account.
        if (item.id.equals(app.getAppUserView().getUser().getId())) {
            DuoUi.error(list, DuoUi.t("ui.set.deleteself"));
            return;
        }
        try {
            // Refuses only when no other super user exists and this account is one. With a single
            // super user X, deleting X gives counts 0 and 1 and is refused. Deleting anyone else
            // gives 0 for the second count and goes ahead.
            if (count(app, "SELECT COUNT(*) FROM people WHERE ROLE = '0' AND ID <> ?", item.id) == 0
                    && count(app, "SELECT COUNT(*) FROM people WHERE ROLE = '0' AND ID = ?",
                    item.id) > 0) {
                DuoUi.error(list, DuoUi.t("ui.set.lastsuper"));
                return;
            }
        } catch (SQLException e) {
            DuoUi.error(list, e.getMessage());
            return;
        }
        if (!DuoUi.confirm(list, MessageFormat.format(DuoUi.t("ui.set.deleteask"), item.title))) {
            return;
        }
        run(list, list, () -> {
            // Users with sales history are hidden instead of deleted.
            if (count(app, "SELECT COUNT(*) FROM receipts WHERE PERSON = ?", item.id)
                    + count(app, "SELECT COUNT(*) FROM tickets WHERE PERSON = ?", item.id) > 0) {
                DuoDb.write(app, DuoDb.sql("UPDATE people SET VISIBLE = 0 WHERE ID = ?", item.id));
            } else {
                DuoDb.write(app, DuoDb.sql("DELETE FROM people WHERE ID = ?", item.id));
            }
        });
    }

    /** True when the POS session is a super user. */
    private static boolean isSuper(AppView app) {
        return SUPER.equals(app.getAppUserView().getUser().getRole());
    }

    /**
     * Once per database, adds a hidden second super-user account when fewer
     * than two exist.
     */
    private static void ensureSubSuper(AppView app) throws SQLException {
        // The flag records that the check already ran.
        if (DuoSettings.flag(app, "people.subsuper", false)) {
            return;
        }
        if (count(app, "SELECT COUNT(*) FROM people WHERE ROLE = '0'") < 2) {
            DuoDb.write(app, DuoDb.sql("INSERT INTO people(ID, NAME, ROLE, VISIBLE) VALUES (?, ?, ?, 0)",
                    DuoDb.newId(), DuoUi.t("ui.set.subsuper"), SUPER));
        }
        // Saved even when nothing was inserted, so the count is never checked again.
        DuoSettings.save(app, java.util.Map.of("people.subsuper", "true"));
    }

    // ---- roles -----------------------------------------------------------

    static EditList roles(AppView app) {
        final EditList[] list = new EditList[1];
        list[0] = new EditList(DuoUi.t("ui.set.roles"), "ShieldCheck", DuoUi.t("ui.set.addrole"),
                () -> {
                    java.util.List<Item> out = new ArrayList<>();
                    // Each role comes with the number of people assigned to it. A non-super user
                    // does not see role '0'.
                    for (Object[] r : DuoDb.rows(app, 0,
                            "SELECT r.ID, r.NAME, (SELECT COUNT(*) FROM people p WHERE p.ROLE = r.ID)"
                            + " FROM roles r" + (isSuper(app) ? "" : " WHERE r.ID <> '0'")
                            + " ORDER BY " + ROLE_ORDER.replace("ROLE", "r.ID")
                            + ", r.NAME")) {
                        // Role rows have no shown callback, so they get no visibility switch.
                        out.add(new Item(DuoDb.s(r[0]), DuoDb.s(r[1]),
                                MessageFormat.format(DuoUi.t("ui.set.rolepeople"),
                                        (int) DuoDb.d(r[2])), false));
                    }
                    return out;
                },
                item -> editRole(app, list[0], item),
                item -> deleteRole(app, list[0], item));
        return list[0];
    }

    /**
     * Editing changes only the name. Adding can copy PERMISSIONS from the role picked in copy, or
     * leave them unset.
     */
    private static void editRole(AppView app, EditList list, Item item) {
        boolean isNew = item == null;
        try {
            JTextField name = new JTextField(isNew ? "" : item.title);
            // A new role can start from an existing role's permissions.
            JComboBox<Choice> copy = choices(app,
                    "SELECT ID, NAME FROM roles" + (isSuper(app) ? "" : " WHERE ID <> '0'")
                    + " ORDER BY NAME",
                    DuoUi.t("ui.set.rolenone"), "2");
            // The edit dialog shows the same help note as the add dialog.
            JPanel body = isNew ? DuoUi.form(DuoUi.t("ui.name") + " *", name,
                    DuoUi.label(DuoUi.t("ui.set.rolecopy"), "Copy"), copy,
                    null, gap(note(DuoUi.t("ui.set.rolehelp"))))
                    : DuoUi.form(DuoUi.t("ui.name") + " *", name,
                    null, gap(note(DuoUi.t("ui.set.rolehelp"))));
            DuoUi.Dialog d = new DuoUi.Dialog(list,
                    isNew ? DuoUi.t("ui.set.addrole") : DuoUi.t("ui.set.editrole"), body, 480);
            d.addCancel(DuoUi.t("ui.cancel"));
            d.addMain(DuoUi.t("ui.save"), () -> {
                String n = nameOf(name, d);
                if (n == null) {
                    return false;
                }
                try {
                    // Order of branches: rename an existing role, insert a bare new role when
                    // "none" is chosen, or insert one whose PERMISSIONS come from the chosen
                    // role's row.
                    if (!isNew) {
                        DuoDb.write(app, DuoDb.sql("UPDATE roles SET NAME = ? WHERE ID = ?",
                                n, item.id));
                    } else if (chosen(copy) == null) {
                        DuoDb.write(app, DuoDb.sql("INSERT INTO roles(ID, NAME) VALUES (?, ?)",
                                DuoDb.newId(), n));
                    } else {
                        DuoDb.write(app, DuoDb.sql("INSERT INTO roles(ID, NAME, PERMISSIONS)"
                                        + " SELECT ?, ?, PERMISSIONS FROM roles WHERE ID = ?",
                                DuoDb.newId(), n, chosen(copy)));
                    }
                    return true;
                } catch (SQLException e) {
                    DuoUi.error(d, e.getMessage());
                    return false;
                }
            });
            if (d.open()) {
                list.reload();
            }
        } catch (SQLException e) {
            DuoUi.error(list, e.getMessage());
        }
    }

    private static void deleteRole(AppView app, EditList list, Item item) {
        try {
            // A role still assigned to any person cannot be deleted.
            if (count(app, "SELECT COUNT(*) FROM people WHERE ROLE = ?", item.id) > 0) {
                DuoUi.error(list, DuoUi.t("ui.set.roleinuse"));
                return;
            }
        } catch (SQLException e) {
            DuoUi.error(list, e.getMessage());
            return;
        }
        if (!DuoUi.confirm(list, MessageFormat.format(DuoUi.t("ui.set.deleteask"), item.title))) {
            return;
        }
        run(list, list, () -> DuoDb.write(app, DuoDb.sql("DELETE FROM roles WHERE ID = ?", item.id)));
    }

    // ---- floors ----------------------------------------------------------

    static EditList floors(AppView app) {
        final EditList[] list = new EditList[1];
        list[0] = new EditList(DuoUi.t("ui.set.floors"), "Layers", DuoUi.t("ui.set.addfloor"),
                () -> {
                    List<Item> out = new ArrayList<>();
                    // Each floor comes with its table count. The name order is then rearranged by
                    // DuoFloorOrder.sort, using the stored order from DuoFloorOrder.load with id
                    // and title as keys.
                    for (Object[] r : DuoDb.rows(app, 0,
                            "SELECT f.ID, f.NAME, (SELECT COUNT(*) FROM places p"
                            + " WHERE p.FLOOR = f.ID) FROM floors f ORDER BY f.NAME")) {
                        out.add(new Item(DuoDb.s(r[0]), DuoDb.s(r[1]),
                                MessageFormat.format(DuoUi.t("ui.set.floortables"),
                                        (int) DuoDb.d(r[2])), false));
                    }
                    DuoFloorOrder.sort(out, DuoFloorOrder.load(app),
                            i -> i.id, i -> i.title);
                    return out;
                },
                item -> editName(app, list[0], item, "floors",
                        DuoUi.t("ui.set.addfloor"), DuoUi.t("ui.set.editfloor")),
                item -> deleteFloor(app, list[0], item));
        // Opens the floor's tables through DuoTablesPanel.openFloor, using the row's id and title.
        list[0].opens(DuoUi.t("ui.set.open"),
                item -> DuoTablesPanel.openFloor(app, item.id, item.title));
        // Saves the dragged order. EditList reloads right after this callback, and a failed save
        // shows its error on the list.
        list[0].reorders(ids -> {
            try {
                DuoFloorOrder.save(app, ids);
            } catch (SQLException e) {
                DuoUi.error(list[0], e.getMessage());
            }
        });
        return list[0];
    }

    // Refuses a floor with occupied tables; otherwise deletes its tables and
    // then the floor itself.
    private static void deleteFloor(AppView app, EditList list, Item item) {
        int places;
        int busy;
        try {
            // places decides which confirmation is asked. busy counts tables whose TICKETID is
            // neither NULL nor empty.
            places = count(app, "SELECT COUNT(*) FROM places WHERE FLOOR = ?", item.id);
            busy = count(app, "SELECT COUNT(*) FROM places WHERE FLOOR = ?"
                    + " AND TICKETID IS NOT NULL AND TICKETID <> ''", item.id);
        } catch (SQLException e) {
            DuoUi.error(list, e.getMessage());
            return;
        }
        if (busy > 0) {
            DuoUi.error(list, MessageFormat.format(DuoUi.t("ui.set.floorbusy"), busy));
            return;
        }
        // A floor with tables asks with its title and table count. An empty floor uses the plain
        // delete question.
        String ask = places > 0
                ? MessageFormat.format(DuoUi.t("ui.set.floordeleteall"), item.title, places)
                : MessageFormat.format(DuoUi.t("ui.set.deleteask"), item.title);
        if (!DuoUi.confirm(list, ask)) {
            return;
        }
        run(list, list, () -> {
            // Place kind rows are keyed to the place and go with it.
            DuoPlaceKinds.ensureTable(app);
            // The order matters. duo_place_kind rows are found through places, so they must go
            // before the places, and the places before their floor.
            DuoDb.write(app,
                    DuoDb.sql("DELETE FROM duo_place_kind WHERE ID IN"
                            + " (SELECT ID FROM places WHERE FLOOR = ?)", item.id),
                    DuoDb.sql("DELETE FROM places WHERE FLOOR = ?", item.id),
                    DuoDb.sql("DELETE FROM floors WHERE ID = ?", item.id));
        });
    }

    // ---- generic name tables + tax rates ---------------------------------

    static EditList taxCategories(AppView app) {
        final EditList[] list = new EditList[1];
        list[0] = new EditList(DuoUi.t("ui.set.taxcats"), "Tag", DuoUi.t("ui.set.addtaxcat"),
                () -> {
                    List<Item> out = new ArrayList<>();
                    // Each category comes with the number of products that use it.
                    for (Object[] r : DuoDb.rows(app, 0,
                            "SELECT c.ID, c.NAME, (SELECT COUNT(*) FROM products p"
                            + " WHERE p.TAXCAT = c.ID) FROM taxcategories c ORDER BY c.NAME")) {
                        out.add(new Item(DuoDb.s(r[0]), DuoDb.s(r[1]),
                                MessageFormat.format(DuoUi.t("ui.set.taxcatproducts"),
                                        (int) DuoDb.d(r[2])), false));
                    }
                    return out;
                },
                item -> editName(app, list[0], item, "taxcategories",
                        DuoUi.t("ui.set.addtaxcat"), DuoUi.t("ui.set.edittaxcat")),
                item -> deleteIfUnused(app, list[0], item, "taxcategories",
                        DuoUi.t("ui.set.taxcatinuse"),
                        "SELECT (SELECT COUNT(*) FROM products WHERE TAXCAT = ?) + "
                        + "(SELECT COUNT(*) FROM taxes WHERE CATEGORY = ?) "
                        + "FROM taxcategories WHERE ID = ?"));
        return list[0];
    }

    static EditList taxCustCategories(AppView app) {
        final EditList[] list = new EditList[1];
        list[0] = new EditList(DuoUi.t("ui.set.taxcustcats"), "Users",
                DuoUi.t("ui.set.addtaxcustcat"),
                () -> {
                    // Once per database, an empty table is seeded with the
                    // names of the product tax categories.
                    if (!DuoSettings.flag(app, "tax.custseeded", false)) {
                        // Seeding runs only when the table is empty. One insert per product tax
                        // category name is written in a single write call, each with a new id.
                        if (count(app, "SELECT COUNT(*) FROM taxcustcategories") == 0) {
                            List<DuoDb.Statement> copies = new ArrayList<>();
                            for (Object[] r : DuoDb.rows(app, 0,
                                    "SELECT NAME FROM taxcategories ORDER BY NAME")) {
                                copies.add(DuoDb.sql("INSERT INTO taxcustcategories(ID, NAME)"
                                        + " VALUES (?, ?)", DuoDb.newId(), DuoDb.s(r[0])));
                            }
                            DuoDb.write(app, copies.toArray(new DuoDb.Statement[0]));
                        }
                        // Saved even when the table already had rows, so seeding is never tried
                        // again.
                        DuoSettings.save(app, java.util.Map.of("tax.custseeded", "true"));
                    }
                    List<Item> out = new ArrayList<>();
                    // Each customer tax category comes with the number of customers that use it.
                    for (Object[] r : DuoDb.rows(app, 0,
                            "SELECT c.ID, c.NAME, (SELECT COUNT(*) FROM customers p"
                            + " WHERE p.TAXCATEGORY = c.ID) FROM taxcustcategories c"
                            + " ORDER BY c.NAME")) {
                        out.add(new Item(DuoDb.s(r[0]), DuoDb.s(r[1]),
                                MessageFormat.format(DuoUi.t("ui.set.taxcustcatcustomers"),
                                        (int) DuoDb.d(r[2])), false));
                    }
                    return out;
                },
                item -> editName(app, list[0], item, "taxcustcategories",
                        DuoUi.t("ui.set.addtaxcustcat"), DuoUi.t("ui.set.edittaxcustcat")),
                item -> deleteIfUnused(app, list[0], item, "taxcustcategories",
                        DuoUi.t("ui.set.taxcatinuse"),
                        "SELECT (SELECT COUNT(*) FROM customers WHERE TAXCATEGORY = ?) + "
                        + "(SELECT COUNT(*) FROM taxes WHERE CUSTCATEGORY = ?) "
                        + "FROM taxcustcategories WHERE ID = ?"));
        return list[0];
    }

    /**
     * Name-only add/edit dialog. table goes straight into the SQL text, and the callers in this
     * class pass fixed table names.
     */
    private static void editName(AppView app, EditList list, Item item, String table,
            String addTitle, String editTitle) {
        boolean isNew = item == null;
        JTextField name = new JTextField(isNew ? "" : item.title);
        DuoUi.Dialog d = new DuoUi.Dialog(list, isNew ? addTitle : editTitle,
                DuoUi.form(DuoUi.t("ui.name") + " *", name), 440);
        d.addCancel(DuoUi.t("ui.cancel"));
        d.addMain(DuoUi.t("ui.save"), () -> {
            String n = nameOf(name, d);
            if (n == null) {
                return false;
            }
            try {
                if (isNew) {
                    // New rows get an id from DuoDb.newId. Only NAME is written.
                    DuoDb.write(app, DuoDb.sql("INSERT INTO " + table + "(ID, NAME) VALUES (?, ?)",
                            DuoDb.newId(), n));
                } else {
                    DuoDb.write(app, DuoDb.sql("UPDATE " + table + " SET NAME = ? WHERE ID = ?", n, item.id));
                }
                return true;
            } catch (SQLException e) {
                DuoUi.error(d, e.getMessage());
                return false;
            }
        });
        if (d.open()) {
            list.reload();
        }
    }

    private static void deleteIfUnused(AppView app, EditList list, Item item, String table,
            String inUse, String check) {
        try {
            // Counts the '?' marks in check and binds item.id to each one. A check with three
            // marks becomes [id, id, id].
            int marks = check.length() - check.replace("?", "").length();
            Object[] ids = new Object[marks];
            java.util.Arrays.fill(ids, item.id);
            // Any reference, that is a sum above 0, stops the delete with the given message.
            if (count(app, check, ids) > 0) {
                DuoUi.error(list, inUse);
                return;
            }
        } catch (SQLException e) {
            DuoUi.error(list, e.getMessage());
            return;
        }
        if (DuoUi.confirm(list, MessageFormat.format(DuoUi.t("ui.set.deleteask"), item.title))) {
            run(list, list, () -> DuoDb.write(app,
                    DuoDb.sql("DELETE FROM " + table + " WHERE ID = ?", item.id)));
        }
    }

    static EditList taxes(AppView app) {
        final EditList[] list = new EditList[1];
        list[0] = new EditList(DuoUi.t("ui.set.taxrates"), "Percent", DuoUi.t("ui.set.addtax"),
                () -> {
                    java.util.List<Item> out = new ArrayList<>();
                    for (Object[] r : DuoDb.rows(app, 0,
                            "SELECT t.ID, t.NAME, t.RATE, c.NAME, u.NAME FROM taxes t"
                            + " LEFT JOIN taxcategories c ON c.ID = t.CATEGORY"
                            + " LEFT JOIN taxcustcategories u ON u.ID = t.CUSTCATEGORY"
                            + " ORDER BY t.NAME")) {
                        // Detail line is the rate, the product category name, and the customer
                        // category name when there is one. RATE 0.21 with category "Food" reads
                        // "21%  ·  Food".
                        String detail = rate(DuoDb.d(r[2])) + "  ·  " + DuoDb.s(r[3])
                                + (DuoDb.s(r[4]).isEmpty() ? "" : "  ·  " + DuoDb.s(r[4]));
                        out.add(new Item(DuoDb.s(r[0]), DuoDb.s(r[1]), detail, false));
                    }
                    return out;
                },
                item -> editTax(app, list[0], item),
                // Rates used by tax lines or as a parent are not deleted.
                item -> deleteIfUnused(app, list[0], item, "taxes",
                        DuoUi.t("ui.set.taxinuse"),
                        "SELECT (SELECT COUNT(*) FROM taxlines WHERE TAXID = ?) + "
                        + "(SELECT COUNT(*) FROM taxes WHERE PARENTID = ?) FROM taxes WHERE ID = ?"));
        return list[0];
    }

    /**
     * Shows a stored fraction as a percent with up to three decimals. 0.075 gives "7.5%" and
     * 0.12345 gives "12.345%". The decimal separator follows the default locale.
     */
    private static String rate(double fraction) {
        java.text.DecimalFormat f = new java.text.DecimalFormat("0.###");
        return f.format(fraction * 100) + "%";
    }

    private static void editTax(AppView app, EditList list, Item item) {
        boolean isNew = item == null;
        try {
            Object[] row = isNew ? null : DuoDb.rows(app, 1,
                    "SELECT NAME, CATEGORY, CUSTCATEGORY, PARENTID, RATE, RATECASCADE, RATEORDER"
                    + " FROM taxes WHERE ID = ?", item.id).get(0);
            JTextField name = new JTextField(isNew ? "" : DuoDb.s(row[0]));
            // There is no "none" entry, so a new tax preselects the first category. An empty table
            // leaves the combo empty, which save rejects.
            JComboBox<Choice> category = choices(app,
                    "SELECT ID, NAME FROM taxcategories ORDER BY NAME", null,
                    isNew ? "" : DuoDb.s(row[1]));
            JComboBox<Choice> custCategory = choices(app,
                    "SELECT ID, NAME FROM taxcustcategories ORDER BY NAME",
                    DuoUi.t("ui.set.none"), isNew ? "" : DuoDb.s(row[2]));
            // An existing tax cannot be picked as its own parent. Quotes in its id are doubled for
            // the SQL literal.
            JComboBox<Choice> parent = choices(app, "SELECT ID, NAME FROM taxes" + (isNew ? ""
                            : " WHERE ID <> '" + item.id.replace("'", "''") + "'") + " ORDER BY NAME",
                    DuoUi.t("ui.set.none"), isNew ? "" : DuoDb.s(row[3]));
            // RATE is stored as a fraction and edited as a percent, so a stored 0.075 shows as
            // "7.5".
            JTextField percent = new JTextField(
                    isNew ? "" : new java.text.DecimalFormat("0.###").format(DuoDb.d(row[4]) * 100));
            percent.putClientProperty("JTextField.trailingComponent", new JLabel("%  "));
            // RATEORDER shows empty for a new tax or a NULL value, and save stores an empty field
            // as NULL.
            JTextField order = new JTextField(isNew || row[6] == null ? "" : String.valueOf((int) DuoDb.d(row[6])));
            // Cascade starts off for a new tax.
            DuoUi.ToggleTile cascade = new DuoUi.ToggleTile(DuoUi.t("ui.set.cascade"),
                    DuoUi.t("ui.set.cascadehelp"), !isNew && DuoDb.d(row[5]) != 0);

            JPanel body = DuoUi.form(DuoUi.t("ui.name") + " *", name, null,
                    gap(DuoUi.pair(DuoUi.form(DuoUi.label(DuoUi.t("ui.set.taxrate"), "Percent"), percent),
                            DuoUi.form(DuoUi.label(DuoUi.t("ui.set.taxorder"), "Hash"), order))),
                    DuoUi.label(DuoUi.t("ui.set.taxcat"), "Tag"), category,
                    DuoUi.label(DuoUi.t("ui.set.taxcustcat"), "Users"), custCategory,
                    DuoUi.label(DuoUi.t("ui.set.taxparent"), "Layers"), parent,
                    null, gap(cascade));
            DuoUi.Dialog d = new DuoUi.Dialog(list,
                    isNew ? DuoUi.t("ui.set.addtax") : DuoUi.t("ui.set.edittax"), body, 520);
            d.addCancel(DuoUi.t("ui.cancel"));
            d.addMain(DuoUi.t("ui.save"), () -> {
                String n = nameOf(name, d);
                if (n == null) {
                    return false;
                }
                double r;
                Integer o = null;
                try {
                    // Accepts a comma or a dot as separator. "7,5" becomes 7.5 / 100 = 0.075. An
                    // empty or non-numeric field throws NumberFormatException and keeps the dialog
                    // open.
                    r = Double.parseDouble(percent.getText().trim().replace(',', '.')) / 100;
                    if (!order.getText().trim().isEmpty()) {
                        o = Integer.valueOf(order.getText().trim());
                    }
                } catch (NumberFormatException e) {
                    DuoUi.error(d, DuoUi.t("ui.set.badnumber"));
                    return false;
                }
                // CATEGORY is required, while the customer category and parent may be NULL.
                if (chosen(category) == null) {
                    DuoUi.error(d, DuoUi.t("ui.set.taxcatneeded"));
                    return false;
                }
                try {
                    if (isNew) {
                        DuoDb.write(app, DuoDb.sql("INSERT INTO taxes(ID, NAME, CATEGORY, CUSTCATEGORY,"
                                        + " PARENTID, RATE, RATECASCADE, RATEORDER) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                                DuoDb.newId(), n, chosen(category), chosen(custCategory), chosen(parent),
                                r, cascade.toggle.isOn() ? 1 : 0, o));
                    } else {
                        DuoDb.write(app, DuoDb.sql("UPDATE taxes SET NAME = ?, CATEGORY = ?, CUSTCATEGORY = ?,"
                                        + " PARENTID = ?, RATE = ?, RATECASCADE = ?, RATEORDER = ? WHERE ID = ?",
                                n, chosen(category), chosen(custCategory), chosen(parent), r,
                                cascade.toggle.isOn() ? 1 : 0, o, item.id));
                    }
                    return true;
                } catch (SQLException e) {
                    DuoUi.error(d, e.getMessage());
                    return false;
                }
            });
            if (d.open()) {
                list.reload();
            }
        } catch (SQLException e) {
            DuoUi.error(list, e.getMessage());
        }
    }

    /**
     * Wraps a component with 14px of space above it to separate form sections.
     */
    private static JComponent gap(JComponent c) {
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
        p.add(c);
        return p;
    }

    private static JComponent note(String text) {
        // The fixed body width makes the JLabel wrap long text. text is placed inside the HTML as
        // it is.
        JLabel l = new JLabel("<html><body style='width: 300px'>" + text + "</body></html>");
        l.setFont(DuoTheme.font(Font.PLAIN, 12.5f));
        l.setForeground(DuoTheme.MUTED);
        return l;
    }
}
